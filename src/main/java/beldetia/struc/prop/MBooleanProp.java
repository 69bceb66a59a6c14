package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * A boolean property.
 */
public class MBooleanProp extends MProp {
    private boolean value;

    /**
     * Creates the property with its value.
     */
    public MBooleanProp(boolean value) {
        this.value = value;
    }

    /**
     * Returns the value.
     */
    public boolean booleanValue() {
        return value;
    }

    public Object getPropValue() {
        // Boolean.valueOf returns the shared TRUE or FALSE object, not a new one.
        return Boolean.valueOf(value);
    }

    public String getPropXSDType() {
        return "boolean";
    }

    public String getPropType() {
        return "boolean";
    }
}
