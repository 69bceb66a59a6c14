package beldetia.struc.sgroup;

import beldetia.struc.Sgroup;

import java.util.Map;

/**
 * A superatom S-group (abbreviated group); a new one is contracted.
 */
public class SuperatomSgroup extends Sgroup implements Expandable {
    /**
     * Each group creates its own superatom together with the group.
     */
    private SgroupAtom superAtom = new SgroupAtom();
    private boolean expanded = false;

    /**
     * Creates a contracted superatom S-group.
     */
    public SuperatomSgroup() {
        super(1);
    }

    /**
     * Returns the superatom that stands for the group when contracted.
     */
    public SgroupAtom getSuperAtom() {
        return superAtom;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Expands or contracts the group.
     */
    public void setExpanded(boolean e) {
        expanded = e;
    }

    protected void remap(Map map) {
        super.remap(map);
        // The superatom is never looked up in the map. After the base remap it is replaced by its
        // clone.
        superAtom = (SgroupAtom) superAtom.clone();
    }
}
