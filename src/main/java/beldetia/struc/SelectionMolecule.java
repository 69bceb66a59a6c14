package beldetia.struc;

/**
 * A graph of atoms and bonds that belong to another molecule.
 */
public class SelectionMolecule extends MoleculeGraph {

    /**
     * Adds the atom without becoming its parent.
     */
    public void add(MolAtom a) {
        atoms.add(a);
    }

    /**
     * Adds the bond without linking it to its atoms again.
     */
    public void add(MolBond b) {
        bonds.add(b);
    }

    /**
     * Adds g's atoms and bonds directly, like add, without setting their parent or bond links.
     */
    void addGraph(MoleculeGraph g) {
        atoms.addAll(g.atoms);
        bonds.addAll(g.bonds);
    }
}
