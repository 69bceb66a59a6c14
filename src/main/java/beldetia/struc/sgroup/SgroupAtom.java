package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/**
 * The superatom (atomic number 116) that stands for a contracted
 * superatom S-group.
 */
public class SgroupAtom extends MolAtom {
    /**
     * Both names start as null, which the getters report as no name set.
     */
    private String leftName = null;
    private String rightName = null;
    /**
     * The default 0 means no label centre, per the getter's contract.
     */
    private int labelCenter = 0;

    /**
     * Creates a superatom.
     */
    public SgroupAtom() {
        super(116);
    }

    /**
     * Returns the label shown when the group is bonded on its right, or null.
     */
    public String getLeftName() {
        return leftName;
    }

    /**
     * Sets the left name.
     */
    public void setLeftName(String s) {
        leftName = s;
    }

    /**
     * Returns the label shown when the group is bonded on its left, or null.
     */
    public String getRightName() {
        return rightName;
    }

    /**
     * Sets the right name.
     */
    public void setRightName(String s) {
        rightName = s;
    }

    /**
     * Returns the label centre: an atom index, -1 auto, 0 none.
     */
    public int getLabelCenter() {
        return labelCenter;
    }

    /**
     * Sets the label centre.
     */
    public void setLabelCenter(int c) {
        labelCenter = c;
    }
}
