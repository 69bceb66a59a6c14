/*
 * Checks how MrvExport writes atom and bond properties, the GUI header written by open, and
 * hierarchic molecule properties. queryMolecule builds one chain with many atom properties set.
 * The first two tests write it as an attribute-list atomArray and then, after setting a parity, as
 * separate atom elements, so the same values are checked in both forms. In the list form each
 * attribute has one token per atom, with 0 or - for atoms that have no value. Tokens that contain
 * spaces are written with the space escaped.
 */
package beldetia.marvin.io.formats.cml;

import static beldetia.marvin.io.formats.cml.Structures.chain;
import static beldetia.marvin.io.formats.cml.Structures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.QueryBond;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MHashProp;
import beldetia.struc.prop.MStringProp;

import org.junit.Test;

public class MrvMoleculeTest {

    /**
     * C (every MRV atom property), N (link node, set H count), atom list,
     * Q, R atom, pseudo atom, O (residue atom), C.
     */
    private static Molecule queryMolecule() {
        // Seven bond types for eight atoms give an open chain a1 to a8.
        Molecule m = chain(new int[] {6, 7, 110, 113, 115, 117, 8, 6},
                           new int[] {1, 5, 1, 1, 1, 1, 1});
        MolAtom c = m.getAtom(0);
        c.setValenceProp(3);
        c.setResidueType(1);
        c.setResidueSeq(5);
        c.setResidueAtomId(2);
        c.setAtomMap(4);
        c.setReactionStereo(1);
        // The list output expects this carbon with reactionStereo Inv, mrvStereoGroup and2,
        // radical divalent and attachmentPoint both.
        c.setStereoGroup(3, 2);
        c.setSpecIsotopeSymbolPreferred(true);
        c.setRadical(2);
        c.setAttach(3);
        // The two query properties and the query string are expected joined with ';' into one
        // token, "H2;rb*;str:!R", with rb -2 written as rb*. Inside a single atom element the ';'
        // is written as &#59;.
        c.setQProp("H", 2);
        c.setQProp("rb", -2);
        c.setQuerystr("!R");
        c.setAliasstr("Me");
        c.setExtraLabel("x<y");
        c.setSetSeq(2);
        c.setExtraLabelSetSeq(3);
        MolAtom n = m.getAtom(1);
        // The repetitions are expected as "1 3" in the list and "3" on the atom element, where
        // other atoms show "1 1". The outer atom indices 0 and 1 come out as the neighbours a1 and
        // a3.
        n.setLinkNodeRepetitions(1, 3);
        n.setLinkNodeOuterAtom(0, 0);
        n.setLinkNodeOuterAtom(1, 1);
        n.setImplicitHcount(1);
        // The atom list of nitrogen and oxygen is expected as the query token "L,N,O:", and the
        // following atom as "Q:".
        m.getAtom(2).setList(new int[] {7, 8});
        m.getAtom(4).setRgroup(2);
        m.getAtom(5).setAliasstr("my pseudo");
        // The oxygen is expected with residueType Arg and atom name CG, while atoms without a
        // residue show UNK0, r0 and 0.
        m.getAtom(6).setResidueType(2);
        m.getAtom(6).setResidueAtomId(6);
        return m;
    }

    @Test
    public void writesEveryAtomPropertyAsAtomArrayAttributes() throws Exception {
        String s = write(new MrvExport(), "mrv", queryMolecule());
        assertTrue(s, s.contains("<MDocument>\n  <MChemicalStruct>\n    <molecule molID=\"m1\">\n      <atomArray\n"));
        assertTrue(s, s.contains("\n          elementType=\"C N N C R C O C\"\n"
            + "          hydrogenCount=\"1 1 0 0 0 0 0 3\"\n"
            + "          mrvValence=\"3 - - - - - - -\"\n"
            + "          residueType=\"Ala UNK0 UNK0 UNK0 UNK0 UNK0 Arg UNK0\"\n"
            + "          residueId=\"r5 r0 r0 r0 r0 r0 r0 r0\"\n"
            + "          residueAtomName=\"CA 0 0 0 0 0 CG 0\"\n"
            + "          mrvMap=\"4 0 0 0 0 0 0 0\"\n"
            + "          reactionStereo=\"Inv 0 0 0 0 0 0 0\"\n"
            + "          mrvStereoGroup=\"and2 0 0 0 0 0 0 0\"\n"
            + "          mrvSpecIsotopeSymbolPreferred=\"1 0 0 0 0 0 0 0\"\n"
            + "          radical=\"divalent 0 0 0 0 0 0 0\"\n"
            + "          rgroupRef=\"0 0 0 0 2 0 0 0\"\n"
            + "          attachmentPoint=\"both 0 0 0 0 0 0 0\"\n"
            + "          mrvQueryProps=\"H2;rb*;str:!R 0 L,N,O: Q: 0 0 0 0\"\n"
            + "          mrvAlias=\"Me 0 0 0 0 my&#32;pseudo 0 0\"\n"
            + "          mrvExtraLabel=\"x&lt;y 0 0 0 0 0 0 0\"\n"
            + "          mrvSetExtraLabelSeq=\"3 0 0 0 0 0 0 0\"\n"
            + "          mrvPseudo=\"0 0 0 0 0 my\\u0020pseudo 0 0\"\n"
            + "          mrvSetSeq=\"2 0 0 0 0 0 0 0\"\n"
            + "          mrvLinkNodeRep=\"1 3 1 1 1 1 1 1\"\n"
            + "          mrvLinkNodeOut=\"- a1,a3 - - - - - -\"\n"
            + "          x2=\""));
    }

    @Test
    public void writesAtomPropertiesAsAttributesOfAtomElements() throws Exception {
        Molecule m = queryMolecule();
        // A parity on the last atom switches the output from attribute lists to one atom element
        // per atom. The continuation lines of each atom element are indented to line up after
        // "<atom ".
        m.setParity(7, 16);
        String s = write(new MrvExport(), "mrv", m);
        assertTrue(s, s.contains("<atom id=\"a1\" elementType=\"C\" mrvValence=\"3\" residueType=\"Ala\"\n"
            + "              residueId=\"r5\" residueAtomName=\"CA\" mrvMap=\"4\"\n"
            + "              reactionStereo=\"Inv\" mrvStereoGroup=\"and2\"\n"
            + "              mrvSpecIsotopeSymbolPreferred=\"1\" radical=\"divalent\"\n"
            + "              attachmentPoint=\"both\" mrvQueryProps=\"H2&#59;rb*&#59;str:!R\"\n"
            + "              mrvAlias=\"Me\" mrvExtraLabel=\"x&lt;y\" mrvSetSeq=\"2\"\n"));
        assertTrue(s, s.contains("<atom id=\"a2\" elementType=\"N\" hydrogenCount=\"1\" mrvLinkNodeRep=\"3\"\n"
            + "              mrvLinkNodeOut=\"a1,a3\""));
        assertTrue(s, s.contains("<atom id=\"a3\" elementType=\"N\" mrvQueryProps=\"L,N,O:\""));
        assertTrue(s, s.contains("<atom id=\"a5\" elementType=\"R\" rgroupRef=\"2\""));
        assertTrue(s, s.contains("<atom id=\"a6\" elementType=\"C\" mrvPseudo=\"my\\u0020pseudo\""));
        assertTrue(s, s.contains("<atom id=\"a7\" elementType=\"O\" residueType=\"Arg\" residueId=\"r0\"\n"
            + "              residueAtomName=\"CG\""));
    }

    @Test
    public void writesQueryTopologySetAndReactingCentreOfBonds() throws Exception {
        Molecule m = chain(new int[] {6, 6, 6, 6}, new int[] {1, 5, 2});
        // These flags are expected as topology ring, mrvSetSeq 3 and mrvReactingCenter 1 on a1 a2.
        // Those set on the third bond are expected as topology chain and mrvReactingCenter 2 on a3
        // a4.
        m.getBond(0).setFlags(1024 | (3 << 12) | 67108864);
        m.getBond(2).setFlags(2048 | 402653184);
        // The query bond closing a4 to a1 is expected with queryType Any and mrvQueryProps str:!@,
        // while chain's bond type 5 between a2 and a3 comes out as queryType SD.
        m.add(new QueryBond(m.getAtom(3), m.getAtom(0), 8, "!@"));
        String s = write(new MrvExport(), "mrv", m);
        assertTrue(s, s.contains("<bond atomRefs2=\"a1 a2\" order=\"1\" topology=\"ring\" mrvSetSeq=\"3\""
            + " mrvReactingCenter=\"1\" />"));
        assertTrue(s, s.contains("<bond atomRefs2=\"a2 a3\" order=\"1\" queryType=\"SD\" />"));
        assertTrue(s, s.contains("<bond atomRefs2=\"a3 a4\" order=\"2\" topology=\"chain\" mrvReactingCenter=\"2\" />"));
        assertTrue(s, s.contains("<bond atomRefs2=\"a4 a1\" order=\"1\" queryType=\"Any\"\n"
            + "              mrvQueryProps=\"str:!@\" />"));
    }

    @Test
    public void writesTheGuiHeaderOnlyWhenPropertiesAreToBeSaved() throws Exception {
        MrvExport mrv = new MrvExport();
        MPropertyContainer gui = new MPropertyContainer();
        // With saveproperties true, open is expected to write an MHead with a MarvinGUI block of
        // mprop entries, the boolean typed as xsd:boolean. With it false, open writes only the
        // declaration and the cml root.
        gui.set("saveproperties", new MBooleanProp(true));
        gui.set("name", new MStringProp("v"));
        mrv.setGlobalGUIProperties(gui);
        assertEquals("<?xml version=\"1.0\" ?>\n<cml>\n<MHead>\n  <MarvinGUI>\n"
            + "    <mprop name=\"saveproperties\" dataType=\"xsd:boolean\" value=\"true\"/>\n"
            + "    <mprop name=\"name\" value=\"v\"/>\n  </MarvinGUI>\n</MHead>\n", mrv.open("mrv"));
        gui.set("saveproperties", new MBooleanProp(false));
        assertEquals("<?xml version=\"1.0\" ?>\n<cml>\n", mrv.open("mrv"));
    }

    @Test
    public void writesHierarchicPropertiesFlatAndRestoresTheMolecule() throws Exception {
        Molecule m = chain(new int[] {6, 8}, new int[] {1});
        MPropertyContainer sub = new MPropertyContainer();
        sub.set("k", new MStringProp("x"));
        // The hierarchic property h holding k is expected flattened under the dotted key h.k,
        // ahead of z.
        m.properties().set("h", new MHashProp(sub));
        m.properties().set("z", new MStringProp("after"));
        String s = write(new MrvExport(), "mrv", m);
        assertTrue(s, s.contains("<property dictRef=\"h.k\" title=\"h.k\">\n          <scalar>x</scalar>"));
        assertTrue(s, s.contains("<property dictRef=\"z\" title=\"z\">"));
        // After writing, the molecule still has two top-level properties with h first, is still
        // hierarchic and is not GUI-contracted. CMLExport is then expected to flatten h the same
        // way and also leave h first.
        assertEquals(2, m.properties().size());
        assertEquals("h", m.properties().getKey(0));
        assertTrue(m.properties().isHierarchic());
        assertFalse(m.isGUIContracted());
        s = write(new CMLExport(), "cml", m);
        assertTrue(s, s.contains("<property dictRef=\"h.k\" title=\"h.k\">"));
        assertEquals("h", m.properties().getKey(0));
    }
}
