package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * A string property.
 */
public class MStringProp extends MProp {
    private String value;

    /**
     * Creates the property with its value.
     */
    public MStringProp(String value) {
        this.value = value;
    }

    /**
     * Returns the value.
     */
    public String stringValue() {
        return value;
    }

    /**
     * Returns the stored value as is, null included.
     */
    public Object getPropValue() {
        return value;
    }

    public String getPropXSDType() {
        return "string";
    }

    public String getPropType() {
        return "string";
    }
}
