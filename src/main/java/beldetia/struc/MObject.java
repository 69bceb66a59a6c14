package beldetia.struc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * An object of a document: string attributes in order, and points.
 */
public class MObject {
    /**
     * A LinkedHashMap gives the keys in the order first set. Setting an existing key keeps its
     * place.
     */
    private LinkedHashMap attributes = new LinkedHashMap();
    /**
     * The points of the object.
     */
    protected ArrayList points = new ArrayList();

    /**
     * Returns the attribute's value, or null.
     */
    public String getAttribute(String key) {
        return (String) attributes.get(key);
    }

    /**
     * Sets an attribute.
     */
    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    /**
     * Adds the keys of the attributes whose values are one line.
     */
    public void addAttributeKeys(Vector keys) {
        addKeys(keys, false);
    }

    /**
     * Adds the keys of the attributes whose values have line breaks.
     */
    public void addCdataAttributeKeys(Vector keys) {
        addKeys(keys, true);
    }

    private void addKeys(Vector keys, boolean multiLine) {
        for (Iterator it = attributes.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            String value = getAttribute(key);
            // Null values go to neither list. Other keys go to exactly one list, by whether the
            // value has a line break.
            if (value != null && (value.indexOf('\n') >= 0) == multiLine) {
                keys.addElement(key);
            }
        }
    }

    /**
     * Returns the number of points.
     */
    public int getPointCount() {
        return points.size();
    }

    /**
     * Returns the i-th point.
     */
    public MPoint getPoint(int i) {
        return (MPoint) points.get(i);
    }
}
