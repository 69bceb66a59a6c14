/*
 * Exercises the option strings that follow the format name for CMLExport and MrvExport:
 * comma-separated flags, some negated with a leading minus. Each test writes a small molecule
 * built by chain or fuse and checks attributes in the output. The flags covered are A for
 * attribute-list atom arrays, hydrogen addition and removal, aromatization models,
 * dearomatization, and self-referring properties. Other tests check that unknown flags are
 * rejected and that each format lists the expected descriptor strings. Several tests also assert
 * that the input molecule keeps its atom count or bond types after export.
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
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ExportOptionsTest {

    @Test
    public void atomArrayOptionWritesAttributeListsAndSetHydrogenCounts() throws Exception {
        // The assertion expects hydrogenCount "2 1 0". The charged carbon gets two, and the
        // oxygen, whose implicit count is set to 0, is still expected to show 1.
        Molecule m = chain(new int[] {6, 8, 1}, new int[] {1, 1});
        m.getAtom(0).setCharge(-1);
        m.getAtom(1).setImplicitHcount(0);
        String s = write(new CMLExport(), "cml:A", m);
        assertTrue(s, s.contains("<atomArray\n      atomID=\"a1 a2 a3\"\n      elementType=\"C O H\"\n"
            + "      formalCharge=\"-1 0 0\"\n      hydrogenCount=\"2 1 0\"\n      x2=\""));
        // Once an atom has parity, option A is expected to give a plain atomArray with one atom
        // element per atom instead of attribute lists.
        m.setParity(0, 16);
        s = write(new CMLExport(), "cml:A", m);
        assertTrue(s, s.contains("<atomArray>\n    <atom id=\"a1\""));
    }

    @Test
    public void selfReferringPropertyIsWrittenInsteadOfTheGraphUnlessDisabled() throws Exception {
        Molecule m = chain(new int[] {6, 8}, new int[] {1});
        // The molecule stores itself as a property, which is expected as an xsd:ENTITY scalar
        // holding serialized XML. A split count of 2 means the text <atomArray> occurs exactly
        // once in the whole output.
        m.properties().set("me", new MMoleculeProp(m));
        String s = write(new CMLExport(), "cml", m);
        assertTrue(s, s.contains("<scalar dataType=\"xsd:ENTITY\"><![CDATA[MProp:molecule:<?xml"));
        assertEquals(s, 2, s.split("<atomArray>", -1).length);
        // With -selfrefprops no property list is expected, and the atomArray is written.
        s = write(new CMLExport(), "cml:-selfrefprops", m);
        assertFalse(s, s.contains("propertyList"));
        assertTrue(s, s.contains("<atomArray>"));
    }

    @Test
    public void hydrogenOptionsAddAndRemoveExplicitHydrogensOnACopy() throws Exception {
        Molecule m = chain(new int[] {6, 8}, new int[] {1});
        // H is expected to add four hydrogens to C-O, and the next assertion checks that the
        // source molecule still has two atoms.
        String s = write(new CMLExport(), "cml:H,A", m);
        assertTrue(s, s.contains("elementType=\"C O H H H H\""));
        assertEquals(2, m.getAtomCount());
        // Water with two explicit hydrogens, one of them given mass number 2. The expected
        // elementType "O H" and isotope "0 2" show that -H removes only the hydrogen without a
        // mass number, and the source keeps all three atoms.
        Molecule h = chain(new int[] {8, 1, 1}, new int[] {1});
        h.add(new MolBond(h.getAtom(0), h.getAtom(2), 1));
        h.getAtom(1).setMassno(2);
        s = write(new CMLExport(), "cml:-H,A", h);
        assertTrue(s, s.contains("elementType=\"O H\""));
        assertTrue(s, s.contains("isotope=\"0 2\""));
        assertEquals(3, h.getAtomCount());
    }

    @Test
    public void aromatizationModelsAndDearomatization() throws Exception {
        // With as many bond types as atoms, chain closes a ring, as the a5 a1 bond asserted
        // further down shows; both rings start with alternating single and double bonds.
        Molecule benzene = chain(new int[] {6, 6, 6, 6, 6, 6}, new int[] {1, 2, 1, 2, 1, 2});
        Molecule pyrrole = chain(new int[] {7, 6, 6, 6, 6}, new int[] {1, 2, 1, 2, 1});
        // Both a_bas and plain a are expected to mark all six benzene bonds as order A.
        assertEquals(6, countOrder(write(new CMLExport(), "cml:a_bas", benzene), "A"));
        assertEquals(6, countOrder(write(new CMLExport(), "cml:a", benzene), "A"));
        // a_bas leaves pyrrole with no aromatic bond, while a_gen marks all five and keeps
        // hydrogen count 1 on every atom, including the nitrogen.
        assertEquals(0, countOrder(write(new CMLExport(), "cml:a_bas", pyrrole), "A"));
        String s = write(new CMLExport(), "cml:a_gen,A", pyrrole);
        assertEquals(5, countOrder(s, "A"));
        assertTrue(s, s.contains("hydrogenCount=\"1 1 1 1 1\""));
        Molecule furan = chain(new int[] {8, 6, 6, 6, 6}, new int[] {1, 2, 1, 2, 1});
        assertEquals(5, countOrder(write(new CMLExport(), "cml:a_gen", furan), "A"));
        // The source benzene's first bond is still single after the exports above.
        assertEquals(1, benzene.getBond(0).getType());

        // Dearomatizing a six-ring of type 4 bonds is expected to give three double bonds, with a1
        // a2 among them.
        Molecule aromatic = chain(new int[] {6, 6, 6, 6, 6, 6}, new int[] {4, 4, 4, 4, 4, 4});
        s = write(new CMLExport(), "cml:-a", aromatic);
        assertEquals(3, countOrder(s, "2"));
        assertTrue(s, s.contains("<bond atomRefs2=\"a1 a2\" order=\"2\" />"));
        // In the five-ring whose nitrogen holds one implicit hydrogen, dearomatization is expected
        // to give two double bonds and leave both nitrogen bonds, a1 a2 and a5 a1, single.
        Molecule nh = chain(new int[] {7, 6, 6, 6, 6}, new int[] {4, 4, 4, 4, 4});
        nh.getAtom(0).setImplicitHcount(1);
        s = write(new CMLExport(), "cml:-a", nh);
        assertEquals(2, countOrder(s, "2"));
        assertTrue(s, s.contains("<bond atomRefs2=\"a1 a2\" order=\"1\" />"));
        assertTrue(s, s.contains("<bond atomRefs2=\"a5 a1\" order=\"1\" />"));
        // With the implicit count set to -1, two double bonds are still expected.
        nh.getAtom(0).setImplicitHcount(-1);
        assertEquals(2, countOrder(write(new CMLExport(), "cml:-a", nh), "2"));
        // The aromatic input still has bond type 4 after the dearomatized export.
        assertEquals(4, aromatic.getBond(0).getType());
    }

    @Test
    public void baseOptionsFollowChargesRadicalsFusedRingsAndRemovedHydrogens() throws Exception {
        // A six-ring of type 4 bonds with a positive nitrogen is expected to dearomatize to three
        // double bonds.
        Molecule pyridinium = chain(new int[] {7, 6, 6, 6, 6, 6}, new int[] {4, 4, 4, 4, 4, 4});
        pyridinium.getAtom(0).setCharge(1);
        assertEquals(3, countOrder(write(new CMLExport(), "cml:-a", pyridinium), "2"));
        Molecule benzeneFirst = chain(new int[] {6, 6, 6, 6, 6, 6}, new int[] {1, 2, 1, 2, 1, 2});
        // Both molecules are the same fused five- and six-ring system with nine atoms and ten
        // bonds, built starting from either ring; the a option is expected to mark all ten bonds
        // aromatic whichever ring came first.
        fuse(benzeneFirst, 0, 5, new int[] {7, 6, 6}, new int[] {1, 1, 2, 1});
        Molecule pyrroleFirst = chain(new int[] {7, 6, 6, 6, 6}, new int[] {1, 2, 1, 2, 1});
        fuse(pyrroleFirst, 4, 3, new int[] {6, 6, 6, 6}, new int[] {1, 2, 1, 2, 1});
        assertEquals(10, countOrder(write(new CMLExport(), "cml:a", benzeneFirst), "A"));
        assertEquals(10, countOrder(write(new CMLExport(), "cml:a", pyrroleFirst), "A"));
        Molecule benzene = chain(new int[] {6, 6, 6, 6, 6, 6}, new int[] {1, 2, 1, 2, 1, 2});
        // With a_bas and A, benzene is expected with no hydrogenCount attribute at all.
        String s = write(new CMLExport(), "cml:a_bas,A", benzene);
        assertFalse(s, s.contains("hydrogenCount"));

        // After -H removes the explicit hydrogen from iron, the iron is expected to carry a
        // hydrogenCount of 1.
        s = write(new CMLExport(), "cml:-H,A", chain(new int[] {26, 1}, new int[] {1}));
        assertTrue(s, s.contains("elementType=\"Fe\"\n      hydrogenCount=\"1\""));
        Molecule oh = chain(new int[] {6, 8, 1}, new int[] {1, 1});
        // A data S-group holding the oxygen and its hydrogen; after MrvExport with -H, the group
        // is expected to refer only to a2.
        DataSgroup ds = new DataSgroup();
        oh.addSgroup(ds);
        ds.addAtom(oh.getAtom(1));
        ds.addAtom(oh.getAtom(2));
        s = write(new MrvExport(), "mrv:-H", oh);
        assertTrue(s, s.contains("atomRefs=\"a2\""));

        // Four unbonded atoms: a charged boron and chlorine and two carbons with different radical
        // values. H is expected to add eleven hydrogens in all.
        Molecule ions = chain(new int[] {5, 17, 6, 6}, new int[0]);
        ions.getAtom(0).setCharge(-1);
        ions.getAtom(1).setCharge(1);
        ions.getAtom(2).setRadical(1);
        ions.getAtom(3).setRadical(2);
        s = write(new CMLExport(), "cml:H,A", ions);
        assertTrue(s, s.contains("elementType=\"B Cl C C H H H H H H H H H H H\""));
    }

    /**
     * Closes a ring from atom <CODE>from</CODE> through new atoms to atom <CODE>to</CODE>.
     */
    private static void fuse(Molecule m, int from, int to, int[] atnos, int[] types) {
        MolAtom prev = m.getAtom(from);
        for (int i = 0; i < types.length; i++) {
            // For steps below atnos.length a new atom is made at x = i, y = 2. After that, the
            // bond goes to atom to. With types one longer than atnos, as in both calls, the last
            // bond closes the ring onto to.
            MolAtom a = i < atnos.length ? new MolAtom(atnos[i], i, 2, 0) : m.getAtom(to);
            if (i < atnos.length) {
                m.add(a);
            }
            m.add(new MolBond(prev, a, types[i]));
            prev = a;
        }
    }

    private static int countOrder(String s, String order) {
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences. For example, a text holding order="A" twice splits into three
        // parts and gives 2.
        return s.split("order=\"" + order + "\"", -1).length - 1;
    }

    @Test
    public void unknownOptionIsRejected() throws Exception {
        try {
            // An unknown letter after the colon, or an unknown flag after a valid one, is expected
            // to make open throw IllegalArgumentException.
            new CMLExport().open("cml:Z");
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
        try {
            new MrvExport().open("mrv:A,x");
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Test
    public void optionDescriptorsComeFromTheBundles() {
        List list = new ArrayList();
        // The descriptors for the flags named in the second argument, H and -a, come first in the
        // list, followed by A and the selfrefprops pair. With an empty second argument, MrvExport
        // lists seven descriptors starting with a_gen.
        new CMLExport().getOptionDescriptors("cml", "H -a", list);
        assertEquals("[H: add explicit hydrogens, -a: dearomatize, "
            + "A: write the atoms as one atomArray of attribute lists, selfrefprops: "
            + "write the property that holds the molecule itself (-selfrefprops: write "
            + "the molecule instead)]", list.toString());
        list.clear();
        new MrvExport().getOptionDescriptors("mrv", "", list);
        assertEquals(7, list.size());
        assertEquals("a_gen: aromatize, general model", list.get(0));
        assertEquals("-H: remove explicit hydrogens", list.get(4));
        assertTrue(((String) list.get(5)).startsWith("A: "));
    }
}
