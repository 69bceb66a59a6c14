package beldetia.struc;

/**
 * A bond. Types: 1-3, 4 aromatic, 5 single or double, 6 single or
 * aromatic, 7 double or aromatic, 8 any, 9 coordinate. Flags: 0x30 wedge
 * (16 up, 32 down, 48 either), 0xc0 cis/trans (128 cis, 64 trans, 192
 * either), 0x100 unspecified, 0x200 care, 0xc00 topology (1024 ring,
 * 2048 chain), bits 12-17 set sequence, 0x3c000000 reacting centre.
 */
public class MolBond {
    /**
     * Package access lets Molecule move a crossing bond's ends onto a superatom and back in place.
     */
    MolAtom atom1, atom2;
    private int type;
    private int flags;

    /**
     * Creates a bond of the type between two atoms.
     */
    public MolBond(MolAtom atom1, MolAtom atom2, int type) {
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.type = type;
    }

    /**
     * Returns the first atom.
     */
    public MolAtom getAtom1() {
        return atom1;
    }

    /**
     * Returns the second atom.
     */
    public MolAtom getAtom2() {
        return atom2;
    }

    /**
     * Returns the type.
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the type.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the flags.
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Sets the flags.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Returns the bond set sequence number, bits 12-17 of the flags.
     */
    public int getSetSeq() {
        // Flags 0x3000 give (0x3000 >>> 12) & 0x3f = 3; the mask drops the higher flag bits.
        return (flags >>> 12) & 0x3f;
    }

    /**
     * Returns the query string, null for a plain bond.
     */
    public String getQuerystr() {
        return null;
    }

    /**
     * Returns a copy of the bond between the two given atoms.
     */
    MolBond copy(MolAtom a1, MolAtom a2) {
        // The new bond is not in its atoms' bond lists until it is added to a graph.
        MolBond b = new MolBond(a1, a2, type);
        b.flags = flags;
        return b;
    }
}
