package beldetia.struc;

import beldetia.struc.graphics.MRArrow;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MStringProp;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A reaction: its components in lists (0 reactants, 1 products,
 * 2 agents), its arrow, and the step reactions of a multi-step reaction.
 */
public class RxnMolecule extends Molecule {
    /**
     * The array index is the list id; an id outside 0-2 throws ArrayIndexOutOfBoundsException.
     */
    private ArrayList[] components = {new ArrayList(), new ArrayList(), new ArrayList()};
    private ArrayList steps = new ArrayList();
    private MRArrow arrow = null;
    private String arrowType = "DEFAULT";

    /**
     * Adds a component to the list: 0 reactants, 1 products, 2 agents.
     */
    public void addComponent(Molecule m, int listId) {
        components[listId].add(m);
    }

    /**
     * Returns the number of components in the list.
     */
    public int getComponentCount(int listId) {
        return components[listId].size();
    }

    /**
     * Returns the k-th component of the list.
     */
    public Molecule getComponent(int listId, int k) {
        return (Molecule) components[listId].get(k);
    }

    /**
     * Adds a step reaction.
     */
    public void addReactionStep(RxnMolecule step) {
        steps.add(step);
    }

    /**
     * Returns true when the reaction has no step reactions.
     */
    public boolean isSingleStepReaction() {
        return steps.isEmpty();
    }

    /**
     * Returns the step reactions.
     */
    public ArrayList getReactionSteps() {
        // Returns the list itself, so changes made to it change this reaction.
        return steps;
    }

    /**
     * Returns the reaction arrow, or null.
     */
    public MRArrow getItsArrow() {
        return arrow;
    }

    /**
     * Sets the reaction arrow.
     */
    public void setArrow(MRArrow arrow) {
        this.arrow = arrow;
    }

    /**
     * Returns the arrow type name, <CODE>DEFAULT</CODE> unless set.
     */
    public String getReactionArrowTypeName() {
        return arrowType;
    }

    /**
     * Sets the arrow type name.
     */
    public void setReactionArrowTypeName(String name) {
        arrowType = name;
    }

    /**
     * Returns a container with the arrow's type and its end points
     * (<CODE>x1 y1 x2 y2</CODE>), empty when there is no arrow.
     */
    public MPropertyContainer getArrowAsProperty() {
        MPropertyContainer c = new MPropertyContainer();
        // With no arrow the container stays empty, and neither key is set.
        if (arrow != null) {
            // Reads the first two points of the arrow, tail then head. Example: tail (0,0) and
            // head (2,1) give "0.0 0.0 2.0 1.0".
            DPoint3 p1 = arrow.getPoint(0).getLocation();
            DPoint3 p2 = arrow.getPoint(1).getLocation();
            c.set("type", new MStringProp(arrowType));
            c.set("coordinates", new MDoubleArrayProp(new double[] {p1.x, p1.y, p2.x, p2.y}));
        }
        return c;
    }

    /**
     * Returns the graph of the atoms and bonds of all components, also
     * those of the steps.
     */
    public MoleculeGraph getGraphUnion() {
        SelectionMolecule u = new SelectionMolecule();
        // Covers reactants, products and agents in that order, then the steps.
        for (int id = 0; id < 3; id++) {
            for (int k = 0; k < getComponentCount(id); k++) {
                u.addGraph(getComponent(id, k).getGraphUnion());
            }
        }
        for (int i = 0; i < steps.size(); i++) {
            u.addGraph(((RxnMolecule) steps.get(i)).getGraphUnion());
        }
        return u;
    }

    /**
     * Expands the superatom S-groups of the components and the steps too.
     */
    public void expandSgroups() {
        super.expandSgroups();
        for (int id = 0; id < 3; id++) {
            for (int k = 0; k < getComponentCount(id); k++) {
                getComponent(id, k).expandSgroups();
            }
        }
        for (int i = 0; i < steps.size(); i++) {
            ((RxnMolecule) steps.get(i)).expandSgroups();
        }
    }

    /**
     * Returns a deep copy; a component that stands in several lists or
     * steps is copied once.
     */
    public Object clone() {
        // One map serves the whole copy, steps included, so a molecule shared by several lists
        // stays shared in the copy.
        return cloneWith(new HashMap());
    }

    private RxnMolecule cloneWith(HashMap map) {
        // The component and step lists are replaced below, so the copy does not share them with
        // this reaction.
        RxnMolecule r = (RxnMolecule) super.clone();
        r.components = new ArrayList[3];
        for (int id = 0; id < 3; id++) {
            r.components[id] = new ArrayList();
            for (int k = 0; k < getComponentCount(id); k++) {
                Molecule m = getComponent(id, k);
                // A molecule already met, here or in an earlier list or step, gets the same copy
                // again.
                if (!map.containsKey(m)) {
                    map.put(m, m.clone());
                }
                r.components[id].add(map.get(m));
            }
        }
        r.steps = new ArrayList();
        for (int i = 0; i < steps.size(); i++) {
            // Uses cloneWith and not clone, so the steps fill the same map as this reaction.
            r.steps.add(((RxnMolecule) steps.get(i)).cloneWith(map));
        }
        return r;
    }
}
