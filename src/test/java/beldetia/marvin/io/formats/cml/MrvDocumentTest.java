/*
 * Checks how MrvExport writes an MDocument around a molecule. The MDocument element carries
 * attributes for set colours, fonts, line thickness and multipage settings, followed by the
 * document's property list. The graphics objects added to the document are written with their
 * points. Each test wraps a chain molecule in new MDocument and then writes the molecule, which is
 * expected to produce the whole document. One test expects an export error when a point refers to
 * an atom the document does not hold.
 */
package beldetia.marvin.io.formats.cml;

import static beldetia.marvin.io.formats.cml.Structures.chain;
import static beldetia.marvin.io.formats.cml.Structures.write;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.prop.MStringProp;

import org.junit.Test;

public class MrvDocumentTest {

    @Test
    public void writesSetColoursFontsPageSettingsAndProperties() throws Exception {
        Molecule m = chain(new int[] {6, 8}, new int[] {1});
        // Both atoms go into atom set 1 and the oxygen's extra label into extra-label set 2, which
        // ties them to the colour and fonts set below.
        m.getAtom(0).setSetSeq(1);
        m.getAtom(1).setSetSeq(1);
        m.getAtom(1).setExtraLabel("lbl");
        m.getAtom(1).setExtraLabelSetSeq(2);
        // These flags put the bond in bond set 3, matching the bondSetRGB and bondSetLineThickness
        // keyed by 3 below.
        m.getBond(0).setFlags(3 << 12);
        MDocument d = new MDocument(m);
        d.properties().set("doc", new MStringProp("d"));
        // The extra-label colours are expected as "0:D,2:#ff0000": set 2 shows the red given here
        // to atom set 1, although no extra-label colour is set.
        d.setAtomSetColor(1, 1, 0xff0000);
        // Style 1 with size 12.5 is expected as BOLD-12, and below style 3 with size 9 as
        // BOLDITALIC-9.
        d.setAtomSetFont(1, new MFont("Serif", 1, 12.5));
        d.setBondSetColor(3, 1, 0x00ff00);
        d.setBondSetThickness(3, 0.2);
        d.setExtraLabelSetFont(2, new MFont("Mono", 3, 9));
        d.getPageSettings().setEnabled(true);
        // Selected page 1 is expected as multipageSelectedPage="2". setPages gives two columns,
        // three rows and a 100 by 200 size, and the margins come out in the order left, right,
        // top, bottom.
        d.getPageSettings().setSelectedPage(1);
        d.getPageSettings().setPages(2, 3, 100, 200);
        d.getPageSettings().setMargins(1, 2, 3, 4);
        String s = write(new MrvExport(), "mrv", m);
        assertTrue(s, s.contains("<MDocument atomSetRGB=\"1:#ff0000\" atomSetFont=\"1:Serif-BOLD-12\"\n"
            + "           bondSetRGB=\"3:#00ff00\" bondSetLineThickness=\"3:0.2\"\n"
            + "           extraLabelSetRGB=\"0:D,2:#ff0000\"\n"
            + "           extraLabelSetFont=\"2:Mono-BOLDITALIC-9\" multipageEnabled=\"true\"\n"
            + "           multipageSelectedPage=\"2\" multipageColumnCount=\"2\"\n"
            + "           multipageRowCount=\"3\" multipageWidth=\"100.0\"\n"
            + "           multipageHeight=\"200.0\" multipageLeft=\"1.0\" multipageRight=\"2.0\"\n"
            + "           multipageTop=\"3.0\" multipageBottom=\"4.0\">\n  <propertyList>\n"
            + "    <property dictRef=\"doc\" title=\"doc\">"));
        // With the page settings disabled, no multipage attribute is expected at all.
        d.getPageSettings().setEnabled(false);
        s = write(new MrvExport(), "mrv", m);
        assertFalse(s, s.contains("multipage"));
    }

    @Test
    public void writesEveryObjectWithItsPoints() throws Exception {
        Molecule m = chain(new int[] {6, 8}, new int[] {1});
        MDocument d = new MDocument(m);
        // Points with z 0 are expected without a z attribute, while the middle point writes
        // z="0.5".
        MPolyline line = new MPolyline(new MPoint[] {
            new MPoint(0, 0, 0), new MPoint(1, 1, 0.5), new MPoint(2, 0, 0)});
        line.setAttribute("color", "red");
        // The null-valued attribute is expected to be left out. color becomes an attribute of the
        // element, and text, which holds a newline, becomes a Field child in CDATA.
        line.setAttribute("k", null);
        line.setAttribute("text", "two\nlines");
        d.addObject(line);
        MPolyline rect = new MPolyline(new MPoint[] {
            new MPoint(0, 0, 0), new MPoint(4, 0, 0), new MPoint(4, 2, 0), new MPoint(0, 2, 0)});
        d.addObject(rect);
        // The third polyline mixes dependent points. The atom-set point is written with atom
        // references and weights, and the sticky mid and rectangle points with a position and the
        // id of the object they follow. The plain MMidPoint is written as coordinates: the
        // midpoint of line segment 0, between (0,0,0) and (1,1,0.5), is (0.5,0.5,0.25).
        d.addObject(new MPolyline(new MPoint[] {
            new MAtomSetPoint(new MolAtom[] {m.getAtom(0), m.getAtom(1)}, new double[] {0.5, 0.5}),
            new MMidPoint.Sticky(line, 1), new MRectanglePoint.Sticky(rect, 5),
            new MMidPoint(line, 0)}));
        d.addObject(new MRArrow(new MPoint(0, 0, 0), new MPoint(1, 0, 0)));
        d.addObject(new MChemicalStruct(new Molecule()));
        // The movie frames get their own molecule ids after the main m1, starting at m2, and the
        // second frame's sulfur is expected in the output.
        d.addObject(new MMoleculeMovie(new Molecule[] {
            chain(new int[] {7}, new int[0]), chain(new int[] {16}, new int[0])}));
        // The molecule's struct comes first, so the first polyline is expected as o2 and the
        // rectangle as o3, and atom references take the form m1.a1.
        String s = write(new MrvExport(), "mrv", m);
        assertTrue(s, s.contains("  </MChemicalStruct>\n  <MPolyline id=\"o2\" color=\"red\">\n"
            + "    <Field name=\"text\"><![CDATA[two\nlines]]>  </Field>\n"
            + "    <MPoint x=\"0.0\" y=\"0.0\" />\n    <MPoint x=\"1.0\" y=\"1.0\" z=\"0.5\" />\n"));
        assertTrue(s, s.contains("<MPolyline id=\"o4\">\n"
            + "    <MAtomSetPoint atomRefs=\"m1.a1 m1.a2\" weights=\"0.5 0.5\" />\n"
            + "    <MMidPoint pos=\"1\" lineRef=\"o2\" />\n"
            + "    <MRectanglePoint pos=\"5\" rectRef=\"o3\" />\n"
            + "    <MPoint x=\"0.5\" y=\"0.5\" z=\"0.25\" />\n  </MPolyline>\n"
            + "  <MMoleculeMovie>\n    <MChemicalStruct>\n      <molecule molID=\"m2\">"));
        assertTrue(s, s.contains("elementType=\"S\""));
        assertTrue(s, s.endsWith("  </MMoleculeMovie>\n</MDocument>\n</cml>\n"));
    }

    @Test
    public void anAtomSetPointOutsideTheDocumentIsAnError() throws Exception {
        Molecule m = chain(new int[] {6}, new int[0]);
        MDocument d = new MDocument(m);
        Molecule other = chain(new int[] {7}, new int[0]);
        // The atom-set point refers to an atom of a molecule outside the document, so writing is
        // expected to fail with a MolExportException whose message begins "document does not
        // contain".
        d.addObject(new MPolyline(new MPoint[] {new MAtomSetPoint(new MolAtom[] {other.getAtom(0)}, null)}));
        try {
            write(new MrvExport(), "mrv", m);
            fail();
        } catch (MolExportException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("document does not contain"));
        }
    }
}
