package beldetia.struc.sgroup;

import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;

/**
 * A polymer S-group (SRU, copolymer, crosslink, modification, any
 * polymer, graft). With four crossing bonds it is a ladder: the first two
 * are the head, the last two the tail. The superscript holds the
 * connectivity, such as <CODE>ht</CODE>.
 */
public class RepeatingUnitSgroup extends Sgroup {

    /**
     * Creates a polymer S-group of the type.
     */
    public RepeatingUnitSgroup(int type) {
        super(type);
    }

    /**
     * Returns the crossing bonds.
     */
    public MolBond[] getBondConnectionInfo() {
        return getCrossingBonds();
    }

    /**
     * Returns true for a ladder type polymer: four crossing bonds.
     */
    public boolean containsLadderTypePolymer() {
        // Exactly four crossing bonds count as a ladder. The head and tail getters do not check
        // this themselves.
        return getCrossingBonds().length == 4;
    }

    /**
     * Returns the first two crossing bonds.
     */
    public MolBond[] getHeadCrossingBonds() {
        // Needs at least two crossing bonds, otherwise the index throws
        // ArrayIndexOutOfBoundsException.
        MolBond[] x = getCrossingBonds();
        return new MolBond[] {x[0], x[1]};
    }

    /**
     * Returns the last two crossing bonds.
     */
    public MolBond[] getTailCrossingBonds() {
        // With four bonds the head and tail are disjoint. With three they share x[1], and with two
        // they are the same pair.
        MolBond[] x = getCrossingBonds();
        return new MolBond[] {x[x.length - 2], x[x.length - 1]};
    }
}
