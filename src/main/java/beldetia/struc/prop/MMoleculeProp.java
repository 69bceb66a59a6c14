package beldetia.struc.prop;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.cml.CMLExport;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;

/**
 * A property that holds a molecule.
 */
public class MMoleculeProp extends MProp {
    private Molecule value;

    /**
     * Creates the property holding the molecule.
     */
    public MMoleculeProp(Molecule value) {
        this.value = value;
    }

    public Object getPropValue() {
        return value;
    }

    public String getPropXSDType() {
        return "ENTITY";
    }

    public String getPropType() {
        return "molecule";
    }

    /**
     * Returns the molecule written by the module of the format
     * (<CODE>mrv</CODE> or <CODE>cml</CODE>), with
     * <CODE>-selfrefprops</CODE> when <CODE>flags</CODE> is 1.
     */
    public String convertToString(String format, int flags)
            throws MolExportException {
        // Any format other than "mrv", null included, is written by CMLExport.
        MolExportModule mod = "mrv".equals(format) ? new MrvExport() : new CMLExport();
        StringBuffer sb = new StringBuffer();
        // Only a flags value of 1 adds the option, for example "cml:-selfrefprops"; any other
        // value is ignored.
        sb.append(mod.open(format + (flags == 1 ? ":-selfrefprops" : "")));
        sb.append(mod.convert(value));
        // The result joins the module's open, convert and close output, in that order.
        sb.append(mod.close());
        return sb.toString();
    }
}
