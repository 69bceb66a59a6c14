package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.Map;

/**
 * A multiple S-group: its atoms are repetitions of a repeating unit.
 */
public class MultipleSgroup extends Sgroup {
    /**
     * This is a raw list. getRepeatingUnitAtom casts each entry, and only addRepeatingUnitAtom
     * fills it, so it holds MolAtom entries only.
     */
    private ArrayList unit = new ArrayList();

    /**
     * Creates a multiple S-group.
     */
    public MultipleSgroup() {
        super(10);
    }

    /**
     * Adds an atom of the repeating unit.
     */
    public void addRepeatingUnitAtom(MolAtom a) {
        unit.add(a);
    }

    /**
     * Returns the number of atoms of the repeating unit.
     */
    public int getRepeatingUnitAtomCount() {
        return unit.size();
    }

    /**
     * Returns the i-th atom of the repeating unit.
     */
    public MolAtom getRepeatingUnitAtom(int i) {
        return (MolAtom) unit.get(i);
    }

    /**
     * The repeating unit is remapped after the base atoms. The list is replaced by the result of
     * mapAll rather than edited in place.
     */
    protected void remap(Map map) {
        super.remap(map);
        unit = mapAll(unit, map);
    }
}
