package beldetia.marvin.io;

import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Base class of the export modules: parses the format options and makes
 * the base conversions (aromatization, dearomatization, adding and
 * removing explicit hydrogens) before a molecule is written.
 */
public abstract class MolExportModule {
    /**
     * Values of the aromatization field. DEAROMATIZE is chosen by a negative sign before the a
     * option.
     */
    private static final int AROM_NONE = 0;
    private static final int AROM_GENERAL = 1;
    private static final int AROM_BASIC = 2;
    private static final int DEAROMATIZE = 3;

    /**
     * Buffer reused by the modules for each molecule's text.
     */
    protected StringBuffer stringBuffer = new StringBuffer();

    /**
     * Set by parseCharIfOptionSign and read by parseOption: +1, -1, or 0 when the option had no
     * sign.
     */
    private int optionSign = 0;
    private int aromatization = AROM_NONE;
    /**
     * 0 leaves hydrogens as they are, 1 adds explicit hydrogens and -1 removes them.
     */
    private int hydrogens = 0;
    private String encoding = null;

    /**
     * Opens the export with the given format and options, such as
     * <CODE>cml:A</CODE>, and returns the header text or null.
     */
    public Object open(String fmtopts) throws MolExportException {
        return open(fmtopts, null);
    }

    /**
     * Opens the export: <CODE>fmtopts</CODE> is <CODE>format</CODE> or
     * <CODE>format:options</CODE>, options separated by commas.
     * Returns the header text, null in the base module.
     * @throws IllegalArgumentException for an unknown option
     */
    public Object open(String fmtopts, MPropertyContainer mpc)
            throws MolExportException {
        // Reset on every open, so options from an earlier open never carry over to this one.
        aromatization = AROM_NONE;
        hydrogens = 0;
        encoding = null;
        // A null fmtopts or one without a colon gives no options. For example "mrv:a,H" gives
        // "a,H".
        int colon = fmtopts == null ? -1 : fmtopts.indexOf(':');
        String options = colon < 0 ? "" : fmtopts.substring(colon + 1);
        int ix = 0;
        // Commas are skipped, so empty entries such as "a,,H" are accepted.
        while (ix < options.length()) {
            if (options.charAt(ix) == ',') {
                ++ix;
                continue;
            }
            int ix1 = parseOption(options, ix);
            // No characters consumed means no option matched. Throwing here also keeps the loop
            // from spinning on the same index.
            if (ix1 == ix) {
                throw new IllegalArgumentException("Unknown option: "
                                                   + options.substring(ix));
            }
            ix = ix1;
        }
        return null;
    }

    /**
     * Closes the export and returns the closing text, null in the base module.
     */
    public Object close() throws MolExportException {
        return null;
    }

    /**
     * Converts a molecule to the text of the format.
     */
    public abstract Object convert(Molecule m) throws MolExportException;

    /**
     * Consumes a <CODE>+</CODE> or <CODE>-</CODE> sign at <CODE>ix</CODE>
     * and remembers it; returns the index after it.
     */
    protected int parseCharIfOptionSign(String options, int ix) {
        // Cleared first, so a sign from an earlier option never applies to this one.
        optionSign = 0;
        if (ix < options.length()) {
            char c = options.charAt(ix);
            if (c == '+' || c == '-') {
                optionSign = c == '+' ? 1 : -1;
                ++ix;
            }
        }
        return ix;
    }

    /**
     * Returns +1 or -1 for the last sign parsed, 0 when there was none.
     */
    protected int getOptionSign() {
        return optionSign;
    }

    /**
     * Parses one base option at <CODE>ix</CODE>, its sign already consumed:
     * <CODE>a_gen</CODE>, <CODE>a_bas</CODE>, <CODE>a</CODE>,
     * <CODE>-a</CODE>, <CODE>H</CODE>, <CODE>-H</CODE> and
     * <CODE>encoding=NAME</CODE>.
     * Returns the index after the option, or <CODE>ix</CODE> when none matches.
     */
    protected int parseOption(String options, int ix) {
        // The value runs to the next comma or to the end: "encoding=UTF-8,H" gives "UTF-8". The 9
        // skips "encoding=". An empty value gives an empty string.
        if (options.startsWith("encoding=", ix)) {
            int end = options.indexOf(',', ix);
            end = end < 0 ? options.length() : end;
            encoding = options.substring(ix + 9, end);
            return end;
        }
        // Tested before the single-letter a, so "a_gen" is not read as a followed by "_gen".
        // Character ix+2 is 'g' or 'b'.
        if (options.startsWith("a_gen", ix) || options.startsWith("a_bas", ix)) {
            aromatization = options.charAt(ix + 2) == 'g' ? AROM_GENERAL : AROM_BASIC;
            return ix + 5;
        }
        if (options.startsWith("a", ix)) {
            // Without a minus sign the general model is used, as with a_gen.
            aromatization = optionSign < 0 ? DEAROMATIZE : AROM_GENERAL;
            return ix + 1;
        }
        if (options.startsWith("H", ix)) {
            hydrogens = optionSign < 0 ? -1 : 1;
            return ix + 1;
        }
        return ix;
    }

    /**
     * Returns the value of the <CODE>encoding=</CODE> option, or null.
     */
    protected String getEncoding() {
        return encoding;
    }

    /**
     * Makes the conversions that the base options ask for: returns
     * <CODE>m</CODE> itself when there is none, else the converted
     * molecule, a clone unless <CODE>inPlace</CODE>.
     */
    protected Molecule preconvert(Molecule m, boolean inPlace) {
        // When no conversion is asked for, the caller's own molecule is returned, even when
        // inPlace is false.
        if (aromatization == AROM_NONE && hydrogens == 0) {
            return m;
        }
        Molecule mol = inPlace ? m : (Molecule) m.clone();
        // Hydrogens are removed first. They are added only after the bond types change, so counts
        // are read from the final bonds. The two never happen together, since hydrogens is either
        // -1 or 1.
        if (hydrogens < 0) {
            removeExplicitH(mol);
        }
        if (aromatization == DEAROMATIZE) {
            dearomatize(mol);
        } else if (aromatization != AROM_NONE) {
            aromatize(mol, aromatization == AROM_GENERAL);
        }
        if (hydrogens > 0) {
            addExplicitH(mol);
        }
        return mol;
    }

    /**
     * Returns true when the atom's implicit hydrogen count was set on it
     * rather than derived from its valence.
     */
    protected boolean isImplicitHcountImportant(MolAtom a) {
        return a.isImplicitHcountSet();
    }

    /**
     * Adds a descriptor, a String <CODE>name: description</CODE>, for each
     * base option named in the blank-separated <CODE>opt</CODE>.
     */
    protected void getOptionDescriptors(String format, String opt, List result) {
        // The bundle is named after this class and uses the default locale. Names that are not
        // keys in it are skipped silently.
        ResourceBundle rb = LocaleUtil.getResourceBundle(
                MolExportModule.class.getName(), null);
        StringTokenizer st = new StringTokenizer(opt);
        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            if (rb.containsKey(name)) {
                result.add(name + ": " + rb.getString(name));
            }
        }
    }

    /**
     * Adds a descriptor for each option that the bundle lists under the
     * key <CODE>format</CODE>.
     */
    protected void getOptionDescriptors(ResourceBundle rb, String format,
                                        String opt, List result) {
        // Each name listed under format must itself be a key. Otherwise getString throws
        // MissingResourceException.
        StringTokenizer st = new StringTokenizer(rb.getString(format));
        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            result.add(name + ": " + rb.getString(name));
        }
    }

    private static void addExplicitH(Molecule mol) {
        // The count is read once, so the hydrogens added inside the loop are never visited
        // themselves.
        int n = mol.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            // Read before a set count is cleared, so the set count is the number of atoms created.
            int h = a.getNonQueryImplicitHcount();
            if (a.isImplicitHcountSet()) {
                a.setImplicitHcount(-1);
            }
            for (int k = 0; k < h; k++) {
                // The hydrogens are spread on a unit circle around the atom, skipping angle 0. For
                // h = 3 the angles are 90, 180 and 270 degrees.
                double angle = 2 * Math.PI * (k + 1) / (h + 1);
                MolAtom hyd = new MolAtom(1, a.getX() + Math.cos(angle),
                                          a.getY() + Math.sin(angle), a.getZ());
                mol.add(hyd);
                mol.add(new MolBond(a, hyd, 1));
            }
        }
    }

    private static void removeExplicitH(Molecule mol) {
        // Walks backwards, so a removal does not shift the indices of atoms still to be visited.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = mol.getAtom(i);
            // Only plain terminal hydrogens are removed: no mass number, no charge, one bond, and
            // a neighbour that is not hydrogen. The atoms of H2 stay.
            if (a.getAtno() != 1 || a.getMassno() != 0 || a.getCharge() != 0
                || a.getBondCount() != 1 || a.getLigand(0).getAtno() == 1) {
                continue;
            }
            MolAtom heavy = a.getLigand(0);
            // The count is read before removal. If removing the atom does not raise it by one, it
            // is set, so the hydrogen is not lost.
            int h = heavy.getImplicitHcount();
            mol.removeAtom(a);
            if (heavy.getImplicitHcount() != h + 1) {
                heavy.setImplicitHcount(h + 1);
            }
        }
    }

    /**
     * Sets type 4 on the bonds of rings whose bonds alternate single and
     * double; in the general model also on five-membered rings of two
     * double bonds and one N, O or S between two single bonds.
     */
    private static void aromatize(Molecule mol, boolean general) {
        // The rings are found once. Passes repeat because a ring turned aromatic can let a fused
        // ring qualify, since aromatic bonds count as double or either phase. Each ring changes at
        // most once, so the loop ends.
        List rings = findRings(mol);
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int r = 0; r < rings.size(); r++) {
                MolBond[] ring = (MolBond[]) rings.get(r);
                if (isAromatic(ring) || !(alternates(ring)
                        || general && isHeteroFiveRing(ring))) {
                    continue;
                }
                setAromatic(ring);
                changed = true;
            }
        }
    }

    /**
     * Sets type 4 on the ring's bonds, and its implicit H count on each
     * atom whose count derived from its valence the change would alter,
     * as for pyrrole's N.
     */
    private static void setAromatic(MolBond[] ring) {
        // Every ring atom appears twice, once for each ring bond. Counts are read before the types
        // change and written back only where the change altered them.
        MolAtom[] ends = new MolAtom[2 * ring.length];
        int[] h = new int[ends.length];
        for (int i = 0; i < ends.length; i++) {
            ends[i] = i % 2 == 0 ? ring[i / 2].getAtom1() : ring[i / 2].getAtom2();
            h[i] = ends[i].getImplicitHcount();
        }
        for (int i = 0; i < ring.length; i++) {
            ring[i].setType(4);
        }
        for (int i = 0; i < ends.length; i++) {
            if (ends[i].getImplicitHcount() != h[i]) {
                ends[i].setImplicitHcount(h[i]);
            }
        }
    }

    private static boolean isAromatic(MolBond[] ring) {
        for (int i = 0; i < ring.length; i++) {
            if (ring[i].getType() != 4) {
                return false;
            }
        }
        return true;
    }

    private static boolean alternates(MolBond[] ring) {
        // A ring with an odd number of bonds cannot alternate.
        if (ring.length % 2 != 0) {
            return false;
        }
        // Tries both phases, single first and double first. An aromatic bond fits either, so a
        // partly aromatic ring whose other bonds alternate qualifies.
        for (int start = 0; start < 2; start++) {
            boolean ok = true;
            for (int i = 0; i < ring.length && ok; i++) {
                int t = ring[i].getType();
                ok = t == 4 || t == ((i + start) % 2 == 0 ? 1 : 2);
            }
            if (ok) {
                return true;
            }
        }
        return false;
    }

    private static boolean isHeteroFiveRing(MolBond[] ring) {
        if (ring.length != 5) {
            return false;
        }
        for (int i = 0; i < 5; i++) {
            MolBond b1 = ring[i];
            MolBond b2 = ring[(i + 1) % 5];
            // x is the atom shared by b1 and b2, so the ring must be in bond order. The pattern
            // from x is single, single, then double, single, double.
            MolAtom x = (b1.getAtom1() == b2.getAtom1() || b1.getAtom1() == b2.getAtom2())
                        ? b1.getAtom1() : b1.getAtom2();
            int atno = x.getAtno();
            if ((atno == 7 || atno == 8 || atno == 16) && b1.getType() == 1
                && b2.getType() == 1 && isDoubleOrAromatic(ring[(i + 2) % 5])
                && ring[(i + 3) % 5].getType() == 1
                && isDoubleOrAromatic(ring[(i + 4) % 5])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDoubleOrAromatic(MolBond b) {
        return b.getType() == 2 || b.getType() == 4;
    }

    /**
     * Returns the smallest ring through each bond, each ring once, as
     * arrays of bonds in ring order.
     */
    private static List findRings(Molecule mol) {
        // Each key marks which bonds a ring holds. The same ring found from different bonds, with
        // another start or direction, is kept once.
        List rings = new ArrayList();
        List keys = new ArrayList();
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            MolBond[] ring = shortestPath(mol, b);
            // Null for a bond that lies in no ring.
            if (ring == null) {
                continue;
            }
            boolean[] key = new boolean[mol.getBondCount()];
            for (int k = 0; k < ring.length; k++) {
                key[mol.indexOf(ring[k])] = true;
            }
            String s = Arrays.toString(key);
            if (!keys.contains(s)) {
                keys.add(s);
                rings.add(ring);
            }
        }
        return rings;
    }

    /**
     * Breadth-first search from one end of <CODE>b</CODE> to the other
     * without <CODE>b</CODE>: the ring closed by <CODE>b</CODE>, or null.
     */
    private static MolBond[] shortestPath(Molecule mol, MolBond b) {
        int n = mol.getAtomCount();
        // Breadth-first from atom1 without b; the search stops as soon as atom2 is reached. A
        // ligand with index -1 is skipped.
        MolBond[] via = new MolBond[n];
        int[] dist = new int[n];
        Arrays.fill(dist, -1);
        int from = mol.indexOf(b.getAtom1());
        int to = mol.indexOf(b.getAtom2());
        List queue = new ArrayList();
        queue.add(b.getAtom1());
        dist[from] = 0;
        for (int q = 0; q < queue.size() && dist[to] < 0; q++) {
            MolAtom a = (MolAtom) queue.get(q);
            for (int k = 0; k < a.getBondCount(); k++) {
                MolBond e = a.getBond(k);
                int j = mol.indexOf(a.getLigand(k));
                if (e != b && j >= 0 && dist[j] < 0) {
                    dist[j] = dist[mol.indexOf(a)] + 1;
                    via[j] = e;
                    queue.add(a.getLigand(k));
                }
            }
        }
        if (dist[to] < 0) {
            return null;
        }
        // The path bonds plus b. For benzene, dist is 5, giving 6 bonds.
        MolBond[] ring = new MolBond[dist[to] + 1];
        ring[0] = b;
        MolAtom a = b.getAtom2();
        // Walks back along the via bonds from atom2 to atom1, so the ring is in order and starts
        // with b.
        for (int k = 1; k < ring.length; k++) {
            MolBond e = via[mol.indexOf(a)];
            ring[k] = e;
            a = e.getAtom1() == a ? e.getAtom2() : e.getAtom1();
        }
        return ring;
    }

    /**
     * Replaces aromatic bonds by single and double bonds, each atom that
     * has a free valence getting one double bond where possible.
     */
    private static void dearomatize(Molecule mol) {
        boolean[] needs = new boolean[mol.getAtomCount()];
        for (int i = 0; i < needs.length; i++) {
            MolAtom a = mol.getAtom(i);
            int atno = a.getAtno();
            // Free valence: 4 for C, 3 for N, P and B, 2 for O and S, 0 otherwise. Positive charge
            // raises it for N, P, O and S, lowers it for B, and any charge lowers it for the rest.
            // Implicit hydrogens and bond orders are then subtracted. Pyridine N: 3 - 0 - 2 = 1,
            // so it needs a double bond. Pyrrole NH: 3 - 1 - 2 = 0, so it does not.
            int free = atno == 6 ? 4 : atno == 7 || atno == 15 || atno == 5 ? 3
                       : atno == 8 || atno == 16 ? 2 : 0;
            int charge = a.getCharge();
            free += (atno == 7 || atno == 15 || atno == 8 || atno == 16 ? charge
                     : atno == 5 ? -charge : -Math.abs(charge)) - a.getImplicitHcount();
            boolean aromatic = false;
            for (int k = 0; k < a.getBondCount(); k++) {
                int t = a.getBond(k).getType();
                // Bond types above 3, aromatic included, count as one.
                free -= t <= 3 ? t : 1;
                aromatic |= t == 4;
            }
            needs[i] = aromatic && free > 0;
        }
        List arom = new ArrayList();
        // Every aromatic bond becomes single first. kekulize then raises some to double, and arom
        // remembers which bonds may be raised.
        for (int i = 0; i < mol.getBondCount(); i++) {
            if (mol.getBond(i).getType() == 4) {
                arom.add(mol.getBond(i));
                mol.getBond(i).setType(1);
            }
        }
        // First every needy atom must be paired. If that fails, atoms without a partner may be
        // left out. A failed pass restores all types and flags, so the second pass starts from the
        // same state.
        if (!kekulize(mol, arom, needs, true)) {
            kekulize(mol, arom, needs, false);
        }
    }

    /**
     * Backtracking: gives the first atom that needs a double bond one to
     * an aromatic neighbour that needs one too, then goes on with the
     * rest; true when every atom got one, or, unless <CODE>all</CODE>,
     * with the atoms that have no such neighbour left out.
     */
    private static boolean kekulize(Molecule mol, List arom, boolean[] needs,
                                    boolean all) {
        int i = 0;
        // Atoms before i are already settled.
        while (i < needs.length && !needs[i]) {
            ++i;
        }
        if (i == needs.length) {
            return true;
        }
        MolAtom a = mol.getAtom(i);
        // Cleared before its neighbours are tried, so deeper calls do not pick it again.
        needs[i] = false;
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond b = a.getBond(k);
            int j = mol.indexOf(a.getLigand(k));
            if (arom.contains(b) && needs[j]) {
                b.setType(2);
                needs[j] = false;
                if (kekulize(mol, arom, needs, all)) {
                    return true;
                }
                b.setType(1);
                needs[j] = true;
            }
        }
        // Only in the relaxed pass may this atom stay single-bonded while the rest are tried.
        if (!all && kekulize(mol, arom, needs, all)) {
            return true;
        }
        // Restored on failure, so the caller's backtracking sees the state as it was.
        needs[i] = true;
        return false;
    }
}
