package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * A chemical structure of a document.
 */
public class MChemicalStruct extends MObject {
    private Molecule mol;

    /**
     * Creates the object for the molecule.
     */
    public MChemicalStruct(Molecule mol) {
        this.mol = mol;
    }

    /**
     * Returns the molecule.
     */
    public MoleculeGraph getMoleculeGraph() {
        // Returns the molecule itself, not a copy.
        return mol;
    }

    /**
     * Returns true when the molecule's graph union holds the atom.
     */
    public boolean containsAtom(MolAtom a) {
        // Builds the graph union on every call. For R-group and reaction molecules the union also
        // covers their members, components and steps.
        return mol.getGraphUnion().indexOf(a) >= 0;
    }
}
