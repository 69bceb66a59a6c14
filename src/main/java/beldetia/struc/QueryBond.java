/*
 * Adds a query string to a bond; copy builds a bond of the same type between other atoms and keeps
 * the string.
 */
package beldetia.struc;

/**
 * A bond with a query string.
 */
public class QueryBond extends MolBond {
    private String querystr;

    /**
     * Creates a query bond.
     */
    public QueryBond(MolAtom atom1, MolAtom atom2, int type, String querystr) {
        super(atom1, atom2, type);
        this.querystr = querystr;
    }

    public String getQuerystr() {
        return querystr;
    }

    MolBond copy(MolAtom a1, MolAtom a2) {
        MolBond b = new QueryBond(a1, a2, getType(), querystr);
        // Flags are passed on after construction.
        b.setFlags(getFlags());
        return b;
    }
}
