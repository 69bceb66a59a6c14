package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/**
 * The superatom (atomic number 116) that stands for a contracted
 * superatom S-group.
 */
public class SgroupAtom extends MolAtom {
    private String leftName = null;
    private String rightName = null;
    private int labelCenter = 0;

    /**
     * Creates a superatom.
     */
    public SgroupAtom() {
        super(116);
    }

    public String getLeftName() { return leftName; }
    public void setLeftName(String s) { leftName = s; }
    public String getRightName() { return rightName; }
    public void setRightName(String s) { rightName = s; }
    /** Returns the label centre: an atom index, -1 auto, 0 none. */
    public int getLabelCenter() { return labelCenter; }
    public void setLabelCenter(int c) { labelCenter = c; }
}
