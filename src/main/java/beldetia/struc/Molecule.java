package beldetia.struc;

import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * A molecule: a graph with a name, properties and S-groups. Contracted
 * superatom S-groups can be shown in the graph as their superatoms
 * ({@link #setGUIContracted(boolean)}).
 */
public class Molecule extends MoleculeGraph implements Cloneable {
    private String name = "";
    private MPropertyContainer props = new MPropertyContainer(this);
    private ArrayList sgroups = new ArrayList();
    private boolean absStereo = false;
    MDocument document = null;

    private boolean guiContracted = false;
    /**
     * The full atom and bond lists while contracted, null before the first contraction. add()
     * appends to them, so atoms and bonds added while contracted survive the restore.
     */
    private ArrayList savedAtoms, savedBonds;
    /**
     * Crossing bonds moved onto superatoms: bond, old atom1, old atom2.
     */
    private ArrayList movedEnds = new ArrayList();
    /**
     * Superatoms put in the graph: superatom, its old coordinates.
     */
    private ArrayList superatoms = new ArrayList();

    /**
     * Returns the three-letter code of the amino acid residue type, as
     * {@link MolAtom#residueSymbolOf(int)}.
     */
    public static String residueSymbolOf(int type) {
        return MolAtom.residueSymbolOf(type);
    }

    /**
     * Returns the name, "" when it has none.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the property container, which knows this molecule.
     */
    public MPropertyContainer properties() {
        return props;
    }

    /**
     * Returns the number of properties.
     */
    public int getPropertyCount() {
        return props.size();
    }

    /**
     * Returns true when a property's value is the molecule itself.
     */
    public boolean hasSelfReferringProperty() {
        for (int i = 0; i < props.size(); i++) {
            if (props.isSelfReference(props.get(props.getKey(i)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the graph union has no atom.
     */
    public boolean isEmpty() {
        return getGraphUnion().getAtomCount() == 0;
    }

    /**
     * Returns true when the molecule has absolute stereo.
     */
    public boolean isAbsStereo() {
        return absStereo;
    }

    /**
     * Sets absolute stereo.
     */
    public void setAbsStereo(boolean abs) {
        absStereo = abs;
    }

    /**
     * Returns the document that holds the molecule, or null.
     */
    public MDocument getDocument() {
        return document;
    }

    /**
     * Adds an S-group to the molecule.
     */
    public void addSgroup(Sgroup sg) {
        sgroups.add(sg);
        // Sets the S-group's parent to this molecule.
        sg.parent = this;
    }

    /**
     * Adds an atom, also to the atoms restored when the superatoms are
     * taken out of the graph.
     */
    public void add(MolAtom a) {
        super.add(a);
        if (guiContracted) {
            savedAtoms.add(a);
        }
    }

    /**
     * Adds a bond, also to the bonds restored when the superatoms are
     * taken out of the graph.
     */
    public void add(MolBond b) {
        super.add(b);
        if (guiContracted) {
            savedBonds.add(b);
        }
    }

    /**
     * Removes an atom and its bonds, also from the S-groups that hold them
     * and from the atoms and bonds restored when the superatoms are taken
     * out of the graph.
     */
    public void removeAtom(MolAtom a) {
        boolean c = guiContracted;
        // Expands first, so the atom's own bonds, not the moved ones, are removed and the S-groups
        // see the real atoms. Contracting again afterwards rebuilds the superatoms from the new
        // state.
        setGUIContracted(false);
        for (int i = 0; i < sgroups.size(); i++) {
            getSgroup(i).atoms.remove(a);
            // Must run before super.removeAtom, which empties a.bonds.
            getSgroup(i).xbonds.removeAll(a.bonds);
        }
        super.removeAtom(a);
        setGUIContracted(c);
    }

    /**
     * Returns the number of S-groups.
     */
    public int getSgroupCount() {
        return sgroups.size();
    }

    /**
     * Returns the i-th S-group.
     */
    public Sgroup getSgroup(int i) {
        return (Sgroup) sgroups.get(i);
    }

    /**
     * Returns the index of the S-group, or -1.
     */
    public int indexOf(Sgroup sg) {
        return sgroups.indexOf(sg);
    }

    /**
     * Returns the innermost S-group that holds the atom or whose superatom
     * it is, or null.
     */
    public Sgroup findSgroupOf(MolAtom a) {
        Sgroup found = null;
        int depth = -1;
        for (int i = 0; i < sgroups.size(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg.atoms.contains(a) || sg instanceof SuperatomSgroup
                && ((SuperatomSgroup) sg).getSuperAtom() == a) {
                int d = 0;
                for (Sgroup p = sg.getParentSgroup(); p != null; p = p.getParentSgroup()) {
                    ++d;
                }
                // Strictly greater, so between S-groups of equal depth the first in list order
                // wins.
                if (d > depth) {
                    found = sg;
                    depth = d;
                }
            }
        }
        return found;
    }

    /**
     * Returns true when the contracted superatoms stand in the graph.
     */
    public boolean isGUIContracted() {
        return guiContracted;
    }

    /**
     * With true, puts the superatom of each contracted superatom S-group
     * in place of its atoms, its crossing bonds moved onto the superatom
     * and its inner bonds taken out; with false, restores the atoms and
     * bonds as they were, with those added or removed meanwhile.
     */
    public void setGUIContracted(boolean c) {
        if (c == guiContracted) {
            return;
        }
        if (c) {
            // Snapshots taken before contract edits atoms and bonds in place; they are restored
            // unchanged apart from later adds.
            savedAtoms = new ArrayList(atoms);
            savedBonds = new ArrayList(bonds);
            for (int i = 0; i < sgroups.size(); i++) {
                if (getSgroup(i) instanceof SuperatomSgroup
                    && !((SuperatomSgroup) getSgroup(i)).isExpanded()) {
                    contract((SuperatomSgroup) getSgroup(i));
                }
            }
        } else {
            // Restores in reverse, so a bond moved by two contractions gets back the ends saved
            // first, which are its original ones.
            for (int i = movedEnds.size() - 3; i >= 0; i -= 3) {
                MolBond b = (MolBond) movedEnds.get(i);
                b.atom1 = (MolAtom) movedEnds.get(i + 1);
                b.atom2 = (MolAtom) movedEnds.get(i + 2);
            }
            for (int i = 0; i < superatoms.size(); i += 2) {
                MolAtom sa = (MolAtom) superatoms.get(i);
                double[] xyz = (double[]) superatoms.get(i + 1);
                // The superatom's bond list held only the moved crossing bonds.
                sa.bonds.clear();
                sa.x = xyz[0];
                sa.y = xyz[1];
                sa.z = xyz[2];
            }
            movedEnds.clear();
            superatoms.clear();
            atoms = savedAtoms;
            bonds = savedBonds;
        }
        guiContracted = c;
    }

    private void contract(SuperatomSgroup superatomSgroup) {
        Sgroup sg = superatomSgroup;
        // A group nested in a contracted superatom group is covered by the outer superatom and is
        // left alone.
        for (Sgroup p = sg.getParentSgroup(); p != null; p = p.getParentSgroup()) {
            if (p instanceof SuperatomSgroup && !((SuperatomSgroup) p).isExpanded()) {
                return;
            }
        }
        MolAtom sa = superatomSgroup.getSuperAtom();
        // pos becomes the lowest index of any group atom in the graph. If none is found, the group
        // is skipped, so getAtom(0) below only runs for a group that has atoms.
        int pos = atoms.size();
        for (int i = 0; i < sg.getAtomCount(); i++) {
            int ix = atoms.indexOf(sg.getAtom(i));
            pos = ix >= 0 && ix < pos ? ix : pos;
        }
        if (pos == atoms.size()) {
            return;
        }
        MolAtom first = sg.getAtom(0);
        superatoms.add(sa);
        // The old coordinates are kept so the restore can put the superatom back.
        superatoms.add(new double[] {sa.x, sa.y, sa.z});
        sa.x = first.x;
        sa.y = first.y;
        sa.z = first.z;
        atoms.removeAll(sg.atoms);
        // The superatom takes the place of the earliest group atom, keeping the order of the other
        // atoms.
        atoms.add(pos, sa);
        sa.parent = this;
        // Runs backwards so remove(i) skips no bond.
        for (int i = bonds.size() - 1; i >= 0; i--) {
            MolBond b = getBond(i);
            boolean in1 = sg.atoms.contains(b.atom1);
            boolean in2 = sg.atoms.contains(b.atom2);
            if (in1 && in2) {
                // An inner bond leaves only the working list; savedBonds still holds it.
                bonds.remove(i);
            } else if (in1 || in2) {
                // The bond and its ends are saved before either end changes.
                movedEnds.add(b);
                movedEnds.add(b.atom1);
                movedEnds.add(b.atom2);
                if (in1) {
                    b.atom1 = sa;
                } else {
                    b.atom2 = sa;
                }
                // Inserting at the front while scanning backwards leaves the superatom's bonds in
                // graph order.
                sa.bonds.add(0, b);
            }
        }
    }

    /**
     * Expands every superatom S-group.
     */
    public void expandSgroups() {
        boolean c = guiContracted;
        // Expanded groups are not contracted, so contracting again after setExpanded(true) shows
        // all atoms.
        setGUIContracted(false);
        for (int i = 0; i < sgroups.size(); i++) {
            if (getSgroup(i) instanceof SuperatomSgroup) {
                ((SuperatomSgroup) getSgroup(i)).setExpanded(true);
            }
        }
        setGUIContracted(c);
    }

    /**
     * Orders the crossing bonds of each S-group by their index in the
     * molecule.
     */
    public void sortSgroupXBonds() {
        Comparator byIndex = new Comparator() {
            public int compare(Object b1, Object b2) {
                // A bond not in the graph gives -1 and sorts first.
                return indexOf((MolBond) b1) - indexOf((MolBond) b2);
            }
        };
        for (int i = 0; i < sgroups.size(); i++) {
            Collections.sort(getSgroup(i).xbonds, byIndex);
        }
    }

    /**
     * Returns a deep copy: atoms, bonds, S-groups and properties, in the
     * same contracted state; the copy belongs to no document.
     */
    public Object clone() {
        boolean c = guiContracted;
        // Runs before super.clone, so the copy starts uncontracted: every atom and bond is copied,
        // and m.add does not touch the shared savedAtoms.
        setGUIContracted(false);
        Molecule m;
        try {
            m = (Molecule) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
        m.atoms = new ArrayList();
        m.bonds = new ArrayList();
        m.sgroups = new ArrayList();
        m.movedEnds = new ArrayList();
        m.superatoms = new ArrayList();
        m.document = null;
        // Maps original atoms, bonds and S-groups to their copies, for remap.
        HashMap map = new HashMap();
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom a = (MolAtom) getAtom(i).clone();
            map.put(getAtom(i), a);
            m.add(a);
        }
        for (int i = 0; i < bonds.size(); i++) {
            MolBond b = getBond(i);
            MolBond b2 = b.copy((MolAtom) map.get(b.atom1), (MolAtom) map.get(b.atom2));
            map.put(b, b2);
            m.add(b2);
        }
        // All S-groups are copied before any remap, so links between S-groups can find their
        // copies in any list order.
        for (int i = 0; i < sgroups.size(); i++) {
            map.put(getSgroup(i), getSgroup(i).copy());
        }
        for (int i = 0; i < sgroups.size(); i++) {
            Sgroup sg = (Sgroup) map.get(getSgroup(i));
            sg.remap(map);
            m.addSgroup(sg);
        }
        // Copies the properties so that the new container knows the copy.
        m.props = props.copyFor(m);
        // Puts this molecule back in its contracted state and contracts the copy to match.
        if (c) {
            setGUIContracted(true);
            m.setGUIContracted(true);
        }
        return m;
    }
}
