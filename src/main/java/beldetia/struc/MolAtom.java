package beldetia.struc;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An atom: its element or query type, coordinates, charge, isotope,
 * bonds and the properties that the MRV format writes.
 * Atomic numbers 1..109 are elements; 110 atom list, 238 not-list,
 * 112 any (A), 113 hetero (Q), 115 R-group atom, 116 superatom,
 * 117 pseudo atom, 118 X.
 */
public class MolAtom implements Cloneable {
    /**
     * The symbol of atomic number n is at index n - 1, so symbolOf(6) reads SYMBOLS[5], "C". The
     * table stops at Mt (109), so the query codes 110 and above give null.
     */
    private static final String[] SYMBOLS = (
        "H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca Sc Ti V Cr Mn Fe "
        + "Co Ni Cu Zn Ga Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd "
        + "In Sn Sb Te I Xe Cs Ba La Ce Pr Nd Pm Sm Eu Gd Tb Dy Ho Er Tm Yb "
        + "Lu Hf Ta W Re Os Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np "
        + "Pu Am Cm Bk Cf Es Fm Md No Lr Rf Db Sg Bh Hs Mt").split(" ");

    /**
     * Residue type t is at index t - 1: type 1 gives "Ala", type 20 gives "Val".
     */
    private static final String[] RESIDUES = (
        "Ala Arg Asn Asp Cys Gln Glu Gly His Ile Leu Lys Met Phe Pro Ser "
        + "Thr Trp Tyr Val").split(" ");

    private int atno;
    double x, y, z;
    private int charge;
    private int massno;
    /**
     * -1 means not set, and getImplicitHcount then derives the count from the valence.
     */
    private int implicitHcount = -1;
    /**
     * Holds every bond that touches the atom. MoleculeGraph.add(MolBond) fills it at both ends,
     * and a clone starts with it empty.
     */
    ArrayList bonds = new ArrayList();
    MoleculeGraph parent;
    int parity;

    private int valenceProp = -1;
    private int residueType, residueSeq, residueAtomId;
    private int atomMap;
    private int reactionStereo;
    private int stereoGroupType, stereoGroupNumber;
    private boolean specIsotopeSymbolPreferred;
    private int radical;
    private int rgroup;
    private int attach;
    private HashMap qprops = new HashMap();
    private String querystr, aliasstr, extraLabel;
    private int setSeq, extraLabelSetSeq;
    private int minRepetitions = 1, maxRepetitions = 1;
    /**
     * -1 means no outer atom. A clone shares this array, so setLinkNodeOuterAtom replaces it
     * before writing.
     */
    private int[] linkNodeOuterAtoms = {-1, -1};
    /**
     * A clone shares this array with the original.
     */
    private int[] list;

    /**
     * Creates an atom at the origin.
     */
    public MolAtom(int atno) {
        this.atno = atno;
    }

    /**
     * Creates an atom at the given coordinates.
     */
    public MolAtom(int atno, double x, double y, double z) {
        this.atno = atno;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Returns the element symbol of an atomic number 1..109.
     */
    public static String symbolOf(int atno) {
        return atno >= 1 && atno <= SYMBOLS.length ? SYMBOLS[atno - 1] : null;
    }

    /**
     * Returns the three-letter code of the amino acid residue type 1..20,
     * null for other types.
     */
    public static String residueSymbolOf(int type) {
        return type >= 1 && type <= RESIDUES.length ? RESIDUES[type - 1] : null;
    }

    /**
     * Returns a copy with no bonds and no parent.
     */
    public Object clone() {
        try {
            // Object.clone copies fields shallowly, so the bond list and the query properties
            // would be shared with the original.
            MolAtom a = (MolAtom) super.clone();
            // The copy starts with no bonds because the original's bonds point at the original
            // atoms. Molecule.clone adds copied bonds through add.
            a.bonds = new ArrayList();
            a.parent = null;
            // Copied, so that setQProp on the clone leaves the original unchanged.
            a.qprops = new HashMap(qprops);
            return a;
        } catch (CloneNotSupportedException e) {
            // Cannot happen: the class implements Cloneable.
            throw new InternalError(e.toString());
        }
    }

    /**
     * Returns the atomic number.
     */
    public int getAtno() {
        return atno;
    }

    /**
     * Returns the x coordinate.
     */
    public double getX() {
        return x;
    }

    /**
     * Returns the y coordinate.
     */
    public double getY() {
        return y;
    }

    /**
     * Returns the z coordinate.
     */
    public double getZ() {
        return z;
    }

    /**
     * Returns the charge.
     */
    public int getCharge() {
        return charge;
    }

    /**
     * Sets the charge.
     */
    public void setCharge(int charge) {
        this.charge = charge;
    }

    /**
     * Returns the mass number, 0 for the natural isotope mix.
     */
    public int getMassno() {
        return massno;
    }

    /**
     * Sets the mass number.
     */
    public void setMassno(int massno) {
        this.massno = massno;
    }

    /**
     * Returns the graph that holds the atom.
     */
    public MoleculeGraph getParent() {
        return parent;
    }

    /**
     * Returns the number of bonds.
     */
    public int getBondCount() {
        return bonds.size();
    }

    /**
     * Returns the i-th bond.
     */
    public MolBond getBond(int i) {
        return (MolBond) bonds.get(i);
    }

    /**
     * Returns the atom at the other end of the i-th bond.
     */
    public MolAtom getLigand(int i) {
        MolBond b = getBond(i);
        // For a bond whose two ends are both this atom, this returns the atom itself.
        return b.getAtom1() == this ? b.getAtom2() : b.getAtom1();
    }

    /**
     * Sets the implicit hydrogen count; -1 derives it from the valence again.
     */
    public void setImplicitHcount(int h) {
        implicitHcount = h;
    }

    /**
     * Returns true when the implicit hydrogen count was set on the atom.
     */
    public boolean isImplicitHcountSet() {
        return implicitHcount >= 0;
    }

    /**
     * Returns the implicit hydrogen count: the value set on the atom, else
     * the one its valence leaves free (an aromatic bond counts 1.5, a
     * radical's unpaired electrons are taken off).
     */
    public int getImplicitHcount() {
        if (implicitHcount >= 0) {
            return implicitHcount;
        }
        int valence;
        // Base valence by element and charge. Carbon and silicon lose one per unit of charge
        // either way, so C+ and C- both give 3. N+ gives 4 and O- gives 1.
        if (atno == 6 || atno == 14) {
            valence = 4 - Math.abs(charge);
        } else if (atno == 7 || atno == 15) {
            valence = 3 + charge;
        } else if (atno == 8 || atno == 16) {
            valence = 2 + charge;
        } else if (atno == 5) {
            valence = 3 - charge;
        } else if (atno == 1) {
            valence = 1 - Math.abs(charge);
        } else if (atno == 9 || atno == 17 || atno == 35 || atno == 53) {
            valence = 1 + charge;
        } else {
            // Other elements and every query code get no implicit hydrogens.
            return 0;
        }
        // The radical code mod 4 is the number of unpaired electrons: codes 2, 6 and 10 take off
        // 2, and codes 3, 7 and 11 take off 3.
        valence -= radical % 4;
        // Counted in half bonds, so an aromatic bond can weigh 1.5 as the whole number 3. Types 5
        // to 9 count as single.
        int twice = 0;
        for (int i = 0; i < bonds.size(); i++) {
            int type = getBond(i).getType();
            twice += type <= 3 ? 2 * type : type == 4 ? 3 : 2;
        }
        // Benzene carbon: valence 4, two aromatic bonds give twice = 6, and (8 - 6) / 2 = 1 H. An
        // odd remainder is truncated: one aromatic bond gives (8 - 3) / 2 = 2. An overfull valence
        // gives 0, not a negative count.
        return Math.max(0, (2 * valence - twice) / 2);
    }

    /**
     * Returns the number of hydrogen atoms bonded to the atom.
     */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = 0; i < bonds.size(); i++) {
            if (getLigand(i).getAtno() == 1) {
                ++n;
            }
        }
        return n;
    }

    /**
     * Returns the implicit hydrogen count, 0 for a query atom.
     */
    public int getNonQueryImplicitHcount() {
        return isQuery() ? 0 : getImplicitHcount();
    }

    /**
     * Returns true for a query atom type, or an atom with query properties
     * or a query string.
     */
    public boolean isQuery() {
        return atno == 110 || atno == 238 || atno == 112 || atno == 113
               || !qprops.isEmpty() || querystr != null;
    }

    /**
     * Returns the elements of an atom list (110) or not-list (238).
     */
    public int[] getList() {
        return list;
    }

    /**
     * Sets the elements of an atom list or not-list.
     */
    public void setList(int[] list) {
        this.list = list;
    }

    /**
     * Returns the valence property, -1 when there is none.
     */
    public int getValenceProp() {
        return valenceProp;
    }

    /**
     * Sets the valence property, -1 for none.
     */
    public void setValenceProp(int v) {
        valenceProp = v;
    }

    /**
     * Returns the residue type.
     */
    public int getResidueType() {
        return residueType;
    }

    /**
     * Sets the residue type.
     */
    public void setResidueType(int t) {
        residueType = t;
    }

    /**
     * Returns the residue sequence number.
     */
    public int getResidueSeq() {
        return residueSeq;
    }

    /**
     * Sets the residue sequence number.
     */
    public void setResidueSeq(int s) {
        residueSeq = s;
    }

    /**
     * Returns the 1-based id of the atom in its residue, 0 when none.
     */
    public int getResidueAtomId() {
        return residueAtomId;
    }

    /**
     * Sets the 1-based id of the atom in its residue.
     */
    public void setResidueAtomId(int id) {
        residueAtomId = id;
    }

    /**
     * Returns the atom map number, 0 for none.
     */
    public int getAtomMap() {
        return atomMap;
    }

    /**
     * Sets the atom map number.
     */
    public void setAtomMap(int m) {
        atomMap = m;
    }

    /**
     * Returns the reaction stereo: 1 inversion, 2 retention, 0 none.
     */
    public int getReactionStereo() {
        return reactionStereo;
    }

    /**
     * Sets the reaction stereo: 1 inversion, 2 retention.
     */
    public void setReactionStereo(int s) {
        reactionStereo = s;
    }

    /**
     * Returns the stereo group type: 1 abs, 2 or, 3 and, 0 none.
     */
    public int getStereoGroupType() {
        return stereoGroupType;
    }

    /**
     * Returns the number of the atom's stereo group.
     */
    public int getStereoGroupNumber() {
        return stereoGroupNumber;
    }

    /**
     * Sets the stereo group type and number.
     */
    public void setStereoGroup(int type, int number) {
        stereoGroupType = type;
        stereoGroupNumber = number;
    }

    /**
     * Returns true when the isotope is shown by its own symbol, as D for 2H.
     */
    public boolean isSpecIsotopeSymbolPreferred() {
        return specIsotopeSymbolPreferred;
    }

    /**
     * Sets whether the isotope is shown by its own symbol.
     */
    public void setSpecIsotopeSymbolPreferred(boolean b) {
        specIsotopeSymbolPreferred = b;
    }

    /**
     * Returns the radical code: 1 monovalent, 2, 6, 10 divalent, 3, 7, 11 trivalent.
     */
    public int getRadical() {
        return radical;
    }

    /**
     * Sets the radical code.
     */
    public void setRadical(int r) {
        radical = r;
    }

    /**
     * Returns the R-group number of an R-group atom.
     */
    public int getRgroup() {
        return rgroup;
    }

    /**
     * Sets the R-group number of an R-group atom.
     */
    public void setRgroup(int r) {
        rgroup = r;
    }

    /**
     * Returns the attachment point: 1, 2, 3 both, 0 none.
     */
    public int getAttach() {
        return attach;
    }

    /**
     * Sets the attachment point: 1, 2, 3 both.
     */
    public void setAttach(int a) {
        attach = a;
    }

    /**
     * Returns the query property of the name as an Integer, or null.
     */
    public Object getQProp(String name) {
        return qprops.get(name);
    }

    /**
     * Sets a query property.
     */
    public void setQProp(String name, int value) {
        qprops.put(name, Integer.valueOf(value));
    }

    /**
     * Returns the query string, or null.
     */
    public String getQuerystr() {
        return querystr;
    }

    /**
     * Sets the query string.
     */
    public void setQuerystr(String s) {
        querystr = s;
    }

    /**
     * Returns the alias (the label of a pseudo atom), or null.
     */
    public String getAliasstr() {
        return aliasstr;
    }

    /**
     * Sets the alias.
     */
    public void setAliasstr(String s) {
        aliasstr = s;
    }

    /**
     * Returns the extra label, or null.
     */
    public String getExtraLabel() {
        return extraLabel;
    }

    /**
     * Sets the extra label.
     */
    public void setExtraLabel(String s) {
        extraLabel = s;
    }

    /**
     * Returns the atom set sequence number, 0..63.
     */
    public int getSetSeq() {
        return setSeq;
    }

    /**
     * Sets the set sequence number, 0..63.
     */
    public void setSetSeq(int s) {
        setSeq = s;
    }

    /**
     * Returns the extra-label set sequence number, 0..63.
     */
    public int getExtraLabelSetSeq() {
        return extraLabelSetSeq;
    }

    /**
     * Sets the extra-label set sequence number, 0..63.
     */
    public void setExtraLabelSetSeq(int s) {
        extraLabelSetSeq = s;
    }

    /**
     * Returns the least repetitions of a link node, 1 by default.
     */
    public int getMinRepetitions() {
        return minRepetitions;
    }

    /**
     * Returns the most repetitions of a link node, 1 by default.
     */
    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    /**
     * Sets the repetition range of a link node.
     */
    public void setLinkNodeRepetitions(int min, int max) {
        minRepetitions = min;
        maxRepetitions = max;
    }

    /**
     * Returns the ligand index of the i-th (0 or 1) outer atom of a link
     * node, or -1.
     */
    public int getLinkNodeOuterAtom(int i) {
        // i must be 0 or 1; any other index throws ArrayIndexOutOfBoundsException.
        return linkNodeOuterAtoms[i];
    }

    /**
     * Sets the ligand index of the i-th (0 or 1) outer atom of a link node.
     */
    public void setLinkNodeOuterAtom(int i, int ligand) {
        // Copies first, because a clone may share the old array and would otherwise see the
        // change.
        linkNodeOuterAtoms = new int[] {linkNodeOuterAtoms[0], linkNodeOuterAtoms[1]};
        linkNodeOuterAtoms[i] = ligand;
    }
}
