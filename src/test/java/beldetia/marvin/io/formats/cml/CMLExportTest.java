/*
 * Checks the text CMLExport writes for single molecules. Each test builds a small structure,
 * mostly with the shared chain helper, renders it through write with an option string, and asserts
 * on substrings of the result. The cases cover the XML declaration and root, molecule properties
 * with plain, boolean and escaped values, and atom isotopes and charges. They also cover bond
 * orders and stereo flags, atom parity of a molecule without coordinates, and 3D coordinates
 * together with an encoding option. Each assertion passes the whole output as its message, so a
 * failure shows what was written.
 */
package beldetia.marvin.io.formats.cml;

import static beldetia.marvin.io.formats.cml.Structures.chain;
import static beldetia.marvin.io.formats.cml.Structures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MStringProp;

import org.junit.Test;

public class CMLExportTest {

    @Test
    public void writesA2DMoleculeWithPropertiesAtomsAndBonds() throws Exception {
        // Eleven atoms and ten bond types give an open chain a1 to a11. The assertions below
        // expect bond type 4 to come out as order A, and type 9 to come out as a cxn:coord
        // convention with no order attribute.
        Molecule m = chain(new int[] {6, 6, 7, 8, 6, 6, 6, 6, 6, 6, 6},
                           new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 1});
        m.setName("test");
        m.properties().set("note", new MStringProp("plain"));
        m.properties().set("flag", new MBooleanProp(true));
        // The value holds a '<', so the assertions expect it inside CDATA instead of as a bare
        // scalar.
        m.properties().set("text", new MStringProp("a < b"));
        m.getAtom(0).setMassno(13);
        m.getAtom(2).setCharge(1);
        // Each of the first six bonds gets a different flag value, so each bond assertion below
        // checks one bond's bondStereo output. The later bonds keep no flags and are expected as
        // empty bond elements.
        m.getBond(0).setFlags(16);
        m.getBond(1).setFlags(128 | 32);
        m.getBond(2).setFlags(48);
        m.getBond(3).setFlags(192);
        m.getBond(4).setFlags(0x100);
        m.getBond(5).setFlags(64 | 0x200);
        String s = write(new CMLExport(), "cml", m);
        // The plain cml option gives a declaration without an encoding, and the molecule element
        // takes its title from the name and gets id m1.
        assertTrue(s, s.startsWith("<?xml version=\"1.0\" ?>\n<cml>\n<molecule title=\"test\" id=\"m1\">\n"));
        assertTrue(s, s.endsWith("</molecule>\n</cml>\n"));
        assertTrue(s, s.contains("<scalar>plain</scalar>"));
        assertTrue(s, s.contains("<scalar dataType=\"xsd:boolean\">true</scalar>"));
        assertTrue(s, s.contains("<scalar><![CDATA[a < b]]></scalar>"));
        // Atom ids are one-based, so atom index 0 is a1. The isotope comes from the mass number
        // set above, and the coordinates follow on a continuation line.
        assertTrue(s, s.contains("<atom id=\"a1\" elementType=\"C\" isotope=\"13\"\n          x2=\"1.0\" y2=\"0.0\" />"));
        assertTrue(s, s.contains("<atom id=\"a3\" elementType=\"N\" formalCharge=\"1\""));
        assertTrue(s, s.contains("<bond atomRefs2=\"a1 a2\" order=\"1\">\n      <bondStereo>W</bondStereo>\n    </bond>"));
        assertTrue(s, s.contains("<bond atomRefs2=\"a2 a3\" order=\"2\">\n      <bondStereo>H</bondStereo>\n      <bondStereo>C</bondStereo>"));
        assertTrue(s, s.contains("<bond atomRefs2=\"a3 a4\" order=\"3\">\n      <bondStereo convention=\"MDL\" conventionValue=\"4\" />"));
        assertTrue(s, s.contains("<bond atomRefs2=\"a4 a5\" order=\"A\">\n      <bondStereo convention=\"MDL\" conventionValue=\"3\" />"));
        assertTrue(s, s.contains("<bond atomRefs2=\"a5 a6\" order=\"1\">\n      <bondStereo convention=\"BeldeTia\" conventionValue=\"CTUnspec\" />"));
        assertTrue(s, s.contains("<bond atomRefs2=\"a6 a7\" order=\"1\">\n      <bondStereo convention=\"BeldeTia\" conventionValue=\"T,CARE\" />"));
        assertTrue(s, s.contains("<bond atomRefs2=\"a7 a8\" order=\"2\" />"));
        assertTrue(s, s.contains("<bond atomRefs2=\"a8 a9\" order=\"1\" />"));
        assertTrue(s, s.contains("<bond atomRefs2=\"a9 a10\" convention=\"cxn:coord\" />"));
    }

    @Test
    public void writesAtomParityOfA0DMolecule() throws Exception {
        // A carbon with four fluorine neighbours and no coordinates, so no x2 attribute is
        // expected anywhere in the output.
        Molecule m = new Molecule();
        for (int i = 0; i < 5; i++) {
            m.add(new MolAtom(i == 0 ? 6 : 9));
        }
        for (int i = 1; i < 5; i++) {
            m.add(new MolBond(m.getAtom(0), m.getAtom(i), 1));
        }
        // Parity is set on atoms 0 and 1, but only the carbon is expected to get an atomParity
        // child, listing its neighbours a2 to a5 with value -1; the fluorine a2 is expected as an
        // empty atom element.
        m.setParity(0, 16);
        m.setParity(1, 32);
        String s = write(new CMLExport(), "cml", m);
        assertTrue(s, s.contains("<atom id=\"a1\" elementType=\"C\">\n"
            + "      <atomParity atomRefs4=\"a2 a3 a4 a5\">-1</atomParity>\n    </atom>\n"));
        assertTrue(s, s.contains("<atom id=\"a2\" elementType=\"F\" />"));
        assertFalse(s, s.contains("x2="));
    }

    @Test
    public void writesLongTextAsCdataAnd3DCoordinatesAndEncoding() throws Exception {
        Molecule m = new Molecule();
        // Dimension 3 makes the atom expected with x3, y3 and z3 taken from its three coordinates,
        // instead of x2 and y2.
        m.setDim(3);
        m.add(new MolAtom(6, 1, 2, 3));
        // This 64-character value holds no markup characters, yet the assertion expects it inside
        // CDATA.
        String longText = "0123456789012345678901234567890123456789012345678901234567890123";
        m.properties().set("long", new MStringProp(longText));
        // A value holding the CDATA terminator is expected split in two: one section holds x, the
        // terminator is written escaped as ]]&gt; between the sections, and a second section holds
        // y.
        m.properties().set("end", new MStringProp("x]]>y"));
        // The encoding given after the colon is expected to appear in the XML declaration.
        String s = write(new CMLExport(), "cml:encoding=UTF-8", m);
        assertTrue(s, s.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"));
        assertTrue(s, s.contains("<![CDATA[" + longText + "]]>"));
        assertTrue(s, s.contains("<scalar><![CDATA[x]]>]]&gt;<![CDATA[y]]></scalar>"));
        assertTrue(s, s.contains("x3=\"1.0\" y3=\"2.0\" z3=\"3.0\""));
    }
}
