/*
 * Holds an array of doubles as a property, reports its length as the array size, and writes it as
 * one string of the values joined by single blanks.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * An array of doubles, written as values separated by blanks.
 */
public class MDoubleArrayProp extends MProp {
    private double[] value;

    /**
     * Creates the property with its values.
     */
    public MDoubleArrayProp(double[] value) {
        this.value = value;
    }

    public Object getPropValue() {
        return value;
    }

    public String getPropXSDType() {
        return "double";
    }

    public String getPropType() {
        return "double[]";
    }

    public int getPropArraySize() {
        return value.length;
    }

    public String convertToString(String format, int flags) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length; i++) {
            // A blank goes before every value but the first, so {1.0, 2.5} gives "1.0 2.5"; an
            // empty array gives an empty string.
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(value[i]);
        }
        return sb.toString();
    }
}
