package beldetia.struc;

import beldetia.struc.prop.MMoleculeProp;

import java.util.ArrayList;

/**
 * Named properties, their keys in insertion order. A molecule's container
 * knows the molecule, to tell which properties refer to it.
 */
public class MPropertyContainer {
    /**
     * Parallel lists: keys[i] names values[i]. Lookups scan keys in order.
     */
    private ArrayList keys = new ArrayList();
    private ArrayList values = new ArrayList();
    /**
     * Non-null only between flatten and hierarchize.
     */
    private ArrayList savedKeys = null;
    private ArrayList savedValues = null;
    private Molecule owner = null;

    /**
     * Creates an empty container.
     */
    public MPropertyContainer() {
    }

    MPropertyContainer(Molecule owner) {
        this.owner = owner;
    }

    /**
     * Sets the property under the key, replacing an earlier one.
     */
    public void set(String key, MProp prop) {
        // A replaced property keeps its place in the order.
        int i = keys.indexOf(key);
        if (i >= 0) {
            values.set(i, prop);
        } else {
            keys.add(key);
            values.add(prop);
        }
    }

    /**
     * Returns the property under the key, or null.
     */
    public MProp get(String key) {
        int i = keys.indexOf(key);
        return i < 0 ? null : (MProp) values.get(i);
    }

    /**
     * Returns the number of properties.
     */
    public int size() {
        return keys.size();
    }

    /**
     * Returns the i-th key.
     */
    public String getKey(int i) {
        return (String) keys.get(i);
    }

    /**
     * Returns true when the property exists and holds a value.
     */
    public boolean isValid(MProp prop) {
        return prop != null && prop.getPropValue() != null;
    }

    /**
     * Returns true when the property's value is this container's molecule.
     */
    public boolean isSelfReference(MProp prop) {
        // Compares by identity with the owner.
        return owner != null && prop != null && prop.getPropValue() == owner;
    }

    /**
     * Returns true when a value is itself a property container.
     */
    public boolean isHierarchic() {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) != null
                && ((MProp) values.get(i)).getPropValue() instanceof MPropertyContainer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces each nested container by its entries, as
     * <CODE>key.subkey</CODE>; {@link #hierarchize()} undoes it.
     */
    public void flatten() {
        // The original lists are kept untouched. A second flatten before hierarchize saves the
        // flat lists in their place.
        savedKeys = keys;
        savedValues = values;
        keys = new ArrayList();
        values = new ArrayList();
        addFlat("", savedKeys, savedValues);
    }

    private void addFlat(String prefix, ArrayList k, ArrayList v) {
        for (int i = 0; i < k.size(); i++) {
            MProp p = (MProp) v.get(i);
            Object value = p == null ? null : p.getPropValue();
            if (value instanceof MPropertyContainer) {
                MPropertyContainer c = (MPropertyContainer) value;
                // Nested keys are joined with dots, so key "a" holding "b" gives "a.b", and deeper
                // levels give "a.b.c". The nested container is read, not changed.
                addFlat(prefix + k.get(i) + ".", c.keys, c.values);
            } else {
                keys.add(prefix + k.get(i));
                // Null properties stay as entries.
                values.add(p);
            }
        }
    }

    /**
     * Restores the entries as they were before {@link #flatten()}.
     */
    public void hierarchize() {
        // Without an earlier flatten nothing changes. Entries set while flat are discarded.
        if (savedKeys != null) {
            keys = savedKeys;
            values = savedValues;
            savedKeys = savedValues = null;
        }
    }

    /**
     * Returns a copy for the clone of its molecule: a property that refers
     * to the old molecule refers to the new one.
     */
    MPropertyContainer copyFor(Molecule newOwner) {
        MPropertyContainer c = new MPropertyContainer(newOwner);
        for (int i = 0; i < keys.size(); i++) {
            MProp p = (MProp) values.get(i);
            // Other properties are the same objects in both containers, not copies.
            c.set(getKey(i), isSelfReference(p) ? new MMoleculeProp(newOwner) : p);
        }
        return c;
    }
}
