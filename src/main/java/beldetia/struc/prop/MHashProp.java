/*
 * Wraps a property container as one property, so containers can nest; its value is the container
 * itself, and both its type names are "hash".
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;

/**
 * A nested property container.
 */
public class MHashProp extends MProp {
    private MPropertyContainer value;

    /**
     * Creates the property holding the container.
     */
    public MHashProp(MPropertyContainer value) {
        this.value = value;
    }

    public Object getPropValue() {
        return value;
    }

    public String getPropXSDType() {
        return "hash";
    }

    public String getPropType() {
        return "hash";
    }
}
