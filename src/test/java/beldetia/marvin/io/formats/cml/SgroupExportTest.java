/*
 * Tests that MRV and CML export write S-groups: contracted and expanded superatoms, multiple,
 * data, mixture and component, repeating-unit and multicenter groups. Each test builds a small 2D
 * molecule with the chain helper, attaches S-groups, writes it through open, convert and close,
 * and checks fragments of the text. The superatom tests also check that export leaves the
 * molecule's atoms, bonds and contraction state as they were, including after contracting it
 * through setGUIContracted.
 */
package beldetia.marvin.io.formats.cml;

import static beldetia.marvin.io.formats.cml.Structures.chain;
import static beldetia.marvin.io.formats.cml.Structures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import org.junit.Test;

public class SgroupExportTest {

    /**
     * Benzoic acid, its COOH a contracted superatom S-group.
     */
    private static Molecule benzoicAcid() {
        // Six ring carbons on the unit circle; the sixth bond wraps back to atom 0, giving
        // alternating single and double bonds.
        Molecule m = chain(new int[] {6, 6, 6, 6, 6, 6}, new int[] {1, 2, 1, 2, 1, 2});
        // The carboxyl carbon sits at x 2 beside ring atom 0 at x 1, with the two oxygens at y 1
        // and y -1 beyond it.
        MolAtom c = new MolAtom(6, 2, 0, 0);
        MolAtom o1 = new MolAtom(8, 3, 1, 0);
        MolAtom o2 = new MolAtom(8, 3, -1, 0);
        m.add(c);
        m.add(o1);
        m.add(o2);
        m.add(new MolBond(m.getAtom(0), c, 1));
        m.add(new MolBond(c, o1, 2));
        m.add(new MolBond(c, o2, 1));
        SuperatomSgroup sg = new SuperatomSgroup();
        sg.setSubscript("COOH");
        sg.getSuperAtom().setLeftName("HOOC");
        sg.getSuperAtom().setRightName("COOH");
        // A label center of -1 is written as labelCenter="AUTO".
        sg.getSuperAtom().setLabelCenter(-1);
        m.addSgroup(sg);
        sg.addAtom(c);
        sg.addAtom(o1);
        sg.addAtom(o2);
        return m;
    }

    @Test
    public void writesAContractedSuperatomInMrvAndLeavesTheMoleculeAsItWas() throws Exception {
        Molecule m = benzoicAcid();
        String s = write(new MrvExport(), "mrv", m);
        // When contracted, the three group atoms become one R atom referring to sg1, and ring
        // atoms get the placeholder 0; the group's own atoms a8 to a10 and its bonds are written
        // in a nested molecule element.
        assertTrue(s, s.contains("elementType=\"C C C C C C R\"\n          sgroupRef=\"0 0 0 0 0 0 sg1\""));
        assertTrue(s, s.contains("<bond atomRefs2=\"a1 a7\" order=\"1\" />\n      </bondArray>\n"
            + "      <molecule id=\"sg1\" role=\"SuperatomSgroup\" title=\"COOH\"\n"
            + "                leftName=\"HOOC\" rightName=\"COOH\" labelCenter=\"AUTO\" molID=\"m2\">\n"
            + "        <atomArray\n            atomID=\"a8 a9 a10\"\n            elementType=\"C O O\""));
        assertTrue(s, s.contains("<bond atomRefs2=\"a8 a9\" order=\"2\" />\n          <bond atomRefs2=\"a8 a10\" order=\"1\" />\n"
            + "        </bondArray>\n      </molecule>\n    </molecule>"));
        // Export must not change the molecule: still nine atoms and nine bonds, and bond 6 still
        // ends at the carboxyl carbon, atom 6.
        assertEquals(9, m.getAtomCount());
        assertEquals(9, m.getBondCount());
        assertEquals(m.getAtom(6), m.getBond(6).getAtom2());
        assertFalse(m.isGUIContracted());

        // Writing an already contracted molecule gives the same text and keeps it contracted with
        // seven atoms, six ring atoms plus the superatom.
        m.setGUIContracted(true);
        assertEquals(s, write(new MrvExport(), "mrv", m));
        assertEquals(7, m.getAtomCount());
        assertTrue(m.isGUIContracted());
        m.setGUIContracted(false);

        ((SuperatomSgroup) m.getSgroup(0)).setExpanded(true);
        s = write(new MrvExport(), "mrv", m);
        assertTrue(s, s.contains("elementType=\"C C C C C C C O O\"\n          sgroupRef=\"0 0 0 0 0 0 sg1 sg1 sg1\""));
        assertTrue(s, s.contains("labelCenter=\"AUTO\" molID=\"m2\" />\n    </molecule>"));
    }

    @Test
    public void writesAllAtomsOfASuperatomInCml() throws Exception {
        Molecule m = benzoicAcid();
        // The "cml:A" output writes all nine atoms and no S-group references. a9 is the second
        // oxygen, so a7 to a9 is the carbon's single bond to it. The same holds for the molecule
        // as a reaction component and for a scheme holding that reaction.
        String s = write(new CMLExport(), "cml:A", m);
        assertTrue(s, s.contains("elementType=\"C C C C C C C O O\""));
        assertTrue(s, s.contains("<bond atomRefs2=\"a7 a9\" order=\"1\" />"));
        assertFalse(s, s.contains("sg1"));
        assertFalse(((SuperatomSgroup) m.getSgroup(0)).isExpanded());
        assertEquals(9, m.getAtomCount());
        RxnMolecule r = new RxnMolecule();
        r.addComponent(m, 0);
        s = write(new CMLExport(), "cml:A", r);
        assertTrue(s, s.contains("elementType=\"C C C C C C C O O\""));
        RxnMolecule scheme = new RxnMolecule();
        scheme.addReactionStep(r);
        s = write(new CMLExport(), "cml:A", scheme);
        assertTrue(s, s.contains("elementType=\"C C C C C C C O O\""));
    }

    @Test
    public void contractsBondedAndNestedSuperatomsAndRestoresThemExactly() throws Exception {
        // Three bond types for four atoms make an open chain C-O-S-N, so the two superatoms X and
        // Y are bonded to each other.
        Molecule m = chain(new int[] {6, 8, 16, 7}, new int[] {1, 1, 1});
        SuperatomSgroup x = superatom(m, "X", new int[] {1});
        superatom(m, "Y", new int[] {2});
        String s = write(new MrvExport(), "mrv", m);
        assertTrue(s, s.contains("elementType=\"C R R N\""));
        assertTrue(s, s.contains("title=\"X\"") && s.contains("title=\"Y\""));
        // Export leaves every bond running from atom i to atom i+1.
        assertChainBonds(m);
        // The superatom's y stays 0 although the oxygen it stands for lies at y 1 on the circle.
        assertEquals(0, x.getSuperAtom().getY(), 0);

        // While contracted, index 3 is the nitrogen. It is replaced by a chlorine at x 2 bonded to
        // the carbon. After expanding, the sulfur in Y keeps only its bond to the oxygen.
        m.setGUIContracted(true);
        m.removeAtom(m.getAtom(3));
        m.add(new MolAtom(17, 2, 0, 0));
        m.add(new MolBond(m.getAtom(0), m.getAtom(3), 1));
        m.setGUIContracted(false);
        s = write(new MrvExport(), "mrv", m);
        assertTrue(s, s.contains("elementType=\"C R R Cl\"") && s.contains("atomRefs2=\"a1 a4\""));
        assertEquals(1, m.getAtom(2).getBondCount());

        Molecule n = chain(new int[] {6, 8, 16, 7}, new int[] {1, 1, 1});
        SuperatomSgroup inner = superatom(n, "I", new int[] {2});
        inner.setParentSgroup(superatom(n, "O", new int[] {1, 2}));
        s = write(new MrvExport(), "mrv", n);
        assertTrue(s, s.contains("elementType=\"C R N\""));
        assertChainBonds(n);
    }

    /**
     * Adds the group to the molecule before its atoms, which are taken by index, with the title
     * used as the subscript.
     */
    private static SuperatomSgroup superatom(Molecule m, String title, int[] atoms) {
        SuperatomSgroup sg = new SuperatomSgroup();
        sg.setSubscript(title);
        m.addSgroup(sg);
        for (int i = 0; i < atoms.length; i++) {
            sg.addAtom(m.getAtom(atoms[i]));
        }
        return sg;
    }

    /**
     * Holds only for an open chain, where bond i joins atom i to atom i+1 in that direction.
     */
    private static void assertChainBonds(Molecule m) {
        for (int i = 0; i < m.getBondCount(); i++) {
            assertEquals(m.getAtom(i), m.getBond(i).getAtom1());
            assertEquals(m.getAtom(i + 1), m.getBond(i).getAtom2());
        }
    }

    @Test
    public void writesMultipleDataAndBracketedSgroupsWithNesting() throws Exception {
        // Five bonds for six atoms leave the chain open.
        Molecule m = chain(new int[] {6, 6, 6, 6, 6, 6}, new int[] {1, 1, 1, 1, 1});
        MultipleSgroup mu = new MultipleSgroup();
        mu.setSubscript("2");
        m.addSgroup(mu);
        mu.addAtom(m.getAtom(0));
        mu.addAtom(m.getAtom(1));
        // Only atom 0 is the repeating unit, so the group is written with atomRefs "a1" although
        // it holds two atoms.
        mu.addRepeatingUnitAtom(m.getAtom(0));
        DataSgroup ds = new DataSgroup();
        ds.setFieldName("pKa");
        // Field type 2 is written as "N"; further down, relative placement is written as
        // "Relative" and the two-line data as fieldData and fieldData1.
        ds.setFieldType(2);
        ds.setUnits("u");
        ds.setXY(1.5, 2);
        ds.setDataDetached(false);
        ds.setAbsolutePlacement(false);
        ds.setUnitDisplayed(true);
        ds.setDisplayedChars(5);
        ds.setDisplayedLines(2);
        ds.setTag('T');
        ds.setPos(3);
        ds.setQueryCode("mq");
        ds.setQueryOp("=");
        ds.setData("4.2\nsecond");
        m.addSgroup(ds);
        ds.addAtom(m.getAtom(2));
        // Type 8 is written as MixtureSgroup and type 13 as ComponentSgroup. Atom a4 lies in both
        // groups and is referenced by the inner sg4, while a5 gets sg3 and the last atom gets 0.
        Sgroup mixture = new Sgroup(8);
        m.addSgroup(mixture);
        mixture.addAtom(m.getAtom(3));
        mixture.addAtom(m.getAtom(4));
        Sgroup component = new Sgroup(13);
        m.addSgroup(component);
        component.addAtom(m.getAtom(3));
        component.setParentSgroup(mixture);
        String s = write(new MrvExport(), "mrv", m);
        assertTrue(s, s.contains("sgroupRef=\"sg1 sg1 sg2 sg4 sg3 0\""));
        assertTrue(s, s.contains("<molecule id=\"sg1\" role=\"MultipleSgroup\" title=\"2\" molID=\"m2\"\n"
            + "        atomRefs=\"a1\"\n        />"));
        assertTrue(s, s.contains("<molecule id=\"sg2\" role=\"DataSgroup\" molID=\"m3\"\n"
            + "        atomRefs=\"a3\" fieldName=\"pKa\" fieldType=\"N\" units=\"u\"\n"
            + "        x=\"1.5\" y=\"2.0\" dataDetached=\"false\" placement=\"Relative\""
            + " unitsDisplayed=\"Unit displayed\" displayedChars=\"5\" displayedLines=\"2\" tag=\"T\""
            + " pos=\"3\" queryType=\"mq\" queryOp=\"=\"\n"
            + "        fieldData=\"4.2\" fieldData1=\"second\"\n        />"));
        assertTrue(s, s.contains("<molecule id=\"sg3\" role=\"MixtureSgroup\" molID=\"m4\" atomRefs=\"a4 a5\">\n"
            + "        <bracket coordinates=\""));
        assertTrue(s, s.contains("<molecule id=\"sg4\" role=\"ComponentSgroup\" molID=\"m5\" atomRefs=\"a4\">\n"
            + "          <bracket coordinates=\"-0.5 -0.4999999999999999 0.0 -0.5 0.5000000000000001 0.0\" />\n"
            + "          <bracket coordinates=\"-1.5 -0.4999999999999999 0.0 -1.5 0.5000000000000001 0.0\" />\n"));
        // The component closes inside the mixture, which closes inside the parent molecule.
        assertTrue(s, s.contains("</molecule>\n      </molecule>\n    </molecule>\n  </MChemicalStruct>"));
    }

    @Test
    public void writesPolymerAndMulticenterSgroups() throws Exception {
        // Bonds b1 to b6 follow the chain and b7 joins atoms 1 and 4.
        Molecule m = chain(new int[] {6, 6, 6, 6, 6, 6, 7}, new int[] {1, 1, 1, 1, 1, 1});
        m.add(new MolBond(m.getAtom(1), m.getAtom(4), 1));
        // Type 2 is written as SruSgroup. Of the bonds at its atoms a5 and a2, b1, b2, b4 and b5
        // leave the group, while b7 stays inside it.
        RepeatingUnitSgroup ladder = new RepeatingUnitSgroup(2);
        m.addSgroup(ladder);
        ladder.addAtom(m.getAtom(4));
        ladder.addAtom(m.getAtom(1));
        // Type 5 is written as AlternatingCopolymerSgroup; its one atom a6 crosses b5 and b6, and
        // the superscript becomes connect="ht".
        RepeatingUnitSgroup copolymer = new RepeatingUnitSgroup(5);
        copolymer.setSubType(1);
        copolymer.setSuperscript("ht");
        m.addSgroup(copolymer);
        copolymer.addAtom(m.getAtom(5));
        MulticenterSgroup mc = new MulticenterSgroup();
        m.addSgroup(mc);
        mc.addAtom(m.getAtom(6));
        mc.addAtom(m.getAtom(0));
        // The central atom a7, the nitrogen, is written as the center attribute.
        mc.setCentralAtom(m.getAtom(6));
        String s = write(new MrvExport(), "mrv", m);
        assertTrue(s, s.contains("<molecule id=\"sg1\" role=\"SruSgroup\" molID=\"m2\"\n"
            + "         atomRefs=\"a5 a2\" correspondence=\"b1 b2 b4 b5\" bondList=\"b1 b2 b4 b5\"\n        />"));
        assertTrue(s, s.contains("<molecule id=\"sg2\" role=\"AlternatingCopolymerSgroup\" molID=\"m3\"\n"
            + "         atomRefs=\"a6\" correspondence=\"b5 b6\" bondList=\"\" connect=\"ht\""));
        assertTrue(s, s.contains("<molecule id=\"sg3\" role=\"MulticenterSgroup\" molID=\"m4\"\n"
            + "         atomRefs=\"a7 a1\"  center=\"a7\""));
    }
}
