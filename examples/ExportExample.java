/*
 * Builds ethanol as three atoms with 2D coordinates, a carbon-13 label and a flagged C–O bond,
 * then prints it twice, through a CML and an MRV export, each driven in the order open, convert,
 * close.
 */
import beldetia.marvin.io.formats.cml.CMLExport;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MStringProp;

/**
 * Builds ethanol with 2D coordinates and writes it as CML and as MRV.
 */
public class ExportExample {
    public static void main(String[] args) throws Exception {
        Molecule mol = new Molecule();
        mol.setDim(2);
        mol.setName("ethanol");
        mol.properties().set("source", new MStringProp("example"));
        MolAtom c1 = new MolAtom(6, 0.0, 0.0, 0.0);
        MolAtom c2 = new MolAtom(6, 1.54, 0.0, 0.0);
        MolAtom o = new MolAtom(8, 2.31, 1.33, 0.0);
        // Mass number 13 marks this one carbon as the carbon-13 isotope.
        c1.setMassno(13);
        mol.add(c1);
        mol.add(c2);
        mol.add(o);
        mol.add(new MolBond(c1, c2, 1));
        MolBond co = new MolBond(c2, o, 1);
        co.setFlags(16); // wedge
        mol.add(co);

        CMLExport cml = new CMLExport();
        // The format string has no colon, so it passes no options after the format name.
        System.out.print(cml.open("cml"));
        System.out.print(cml.convert(mol));
        System.out.print(cml.close());

        MrvExport mrv = new MrvExport();
        System.out.print(mrv.open("mrv"));
        System.out.print(mrv.convert(mol));
        System.out.print(mrv.close());
    }
}
