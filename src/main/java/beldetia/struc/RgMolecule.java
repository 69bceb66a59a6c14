package beldetia.struc;

import java.util.ArrayList;

/**
 * An R-group structure: a root structure and the R-groups, each with its
 * id, logic, range and member molecules. Logic: 0x8000 if, bits 16-30
 * then-R, 0x80000000 rest H.
 */
public class RgMolecule extends Molecule {
    private Molecule root = new Molecule();
    /**
     * The four lists run in parallel: index i of each list belongs to the i-th R-group.
     */
    private ArrayList ids = new ArrayList();
    private ArrayList logics = new ArrayList();
    private ArrayList ranges = new ArrayList();
    private ArrayList members = new ArrayList();

    /**
     * Returns the root structure.
     */
    public Molecule getRoot() {
        return root;
    }

    /**
     * Sets the root structure.
     */
    public void setRoot(Molecule root) {
        this.root = root;
    }

    /**
     * Adds an R-group and returns its index.
     */
    public int addRgroup(int id, int rlogic, String range) {
        // All four lists grow together, so the returned index is valid in each of them.
        ids.add(Integer.valueOf(id));
        logics.add(Integer.valueOf(rlogic));
        ranges.add(range);
        members.add(new ArrayList());
        return ids.size() - 1;
    }

    /**
     * Adds a member molecule to the i-th R-group.
     */
    public void addRgroupMember(int i, Molecule m) {
        ((ArrayList) members.get(i)).add(m);
    }

    /**
     * Returns the number of R-groups.
     */
    public int getRgroupCount() {
        return ids.size();
    }

    /**
     * Returns the id of the i-th R-group.
     */
    public int getRgroupId(int i) {
        return ((Integer) ids.get(i)).intValue();
    }

    /**
     * Returns the logic of the i-th R-group.
     */
    public int getRlogic(int i) {
        return ((Integer) logics.get(i)).intValue();
    }

    /**
     * Returns the range of the i-th R-group, such as "" or ">0".
     */
    public String getRlogicRange(int i) {
        return (String) ranges.get(i);
    }

    /**
     * Returns the number of members of the i-th R-group.
     */
    public int getRgroupMemberCount(int i) {
        return ((ArrayList) members.get(i)).size();
    }

    /**
     * Returns the j-th member of the i-th R-group.
     */
    public Molecule getRgroupMember(int i, int j) {
        return (Molecule) ((ArrayList) members.get(i)).get(j);
    }

    /**
     * Returns the graph of the atoms and bonds of the root and the members.
     */
    public MoleculeGraph getGraphUnion() {
        SelectionMolecule u = new SelectionMolecule();
        ArrayList all = new ArrayList();
        // The root comes first, then the members in R-group order, so the root's atoms lead the
        // union.
        all.add(root);
        for (int i = 0; i < members.size(); i++) {
            all.addAll((ArrayList) members.get(i));
        }
        for (int m = 0; m < all.size(); m++) {
            u.addGraph(((Molecule) all.get(m)).getGraphUnion());
        }
        return u;
    }

    /**
     * Expands the superatom S-groups of the root and the members too.
     */
    public void expandSgroups() {
        // Expands this object's own S-groups first, then those of the root and of every member.
        super.expandSgroups();
        root.expandSgroups();
        for (int i = 0; i < members.size(); i++) {
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                getRgroupMember(i, j).expandSgroups();
            }
        }
    }

    /**
     * Returns a deep copy of the root, the R-groups and their members.
     */
    public Object clone() {
        // The clone shares every list with this object until each list is replaced below.
        RgMolecule r = (RgMolecule) super.clone();
        r.root = (Molecule) root.clone();
        // The ids and logics hold Integers and the ranges hold Strings, which cannot change, so
        // copying the lists is enough.
        r.ids = new ArrayList(ids);
        r.logics = new ArrayList(logics);
        r.ranges = new ArrayList(ranges);
        // Each member list is rebuilt with cloned molecules, so adding a member to the copy leaves
        // this object unchanged.
        r.members = new ArrayList();
        for (int i = 0; i < members.size(); i++) {
            ArrayList list = new ArrayList();
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                list.add(getRgroupMember(i, j).clone());
            }
            r.members.add(list);
        }
        return r;
    }
}
