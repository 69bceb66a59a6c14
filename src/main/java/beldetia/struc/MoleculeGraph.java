package beldetia.struc;

import java.util.ArrayList;

/**
 * A graph of atoms and bonds with a dimension (0, 2 or 3).
 */
public class MoleculeGraph {
    ArrayList atoms = new ArrayList();
    ArrayList bonds = new ArrayList();
    int dim = 0;

    /**
     * Returns the dimension: 0, 2 or 3.
     */
    public int getDim() {
        return dim;
    }

    /**
     * Sets the dimension: 0, 2 or 3.
     */
    public void setDim(int dim) {
        this.dim = dim;
    }

    /**
     * Adds an atom; the graph becomes its parent.
     */
    public void add(MolAtom a) {
        // Duplicates are not checked.
        atoms.add(a);
        a.parent = this;
    }

    /**
     * Adds a bond and links it to its atoms.
     */
    public void add(MolBond b) {
        // The bond goes into both atoms' lists; a bond whose two ends are the same atom is listed
        // there twice.
        bonds.add(b);
        b.atom1.bonds.add(b);
        b.atom2.bonds.add(b);
    }

    /**
     * Removes an atom and its bonds.
     */
    public void removeAtom(MolAtom a) {
        // Each pass drops b from a.bonds, so a.getBond(0) is a new bond every time and the loop
        // ends.
        while (a.getBondCount() > 0) {
            MolBond b = a.getBond(0);
            bonds.remove(b);
            b.atom1.bonds.remove(b);
            b.atom2.bonds.remove(b);
        }
        // The atom's parent is left as it was.
        atoms.remove(a);
    }

    /**
     * Returns the number of atoms.
     */
    public int getAtomCount() {
        return atoms.size();
    }

    /**
     * Returns the i-th atom.
     */
    public MolAtom getAtom(int i) {
        return (MolAtom) atoms.get(i);
    }

    /**
     * Returns the number of bonds.
     */
    public int getBondCount() {
        return bonds.size();
    }

    /**
     * Returns the number of bonds, as {@link #getBondCount()}.
     */
    public int getEdgeCount() {
        return bonds.size();
    }

    /**
     * Returns the i-th bond.
     */
    public MolBond getBond(int i) {
        return (MolBond) bonds.get(i);
    }

    /**
     * Returns the index of the atom, or -1.
     */
    public int indexOf(MolAtom a) {
        return atoms.indexOf(a);
    }

    /**
     * Returns the index of the bond, or -1.
     */
    public int indexOf(MolBond b) {
        return bonds.indexOf(b);
    }

    /**
     * Returns the parity stored for atom i: 16 odd, 32 even, 48 either,
     * 0 none.
     */
    public int getParity(int i) {
        // Parity lives on the atom, so it follows the atom when indices shift.
        return getAtom(i).parity;
    }

    /**
     * Stores the parity of atom i.
     */
    public void setParity(int i, int parity) {
        getAtom(i).parity = parity;
    }

    /**
     * Returns true when an atom of the graph union has a set sequence.
     */
    public boolean hasAtomSet() {
        MoleculeGraph u = getGraphUnion();
        for (int i = 0; i < u.getAtomCount(); i++) {
            // A set sequence of 0 means the atom is in no set.
            if (u.getAtom(i).getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when a bond of the graph union has a set sequence.
     */
    public boolean hasBondSet() {
        MoleculeGraph u = getGraphUnion();
        for (int i = 0; i < u.getBondCount(); i++) {
            if (u.getBond(i).getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when an atom of the graph union has an extra-label set.
     */
    public boolean hasExtraLabelSet() {
        MoleculeGraph u = getGraphUnion();
        for (int i = 0; i < u.getAtomCount(); i++) {
            if (u.getAtom(i).getExtraLabelSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the graph of all atoms: this graph itself.
     */
    public MoleculeGraph getGraphUnion() {
        return this;
    }
}
