/*
 * Checks how CMLExport and MrvExport write reactions, multi-step reaction schemes and R-group
 * structures. reaction builds a named reaction with a property, an arrow and four components: a
 * reactant, a product, the same reactant object again as a product, and a copper agent. The
 * assertions show a molecule written in full the first time and as a molID reference when it
 * appears again. Agents are left out of CML but written in MRV, and R-group definitions are
 * expected only in the MRV output.
 */
package beldetia.marvin.io.formats.cml;

import static beldetia.marvin.io.formats.cml.Structures.chain;
import static beldetia.marvin.io.formats.cml.Structures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.prop.MStringProp;

import org.junit.Test;

public class ReactionExportTest {
    private final Molecule reactant = chain(new int[] {6, 8}, new int[] {1});
    private final Molecule product = chain(new int[] {6, 7}, new int[] {3});
    private final Molecule agent = chain(new int[] {29}, new int[0]);

    private RxnMolecule reaction() {
        RxnMolecule r = new RxnMolecule();
        r.setName("rx");
        r.properties().set("yield", new MStringProp("90%"));
        // The second argument picks the list, as the output shows: 0 for reactants, 1 for
        // products, 2 for agents.
        r.addComponent(reactant, 0);
        r.addComponent(product, 1);
        r.addComponent(reactant, 1);
        r.addComponent(agent, 2);
        // CML writes this arrow from (1,2) to (3,4) as a marvin:arrow property list with a
        // four-value double array. MRV writes it as an arrow element with x1, y1, x2 and y2.
        r.setArrow(new MRArrow(new MPoint(1, 2, 0), new MPoint(3, 4, 0)));
        return r;
    }

    @Test
    public void writesAOneStepReactionInCml() throws Exception {
        String s = write(new CMLExport(), "cml", reaction());
        assertTrue(s, s.contains("<reaction title=\"rx\">\n  <propertyList dictRef=\"marvin:arrow\">\n"
            + "    <property dictRef=\"type\" title=\"type\">\n      <scalar>DEFAULT</scalar>"));
        assertTrue(s, s.contains("<array size=\"4\" dataType=\"xsd:double\">1.0 2.0 3.0 4.0</array>"));
        assertTrue(s, s.contains("<scalar>90%</scalar>"));
        assertTrue(s, s.contains("<reactantList>\n    <molecule id=\"m1\">"));
        assertTrue(s, s.contains("<productList>\n    <molecule id=\"m2\">"));
        // The reactant added again as a product is expected as a bare reference to m1, and the
        // copper agent does not appear in CML at all.
        assertTrue(s, s.contains("<molecule molID=\"m1\"/>\n  </productList>"));
        assertFalse(s, s.contains("Cu"));
        assertFalse(s, s.contains("reactionScheme"));
        // With the H option the repeated reactant is still expected as a reference.
        s = write(new CMLExport(), "cml:H", reaction());
        assertTrue(s, s.contains("<molecule molID=\"m1\"/>\n  </productList>"));
    }

    @Test
    public void writesAMultiStepReactionAsAScheme() throws Exception {
        RxnMolecule scheme = new RxnMolecule();
        scheme.setName("two steps");
        // A reaction with steps is expected as a reactionScheme with one reaction element per
        // step. Molecule ids continue across steps, so the second step's reactant, the first
        // step's product, is a reference to m2, and its copper product is new as m3.
        scheme.addReactionStep(reaction());
        RxnMolecule second = new RxnMolecule();
        second.addComponent(product, 0);
        second.addComponent(agent, 1);
        scheme.addReactionStep(second);
        String s = write(new CMLExport(), "cml", scheme);
        assertTrue(s, s.contains("<reactionScheme title=\"two steps\">\n  <reaction title=\"rx\">"));
        assertTrue(s, s.contains("  </reaction>\n  <reaction>\n    <reactantList>\n"
            + "      <molecule molID=\"m2\"/>\n    </reactantList>\n    <productList>\n      <molecule id=\"m3\">"));
        assertTrue(s, s.endsWith("</reactionScheme>\n</cml>\n"));
        // The scheme is placed in an MDocument and written as MRV, where it is expected inside
        // MChemicalStruct.
        new MDocument(scheme);
        s = write(new MrvExport(), "mrv", scheme);
        assertTrue(s, s.contains("<MChemicalStruct>\n    <reactionScheme title=\"two steps\">"));
    }

    @Test
    public void writesAReactionInMrvWithArrowAgentsAndAbsStereo() throws Exception {
        RxnMolecule r = reaction();
        // absStereo is expected as an attribute of the reaction element. In MRV the agent goes
        // into agentList as m2, and the product takes m3.
        r.setAbsStereo(true);
        String s = write(new MrvExport(), "mrv", r);
        assertTrue(s, s.contains("<reaction title=\"rx\" absStereo=\"true\">\n"
            + "      <arrow type=\"DEFAULT\" x1=\"1.0\" y1=\"2.0\" x2=\"3.0\" y2=\"4.0\" />"));
        assertTrue(s, s.contains("</reactantList>\n      <agentList>\n        <molecule molID=\"m2\">"));
        assertTrue(s, s.contains("elementType=\"Cu\""));
        assertTrue(s, s.contains("<productList>\n        <molecule molID=\"m3\">"));
        r.setReactionArrowTypeName("RESONANCE");
        assertTrue(s, write(new MrvExport(), "mrv", r).contains("<arrow type=\"RESONANCE\" x1="));
        // With no arrow set, an empty arrow element is still expected.
        r.setArrow(null);
        s = write(new MrvExport(), "mrv", r);
        assertTrue(s, s.contains("<arrow />"));
    }

    @Test
    public void writesAnRgroupStructure() throws Exception {
        RgMolecule rg = new RgMolecule();
        Molecule root = chain(new int[] {6, 115}, new int[] {1});
        root.getAtom(1).setRgroup(1);
        rg.setRoot(root);
        rg.properties().set("p", new MStringProp("v"));
        // The packed second argument is expected as thenR 2 and restH on, and the range >2 is
        // escaped as &gt;2. R-group 2, added with 0 and no members, is expected as an empty Rgroup
        // element.
        int i = rg.addRgroup(1, 0x8000 | (2 << 16) | 0x80000000, ">2");
        rg.addRgroupMember(i, chain(new int[] {17}, new int[0]));
        rg.addRgroupMember(i, chain(new int[] {35}, new int[0]));
        rg.addRgroup(2, 0, ">0");
        String s = write(new MrvExport(), "mrv", rg);
        assertTrue(s, s.contains("<molecule molID=\"m1\">\n      <propertyList>"));
        assertTrue(s, s.contains("elementType=\"C R\"\n          rgroupRef=\"0 1\""));
        assertTrue(s, s.contains("<Rgroup rgroupID=\"1\" thenR=\"2\" restH=\"on\" rlogicRange=\"&gt;2\">\n"
            + "      <molecule molID=\"m2\">"));
        assertTrue(s, s.contains("elementType=\"Br\""));
        assertTrue(s, s.contains("<Rgroup rgroupID=\"2\">\n    </Rgroup>"));
        // CMLExport is expected to write the root molecule with the R-group structure's properties
        // and no Rgroup element.
        s = write(new CMLExport(), "cml", rg);
        assertTrue(s, s.contains("<molecule id=\"m1\">\n  <propertyList>"));
        assertFalse(s, s.contains("Rgroup"));

        // With a reaction as the root, the reaction is expected inside MChemicalStruct, and both
        // R-group definitions still follow, giving three parts when split on "<Rgroup ".
        rg.setRoot(reaction());
        s = write(new MrvExport(), "mrv", rg);
        assertTrue(s, s.contains("<MChemicalStruct>\n    <reaction title=\"rx\">"));
        assertEquals(3, s.split("<Rgroup ", -1).length);
    }
}
