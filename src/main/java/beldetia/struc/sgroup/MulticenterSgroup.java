package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

import java.util.Map;

/**
 * A multicenter S-group: a central atom that stands for its atoms.
 */
public class MulticenterSgroup extends Sgroup {
    private MolAtom central;

    /**
     * Creates a multicenter S-group.
     */
    public MulticenterSgroup() {
        super(14);
    }

    /**
     * Returns the central atom.
     */
    public MolAtom getCentralAtom() {
        return central;
    }

    /**
     * Sets the central atom.
     */
    public void setCentralAtom(MolAtom a) {
        central = a;
    }

    /**
     * Runs the base remap first, then replaces the central atom with its image in the map. A
     * central atom that is not a key of the map becomes null.
     */
    protected void remap(Map map) {
        super.remap(map);
        central = (MolAtom) map.get(central);
    }
}
