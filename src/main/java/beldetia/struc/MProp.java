package beldetia.struc;

import beldetia.marvin.io.MolExportException;

/**
 * A property value of a molecule or a document.
 */
public abstract class MProp {

    /**
     * Returns the value held by the property.
     */
    public abstract Object getPropValue();

    /**
     * Returns the XML Schema type of the value, such as <CODE>string</CODE>.
     */
    public abstract String getPropXSDType();

    /**
     * Returns the type name of the property.
     */
    public abstract String getPropType();

    /**
     * Returns the size of an array property, -1 for a scalar.
     */
    public int getPropArraySize() {
        // Array properties override this; scalars keep -1.
        return -1;
    }

    /**
     * Returns the value as text for the given format.
     */
    public String convertToString(String format, int flags)
            throws MolExportException {
        // A null value gives "null". format and flags do not change the text here.
        return String.valueOf(getPropValue());
    }
}
