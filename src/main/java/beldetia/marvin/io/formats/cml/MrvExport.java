/*
 * Serializes molecules, reactions, R-group structures and whole documents into MRV markup, on top
 * of the CML exporter. The open method may prepend an MHead block of global GUI properties. The
 * convert method then temporarily flattens the property container and marks the molecule as
 * contracted, and it builds one MDocument element in the inherited shared buffer: set and page
 * attributes, chemical structures, molecule movies and other graphic objects with their points.
 * The protected hooks add MRV-only attributes to molecules, atoms, atom arrays, bonds, S-groups,
 * reaction agents and arrows. Cross-references use position-based ids such as o2, m1, sg1, a3 and
 * b2, so the numbering must match the order in which elements are written.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modules.ResidueInfo;
import beldetia.marvin.paint.internal.BracketUtil;
import beldetia.marvin.util.text.ColorParser;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Exports molecules and documents in MRV format, a CML file
 * with MRV specific atom, bond and sgroup attributes.
 */
public class MrvExport extends CMLExport implements MrvReservedWords {

    public MrvExport(){
        // The inherited format name is set here, so instances report "mrv" and not the CML name.
        theFormat = "mrv";
    }

    protected void getOptionDescriptors(String format, String opt, List result) {
        // Both arguments are ignored. The superclass is always asked for the "cml" descriptors
        // with a fixed option string, so MRV offers the same option set every time.
        super.getOptionDescriptors("cml", "a_gen a_bas -a H -H", result);
    }

    public Object open(String target) throws MolExportException {
        // The superclass header text is taken first. The MRV additions below are appended to a
        // copy of its string form, so the returned value is always a String.
        Object result = super.open(target);
        // This is set after super.open, so every later convert call in this exporter instance
        // writes atoms as arrays.
        useAtomArray = true;                        // MRV always writes atom arrays
        StringBuffer sbuf = new StringBuffer( result.toString() );
        // The GUI header is written only when the global properties hold a true "saveproperties"
        // flag. When no properties were set, the flag is false.
        if ( shouldSaveGuiProperties() ) {
            try {
                sbuf = appendGuiHeader(sbuf);
            } catch (MolExportException e) {
                // A failure while writing the header does not abort the export. It is reported on
                // standard error, and open still returns the buffer.
                System.err.println("Could not export GUI properties.");
                e.printStackTrace();
            }
        }
        return sbuf.toString();
    }

    /**
     * Appends the marvin GUI header on the buffer.
     */
    private StringBuffer appendGuiHeader(StringBuffer sbuf) throws MolExportException{
        // beginTag writes only the opening of an element, so each caller must close it, either
        // with ">" before children or with " />" for an empty element. The same pattern is used
        // everywhere in this file.
        beginTag(sbuf, "MHead", 0);
        sbuf.append(">\n");
        // The properties are nested one indent level deeper than MHead.
        appendGlobalPropertyList(sbuf, globalGUIProperties, "marvin", 1);
        endTag(sbuf,"MHead", 0);
        return sbuf;
    }

    /**
     * Returns true if the property "saveproperties" is present
     * and stores <code>true</code>.
     */
    private boolean shouldSaveGuiProperties() {
        // The default is false, so a missing container or a missing flag both mean no GUI header.
        boolean result = false;
        if (globalGUIProperties != null){
            // The "saveproperties" entry must be an MBooleanProp; any other property type stored
            // under that key makes the cast throw.
            MBooleanProp prop = (MBooleanProp)globalGUIProperties.get("saveproperties");
            if (prop != null){
                result = prop.booleanValue();
            }
        }
        return result;
    }

    /**
     * Writes the global GUI properties in a MarvinGUI element.
     */
    protected void appendGlobalPropertyList(StringBuffer sbuf, MPropertyContainer props, String tagName, int indentfactor) throws MolExportException {
        // Nothing at all is written for an empty container, not even an empty MarvinGUI element.
        int size = props.size();
        if (size != 0) {
            beginTag(sbuf, "MarvinGUI", indentfactor);
            sbuf.append('>').append('\n');
            // Keys are visited by position. Entries that the container reports as invalid are
            // skipped without leaving a gap in the output.
            for (int i = 0; i < size; i++) {
                String key = props.getKey(i);
                MProp prop = props.get(key);
                if (props.isValid(prop)){
                    // Each property becomes one self-closing mprop element carrying a name, an
                    // optional data type and a value.
                    beginTag(sbuf, "mprop", indentfactor + 1);
                    writeAttr(sbuf, "name", key);
                    String type = prop.getPropXSDType();
                    // String-typed properties carry no dataType attribute. The check ignores case,
                    // so "String" is omitted too, while a type "boolean" gives
                    // dataType="xsd:boolean".
                    if (!type.equalsIgnoreCase("string")) {
                        writeAttr(sbuf, "dataType", "xsd:" + type);
                    }
                    // The value text is produced by the inherited propertyToString, which also
                    // receives the container.
                    writeAttr(sbuf, "value", propertyToString(prop, props));
                    sbuf.append("/>\n");
                }
            }
            endTag(sbuf, "MarvinGUI", indentfactor);
        }
    }

    public Object convert(Molecule mol) throws MolExportException {
        // The molecule is changed for the duration of the export and restored afterwards. Both
        // original states are recorded first so that the finally block knows what to undo.
        MPropertyContainer pc = mol.properties();
        boolean hierarchic = pc.isHierarchic();
        boolean guiContracted = mol.isGUIContracted();
        if (hierarchic) {
            // A hierarchic property container is flattened before writing and hierarchized again
            // in the finally block.
            pc.flatten();
        }
        // The sorting of S-group crossing bonds is not undone afterwards, so the molecule keeps
        // the sorted order after export.
        mol.sortSgroupXBonds();

        if (!guiContracted) {
            // The contracted flag is switched on only when it was off, and it is switched off
            // again only in that same case, so a molecule that was already contracted stays
            // contracted.
            mol.setGUIContracted(true);
        }

        try {
            // The finally block runs even when formatting throws, so the property layout and the
            // contracted flag are restored on failure as well.
            return formatMolecule(mol);
        } finally {
            if (!guiContracted) {
                mol.setGUIContracted(false);
            }
            if (hierarchic) {
                pc.hierarchize();
            }
        }
    }

    /**
     * Formats the molecule, or its document if it has one, as an MDocument element.
     */
    private Object formatMolecule(Molecule mol) throws MolExportException {
        // Every call reuses and clears the inherited buffer. The previous result survives because
        // it was returned as a separate String.
        StringBuffer result = stringBuffer;
        result.setLength(0);
        MDocument mdoc = mol.getDocument();
        Vector restoreRgroups = new Vector();

        beginTag( result, "MDocument", 0 );
        // A molecule without a document is wrapped in an MDocument that has no attributes and
        // holds exactly one MChemicalStruct.
        if (mdoc == null) {
            result.append(">\n");
            writeChemicalStruct(result, mol, 1);
        } else {
            // The set and page attributes must be written before ">" closes the MDocument start
            // tag, because they are attributes of that tag.
            writeDocumentSets(result, mdoc, 0);
            writePageSettings(result, mdoc, 0);
            result.append(">\n");
            // Document-level properties come first, one level deeper than MDocument, ahead of all
            // document objects.
            appendPropertyList(result, mdoc.properties(), 1);
            // The loop position is passed on as the object index, so an object at position 3 gets
            // id "o4". The ids therefore match document positions even though structures, movies
            // and arrows get no o-id.
            for (int i = 0; i < mdoc.getObjectCount(); i++){
                MObject o = mdoc.getObject(i);
                if (o instanceof MChemicalStruct) {
                    Molecule m = (Molecule)((MChemicalStruct)o).getMoleculeGraph();
                    // A structure is written when it has atoms or at least one property. Only a
                    // molecule with neither is dropped.
                    if ( !m.isEmpty() || m.getPropertyCount() != 0 ) // skip empty molecules
                        writeChemicalStruct(result, m, 1);
                }
                else if (o instanceof MMoleculeMovie) {
                    // A movie is written as a whole, with one structure per frame.
                    writeMoleculeMovie(result, (MMoleculeMovie)o, 1);
                }
                else if (o instanceof MRArrow) {
                    // no need to export MRArrow.
                }
                else {
                    // Any other object type is written generically from its attribute keys and
                    // points.
                    writeDocumentObject(result, mdoc, o, i, 1);
                }
            }
        }
        endTag( result, "MDocument", 0 );

        return result.toString();
    }

    /**
     * Generates the XML equivalent of an {@link MObject}.
     */
    private void writeDocumentObject(
        StringBuffer result, MDocument mdoc, MObject obj, int index, int indent
    ) throws MolExportException{
        // The element name comes from the runtime class. For the graphics package the package
        // prefix is removed, so beldetia.struc.graphics.MPolyline becomes "MPolyline", while
        // classes from other packages keep their full name.
        String tag = obj.getClass().getName();
        Vector attrKeys = new Vector();

        if (tag.startsWith("beldetia.struc.graphics.")) {
            tag = tag.substring("beldetia.struc.graphics.".length());
        }

        beginTag(result, tag, indent);
        // An index of -1 suppresses the id attribute. Otherwise the id is the 1-based document
        // position prefixed with "o".
        if (index != -1) {
            writeAttr(result, "id", "o" + (index + 1));
        }
        // One vector is reused for both key lists, so it is cleared before each fill.
        attrKeys.removeAllElements();
        obj.addAttributeKeys(attrKeys);
        for (int i = 0; i < attrKeys.size(); i++) {
            String key = (String)attrKeys.elementAt(i);
            String value = obj.getAttribute(key);
            // Attributes whose value is null are left out rather than written empty.
            if (value != null)
                writeAttr(result, key, value, indent);
        }

        attrKeys.removeAllElements();
        // The second key list names attributes that are written as Field child elements, not as
        // inline attributes.
        obj.addCdataAttributeKeys(attrKeys);

        int fields = attrKeys.size();
        int points = obj.getPointCount();
        // An object with neither fields nor points becomes a self-closing element.
        if (points == 0 && fields == 0) {
            result.append(" />\n");
        } else {
            result.append(">\n");
            // Fields are written before points. Each field holds its value as element content
            // through writeData, named by its key.
            for (int i = 0; i < fields; i++) {
                String key = (String)attrKeys.elementAt(i);
                String value = obj.getAttribute(key);
                beginTag(result, "Field", indent + 1);
                writeAttr(result, "name", key);
                result.append('>');
                writeData(result, value);
                endTag(result, "Field", indent);
            }

            for (int i = 0; i < points; i++) {
                // Points are written in the object's own point order, one indent level deeper, and
                // each may refer to atoms or other document objects.
                writePoint(result, obj.getPoint(i), mdoc, indent + 1);
            }
            endTag(result, tag, indent);
        }
    }


    public boolean isDocumentExport() {
        // MRV output always describes a whole document: every convert call yields an MDocument
        // element.
        return true;
    }

    /**
     * Writes a point of a document object.
     */
    private void writePoint(StringBuffer result, MPoint pt, MDocument mdoc, int indent) throws MolExportException{
        // An atom-set point is written as atomRefs holding space-separated "m<molecule>.a<atom>"
        // tokens, both numbers 1-based. The molecule number comes from scanning the document
        // objects in order.
        if (pt instanceof MAtomSetPoint) {
            MAtomSetPoint ap = (MAtomSetPoint)pt;
            MolAtom[] atoms = ap.getAtoms();
            double[] weights = ap.getWeights();
            // The tag is left open here; its attributes follow and the shared " />" at the end of
            // the method closes it.
            beginTag(result, "MAtomSetPoint", indent);

            StringBuffer refs = new StringBuffer();
            int size = atoms.length;
            int foundAtoms = 0;
            // The loop counter also counts written atoms. Every atom must resolve to a molecule
            // and an index, or an exception stops the export, so the loop ends only after all
            // atoms are written.
            while ( foundAtoms < size ) {
                MolAtom atom = atoms[ foundAtoms ];
                MoleculeGraph parent = atom.getParent();
                // An atom without a parent graph cannot be located, so the export fails with the
                // atom named in the message.
                if (parent == null) {
                    throw new MolExportException("atom without parent: "+atom);
                }
                int offset = 0;
                int current = -1;
                // The atom number is its position in its own parent graph, not in the whole
                // structure; -1 means the parent does not list it.
                int aidx = parent.indexOf(atom);
                for (int i = 0; i < mdoc.getObjectCount(); i++) {
                    MObject obj = mdoc.getObject(i);
                    if (obj instanceof MChemicalStruct) {
                        MChemicalStruct cs = (MChemicalStruct)obj;
                        MoleculeGraph molecule = cs.getMoleculeGraph();
                        // Only structures that contain the atom take part. A structure that does
                        // not contain it adds nothing to the offset.
                        if (cs.containsAtom(atom)) {
                            // getMoleculeId finds the parent graph among the molecules of this
                            // structure. When the atom sits directly in the structure's molecule,
                            // midx is 0 and an atom at index 2 is written as "m1.a3".
                            int midx = getMoleculeId(molecule, parent);

                            if (midx >= 0) {
                                current = offset + midx;
                                break;
                            } else {
                                // When the structure contains the atom but the parent graph is not
                                // found, the molecules counted in that structure are added to the
                                // offset before the search goes on.
                                offset += countMolecules(molecule);
                            }
                        } else {
                            continue;
                        }
                    } else if (obj instanceof MMoleculeMovie) {
                        MMoleculeMovie movie = (MMoleculeMovie)obj;
                        if (movie.containsAtom(atom)) {

                            // use the first frame in which the atom is present
                            for (int j = 0; j < movie.getMoleculeCount(); j++) {
                                Molecule frame = movie.getMolecule(j);
                                // Each frame is searched in turn, and the molecule count of every
                                // frame passed over is added to the offset.
                                int midx = getMoleculeId(frame, parent);
                                if (midx >= 0) {
                                    current = offset + midx;
                                    break;
                                }
                                offset += countMolecules(frame);
                            }
                        }
                    }
                }

                // Both lookups must succeed. An unresolved atom ends the export with the atom and
                // its position in the message.
                if (aidx >= 0 && current >= 0) {
                    if (foundAtoms > 0) {
                        // The space is added only before the second and later tokens, so the list
                        // has no leading separator.
                        refs.append(' ');
                    }
                    refs.append('m'); // molecule
                    refs.append(current + 1);
                    refs.append(".a");
                    refs.append(aidx + 1);
                    ++foundAtoms;
                } else {
                    throw new MolExportException("document does not contain "+atoms[foundAtoms]+
                                                " ("+foundAtoms+") in MAtomSetPoint");
                }
            }
            writeAttr(result, "atomRefs", refs.toString());
            // Weights are optional. When present they are written as a second attribute next to
            // atomRefs.
            if(weights != null){
                writeAttr(result, "weights", weights);
            }
        } else if ( (pt instanceof MMidPoint.Sticky) && // sticky point on a polyline of the document
            (mdoc.indexOf(((MMidPoint)pt).getParentLine()) > 0) )
        {
            MMidPoint mp = (MMidPoint)pt;
            beginTag(result, "MMidPoint", indent);
            int position = mp.getPositionInPolyline();
            // Position 0 is left out of the output; any other position is written as pos.
            if (position != 0) {
                writeAttr(result, "pos", String.valueOf(position));
            }
            int idx = mdoc.indexOf(mp.getParentLine());
            // lineRef uses the same "o" + (index + 1) scheme as writeDocumentObject, so it names
            // the id of the line's own element.
            writeAttr(result, "lineRef", "o" + (idx + 1));
        } else if ((pt instanceof MRectanglePoint.Sticky) &&
                         (mdoc.indexOf(((MRectanglePoint)pt).getParentRect()) > 0)) { // sticky point on a rectangle of the document

            MRectanglePoint rp = (MRectanglePoint)pt;
            beginTag(result, "MRectanglePoint", indent);
            int position = rp.getPositionInRect();
            // Unlike the mid point, the rectangle position is always written, 0 included.
            writeAttr(result, "pos", String.valueOf(position));
            int idx = mdoc.indexOf(rp.getParentRect());
            writeAttr(result, "rectRef", "o" + (idx + 1));
        }
        else {
            beginTag( result, "MPoint", indent );
            DPoint3 point = pt.getLocation();
            writeAttr( result, "x", String.valueOf( point.x ));
            writeAttr( result, "y", String.valueOf( point.y ));
            // z is written only when it is nonzero, so 2D points carry x and y alone.
            if( point.z != 0 )
                writeAttr( result, "z", String.valueOf( point.z ));
        }
        // Every branch above leaves the tag open, so this single line closes all four point forms
        // as empty elements.
        result.append(" />\n");
    }

    /**
     * Writes a MMoleculeMovie element with one MChemicalStruct per frame.
     */
    private void writeMoleculeMovie(StringBuffer result, MMoleculeMovie mov, int indent) throws MolExportException {
        // A movie holds one MChemicalStruct per frame, in frame order. Frames are written without
        // skipping empty ones.
        beginTag(result, "MMoleculeMovie", indent);
        result.append(">\n");
        for (int i = 0; i < mov.getMoleculeCount(); i++) {
            Molecule mol = mov.getMolecule(i);
            writeChemicalStruct(result, mol , indent + 1);
        }
        endTag(result, "MMoleculeMovie", indent);
    }

    /**
     * <MChemicalStruct>
     *     <molecule>..</molecule>
     *     <Rgroup rgroupID="1">..</Rgroup>
     * </MChemicalStruct>
     */
    private void writeChemicalStruct(StringBuffer result, Molecule mol, int indent)  throws MolExportException{
        beginTag(result, "MChemicalStruct", indent);
        result.append(">\n");
        // The molecule is written before its R-group definitions, one level deeper than
        // MChemicalStruct.
        appendMolecule(result, mol, indent+1);
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule)mol;
            // R-group definitions are written only for R-group molecules, one Rgroup element per
            // definition in index order.
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                int rgrid = rg.getRgroupId(i);
                beginTag(result, "Rgroup", indent+1);
                writeAttr(result, "rgroupID", String.valueOf(rgrid));
                int rlogic = rg.getRlogic(i);
                // The thenR value is written only when bit 15 of the logic word is set; it is read
                // from bits 16 to 30. For a word of 0x00038000, bit 15 is set and (0x38000 >> 16)
                // & 0x7FFF gives 3, so thenR="3".
                if ((rlogic & 0x00008000) != 0) {
                     writeAttr(result, "thenR", String.valueOf((rlogic >> 16) & 0x00007FFF), indent+1);
                }
                // The sign bit of the logic word switches on restH.
                if ((rlogic & 0x80000000) != 0) {
                    writeAttr(result, "restH", "on", indent+1);
                }
                String rlogicRange = rg.getRlogicRange(i);
                // An empty range and ">0" are both left out, so only other ranges appear in the
                // output.
                if (!rlogicRange.equals("") && !rlogicRange.equals(">0")) {
                    writeAttr(result, "rlogicRange", rlogicRange, indent+1);
                }
                result.append(">\n");
                int memcount = rg.getRgroupMemberCount(i);
                // Every member of a definition is appended as its own molecule element two levels
                // deeper than the structure.
                for (int j = 0; j < memcount; j++) {
                    Molecule m = rg.getRgroupMember(i, j);
                    appendMolecule(result, m, indent + 2);
                }
                endTag(result, "Rgroup", indent + 1);
            }
        }
        endTag(result, "MChemicalStruct", indent);
    }



    /**
     * Writes the color, font and thickness attributes of atom, bond and extra-label sets onto the
     * MDocument start tag. First it gathers which set numbers are actually used by any structure
     * or movie frame, then it writes one entry per used set.
     */
    private void writeDocumentSets(
        StringBuffer result, MDocument doc, int indent
    ) {
        // The arrays stay null until a graph reporting that kind of set is found, so null means no
        // structure uses that set kind.
        boolean[] atomSets = null;
        boolean[] bondSets = null;
        boolean[] labelSets = null;

        // The document's extra-label colors are refreshed from the main molecule before any of
        // them are read below. The main graph must be a Molecule for the cast.
        doc.setExtraLabelColorsForDocument((Molecule) doc.getMainMoleculeGraph());

        for (int index = 0; index < doc.getObjectCount(); ++index) {
            MObject o = doc.getObject(index);
            if (o instanceof MChemicalStruct) {
                MoleculeGraph cs = ((MChemicalStruct)o).getMoleculeGraph();
                // Graphs that report no atom, bond or extra-label set contribute nothing and are
                // skipped.
                if (!cs.hasAtomSet() && !cs.hasBondSet() && !cs.hasExtraLabelSet()) {
                    continue;
                }
                boolean[][] atomAndBondSets;
                if (cs.hasAtomSet() || cs.hasBondSet()) {
                    // The arrays are passed in and returned, so the used-set flags accumulate
                    // across all structures.
                    atomAndBondSets =
                        collectAtomAndBondSets(cs, atomSets, bondSets);
                    atomSets = atomAndBondSets[0];
                    bondSets = atomAndBondSets[1];
                }
                if (cs.hasExtraLabelSet()) {
                    labelSets = collectExtraLabelSets(cs, labelSets);
                }
            }
            else if (o instanceof MMoleculeMovie) {
                MMoleculeMovie movie = (MMoleculeMovie)o;
                // Each movie frame is scanned like a separate structure and adds to the same
                // arrays.
                for (int frameIndex = 0;
                     frameIndex < movie.getMoleculeCount(); ++frameIndex) {
                    Molecule cs = movie.getMolecule(frameIndex);
                    if (!cs.hasAtomSet() && !cs.hasBondSet() &&
                        !cs.hasExtraLabelSet()) {
                        continue;
                    }
                    boolean[][] atomAndBondSets;
                    if (cs.hasAtomSet() || cs.hasBondSet()) {
                        atomAndBondSets =
                            collectAtomAndBondSets(cs, atomSets, bondSets);
                        atomSets = atomAndBondSets[0];
                        bondSets = atomAndBondSets[1];
                    }
                    if (cs.hasExtraLabelSet()) {
                        labelSets = collectExtraLabelSets(cs, labelSets);
                    }
                }
            }
        }

        // color modes: 0 default, 1 RGB, 2 inherited
        if (atomSets != null || doc.getAtomSetColorMode(0) == 1 ||
            doc.getAtomSetFont(0) != null) {
            StringBuffer colors = new StringBuffer();
            StringBuffer fonts = new StringBuffer();
            if (atomSets != null) {
                boolean firstColor = true;
                boolean firstFont = true;
                // One color token is written per used set. With sets 0 and 2 in use, set 0 in mode
                // 0 and set 2 in RGB mode, the result is "0:D,2:" followed by the color text for
                // set 2's rgb value.
                for (int i = 0; i < atomSets.length; ++i) {
                    if (atomSets[i]) {
                        int rgb = doc.getAtomSetRGB(i);
                        int colorMode = doc.getAtomSetColorMode(i);
                        MFont font = doc.getAtomSetFont(i);
                        if (!firstColor) {
                            colors.append(',');
                        }
                        firstColor = false;
                        if (colorMode == 1) {
                            colors.append(formatColor(i, rgb));
                        } else if (colorMode == 0) {
                            colors.append(String.valueOf(i));
                            colors.append(":D");
                        } else if (colorMode == 2) {
                            colors.append(String.valueOf(i));
                            colors.append(":N");
                        }
                        // firstFont changes only when a font is actually written, so sets without
                        // a font add no token of their own.
                        if (!firstFont) {
                            fonts.append(',');
                        }
                        if (font != null) {
                            fonts.append(formatFont(i, font));
                            firstFont = false;
                        }
                    }
                }
            } else {
                // With no used sets, only set 0 is examined, and only a non-default color or a
                // font produces text.
                int colorMode = doc.getAtomSetColorMode(0);
                int rgb = doc.getAtomSetRGB(0);
                MFont font = doc.getAtomSetFont(0);
                if (colorMode == 1) {
                    colors.append(formatColor(0, rgb));
                }
                if (font != null) {
                    fonts.append(formatFont(0, font));
                }
            }
            // An attribute is written only when its list is non-empty, so one of the two may be
            // absent.
            if (colors.length() > 0) {
                writeAttr(result, "atomSetRGB", colors.toString(), indent);
            }
            if (fonts.length() > 0) {
                writeAttr(result, "atomSetFont", fonts.toString(), indent);
            }
        }
        // Bond sets follow the same scheme as atom sets, except that thickness takes the place of
        // font and any non-RGB mode is written as "N".
        if (bondSets != null || doc.getBondSetColorMode(0) == 1 ||
            doc.getBondSetThickness(0) != 0) {
            StringBuffer colors = new StringBuffer();
            StringBuffer thicks = new StringBuffer();
            if (bondSets != null) {
                boolean firstColor = true;
                boolean firstThick = true;
                for (int i = 0; i < bondSets.length; ++i) {
                    if (bondSets[i]) {
                        int rgb = doc.getBondSetRGB(i);
                        int colorMode = doc.getBondSetColorMode(i);
                        double thickness = doc.getBondSetThickness(i);
                        if (!firstColor) {
                            colors.append(',');
                        }
                        firstColor = false;
                        if (colorMode == 1) {
                            colors.append(formatColor(i, rgb));
                        } else {
                            colors.append(String.valueOf(i));
                            colors.append(":N");
                        }
                        // Only positive thicknesses are listed. With set 1 at thickness 2.5, the
                        // token is "1:2.5".
                        if (thickness > 0) {
                            if (!firstThick) {
                                thicks.append(',');
                            }
                            firstThick = false;
                            thicks.append(String.valueOf(i));
                            thicks.append(":");  // = colon
                            thicks.append(thickness);
                        }
                    }
                }
            } else {
                int colorMode = doc.getBondSetColorMode(0);
                int rgb = doc.getBondSetRGB(0);
                double thickness = doc.getBondSetThickness(0);
                if (colorMode == 1) {
                    colors.append(formatColor(0, rgb));
                }
                if (thickness > 0) {
                    thicks.append(String.valueOf(0));
                    thicks.append(":");  // = colon
                    thicks.append(thickness);
                }
            }
            if (colors.length() > 0) {
                writeAttr(result, "bondSetRGB", colors.toString(), indent);
            }
            if (thicks.length() > 0) {
                writeAttr(result, "bondSetLineThickness", thicks.toString(), indent);
            }
        }
        // Nothing is written for extra labels unless a label set is used, set 0 has an RGB color,
        // or set 0 has a font.
        if (labelSets == null && doc.getExtraLabelSetColorMode(0) != 1 &&
            doc.getExtraLabelSetFont(0) == null) {
            return;
        }
        StringBuffer labels = new StringBuffer();
        StringBuffer fonts = new StringBuffer();
        if (labelSets != null) {
            boolean firstLabel = true;
            boolean firstFont = true;
            for (int i = 0; i < labelSets.length; ++i) {
                if (labelSets[i]) {
                    // The color value is narrowed to int before formatting.
                    int rgb = (int)doc.getExtraLabelSetRGBs(i);
                    int colorMode = doc.getExtraLabelSetColorMode(i);
                    MFont font = doc.getExtraLabelSetFont(i);
                    if (!firstLabel) {
                        labels.append(',');
                    }
                    firstLabel = false;
                    if (colorMode == 1) {
                        labels.append(formatColor(i, rgb));
                    } else if (colorMode == 0 || rgb == 0) {
                        labels.append(String.valueOf(i));
                        labels.append(":D");
                    } else if (colorMode == 2) {
                        labels.append(String.valueOf(i));
                        labels.append(":N");
                    }
                    if (!firstFont) {
                        fonts.append(',');
                    }
                    if (font != null) {
                        fonts.append(formatFont(i, font));
                        firstFont = false;
                    }
                }
            }
        } else {
            int mode = doc.getExtraLabelSetColorMode(0);
            int rgb = (int)doc.getExtraLabelSetRGBs(0);
            MFont font = doc.getExtraLabelSetFont(0);
            if (mode == 1) {
                labels.append(formatColor(0, rgb));
            }
            if (font != null) {
                fonts.append(formatFont(0, font));
            }
        }
        // A list that is only "0:D" says nothing beyond the default and is left out.
        if (labels.length() > 0 && !labels.toString().equals("0:D")) {
            writeAttr(result, "extraLabelSetRGB", labels.toString(), indent);
        }
        if (fonts.length() <= 0) {
            return;
        }
        writeAttr(result, "extraLabelSetFont", fonts.toString(), indent);
    }

    private static boolean[] collectExtraLabelSets(MoleculeGraph cs, boolean[] labelSets) {
        // Set numbers are read from the union graph, so atoms of all its parts are counted. Each
        // number must lie between 0 and 63 to fit the array of 64 flags.
        MoleculeGraph union = cs.getGraphUnion();
        for (int i = 0; i < union.getAtomCount(); ++i) {
            int seq = union.getAtom(i).getExtraLabelSetSeq();
            if (labelSets == null) {
                // The array is created only when an atom is met. If the union has no atoms and no
                // array was passed in, null is returned.
                labelSets = new boolean[64];
            }
            labelSets[seq] = true;
        }
        return labelSets;
    }

    private static boolean[][] collectAtomAndBondSets(MoleculeGraph cs, boolean[] atomSets, boolean[] bondSets) {
        // Atom and bond set numbers are collected into two separate arrays of 64 flags, and each
        // number must lie between 0 and 63. They are returned together as a two-element array,
        // because Java cannot return two values.
        MoleculeGraph union = cs.getGraphUnion();
        for (int i = 0; i < union.getAtomCount(); ++i) {
            int seq = union.getAtom(i).getSetSeq();
            if (atomSets == null) {
                atomSets = new boolean[64];
            }
            atomSets[seq] = true;
        }
        for (int i = 0; i < union.getBondCount(); ++i) {
            int seq = union.getBond(i).getSetSeq();
            if (bondSets == null) {
                bondSets = new boolean[64];
            }
            bondSets[seq] = true;
        }
        return new boolean[][] { atomSets, bondSets };
    }

    private void writePageSettings(
        StringBuffer result, MDocument doc, int indent
    ) {
        PageSettings pageSettings = doc.getPageSettings();
        // Page attributes are written only for enabled multipage settings. multipageEnabled is
        // therefore always "true" when it appears.
        if (pageSettings != null && pageSettings.isEnabled()) {
            writeAttr(result, "multipageEnabled",
                      String.valueOf(pageSettings.isEnabled()), indent);
            writeAttr(result, "multipageSelectedPage",
                      String.valueOf(pageSettings.getSelectedPage() + 1), indent);
            writeAttr(result, "multipageColumnCount",
                      String.valueOf(pageSettings.getColumnCount()), indent);
            writeAttr(result, "multipageRowCount",
                      String.valueOf(pageSettings.getRowCount()), indent);
            writeAttr(result, "multipageWidth",
                      String.valueOf(pageSettings.getWidth()), indent);
            writeAttr(result, "multipageHeight",
                      String.valueOf(pageSettings.getHeight()), indent);
            writeAttr(result, "multipageLeft",
                      String.valueOf(pageSettings.getLeftMargin()), indent);
            writeAttr(result, "multipageRight",
                      String.valueOf(pageSettings.getRightMargin()), indent);
            writeAttr(result, "multipageTop",
                      String.valueOf(pageSettings.getTopMargin()), indent);
            writeAttr(result, "multipageBottom",
                      String.valueOf(pageSettings.getBottomMargin()), indent);
        }
    }

    private static String formatColor(int seq, int rgb) {
        // The result is the set number, a colon and ColorParser's text for the rgb value.
        return String.valueOf(seq) + ":" + ColorParser.toString(rgb);
    }

    private static String formatFont(int seq, MFont font) {
        String family = font.getFamily();
        String attrs = "";
        int style = font.getStyle();
        // Only styles 0 to 3 get a name; any other style leaves that part empty. For set 2 with
        // family Serif, style 1 and size 12.7, the result is "2:Serif-BOLD-12".
        if (style >= 0 && style <= 3) {
            attrs = (style == 0) ? "PLAIN" :
                    (style == 1) ? "BOLD" : (style == 2) ? "ITALIC" : "BOLDITALIC";
        }

        // do not support fractional sizes.
        int sizeInt = (int)font.getSizeDouble();
        return String.valueOf(seq) + ":" + family + "-" + attrs + "-" + String.valueOf(sizeInt);
    }

    protected void extendReactionTag(StringBuffer result, RxnMolecule mol) {
        // Reactions carry the same absStereo attribute as molecules.
        writeAbsStereo(result, mol);
    }


    /**
     * Writes the absStereo attribute into <code>result</code>
     * if this <code>Molecule</code>/<code>RxnMolecule</code> has absolute stereo property.
     */
    private void writeAbsStereo(StringBuffer result, Molecule molg){
        // The attribute appears only when it is true; false is the default and is not written.
        if ( molg.isAbsStereo() ){
            writeAttr(result, "absStereo", "true");
        }
    }

    /**
     * Writes the agents of the reaction in an agentList element.
     */
    protected void reactionListExtension(StringBuffer sbuf, RxnMolecule rxn,
        int listIndent, int listCount) throws MolExportException {
        // The agents are wrapped one level deeper than the reaction lists. listCount comes from
        // the caller and must not exceed the number of components in list 2.
        beginTag(sbuf, "agentList", listIndent+1);
        sbuf.append(">\n");
        for (int i=0; i<listCount; i++) {
            Molecule mol = rxn.getComponent(2, i);
            // Each agent is written with its own property container, two levels deeper than the
            // list.
            appendMolecule0(sbuf, mol, mol.properties(), listIndent+2);
        }
        endTag(sbuf, "agentList", listIndent+1);
    }

    /**
     * Writes the absStereo attribute of the molecule.
     */
    protected void extendMoleculeTag(StringBuffer sb, Molecule mol){
        writeAbsStereo(sb, mol);
    }

    /**
     * Writes the top level S-groups of the molecule.
     */
    protected void sgroupExtension(StringBuffer result, Molecule cs, HashMap molecules,
        int indent) throws MolExportException {
        // Only S-groups without a parent are written here. Nested ones are written inside their
        // parent's element by the recursion in writeSgroup, so each S-group appears once.
        for (int i = 0; i < cs.getSgroupCount(); i++) {
            Sgroup group = cs.getSgroup(i);
            // export only top level sgroups
            if (group.getParentSgroup() == null) {
                writeSgroup(result, group, molecules, indent+1);
            }
        }
    }


    private boolean isPolymerSgroupType(int type){
        // The six type codes listed here are exactly the ones that getPolymerSgroupName maps to a
        // role name.
        switch(type){
            case 5:
            case 6:
            case 11:
            case 15:
            case 7:
            case 2:
                return true;

            default:
                return false;
        }
    }

    /**
     * Returns the role name of a polymer S-group, or null for other types.
     */
    private String getPolymerSgroupName(Sgroup sg){
        // Type 5 is named by its subtype 0 to 3. Any other subtype of type 5 continues into the
        // next case and returns "CrosslinkSgroup".
        switch (sg.getType()) {

            case 5:
                if(sg.getSubType() == 1){
                    return "AlternatingCopolymerSgroup";
                }else if( sg.getSubType() == 3){
                    return "BlockCopolymerSgroup";
                }else if( sg.getSubType() == 2){
                    return "RandomCopolymerSgroup";
                }else if( sg.getSubType() == 0){
                    return "CopolymerSgroup";
                }
                // other subtypes fall through
            case 6:
                return "CrosslinkSgroup";

            case 11:
                return "AnyPolymerSgroup";

            case 15:
                return "GraftSgroup";

            case 7:
                return "ModificationSgroup";

            case 2:
                return "SruSgroup";

            default:
                return null;
        }
    }



    /**
     *
     * @param result
     * @param sg        must not be null.
     * @param molecules it is needed only for certain sgroup types, like ComponentSgroup, MixtureSgroup.etc
     * @throws MolExportException
     */
    private void writeSgroup(StringBuffer result, Sgroup sg, HashMap molecules, int indent) throws MolExportException{
        // Writes one S-group as a molecule element: id, role and title first, then a molID from a
        // running counter, then a body that depends on the kind of S-group. Child S-groups are
        // nested by recursion, and the element is closed either by its branch or by the child loop
        // at the end.
        Molecule parent = sg.getParentMolecule();
        SelectionMolecule graph = sg.getSgroupGraph();
        beginTag(result, "molecule", indent);

        // The id is the 1-based position of the S-group in its parent molecule, the same number
        // that sgroupRef attributes use through getSgroupId.
        int groupIndex = parent.indexOf(sg);
        writeAttr(result, "id", "sg"+(groupIndex+1));

        //role
        String roleString = "Sgroup";
        if( sg instanceof SuperatomSgroup ){
            roleString = "SuperatomSgroup";
        }else if( sg instanceof MultipleSgroup ){
            roleString = "MultipleSgroup";
        }else if( sg instanceof DataSgroup){
            roleString = "DataSgroup";
        }else if( sg.getType() == 13 ){
            roleString = "ComponentSgroup";
        }else if( sg.getType() == 8 ){
            roleString = "MixtureSgroup";
        }else if( sg.getType() == 9 ){
            roleString = "FormulationSgroup";
        }else if( isPolymerSgroupType(sg.getType()) ){

            roleString = getPolymerSgroupName(sg);

        }else if( sg.getType() == 14 ){
            roleString = "MulticenterSgroup";
        }
        else if( sg.getType() == 12 )
        {
            roleString = "GenericSgroup";
        }
        else if( sg.getType() == 4 )
        {
            roleString = "MerSgroup";
        }
        else if( sg.getType() == 3 )
        {
            roleString = "MonomerSgroup";
        }

        writeAttr(result, "role", roleString, indent);

        // SGROUP ATTRIBUTES

        String title = sg.getSubscript();

        // A non-empty subscript becomes the title, except for data S-groups.
        if( title.length() != 0 ){
            if( !(sg instanceof DataSgroup) ){
                writeAttr( result, "title", title, indent); // cml
            }
        }

        if( sg instanceof SuperatomSgroup ){
            // The left and right names of the superatom's label atom are written only when they
            // are not null.
            SgroupAtom sgroupAtom = ((SuperatomSgroup)sg).getSuperAtom();
            String leftname = sgroupAtom.getLeftName();
            if (leftname != null) {
                writeAttr(result, "leftName", leftname, indent);
            }
            String rightname = sgroupAtom.getRightName();
            if (rightname != null) {
                writeAttr(result, "rightName", rightname, indent);
            }
            int labelCenter = sgroupAtom.getLabelCenter();
            // 0 means no label center and is omitted. -1 is written as "AUTO", and any other value
            // as its number.
            if (labelCenter != 0) {
                if (labelCenter == -1) { // auto
                    writeAttr(result, "labelCenter", "AUTO", indent);
                } else {
                    writeAttr(result, "labelCenter",
                              String.valueOf(labelCenter), indent);
                }
            }
        }

        // SGROUP MOLECULE
        currentMoleculeCount++; // current molecule identificator
        // The counter is a field, so each S-group written by this exporter gets the next number.
        // Three S-groups in a row get m-numbers one, two and three higher than the starting value.
        writeAttr(result, "molID", "m" + currentMoleculeCount );

        int childSgroupCount = sg.getChildSgroupCount();

        // A contracted superatom writes its graph recursively as nested molecule content. An
        // expanded superatom does not enter this branch and is handled by the checks below.
        if( sg instanceof SuperatomSgroup && !((Expandable)sg).isExpanded() ){
            result.append(">\n");
            // this writes a recursive molecule(graph)
            appendMoleculeGraph(result, graph, sg, molecules, indent+1);
            // With children, the element stays open and is closed after the child loop.
            if (childSgroupCount == 0) {
                endTag(result, "molecule", indent);
            }
        }
        else if( sg instanceof MultipleSgroup ){

            MultipleSgroup mg = (MultipleSgroup)sg;
            // The atomRefs attribute is assembled by hand on its own indented line instead of
            // through writeAttr.
            result.append('\n');
            appendIndentSpaces( result, indent+1);
            result.append("atomRefs=\"");

            // write an atom list

            for (int i = 0; i < mg.getRepeatingUnitAtomCount(); i++) {
                // Each repeating-unit atom is referred to by its 1-based position in the parent
                // molecule. An atom missing from the parent ends the export.
                int index = parent.indexOf(mg.getRepeatingUnitAtom(i));
                String ref;
                if (index >= 0) {
                    ref = "a" + (index + 1);
                } else {
                    throw new MolExportException("invalid Sgroup atom");
                }
                if (i > 0) {
                    result.append(' ');
                }
                result.append(ref);
            }

            // Without children the quote and " />" close the empty element; with children the
            // start tag is closed by ">".
            if (childSgroupCount == 0) {
                result.append("\"\n");
                appendIndentSpaces( result, indent+1);
                result.append("/>\n");
            } else {
                result.append("\">\n");
            }
        } else if (sg instanceof DataSgroup) {
            DataSgroup ds = (DataSgroup)sg;
            result.append('\n');
            appendIndentSpaces(result, indent+1);
            // Data S-group atoms are written through getAtomId, not by parent position as for
            // multiple S-groups.
            writeSgroupAtomRefs(result, ds, molecules);
            result.append(' ');
            writeAttr(result, "fieldName", ds.getFieldName());

            String fieldType = "";

            // Field types 1, 2 and 3 are written as F, N and T. Any other code writes no fieldType
            // attribute.
            if (ds.getFieldType() == 1) {
                fieldType = "F";
            } else if (ds.getFieldType() == 2) {
                fieldType = "N";
            } else if (ds.getFieldType() == 3) {
                fieldType = "T";
            }

            if (fieldType.length() > 0) {
                writeAttr(result, "fieldType", fieldType);
            }

            String units = ds.getUnits();
            // Units are written only when not null and not empty.
            if (units != null && units.length() > 0) {
                writeAttr(result, "units", units);
            }

            result.append('\n');
            appendIndentSpaces(result, indent+1);
            writeAttr(result, "x", Double.toString(ds.getX()));
            writeAttr(result, "y", Double.toString(ds.getY()));

            // These flags are written only where they differ from the default: not detached,
            // relative placement, or units shown.
            if (!ds.isDataDetached()) {
                writeAttr(result, "dataDetached", "false");
            }
            if (!ds.isAbsolutePlacement()) {
                writeAttr(result,  "placement", "Relative");
            }
            if (ds.isUnitDisplayed()) {
                writeAttr(result, "unitsDisplayed", "Unit displayed");
            }
            int displayedChars = ds.getDisplayedChars();

            // displayedChars is written only when positive, while displayedLines is written for
            // any nonzero value, including a negative one.
            if (displayedChars > 0) {
                writeAttr(result, "displayedChars", Integer.toString(displayedChars));
            }
            if (ds.getDisplayedLines() != 0) {
                writeAttr(result, "displayedLines",
                         Integer.toString(ds.getDisplayedLines()));
            }
            // A space character is the no-tag value and is left out.
            if (ds.getTag() != ' ') {
                writeAttr(result, "tag",
                         String.valueOf(ds.getTag()));
            }
            if (ds.getPos() != 0) {
                writeAttr(result, "pos", Integer.toString(ds.getPos()));
            }
            if (ds.getQueryCode() != null) {
                writeAttr(result, "queryType", ds.getQueryCode());
            }
            if (ds.getQueryOp() != null) {
                writeAttr(result, "queryOp", ds.getQueryOp());
            }
            result.append('\n');
            appendIndentSpaces(result, indent+1);
            // The first data line is named "fieldData" and the following ones get their index as a
            // suffix, so three lines give fieldData, fieldData1 and fieldData2.
            for (int i = 0; i < ds.getDataLineCount(); i++) {
                String suffix = (i == 0) ? "" : Integer.toString(i);
                writeAttr(result, "fieldData" + suffix, ds.getDataLine(i));
            }

            if (childSgroupCount == 0) {
                result.append("\n");
                appendIndentSpaces(result,indent+1);
                result.append("/>\n");
            } else {
                // With children the start tag is closed without a newline, and the children follow
                // directly.
                result.append(">");
            }
        }

        // component, formulation, mixture, generic, mer and monomer sgroups
        else if( sg.getType() == 13 ||
           sg.getType() == 9 ||
           sg.getType() == 8     ||
           sg.getType() == 12     ||
           sg.getType() == 4         ||
           sg.getType() == 3      )
        {
            // For the grouping and mer-like types listed above, atom refs go inline on the start
            // tag and the two brackets follow as child elements.
            result.append(" ");
            writeSgroupAtomRefs(result, sg, molecules);
            result.append(">\n");

            // Brackets are computed from the S-group's children and written before any child
            // S-groups.
            writeBracket(result, sg, indent+1);
            if (childSgroupCount == 0) {
                endTag(result, "molecule", indent);
            }
        }else if ( isPolymerSgroupType(sg.getType()) && (sg instanceof RepeatingUnitSgroup)){
            // Polymer types are routed here only when the object really is a repeating-unit
            // S-group; otherwise they reach the plain fallback below.
            writeRepeatingUnitSgroup(sg, result, indent, parent, molecules, childSgroupCount);
        }else if(sg instanceof MulticenterSgroup){
            writeMulticenterSgroup(sg, result, indent, molecules, childSgroupCount);
        }
        else{
            // Any other S-group gets no body: an empty element, or a start tag when children
            // follow.
            result.append( (childSgroupCount == 0) ? " />\n" : ">\n") ;
        }

        // Children are written one indent level deeper, and this endTag closes every branch that
        // left the element open because of them.
        if (childSgroupCount != 0) {  // there are child sgroups
            for (int i = 0; i < sg.getChildSgroupCount(); i++) {
                writeSgroup(result, sg.getChildSgroup(i),molecules, indent+1);
            }
            endTag(result, "molecule", indent);
        }
    }

    private void writeRepeatingUnitSgroup(Sgroup sg, StringBuffer result, int indent, Molecule parent, HashMap molecules, int childSgroupCount) throws MolExportException {
        RepeatingUnitSgroup rsg = (RepeatingUnitSgroup)sg;
        // Atom refs, crossing-bond correspondence, ladder bonds and the connect type go on one
        // indented line.
        result.append('\n');
        appendIndentSpaces( result, indent+1);
        result.append(" ");
        writeSgroupAtomRefs(result, rsg, molecules);
        result.append(' ');
        MolBond[] mb = rsg.getBondConnectionInfo();
        writeBondList(result, mb, "correspondence", parent);
        result.append(' ');
        // bondList is written even when the polymer is not ladder type, as an empty attribute.
        mb = getLadderCrossingBonds(rsg);
        writeBondList(result, mb, "bondList", parent);
        String superscript =  rsg.getSuperscript();
        if(superscript!=null){
            // connect takes the first two characters of the superscript, which must have at least
            // two characters or substring throws.
            writeAttr(result, "connect", superscript.substring(0,2));
        }

        if (childSgroupCount == 0) {
            result.append("\n");
            appendIndentSpaces(result,indent+1);
            result.append("/>\n");
        } else {
            result.append(">\n");
        }
    }

    private void writeMulticenterSgroup(Sgroup sg, StringBuffer result, int indent, HashMap molecules, int childSgroupCount) throws MolExportException {
        // The atom refs come from getAtomId. The central atom follows in a center attribute.
        MulticenterSgroup mulsg = (MulticenterSgroup)sg;
        result.append('\n');
        appendIndentSpaces( result, indent+1);
        result.append(" ");
        writeSgroupAtomRefs(result,mulsg, molecules);
        result.append(' ');
        // center="atomId" refers to the central atom
        result.append(" ");
        result.append("center=\"");
        // The count 0 keeps writeAtomRef from adding a leading space inside the attribute.
        writeAtomRef( result, mulsg.getCentralAtom(), molecules, 0);
        result.append("\"");

        if (childSgroupCount == 0) {
            result.append("\n");
            appendIndentSpaces(result,indent+1);
            result.append("/>\n");
        } else {
            result.append(">\n");
        }
    }


    /**
     * Returns the head and tail crossing bonds of a ladder type polymer, or null.
     */
    private MolBond[] getLadderCrossingBonds(RepeatingUnitSgroup rs) {
        // For ladder polymers the result has four bonds: two head crossing bonds, then two tail
        // crossing bonds. Each of the two crossing arrays must hold at least two bonds. For other
        // polymers the result is null.
        MolBond result[] = null;
        if(rs.containsLadderTypePolymer()) {
            result = new MolBond[4];
            MolBond tmp[] = rs.getHeadCrossingBonds();
            result[0] = tmp[0];
            result[1] = tmp[1];
            tmp = rs.getTailCrossingBonds();
            result[2] = tmp[0];
            result[3] = tmp[1];
        }
        return result;
    }

    /**
     * Writes the bond references as a space separated attribute.
     */
    private void writeBondList(StringBuffer result, MolBond refs[], String attrname, Molecule parent) throws MolExportException {
        // A null array yields an empty attribute. Otherwise each bond is written as "b" plus its
        // 1-based position in the parent, and a bond not found in the parent ends the export.
        result.append(attrname+"=\"");
        if (refs != null) {
            for (int i = 0; i < refs.length; i++) {
                int index = parent.indexOf(refs[i]);
                String ref;
                if (index >= 0) {
                    ref = "b" + (index + 1);
                } else {
                    throw new MolExportException("invalid Sgroup bond");
                }
                if (i > 0) {
                    result.append(' ');
                }
                result.append(ref);
            }
        }
        result.append("\"");
    }

    private void writeSgroupAtomRefs(StringBuffer result, Sgroup sg, HashMap molecules) throws MolExportException{
        result.append("atomRefs=\"");
        // The loop position is passed as the count of refs already written, so a space goes before
        // every ref except the first.
        for (int i = 0; i < sg.getAtomCount(); i++) {
            writeAtomRef(result, sg.getAtom(i), molecules, i);
        }
        result.append("\"");
    }

    private void writeAtomRef(StringBuffer result, MolAtom atom, HashMap molecules, int numberOfWrittenAlready) throws MolExportException{
        // The id format comes from the inherited getAtomId and the molecules map, so it follows
        // the numbering used where the atoms themselves were written.
        String ref = getAtomId(atom, molecules);
        if (numberOfWrittenAlready > 0) {
            result.append(' ');
        }
        result.append(ref);
    }

    /**
     * Writes the two brackets of the S-group.
     * @param result
     * @param sg
     */
    private void writeBracket(StringBuffer result, Sgroup sg, int indent) {
        // The bracket with index 1 is written first and index 0 second.
        double[][] b = BracketUtil.getBracketCoordsfromChildren(sg);
        for (int i=1; i>=0; --i) {
            writeBracketCoordinates(result, b[i], indent);
        }
    }

    private void writeBracketCoordinates(StringBuffer result, double x[], int indent) {
        beginTag(result, "bracket", indent);
        // Each bracket array must hold at least six numbers. They are written space-separated in
        // array order.
        writeAttr(result, "coordinates", x[0] + " " + x[1] + " " + x[2]
                  + " " + x[3] + " " + x[4] + " " + x[5]);
        result.append(" />\n");
    }

    /**
     * Writes the MRV specific attributes of a single atom.
     */
    protected void writeAtomExtensions(MoleculeGraph molg, StringBuffer result, int indent, Sgroup parentSgroup, int atomIndex, HashMap molecules) {
        // The single-atom form of the MRV attributes: each one is written only when the atom has a
        // non-default value, unlike the array form, which writes a token for every atom.
        MolAtom ma = molg.getAtom(atomIndex);

        int qflag = ma.getValenceProp();
        int resInt = ma.getResidueType();
        int resSeq = ma.getResidueSeq();
        int resId = ma.getResidueAtomId();
        int atomMap = ma.getAtomMap();

        int reactionStereo = ma.getReactionStereo();
        int groupType = ma.getStereoGroupType();
        boolean specIsotopePref = ma.isSpecIsotopeSymbolPreferred();

        if(isImplicitHcountImportant(ma)){
            // The written hydrogen count is the sum of the non-query implicit count and the
            // explicit count.
            writeAttr(result, "hydrogenCount", String.valueOf(ma.getNonQueryImplicitHcount()+ma.getExplicitHcount()));
        }

        // -1 means no valence property is set, and only then is the attribute left out.
        if (qflag != -1) {
            writeAttr(result,"mrvValence", String.valueOf(qflag), indent);
        }

        // Residue attributes are written when any of type, sequence or atom id is nonzero. A type
        // without a known symbol is written as "UNK" plus its code, so code 42 without a symbol
        // gives "UNK42".
        if ((resInt != 0) || (resSeq != 0) || (resId != 0)) {
            String name = MolAtom.residueSymbolOf(resInt);
            if(name == null) {
                name = "UNK" + resInt;
            }
            writeAttr(result, "residueType", name, indent);
            writeAttr(result, "residueId", "r" + resSeq, indent);

            if (resId != 0) {
                // The residue atom name is looked up from type and id; when no name is known, the
                // numeric id is written.
                String atomName = ResidueInfo.getAtomName(resInt, resId);
                if (atomName == null) {
                    atomName = String.valueOf(resId);
                }
                writeAttr(result, "residueAtomName", atomName, indent);
            }
        }
        // The molecule that owns the S-groups is the parent S-group's molecule when an S-group
        // graph is being written, otherwise the graph itself if it is a Molecule, else none.
        Molecule mole = parentSgroup != null ?  parentSgroup.getParentMolecule() :
                       (molg instanceof Molecule ? (Molecule)molg : null);
        Sgroup aSgroup = mole != null ? mole.findSgroupOf(ma) : null;
        // sgroupRef is written only when the atom belongs to an S-group other than the one whose
        // graph is being written, so an S-group does not refer to itself.
        if (aSgroup != null && aSgroup != parentSgroup) {
            writeAttr(result, "sgroupRef", getSgroupId(aSgroup, mole),indent);
        }
        if(atomMap != 0) {
            writeAttr(result, "mrvMap", String.valueOf(atomMap), indent);
        }

        if(reactionStereo != 0) {
            String name = getReactionStereoName(reactionStereo);
            writeAttr(result, "reactionStereo", name, indent);
        }

        if(groupType != 0) {
            String name = getStereoGroupName(ma);
            writeAttr(result, "mrvStereoGroup", name, indent);
        }

        if (specIsotopePref) {
            writeAttr(result, "mrvSpecIsotopeSymbolPreferred", "1", indent);
        }

        int radval = ma.getRadical();
        if(radval != 0){
            writeAttr(result, "radical", getRadicalName(ma), indent);
        }
        if (ma.getAtno() == 115) { // R atom
            writeAttr(result, "rgroupRef", getRgroupRef(ma), indent);
        }
        if (ma.getAttach() != 0) {
            writeAttr(result, "attachmentPoint", getAttachmentName(ma), indent);
        }
        if(hasQueryProps(ma)) {
            String query = getQueryPropsString(ma);
            writeAttr(result, "mrvQueryProps", query, indent);
        }

        // Pseudo atoms keep their text in the alias string and are written as mrvPseudo, so alias
        // and extra label are skipped for them.
        if (ma.getAtno() != 117 && ma.getAliasstr() != null) {
            String s = getAliasText(ma, false);
            writeEscapedAttr(result, "mrvAlias", s, indent);
        }

        if (ma.getAtno() != 117 && ma.getExtraLabel() != null) {
            String s = getExtraLabelText(ma, false);
            writeEscapedAttr(result, "mrvExtraLabel", s, indent);
        }

        if (ma.getAtno() == 117) {
            String s = getPseudoAtomText(ma, false);
            writeEscapedAttr(result, "mrvPseudo", s, indent);
        }

        if (ma.getSetSeq() != 0) {
            String s = String.valueOf(ma.getSetSeq());
            writeEscapedAttr(result, "mrvSetSeq", s, indent);
        }

        // A link node is any atom whose minimum or maximum repetition differs from 1. Its
        // repetition range and outer atoms are written together.
        if(ma.getMinRepetitions() != 1 || ma.getMaxRepetitions() != 1){
            writeAttr( result, "mrvLinkNodeRep", getLinkNodeRepetitions(ma), indent );
            writeAttr( result, "mrvLinkNodeOut", getAtomRefs(ma, molecules), indent);
        }
    }

    /**
     * Writes the MRV specific atom array attributes.
     *
     *@param parentSgroup     the S-group whose graph is written, or null
     */
    protected void extendAtomArrayAttributes(MoleculeGraph molg, StringBuffer sb, int indent, Sgroup parentSgroup, HashMap molecules){
        // Works in two passes. The first pass finds which attributes have a non-default value on
        // any atom. The second writes each such attribute as a space-separated list with exactly
        // one token per atom, in atom order, using placeholders such as "0", "-" or "." for atoms
        // without a value, so that tokens line up by position.
        boolean valenceProps      = false;
        boolean residueProps      = false;
        boolean atomMapNums       = false;
        boolean reactionStereos   = false;
        boolean atomStereoGroups  = false;
        boolean specIsotopePrefs  = false;
        boolean radicals          = false;
        boolean rgroupRefs        = false;
        boolean atomSgroupRefs    = false;
        boolean attPoints         = false;
        boolean queryHasProps     = false;
        boolean aliases           = false;
        boolean extraLabels       = false;
        boolean pseudoAtoms       = false;
        boolean atomSets          = false;
        boolean textAtomSets      = false;
        boolean hasLinkNode       = false;

        int atomCount = molg.getAtomCount();

        for(int i=0; i<atomCount; i++){ // first loop
            MolAtom ma = molg.getAtom(i);
            int atno = ma.getAtno();
            boolean pseudo = atno == 117;
            // Any valence property of 0 or more turns the attribute on; unset atoms then get "-"
            // in the list.
            valenceProps      |= ma.getValenceProp() >=0;
            residueProps      |= (ma.getResidueType()!=0 || ma.getResidueSeq()!=0 ); // just for the attributes in the atomArray
            atomMapNums       |= (ma.getAtomMap()!=0);
            reactionStereos   |= (ma.getReactionStereo()!=0);
            atomStereoGroups  |= (ma.getStereoGroupType()!=0);
            specIsotopePrefs  |= ma.isSpecIsotopeSymbolPreferred();
            radicals          |= (ma.getRadical()!=0);
            rgroupRefs        |= (atno==115);
            attPoints         |= (ma.getAttach() != 0);
            queryHasProps     |= hasQueryProps(ma);
            // Pseudo atoms are kept out of the alias and extra-label flags because their text goes
            // to mrvPseudo.
            aliases           |= (!pseudo && !(ma.getAliasstr() == null) );
            extraLabels       |= (!pseudo && !(ma.getExtraLabel() == null) );
            pseudoAtoms       |= pseudo;
            atomSets          |= ma.getSetSeq() != 0;
            textAtomSets      |= ma.getExtraLabelSetSeq() != 0;
            hasLinkNode       |= ma.getMinRepetitions() != 1 || ma.getMaxRepetitions() != 1;

        }

        // Inside an S-group graph, sgroupRef is needed only when the S-group has children. At top
        // level it is needed when any atom of a Molecule belongs to an S-group.
        atomSgroupRefs |= (parentSgroup != null && parentSgroup.getChildSgroupCount()!=0);
        if ( parentSgroup == null && ( molg instanceof Molecule) ) {
            for(int i=0; i<atomCount; i++){
                Molecule mole = (Molecule)molg;
                MolAtom ma = mole.getAtom(i);
                atomSgroupRefs |= (mole.findSgroupOf(ma) != null);
            }
        }

        if(valenceProps){
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvValence=\"");

            for(int i=0; i<atomCount; i++){
                MolAtom ma = molg.getAtom(i);
                int qflag = ma.getValenceProp();
                if(i>0){
                    sb.append(' ');
                }

                // Negative values are written as "-", so the list keeps one token per atom.
                if (qflag < 0) {
                    sb.append('-');
                }else{
                    sb.append(qflag);
                }
            }
            sb.append('"');
        }

        if(residueProps){
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("residueType=\"");

            for(int i=0; i<atomCount; i++){
                MolAtom ma = molg.getAtom(i);
                int resInt = ma.getResidueType();
                // Atoms without a residue still get a token, "UNK0" when code 0 has no symbol,
                // because every atom needs a position in the list.
                String name = Molecule.residueSymbolOf(resInt);
                if(name == null) {
                    name = "UNK" + resInt;
                }
                if(i>0){
                    sb.append(' ');
                }
                sb.append(name);
            }
            sb.append('"');
            sb.append('\n');
            appendIndentSpaces(sb, indent);

            sb.append("residueId=\"");

            for(int i=0; i<atomCount; i++){
                MolAtom ma = molg.getAtom(i);
                int resSeq = ma.getResidueSeq();

                if(i>0){
                    sb.append(' ');
                }
                sb.append('r').append( resSeq );
            }
            sb.append('"');
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("residueAtomName=\"");

            for(int i=0; i<atomCount; i++){
                MolAtom ma = molg.getAtom(i);
                int resId = ma.getResidueAtomId();

                if(i>0){
                    sb.append(' ');
                }

                // An atom without a residue atom id is written as "0".
                if (resId != 0) {
                    String atomName = ResidueInfo.getAtomName(ma.getResidueType(), resId);
                    if (atomName == null) {
                        atomName = String.valueOf(resId);
                    }
                    sb.append(atomName);
                } else {
                    sb.append( '0' );
                }
            }
            sb.append('"');

        }

        if(atomMapNums){
            sb.append( '\n' );
            appendIndentSpaces(sb, indent);
            sb.append("mrvMap=\"");
            for(int i=0; i<atomCount; i++){
                MolAtom ma = molg.getAtom(i);
                int atomMap = ma.getAtomMap();
                if(i>0){
                    sb.append(' ');
                }
                sb.append(atomMap);
            }
            sb.append('"');
        }

        if(reactionStereos){
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("reactionStereo=\"");
            for(int i=0; i<atomCount; i++){
                MolAtom ma = molg.getAtom(i);
                int reactionStereoConst = ma.getReactionStereo();
                if(i>0){
                    sb.append(' ');
                }
                sb.append( getReactionStereoName(reactionStereoConst) );
            }
            sb.append('"');
        }

        if(atomStereoGroups){
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvStereoGroup=\"");

            for(int i=0; i<atomCount; i++){
                MolAtom ma = molg.getAtom(i);

                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(getStereoGroupName(ma));
            }
            sb.append('"');

        }

        if (specIsotopePrefs) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvSpecIsotopeSymbolPreferred=\"");
            for (int i = 0; i < atomCount; i++) {
                MolAtom ma = molg.getAtom(i);
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(getSpecIsotopeFlag(ma));
            }
            sb.append('"');
        }

        if(radicals){
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("radical=\"");

            for(int i=0; i<atomCount; i++){
                MolAtom ma = molg.getAtom(i);
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(getRadicalName(ma));
            }
            sb.append('"');
        }

        if (rgroupRefs) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("rgroupRef=\"");
            for (int i = 0; i < atomCount; i++) {
                MolAtom ma = molg.getAtom(i);
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(getRgroupRef(ma));
            }
            sb.append('"');
        }

        if (atomSgroupRefs) {
            // The cast holds because the flag is set with a null parent S-group only when molg is
            // a Molecule.
            Molecule parent =
                parentSgroup != null ? parentSgroup.getParentMolecule() : (Molecule)molg;
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("sgroupRef=\"");

            for (int i = 0; i < atomCount; i++) {
                MolAtom atom = molg.getAtom(i);
                if (i > 0) {
                    sb.append(' ');
                }
                if (parentSgroup == null) {
                    // At top level, an atom outside every S-group gets "0" from getSgroupId.
                    sb.append(getSgroupId(parent.findSgroupOf(atom), parent));
                } else {
                    Sgroup sg = parentSgroup.getParentMolecule().findSgroupOf(atom);
                    // Inside an S-group graph, atoms of the S-group being written get "0" rather
                    // than a reference to it.
                    if (sg != null && sg != parentSgroup) {
                        sb.append(getSgroupId(sg, parent));
                    } else {
                        sb.append('0');
                    }
                }
            }
            sb.append('"');
        }

        if(attPoints){
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("attachmentPoint=\"");

            for(int i=0; i<atomCount; i++){
                MolAtom ma = molg.getAtom(i);
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(getAttachmentName(ma));
            }
            sb.append('"');
        }
        if(queryHasProps){
            sb.append( '\n' );
            appendIndentSpaces(sb, indent);
            sb.append("mrvQueryProps=\"");

            for(int i=0; i<atomCount; i++){
                MolAtom ma = molg.getAtom(i);

                if (i > 0) {
                    sb.append(' ');
                }
                sb.append( getQueryPropsString(ma) );
            }
            sb.append('"');
        }

        if (aliases) {
            sb.append( '\n' );
            appendIndentSpaces( sb, indent );
            sb.append( "mrvAlias=\"" );

            for(int i=0; i<atomCount; i++) {
                MolAtom ma = molg.getAtom(i);

                if (i > 0) {
                    sb.append(' ');
                }
                // In the array form, text is escaped with the flag on, because it sits inside one
                // attribute together with the other tokens.
                sb.append( getAliasText(ma, true) );
            }
            sb.append( '"' );
        }

        if (extraLabels) {
            sb.append( '\n' );
            appendIndentSpaces( sb, indent );
            sb.append( "mrvExtraLabel=\"" );

            for(int i=0; i<atomCount; i++) {
                MolAtom ma = molg.getAtom(i);

                if (i > 0) {
                    sb.append(' ');
                }
                sb.append( getExtraLabelText(ma, true) );
            }
            sb.append( '"' );
        }

        if (textAtomSets) {
            sb.append( '\n' );
            appendIndentSpaces( sb, indent );
            // The extra-label set numbers are written even for atoms in set 0, so the list keeps
            // one token per atom.
            sb.append( "mrvSetExtraLabelSeq=\"" );
            for(int i=0; i<atomCount; i++) {
                MolAtom ma = molg.getAtom(i);
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append( ma.getExtraLabelSetSeq() );
            }
            sb.append( '"' );
        }

        if (pseudoAtoms) {
            sb.append( '\n' );
            appendIndentSpaces( sb, indent );
            sb.append( "mrvPseudo=\"" );

            for(int i=0; i<atomCount; i++) {
                MolAtom ma = molg.getAtom(i);

                if (i > 0) {
                    sb.append(' ');
                }
                sb.append( getPseudoAtomText(ma, true) );
            }
            sb.append( '"' );
        }

        if (atomSets) {
            sb.append( '\n' );
            appendIndentSpaces( sb, indent );
            sb.append( "mrvSetSeq=\"" );

            for(int i=0; i<atomCount; i++) {
                MolAtom ma = molg.getAtom(i);

                if (i > 0) {
                    sb.append(' ');
                }
                sb.append( ma.getSetSeq() );
            }
            sb.append( '"' );
        }

        if(hasLinkNode){
            sb.append( '\n' );
            appendIndentSpaces( sb, indent );
            // Link nodes use two lists: repetition ranges, then outer atoms. Atoms that are not
            // link nodes get "1" and "-".
            sb.append( "mrvLinkNodeRep=\"" );

            for(int i=0; i<atomCount; i++) {
                MolAtom ma = molg.getAtom(i);

                if (i > 0) {
                    sb.append(' ');
                }
                sb.append( getLinkNodeRepetitions( ma ) );
            }
            sb.append( '"' );

            sb.append( '\n' );
            appendIndentSpaces( sb, indent );
            sb.append( "mrvLinkNodeOut=\"" );

            for(int i=0; i<atomCount; i++) {
                MolAtom ma = molg.getAtom(i);

                if (i > 0) {
                    sb.append(' ');
                }
                sb.append( getAtomRefs(ma, molecules) );
            }
            sb.append( '"' );
        }
    }

    private static String getAtomRefs(MolAtom atom, HashMap molecules){
        StringBuffer result = new StringBuffer();
        int count = 0;
        String id;
        // An atom has at most two outer neighbours. An entry counts only when it is not -1 and is
        // a valid bond index of the atom.
        for(int i=0; i<2; i++){
            int nbr = atom.getLinkNodeOuterAtom(i);
            if((nbr != -1) && (nbr < atom.getBondCount())){
                id = getAtomId(atom.getLigand(nbr), molecules);
                // Ids are joined with a comma, not a space, so the pair stays one token in the
                // space-separated array list.
                result.append( (count>0) ? ("," + id) : id );
                ++count;
            }
        }
        if(count==0){
            // "-" marks an atom with no valid outer neighbour.
            result.append("-");
        }
        return result.toString();
    }

    private static String getReactionStereoName(int id) {
        // Values other than 1 and 2 are written as "0".
        String name = "0";
        if (id == 1)      name = "Inv";
        if (id == 2)      name = "Ret";
        return name;
    }

    private static String getStereoGroupName(MolAtom ma) {
        int groupType = ma.getStereoGroupType();
        String name = "0";

        // Type 1 is "abs". Types 2 and 3 append the group number, so type 3 with number 2 gives
        // "and2". Any other type gives "0".
        if(groupType == 1)
            name = "abs";
        if(groupType == 3)
            name = "and"+ma.getStereoGroupNumber();
        if(groupType == 2)
            name = "or"+ma.getStereoGroupNumber();

        return name;
    }

    private static String getSpecIsotopeFlag(MolAtom ma) {
        return ma.isSpecIsotopeSymbolPreferred() ? "1" : "0";
    }

    private static String getRadicalName(MolAtom ma) {
        int radval = ma.getRadical();
        String name = "";
        // Codes without a name in this chain are written as their number.
        if (radval == 1) name = "monovalent";
        else if (radval == 2) name = "divalent";
        else if (radval == 6) name = "divalent1";
        else if (radval == 10) name = "divalent3";
        else if (radval == 3) name = "trivalent";
        else if (radval == 7) name = "trivalent2";
        else if (radval == 11) name = "trivalent4";
        else name = String.valueOf(radval);
        return name;
    }

    private static String getRgroupRef(MolAtom ma) {
        String ref = "0";
        int atno = ma.getAtno();
        // Only R atoms carry a group number; every other atom gets "0".
        if (atno == 115) {
            int rgroup = ma.getRgroup();
            ref = String.valueOf(rgroup);
        }
        return ref;
    }

    private static String getSgroupId(Sgroup sg, Molecule parent) {
        String id = "0";
        // A null S-group gives "0". Otherwise the id is "sg" plus the 1-based position in the
        // parent, matching the id written by writeSgroup.
        if (sg != null) {
            int index = parent.indexOf(sg);
            id = "sg" + (index + 1);
        }
        return id;
    }

    private static String getAttachmentName(MolAtom ma) {
        String name = "";
        int attach = ma.getAttach();
        // Value 3 is written as "both", and every other value as its number.
        if (attach==3) name = "both";
        else name = String.valueOf(attach);
        return name;
    }


    private static boolean hasQueryProps(MolAtom ma) {
        // R atoms are excluded, since their query nature is expressed through rgroupRef.
        return ma.isQuery() && (ma.getAtno() != 115);
    }

    /**
     * Builds a query text from an optional atom-kind prefix followed by ';'-separated properties.
     * An atom of kind 113 with an H property of 1 gives "Q:H1", and a list atom of kind 110
     * holding 6 and 7 gives "L,C,N:" followed by its properties. Returns "0" when nothing was
     * found.
     */
    private static String getQueryPropsString(MolAtom ma) {
        if (!hasQueryProps(ma)) {
            return "0";
        } else {
            StringBuffer sb = new StringBuffer();
            boolean hasProps = false;

            int atno = ma.getAtno();

            if (atno == 110 || atno == 238) {    // "L"
                sb.append("L");
                int list[] = ma.getList();
                if (list != null) {
                    for (int i = 0; i < list.length; i++) {
                        // Kind 110 separates list members with commas and kind 238 with '!'. The
                        // list ends with ':'.
                        sb.append(atno == 110 ? ',' : '!');
                        sb.append(MolAtom.symbolOf(list[i]));
                    }
                }
                sb.append(':');
                hasProps = true;
            } else {
                if (atno == 113) {    // "Q"
                    sb.append("Q:");
                    hasProps = true;
                } else if (atno == 112) {    // "A"
                    sb.append("A:");
                    hasProps = true;
                }
            }

            boolean isFirstProp = true;

            // Each character is looked up as its own property key, in this fixed order, so the
            // output order does not depend on how the atom stores its properties.
            String toGet = "HXvRrasuhD";
            for (int i = 0; i < toGet.length(); i++) {
                String prop = toGet.substring(i, i + 1);
                Integer PropValI = (Integer)ma.getQProp(prop);
                if (PropValI != null) {
                    if (!isFirstProp) {
                        sb.append(';');
                    }
                    isFirstProp = false;
                    int propVal = PropValI.intValue();

                    sb.append(prop);
                    // For "s" the value -2 is written as '*' instead of the number.
                    if (prop.equals("s") && propVal == -2) {
                        sb.append('*');
                    } else {
                        sb.append(propVal);
                    }
                    hasProps = true;
                }
            }

            // "rb" has two letters, so it is looked up on its own after the single-letter keys,
            // with the same '*' rule.
            Integer PropValI = (Integer)ma.getQProp("rb");
            if (PropValI != null) {
                if (!isFirstProp) {
                    sb.append(';');
                }
                isFirstProp = false;
                int propVal = PropValI.intValue();

                sb.append("rb");
                if (propVal == -2) {    // "*"
                    sb.append('*');
                } else {
                    sb.append(propVal);
                }
                hasProps = true;
            }

            String querystr = ma.getQuerystr();
            if (querystr != null) {
                if (!isFirstProp) {
                    sb.append(';');
                }
                isFirstProp = false;

                // A free query string goes last with the "str:" prefix.
                sb.append("str:");
                sb.append(querystr);
                hasProps = true;
            }

            if (hasProps) {
                return sb.toString();
            }

            return "0";
        }
    }

    private static String getAliasText(MolAtom ma, boolean escape) {
        String s = ma.getAliasstr();
        return escapeText(s, escape);
    }

    private static String getExtraLabelText(MolAtom ma, boolean escape) {
        String s = ma.getExtraLabel();
        return escapeText(s, escape);
    }

    private static String escapeText(String s, boolean escape) {
        // A null text is written as "0", the placeholder for no value. A literal "0" or "." is
        // written as a numeric character reference so it cannot be read back as the placeholder,
        // and an empty text is written as ".".
        if (s == null) {
            return "0";
        } else if (s.equals("0")) {
            return "&#48;";
        } else if (s.equals("")) {
            return ".";
        } else if (s.equals(".")) {
            return "&#46;";
        } else {
            StringBuffer sb = new StringBuffer();
            appendEscapedString(sb, s, escape);
            return sb.toString();
        }
    }

    private static String getPseudoAtomText(MolAtom ma, boolean escape) {
        // Only pseudo atoms give text here; for every other atom the result is the "0"
        // placeholder.
        String s = ma.getAtno() == 117 ? ma.getAliasstr() : null;
        if (s == null) {
            return "0";
        } else if (s.equals("0")) {
            return "\\u0030";
        } else if (s.equals("")) {
            return ".";
        } else if (s.equals(".")) {
            return "\\u002e";
        } else {
            s = s.replaceAll(" ", "\\\\u0020");
            StringBuffer sb = new StringBuffer();
            appendEscapedString(sb, s, escape);
            return sb.toString();
        }
    }

    private static String getLinkNodeRepetitions(MolAtom atom){
        StringBuffer result = new StringBuffer();
        int min = atom.getMinRepetitions();
        // A minimum of 1 is left out. Minimum 1 and maximum 4 give "4", while minimum 2 and
        // maximum 4 give "2-4".
        if( min != 1 ){
            result.append(min);
            result.append('-');
        }
        result.append( atom.getMaxRepetitions() );
        return result.toString();
    }

    /**
     * Writes the query type and the query properties of a bond.
     */
    protected void writeBondExtension0(StringBuffer result, int indent, MolBond mb, String convention) {
        // The query convention is always written. Query properties are added only for query bonds
        // that have a query string.
        writeAttr(result, "queryType", convention, indent);

        if( (mb instanceof QueryBond) ){
            String qbond = getBondQueryString(mb);
            if( !qbond.equals("0") ){
                writeAttr(result, "mrvQueryProps", qbond, indent);
            }
        }
    }

    /**
     * Returns a QueryBond's property as String.
     */
    private static String getBondQueryString(MolBond qb) {
        // Only the query string is exported, with the "str:" prefix. A bond without one gives "0",
        // which the caller skips.
        String querystr = qb.getQuerystr();
        if (querystr != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("str:");
            sb.append(querystr);
            return sb.toString();
        }
        return "0";
    }

    /**
     * Writes the topology, set sequence and reacting center of a bond.
     */
    protected void writeBondExtension1(StringBuffer result, MolBond mb) {

        int bondFlags = mb.getFlags();
        // The topology uses two bits, 10 and 11. The value 1024 (bit 10 alone) is written as
        // "ring", and any other nonzero value as "chain".
        int topologyType = bondFlags & 0xc00;

        if(topologyType != 0){
            writeAttr(result, "topology", (topologyType==1024)
                                        ?"ring":"chain");
        }

        // The set number sits in six bits starting at bit 12, so it lies between 0 and 63. Flags
        // of 0x5000 give 5.
        int setSeq = bondFlags >>> 12;
        setSeq &= 0x3f;
        if (setSeq != 0) {
            writeAttr(result, "mrvSetSeq", String.valueOf(setSeq));
        }

        // The reacting-center field uses bits 26 to 29. Only the six listed values have a code;
        // for example 134217728 (0x08000000) gives "4". Any other nonzero value writes "0".
        int rcFlag = bondFlags & 0x3c000000;
        if( rcFlag != 0 ){
            String s = "0";
            switch( rcFlag ){
                case 67108864:
                    s = "1";
                    break;
                case 134217728:
                    s = "4";
                    break;
                case 201326592:
                    s = "8";
                    break;
                case 268435456:
                    s = "12";
                    break;
                case 335544320:
                    s = "-1";
                    break;
                case 402653184:
                    s = "2";
                    break;
            }
            writeAttr(result, "mrvReactingCenter", s);
        }
    }

    /**
     * Returns the index of <code>child</code> in <code>parent</code>.
     * In case of RgMolecule instances, R-group members will be counted in the
     * indexing process.
     * In case of RxnMolecule, agents will be added to the result after the
     * reactants and products. In case of recursive RxnMolecules, each component
     * will be counted.
     */
    protected static int getMoleculeId(MoleculeGraph parent, MoleculeGraph child) {
        // Counts molecules in a fixed order and returns the position of child, or -1 if it is
        // absent. For a reaction, the components of each list in REACTION_LIST_IDS are counted in
        // turn. For an R-group molecule, the root comes first: one slot, or all its components
        // when it is a reaction. The R-group members follow. A root that is not a reaction plus a
        // definition with two members gives 2 for the second member.
        int idx = 0;
        if (parent instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule)parent;
            for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
                int id = REACTION_LIST_IDS[i];
                int n = rxn.getComponentCount(id);
                for (int cnt = 0; cnt < n; cnt++, ++idx) {
                    if (rxn.getComponent(id, cnt) == child) {
                        return idx;
                    }
                }
            }
        } else if (parent instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule)parent;
            Molecule root = rg.getRoot();
            if (root == child) {
                return idx;
            } else if (root instanceof RxnMolecule) {
                RxnMolecule rxn = (RxnMolecule)root;
                // A reaction root is searched recursively. If child is not in it, its whole
                // component count is skipped before the members are counted.
                int ri = getMoleculeId(root, child);
                if (ri >= 0) {
                    return idx + ri;
                } else {
                    idx += countMolecules(rxn);
                }
            } else {
                ++idx;
            }
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                for (int cnt = 0; cnt < rg.getRgroupMemberCount(i); cnt++, ++idx) {
                    if (rg.getRgroupMember(i, cnt) == child) {
                        return idx;
                    }
                }
            }
        } else if (parent == child) {
            return idx;
        }
        return -1;
    }

    /**
     * Returns the number of molecules in <code>molg</code>.
     */
    protected static int countMolecules(MoleculeGraph molg) {
        // A plain molecule counts as 0. A reaction counts all components in its lists. An R-group
        // molecule counts its members plus the components of a reaction root, but a root that is
        // not a reaction adds nothing.
        int count = 0;
        if (molg instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule)molg;
            for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
                count += rxn.getComponentCount(REACTION_LIST_IDS[i]);
            }
        } else if (molg instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule)molg;
            Molecule root = rg.getRoot();
            if (root instanceof RxnMolecule) {
                count += countMolecules(root);
            }
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                count += rg.getRgroupMemberCount(i);
            }
        }
        return count;
    }

    /**
     * No expanded copy of the molecule is made before writing.
     */
    protected Molecule expandBeforeWrite(Molecule m) {
        return null;
    }

    /**
     * MRV will emit "molID" and not "molId".
     */
    protected String getMolIDString() {
        return "molID";
    }

    public Object close() throws MolExportException{
        // The superclass's closing text is passed on as a String. When it is null or empty, close
        // returns null.
        StringBuffer result = new StringBuffer();
        String header = (String)super.close();
        if( header != null ){
            result.append(header);
        }
        return (result.length() != 0) ? (result.toString()) : null;
    }

    /**
     * Global GUI settings read by open. Null or a missing true "saveproperties" entry means no
     * MHead block is written.
     */
    protected MPropertyContainer globalGUIProperties;

    /**
     * Sets a global {@link MPropertyContainer} instance, that contains the global
     * Marvin GUI properties.
     */
    public void setGlobalGUIProperties(MPropertyContainer p) {
        // This must be called before open for the GUI header to appear, because open reads the
        // field once.
        globalGUIProperties = p;
    }


    public MPropertyContainer getGlobalGUIProperties() {
        return globalGUIProperties;
    }

    /**
     * Appends the arrow tag of the reaction.
     */
    public void appendArrow(StringBuffer sbuf, RxnMolecule rxn, int tab) throws MolExportException {
        // The arrow element is always written. Type and end points are added only when the
        // reaction has an arrow polyline.
        beginTag(sbuf, "arrow", tab);

        MPolyline mp = rxn.getItsArrow();
        if(mp!=null){
            writeAttr(sbuf, "type", rxn.getReactionArrowTypeName());
            // Only the first two points are used, as start and end, so the polyline must hold at
            // least two points. Only x and y are written.
            MPoint pts[] = mp.getPoints();
            DPoint3 p1 = pts[0].getLocation();
            DPoint3 p2 = pts[1].getLocation();

            writeAttr(sbuf, "x1", String.valueOf(p1.x));
            writeAttr(sbuf, "y1", String.valueOf(p1.y));
            writeAttr(sbuf, "x2", String.valueOf(p2.x));
            writeAttr(sbuf, "y2", String.valueOf(p2.y));
        }
        sbuf.append(" />\n");
    }
}
