package beldetia.struc;

import java.util.ArrayList;
import java.util.Map;

/**
 * An S-group: a group of atoms of a molecule. Types: 2 SRU, 3 monomer,
 * 4 mer, 5 copolymer (subtype 0 plain, 1 alternating, 2 random, 3 block),
 * 6 crosslink, 7 modification, 8 mixture, 9 formulation, 11 any polymer,
 * 12 generic, 13 component, 14 multicenter, 15 graft, 1 superatom,
 * 10 multiple, 16 data.
 */
public class Sgroup implements Cloneable {
    private int type;
    private int subType = 0;
    private String subscript = "";
    private String superscript = null;
    /**
     * Set from within the package; getSgroupGraph dereferences it, so it must be set before that
     * call.
     */
    Molecule parent;
    private Sgroup parentSgroup;
    private ArrayList children = new ArrayList();
    ArrayList atoms = new ArrayList();
    /**
     * Bonds with one end in the group, in the order met.
     */
    ArrayList xbonds = new ArrayList();

    /**
     * Creates an S-group of the type.
     */
    public Sgroup(int type) {
        this.type = type;
    }

    /**
     * Returns the type.
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the subtype.
     */
    public int getSubType() {
        return subType;
    }

    /**
     * Sets the subtype.
     */
    public void setSubType(int t) {
        subType = t;
    }

    /**
     * Returns the subscript, "" when it has none.
     */
    public String getSubscript() {
        return subscript;
    }

    /**
     * Sets the subscript (the title).
     */
    public void setSubscript(String s) {
        subscript = s;
    }

    /**
     * Returns the superscript, or null.
     */
    public String getSuperscript() {
        return superscript;
    }

    /**
     * Sets the superscript (a polymer's connectivity).
     */
    public void setSuperscript(String s) {
        superscript = s;
    }

    /**
     * Returns the molecule that holds the S-group.
     */
    public Molecule getParentMolecule() {
        return parent;
    }

    /**
     * Returns the parent S-group, or null.
     */
    public Sgroup getParentSgroup() {
        return parentSgroup;
    }

    /**
     * Makes the S-group a child of <CODE>p</CODE>.
     */
    public void setParentSgroup(Sgroup p) {
        // p must not be null; the link is recorded on both sides, and each call appends to p's
        // children.
        parentSgroup = p;
        p.children.add(this);
    }

    /**
     * Returns the number of child S-groups.
     */
    public int getChildSgroupCount() {
        return children.size();
    }

    /**
     * Returns the i-th child S-group.
     */
    public Sgroup getChildSgroup(int i) {
        return (Sgroup) children.get(i);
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
     * Adds an atom; its bonds to atoms outside the group become crossing
     * bonds, so the atom's bonds are made first.
     */
    public void addAtom(MolAtom a) {
        atoms.add(a);
        // Each bond is flipped in or out. Example: for the bond A-B, adding A lists it and adding
        // B removes it again.
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            // A bond met a second time has both ends in the group, so it no longer crosses. Adding
            // the same atom twice flips its bonds back.
            if (!xbonds.remove(b)) {
                xbonds.add(b);
            }
        }
    }

    /**
     * Returns the crossing bonds.
     */
    protected MolBond[] getCrossingBonds() {
        // Returns a new array, so changing the array does not change the list.
        return (MolBond[]) xbonds.toArray(new MolBond[xbonds.size()]);
    }

    /**
     * Returns the graph of the group's atoms and the bonds between them.
     */
    public SelectionMolecule getSgroupGraph() {
        SelectionMolecule g = new SelectionMolecule();
        // Takes its dimension from the parent molecule.
        g.dim = parent.getDim();
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom a = getAtom(i);
            g.add(a);
            for (int k = 0; k < a.getBondCount(); k++) {
                MolBond b = a.getBond(k);
                // Every inner bond is met from both of its ends. The indexOf check keeps the
                // second meeting from adding it again.
                if (atoms.contains(a.getLigand(k)) && g.indexOf(b) < 0) {
                    g.add(b);
                }
            }
        }
        return g;
    }

    /**
     * A shallow copy: it shares its atom, bond and child lists with this group until remap
     * replaces them.
     */
    Sgroup copy() {
        try {
            return (Sgroup) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * Points the copy's atoms, bonds and S-groups at their copies in the
     * map of a molecule's clone.
     */
    protected void remap(Map map) {
        // Builds new lists, so the copy stops sharing them with the original. Every element must
        // be in the map, because a missing key gives null.
        atoms = mapAll(atoms, map);
        xbonds = mapAll(xbonds, map);
        children = mapAll(children, map);
        parentSgroup = (Sgroup) map.get(parentSgroup);
    }

    /**
     * Returns the list with each element replaced by its copy in the map.
     */
    protected static ArrayList mapAll(ArrayList list, Map map) {
        ArrayList result = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            result.add(map.get(list.get(i)));
        }
        return result;
    }
}
