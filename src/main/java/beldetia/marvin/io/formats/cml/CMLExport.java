package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MStringProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

public class CMLExport extends MolExportModule implements StereoConstants {
    public static final int LEFT       = 0x01;
    public static final int RIGHT      = 0x02;
    public static final int ALIGNMENT  = 0x03;
    public static final int SIGNED     = 0x04;
    
    protected static String REACTION_LIST_STRINGS[];
    protected static int    REACTION_LIST_IDS[];
    
    /**
     * Characters that force the data to be written as CDATA
     */
    private static final boolean[] unsafeChars;
    
    static {
        REACTION_LIST_STRINGS = new String[] {
            "reactantList",
            "agentList",
            "productList"
        };
        
        /* component list ids: reactants, agents, products */
        REACTION_LIST_IDS = new int[] {
            0,
            2,
            1
        };

        // Blank, quote, '<', '>', '&' and all control characters are marked unsafe, so any short
        // data value containing a blank is written as CDATA.
        unsafeChars = new boolean[256];
        for (int c = 0; c < 256; c++) {
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' ||
                "*\\/!?+-%$^=.,_#()[]{}:~|".indexOf(c) >= 0) {
                continue;
            }
            unsafeChars[c] = true;
        }
    }

    private boolean includeSelfRefProps = true;
    protected boolean useAtomArray = false;
    private int attrIndent = 0;

    /**
     * Counter used to generate unique molecule IDs (m1, m2, ...).
     */
    protected int currentMoleculeCount  = 0;

    protected String theFormat        = "cml";

    //
    // OPTION DESCRIPTORS
    //

    protected void getOptionDescriptors(String format, String opt,
					List result)
    {
	super.getOptionDescriptors(null, opt, result);
        getOptionDescriptors(
            LocaleUtil.getResourceBundle(CMLExport.class.getName(), null), 
            format, opt, result
        );
    }

    /**
     * Writes the opening cml tag and prepares for molecule appends.
     */
    @Override
	public Object open(String fileName, MPropertyContainer mpc)
            throws MolExportException
    {
        // Cleared on each open so that an 'A' option from an earlier export does not carry over.
        useAtomArray = false;
        super.open(fileName, mpc);

        // Molecule ids restart at m1 in every file.
        currentMoleculeCount = 0;
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\"");

        String enc = getEncoding();
        // The encoding attribute is left out when getEncoding() returns null.
        if ( enc != null) {
            sb.append(" encoding=\"");
            sb.append(enc);
            sb.append("\"");
        }
        sb.append(" ?>\n");
        sb.append("<cml>\n");
        return sb.toString();
    }

    /**
     * Writes the final cml tag.
     */
    @Override
	public Object close()         throws MolExportException {
        return "</cml>\n";
    }        

    /**
     * 
     * converts a molecule into a CML description of that molecule.
     */
    @Override
	public Object convert(Molecule mol) throws MolExportException {
        // A hierarchic property container is flattened for writing and restored in finally, so it
        // is hierarchic again even when formatting throws.
        MPropertyContainer mpc = mol.properties();
        boolean ishi = mpc.isHierarchic();
        if (ishi) {
            mpc.flatten();
        }
        try {
            return formatMolecule(mol);
        } finally {
            if (ishi) {
                mpc.hierarchize();
            }
        }
    }

    /**
     *  formats a molecule into a CML element
     */
    private Object formatMolecule(Molecule mol) throws MolExportException {
        // The shared stringBuffer is cleared first, so output from an earlier call never appears
        // in this result.
        StringBuffer sb = stringBuffer;
        sb.setLength(0);
        // A null molecule is passed on without expansion.
        appendMolecule(sb, mol==null ? mol : expandBeforeWrite(mol), 0);
        return sb.toString();
    }

    /**
     * Expands sgroups.
     * The expanded copy is used to avoid changing the original molecule.
     */
    protected Molecule expandBeforeWrite(Molecule m) {
        // Only the clone is expanded, so sgroup expansion never modifies the caller's molecule.
        Molecule expanded = (Molecule) m.clone();
        expanded.expandSgroups();
        return expanded;
    }
    
    /**
     *  Appends a molecule description to the specified stringBuffer.
     */
    protected void appendMolecule(StringBuffer sb, Molecule mol, int aindent)
             throws MolExportException {
        if (mol instanceof RxnMolecule) {
            appendReactionScheme(sb, (RxnMolecule) mol, aindent);
        } else if (mol instanceof RgMolecule) {
            appendRgMolecule(sb, (RgMolecule) mol, aindent);
        } else {
            appendMolecule0(sb, mol, mol.properties(), aindent);
        }
    }

    /**
     * Appends the root structure of an RgMolecule, as a reaction scheme
     * if the root is a reaction.
     */
    private void appendRgMolecule(StringBuffer sb, RgMolecule rge,
                                  int aindent) throws MolExportException {
        // Only the root structure is written, with the RgMolecule's own properties. If the root is
        // a reaction, the reaction scheme is written instead and those properties are not used.
        Molecule mol = rge.getRoot();
        if (mol instanceof RxnMolecule) {
            appendReactionScheme(sb, (RxnMolecule) mol, aindent);
        } else {
            appendMolecule0(sb, mol, rge.properties(), aindent);
        }
    }

    /**
    *  appends a reactionScheme/reaction block to the specified stringBuffer
    */
    private void appendReactionScheme(StringBuffer sb, RxnMolecule mol,
                                      int aindent)
        throws MolExportException
    {
        /* write scheme header only in case of a multistep reaction */
        if (!mol.isSingleStepReaction()) {
            // The reactionScheme wrapper is written only for multistep reactions. A single step is
            // written as a bare reaction at the same indent.
            beginTag(sb, "reactionScheme", aindent);
            String title = mol.getName();
            if (title.length() != 0) {
                writeAttr(sb, "title", title);
            }
            extendReactionSchemeTag(sb, mol);
            sb.append(">\n");
        }

        /*
         * Hashtable keyed on component molecules and containig molID
         * attributes as data. The same molecule instance can appear in
         * several components. We will save these molecules only once and
         * a second occurance will be refereced from there on.
         */
        Hashtable saved = new Hashtable();
        // saved is new on every call, so molID references reach back only within this reaction or
        // scheme, across all of its steps.
        if (mol.isSingleStepReaction()) {
            appendReactionStep(sb, mol, saved, aindent);
        } else {
            for (RxnMolecule step : (ArrayList<RxnMolecule>) mol.getReactionSteps()) {
                appendReactionStep(sb, step, saved, aindent+1);
            }
        }
        if (!mol.isSingleStepReaction()) {
            endTag(sb, "reactionScheme", aindent);
        }
    }

    public void appendArrow(StringBuffer sb, RxnMolecule mol, int aindent)
        throws MolExportException
    {
        MPropertyContainer mpc = new MPropertyContainer();
        mpc.set("dictRef", new MStringProp("marvin:arrow"));
        appendPropertyList(sb, mpc, mol.getArrowAsProperty(), aindent);
    }

    /**
     *  appends a single reaction step to the specified stringBuffer
     */
    protected void appendReactionStep(StringBuffer sb, RxnMolecule step,
                                      Hashtable saved, int aindent)
        throws MolExportException
    {
        beginTag(sb, "reaction", aindent);
        String title = step.getName();
        /* reaction title, if it exists */
        if (title.length() != 0) {
            writeAttr(sb, "title", title);
        }
        extendReactionTag(sb, step);
        sb.append(">\n");
        appendArrow(sb, step, aindent+1);

        boolean saveSelfRef = false;
        // With includeSelfRefProps on, the property list is always written, and if it holds a
        // self-referring property the component lists are left out. With the option off, a step
        // holding a self-referring property gets no property list and its components are written
        // instead. appendMolecule0 applies the same rule to the molecule graph.
        if (includeSelfRefProps || !step.hasSelfReferringProperty()) {
            appendPropertyList(sb, step.properties(), aindent+1);
            saveSelfRef = step.hasSelfReferringProperty();
        }
        if (!saveSelfRef) {
            // REACTION_LIST_IDS and REACTION_LIST_STRINGS are parallel. Index j picks the tag name
            // and the value at j picks the component list, giving reactants, agents, products in
            // that order.
            for (int j=0; j < REACTION_LIST_IDS.length; j++) {
                int lid = REACTION_LIST_IDS[j];
                int nmol = step.getComponentCount(lid);
                
                /* skip empty list if it is neither the reactant nor the product list */
                if (nmol == 0 && lid != 1 &&
                    lid != 0) {
                    continue;
                }
                
                /* the agent list is left to the extension */
                if (lid == 2) {
                    reactionListExtension(sb, step, aindent, nmol);
                    continue;
                }
                beginTag(sb, REACTION_LIST_STRINGS[j], aindent+1);
                sb.append(">\n");
                for (int k = 0; k < nmol; k++) {
                    Molecule m = step.getComponent(lid, k);
                    // A component already written in this reaction or scheme gets a molecule
                    // element carrying only its first molID, instead of a second full copy.
                    if (saved.containsKey(m)) {
                        /* make a reference to previously saved component */
                        appendMoleculePlaceholder(sb, (String) saved.get(m),
                                                  aindent+2);
                    } else {
                        appendMolecule0(sb, m, m.properties(), saved,
                                        aindent+2);
                    }
                }
                endTag(sb, REACTION_LIST_STRINGS[j], aindent+1);
            }
        }
        endTag(sb, "reaction", aindent);
    }

    protected void appendMoleculePlaceholder(StringBuffer sb, String molID,
                                             int aindent) {
        beginTag(sb, "molecule", aindent);
        writeAttr(sb, "molID", molID);
        sb.append("/>\n");
    }

    protected void extendReactionSchemeTag(StringBuffer sb, RxnMolecule mol) {
    }

    protected void extendReactionTag(StringBuffer sb, RxnMolecule mol) {
    }

    protected void reactionListExtension(StringBuffer sb, RxnMolecule mol,
                                         int aindent, int nmol)
        throws MolExportException
    {
        
    }

    /**
     *  appends a single molecule element to the given stringbuffer;
     * This invokation of appendMolecule0 is called when we are writing
     * all top-level molecules.
     */
    protected void appendMolecule0(StringBuffer sb, Molecule m,
                                   MPropertyContainer mpc, int aindent)
        throws MolExportException
    {
        appendMolecule0(sb, m, mpc, null, aindent);
    }
    /**
     *  appends a single molecule element to the given stringbuffer;
     * This invokation of appendMolecule0 is called when we are writing
     * reactions.
     */
    protected void appendMolecule0(StringBuffer sb, Molecule m,
                                   MPropertyContainer mpc, Hashtable saved,
                                   int aindent)
        throws MolExportException
    {
        Molecule mol = preconvert(m, false);
        // With sgroups present, the molecule is cloned before setGUIContracted unless preconvert
        // already returned a different object, so the caller's molecule is not changed.
        if (m.getSgroupCount() != 0) {
            if (mol==m) {
                mol = (Molecule) m.clone();
            }
            mol.setGUIContracted(true);
        }
        beginTag(sb, "molecule", aindent);
        String title = mol.getName();
        /* molecule title, if it exists */
        if (title.length() != 0) {
            writeAttr(sb, "title", title);
        }

        // The counter is reset only in open, so ids m1, m2, ... are unique across the whole file.
        // Placeholders take no number.
        currentMoleculeCount += 1;
        /* an auto-generated molecular ID id=m1, id=m2 and so on for all
         * components, to be referened from other places (e.g. reaction
         * schemes); */
        String molID = "m" + currentMoleculeCount;
        writeAttr(sb, getMolIDString(), molID);
        // Keyed on m, the object before preconvert or cloning, so it matches what getComponent
        // returns for later occurrences.
        if (saved != null) {
            /*write it to this hashtable*/
            saved.put(m, molID);
        }
        extendMoleculeTag(sb, mol);
        sb.append(">\n");
        boolean saveSelfRef = false;
        if (includeSelfRefProps || !mol.hasSelfReferringProperty()) {
            appendPropertyList(sb, mpc, aindent+1);
            saveSelfRef = mol.hasSelfReferringProperty();
        }
        HashMap ids = new HashMap();        
        if (!saveSelfRef) {
            appendMoleculeGraph(sb, mol, null, ids, aindent+1);
            sgroupExtension(sb, mol, ids, aindent);
        }
        endTag(sb, "molecule", aindent);
    }

    protected String getMolIDString() {
        return "id";
    }
    
    protected void extendMoleculeTag(StringBuffer sb, Molecule mol) {
    }

    protected void sgroupExtension(StringBuffer sb, Molecule mol, HashMap ids,
                                   int aindent) throws MolExportException {
        
    }

    protected void appendPropertyList(StringBuffer sb, MPropertyContainer mpc,
                                      int aindent) throws MolExportException {
        appendPropertyList(sb, null, mpc, aindent);
    }

    /**
     * Appends a property list representation based on the given property
     * containers. The valid "string" type properties of mpc_top are
     * written as attributes in the propertyList tag.
     * Separate property tags are written for each valid property of mpc.
     * In case of a PropertyArray, the child tag will be an array tag.
     * In case of any other (scalar) property, a scalar tag will be written.
     */
    protected void appendPropertyList(StringBuffer sb, MPropertyContainer mpc_top,
                                      MPropertyContainer mpc, int aindent)
        throws MolExportException
    {
        // An empty container writes nothing, not even an empty propertyList element.
        int pcsize = mpc.size();
        if (pcsize == 0) {
            return;
        }
        beginTag(sb, "propertyList", aindent);
        // Only valid properties whose XSD type is "string", in any letter case, become attributes
        // of propertyList. appendArrow relies on this for dictRef="marvin:arrow".
        if (mpc_top != null && mpc_top.size() > 0) {
            //write out properties as xml attributes
            int pcsize_top = mpc_top.size();
            for (int i = 0; i < pcsize_top; ++i) {
                String key = mpc_top.getKey(i);
                MProp prop = mpc_top.get(key);
                if (!mpc_top.isValid(prop) ||
                    !prop.getPropXSDType().equalsIgnoreCase("string")
                   ) {
                    continue;
                }
                writeAttr(sb, key, ((MStringProp)prop).stringValue());
            }
        }
        sb.append(">\n");

        for (int i = 0; i < pcsize; i++) {
            String key = mpc.getKey(i);
            MProp prop = mpc.get(key);
            if (!mpc.isValid(prop)) {
                continue;
            }

            beginTag(sb, "property", aindent+1);
            writeAttr(sb, "dictRef", key);
            writeAttr(sb, "title", key);
            String elemname;
            String ptype = prop.getPropXSDType();
            sb.append(">\n");

            // A non-negative array size, including 0, marks an array property; a negative size
            // means scalar.
            int n = prop.getPropArraySize();
            if (n >= 0) {
                /* write property array data */
                elemname = "array";
                beginTag(sb, elemname, aindent+2);
                writeAttr(sb, "size", String.valueOf(n));
                writeAttr(sb, "dataType", "xsd:"+prop.getPropXSDType());
                sb.append('>');
                // The array content is split on blanks, and each token passes through writeData on
                // its own.
                writeArrayData(sb, propertyToString(prop, mpc), ' ');
                // Indent 0 puts the closing tag directly after the inline content on the same
                // line.
                endTag(sb, elemname, 0);
            } else {
                /* write scalar property */
                elemname ="scalar";
                beginTag(sb, elemname, aindent+2);
                // The scalar dataType is omitted only when the type is exactly "string".
                if (!ptype.equals("string")) {
                    writeAttr(sb, "dataType", "xsd:"+prop.getPropXSDType());
                }
                sb.append('>');
                writeData(sb, propertyToString(prop, mpc));
                endTag(sb, elemname, 0);
            }
            endTag(sb, "property", aindent+1);
        }
        endTag(sb, "propertyList", aindent);
    }
    /**
     * Converts a property to its string form for the CML output.
     * The parameter <CODE>mpc</CODE> is the container of
     * <CODE>prop</CODE>; it is used to decide whether the property
     * refers to the container itself.
     */
    protected String propertyToString(MProp prop, MPropertyContainer mpc)
        throws MolExportException
    {
        String ptype = prop.getPropXSDType();
        // selfref prop is exported differently if
        // the property points to a Molecule property value
        boolean selfref = mpc.isSelfReference(prop);
        // ENTITY properties are prefixed with "MProp:", their property type and a colon.
        if (ptype.equals("ENTITY")) {
            return "MProp:"+prop.getPropType()+":"
                   +prop.convertToString(theFormat, selfref?1:0);
        }
        // A self-referring property is converted with flag 1, all others with 0.
        String str = prop.convertToString(theFormat, selfref?1:0);
        if (str!=null) {
            return str;
        }
        // A null conversion result is reported as a NullPointerException naming the property.
        throw new NullPointerException(""+prop+" contains null");
    }

    /**
     * write molecule graph
     */
    protected void appendMoleculeGraph(StringBuffer sb, MoleculeGraph m,
                                       Sgroup sg, HashMap ids, int aindent){
        beginTag(sb, "atomArray", aindent);
        // The compact form is used only when the 'A' option is set and no atom has a parity other
        // than 0 or 48. Only the per-atom form can carry atomParity children.
        if (!useAtomArray || hasStereoParity(m)) {
            int natoms = m.getAtomCount();
            sb.append(">\n");
            for (int i = 0; i < natoms; i++) {
                appendAtom(sb, m, sg, i, ids, aindent+1);
            }
            endTag(sb, "atomArray", aindent);
        } else {
            // In the compact form all data are attributes of a self-closing atomArray, starting on
            // the next line two levels deeper.
            sb.append('\n');
            appendAtomArray(sb, m, sg, ids, aindent+2);
            appendIndentSpaces(sb, aindent+2);
            sb.append("/>\n");
        }
        beginTag(sb, "bondArray", aindent);
        sb.append(">\n");
        for (int i = 0; i < m.getEdgeCount(); i++) {
            appendBond(sb, m, i, ids, aindent+1);
        }
        endTag(sb, "bondArray", aindent);
    }

    private static boolean hasStereoParity(MoleculeGraph m) {
        // 3D structures never count; parity values 0 and 48 are treated as none.
        if (m.getDim() == 3) {
            return false;
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            int parity = m.getParity(i);
            if (parity != 0 && parity != 48) {
                return true;
            }
        }
        return false;
    }

    /**
     * outputs atoms and their attributes as space-separated value lists
     * parameters of atomArray element
     */
    private void appendAtomArray(StringBuffer sb, MoleculeGraph m, Sgroup sg,
                                 HashMap ids, int aindent) {
        int natoms = m.getAtomCount();
        int dim = m.getDim();
        boolean hashcount = false;
        boolean hasisotopes = false;
        boolean hascharges = false;

        appendIndentSpaces(sb, aindent);
        sb.append("atomID=\"");
        for (int i = 0; i < natoms; i++) {
            MolAtom a = m.getAtom(i);

            if (i > 0) {
                sb.append(' ');
            }
            sb.append(getAtomId(a, ids));
        }
        sb.append("\"\n");

        appendIndentSpaces(sb, aindent);
        sb.append("elementType=\"");

        for (int i = 0; i < natoms; i++) {
            String symbol = getElementSymbol(m.getAtom(i));
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(symbol);
        }
        sb.append('"');

        /* check for isotopes, charges and implicit hcount */
        for (int i = 0; i < natoms; i++) {
            MolAtom a = m.getAtom(i);
            hasisotopes |= a.getMassno() != 0;
            hascharges  |= a.getCharge() != 0;
            hashcount   |= isImplicitHcountImportant(a);
        }

        /* write isotopes */
        if (hasisotopes) {
            sb.append('\n');
            appendIndentSpaces(sb, aindent);
            sb.append("isotope=\"");
            for (int i = 0; i < natoms; i++) {
                int isotope = m.getAtom(i).getMassno();
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(isotope);
            }
            sb.append('"');
        }

        /* write charges */
        if (hascharges) {
            sb.append('\n');
            appendIndentSpaces(sb, aindent);
            sb.append("formalCharge=\"");
            for (int i = 0; i < natoms; i++) {
                int charge = m.getAtom(i).getCharge();
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(charge);
            }
            sb.append('"');
        }

        /* write hydrogen count */
        if (hashcount) {
            sb.append('\n');
            appendIndentSpaces(sb, aindent);
            sb.append("hydrogenCount=\"");
            for (int i = 0; i < natoms; i++) {
                MolAtom a = m.getAtom(i);
                // The count written is implicit plus explicit hydrogens.
                int hcount = a.getImplicitHcount() + a.getExplicitHcount();
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(hcount);
            }
            sb.append('"');
        }

        extendAtomArrayAttributes(m, sb, aindent, sg, ids);

        /* write coordinates */
        if (dim == 2 || dim == 3) {
            // Attribute names come from 'x'+i and the dimension: x2 y2 in 2D, x3 y3 z3 in 3D.
            // Other dimensions write no coordinates.
            for (int i = 0; i < dim; i++) {
                sb.append('\n');
                appendIndentSpaces(sb, aindent);
                sb.append((char)('x'+i));
                sb.append(String.valueOf(dim));
                sb.append("=\"");
                for (int j = 0; j < natoms; j++) {
                    MolAtom a = m.getAtom(j);
                    double v;
                    if (i == 0) {
                        v = a.getX();
                    } else if (i==1) {
                        v = a.getY();
                    } else {
                        v = a.getZ();
                    }
                    if (j > 0) {
                        sb.append(' ');
                    }
                    // Values use Double.toString, so very small magnitudes appear in E notation,
                    // e.g. 1.0E-4.
                    sb.append(v);
                }
                sb.append('"');
            }
        }
        sb.append('\n');
    }
    
    protected void extendAtomArrayAttributes(MoleculeGraph m, StringBuffer sb, int aindent, Sgroup sg, HashMap ids) {
        
    }
    /**
     * Write a single atom
     */
    private void appendAtom(StringBuffer sb, MoleculeGraph m, Sgroup sg, int idx,
                            HashMap ids, int aindent)
    {
        MolAtom a = m.getAtom(idx);
        int dim = m.getDim();
        String symbol = getElementSymbol(a);
        int charge = a.getCharge();
        int mass = a.getMassno();
        double x = a.getX();
        double y = a.getY();
        double z = a.getZ();

        beginTag(sb, "atom", aindent);
        // calculate a unique atomid for every atom and store it in the hashmap
        String atomId = getAtomId(a, ids);
        // write the computed atomid converted to a string
        writeAttr(sb, "id", atomId);
        // write element symbol
        writeAttr(sb, "elementType", symbol);
        // write isotope if present
        if (mass != 0) {
            writeAttr(sb, "isotope", String.valueOf(mass));
        }
        // write charge if present
        if (charge != 0) {
            writeAttr(sb, "formalCharge", String.valueOf(charge));
        }
        
        writeAtomExtensions(m, sb, aindent, sg, idx, ids);
        
        // write coordinates
        if (dim == 2 || dim == 3) {
            if (dim == 2) {
                // The line break plus six blanks ends in a blank, so writeAttr adds no further
                // separator.
                sb.append("\n      ");
                appendIndentSpaces(sb, aindent);
                writeAttr(sb, "x2", String.valueOf(x));
                writeAttr(sb, "y2", String.valueOf(y));
            } else if (dim == 3) {
                sb.append("\n      ");
                appendIndentSpaces(sb, aindent);
                writeAttr(sb, "x3", String.valueOf(x));
                writeAttr(sb, "y3", String.valueOf(y));
                writeAttr(sb, "z3", String.valueOf(z));
            }
        }

        // write atom parity if present
        if (m.getDim() == 0) {
            int nbr = a.getBondCount();
            int parity = (nbr == 3 || nbr == 4) ? m.getParity(idx) : 0;
            if (parity == 48) {
                parity = 0;
            }
            if (parity != 0) {
                sb.append(">\n");
                appendAtomParity(sb, m, idx, ids, parity, aindent+1);
                endTag(sb, "atom", aindent);
            } else {
                sb.append(" />\n");
            }
        } else {
            sb.append(" />\n");
        }
    }
    
    /**
     * Write any extensions related to CML atom representation.
     */
    protected void writeAtomExtensions(MoleculeGraph m, StringBuffer sb, int aindent, Sgroup sg, int idx, HashMap ids) {
        
    }

    /**
     * Adds atomParity tag as the child element of the given atom element.
     */
    private void appendAtomParity(StringBuffer sb, MoleculeGraph m, int idx,
                                  HashMap ids, int parity, int aindent) {
        MolAtom a = m.getAtom(idx);
        beginTag(sb, "atomParity", aindent);
        writeAttr(sb, "atomRefs4", getAtomRefs(a, ids), aindent);
        sb.append('>');
        // Parity 16 is written as -1 and every other non-zero value as 1.
        sb.append(parity == 16 ? "-1" : "1");
        endTag(sb, "atomParity", 0);
    }
    
    /**
     * Returns the id of the given atom and its first three neighbors or
     * the first four neigbors in a blank separated list. The value is
     * suitable for the "atomRefs4" attribute of an atomParity element.
     */
    private String getAtomRefs(MolAtom a, HashMap ids) {
        // With three neighbours the atom itself leads, giving four refs: an atom a3 with ligands
        // a1, a5, a7 gives "a3 a1 a5 a7". Four neighbours are listed as they are. This is called
        // only for atoms with three or four bonds.
        StringBuffer ret = new StringBuffer();
        int nbrcount = a.getBondCount();
        if (nbrcount == 3) {
            ret.append(getAtomId(a, ids));
            ret.append(' ');
        }
        for (int i = 0; i < nbrcount; i++) {
            if (i!=0) {
                ret.append(' ');
            }
            MolAtom nbr = a.getLigand(i);
            ret.append(getAtomId(nbr, ids));
        }
        return ret.toString();
    }

    /**
     * write a single bond to a description: all attributes of bond such
     * as type, atom numbers of end-points, wedge and hash settings.
    */
    private void appendBond(StringBuffer sb, MoleculeGraph m, int idx,
                            HashMap ids, int aindent) {
        MolBond b = m.getBond(idx);
        MolAtom start = b.getAtom1();
        MolAtom end = b.getAtom2();
        // calculate the id of the atoms at the end-points
        String atr = getAtomId(start, ids);
        String btr = getAtomId(end, ids);
        beginTag(sb, "bond", aindent);

        // first write the atomRefs2 field to this element
        // atomRefs2 contains the id of the starting and ending atom
        // of the bond, seperated by a space
        writeAttr(sb, "atomRefs2", atr + " " + btr);

        final int flags = b.getFlags();
        final int type = b.getType();

        // according to the CML specifications, the "order" attribute
        // "I, D, T,A for single, double, triple, aromatic."
        // In our piece of code, we write A for aromatic bond,
        // e.g. bond order specified as "order=A".
        if (type >= 1 && type <= 3 ||
               type == 4) {
            //order=num
            writeAttr(sb, "order", (type == 4) ? "A" : String.valueOf(type));

        } else if (type == 9) {
            // coordinate bond
            writeAttr(sb, "convention", "cxn:coord");
        } else {
            // Other types get an order plus a convention name: 5 "SD", 6 "SA", 7 "DA", anything
            // else "Any". The name goes only to writeBondExtension0, which writes nothing by
            // default.
            String orderval, convention;
            if (type == 5) {
                orderval = "1";
                convention = "SD";
            } else if (type == 6) {
                orderval = "1";
                convention = "SA";
            } else if (type == 7) {
                orderval = "2";
                convention = "DA";
            } else {
                orderval = "1";
                convention = "Any";
            }
            //order=num
            writeAttr(sb, "order", orderval, aindent);
            //convention=SD/SA/DA/Any
            writeBondExtension0(sb, aindent, b, convention);
        }
        writeBondExtension1(sb, b);
        boolean hasChildren;
        // Bits 0x30 hold the wedge and 0x3c0 the other stereo bits. If either is non-zero the bond
        // gets child elements, so its start tag closes with ">" rather than " />".
        int wedge = flags & 0x30;
        int ctAndCare = flags & 0x3c0;
        
        if (wedge != 0 || ctAndCare != 0) {
            sb.append(">\n");
            hasChildren = true;
        } else {
            sb.append(" />\n");
            hasChildren = false;
        }
            
        // 16 gives W, 32 gives H, and both bits together give MDL convention value 4.
        if (wedge != 0) {
            if (wedge == 16) {
                beginTag(sb, "bondStereo", aindent+1);
                sb.append('>');
                sb.append('W');
                endTag(sb, "bondStereo", 0);
            } else if (wedge == 32) {
                beginTag(sb, "bondStereo", aindent+1);
                sb.append('>');
                sb.append('H');
                endTag(sb, "bondStereo", 0);
            } else if (wedge == 48) {
                beginTag(sb, "bondStereo", aindent+1);
                writeAttr(sb, "convention", "MDL");
                writeAttr(sb, "conventionValue", "4");
                sb.append(" />\n");
            }
        } 
        if (ctAndCare != 0) {
            // The 0x200 bit takes precedence and is written in the BeldeTia convention with its
            // full description. Otherwise 0x80 alone gives C, 0x40 alone gives T, and exactly 0xc0
            // gives MDL value 3. 0xc0 together with 0x100 matches none of these and falls to the
            // last branch, which writes "C,T".
            if ((ctAndCare & 0x200) != 0) {
                beginTag(sb, "bondStereo", aindent+1);
                writeAttr(sb, "convention", "BeldeTia");
                writeAttr(sb, "conventionValue", describeBondStereo(ctAndCare));
                sb.append(" />\n");
            } else if ((ctAndCare & 0xc0) == 128) {
                beginTag(sb, "bondStereo", aindent+1);
                sb.append('>');
                sb.append('C');
                endTag(sb, "bondStereo", 0);
            } else if ((ctAndCare & 0xc0) == 64) {
                beginTag(sb, "bondStereo", aindent+1);
                sb.append('>');
                sb.append('T');
                endTag(sb, "bondStereo", 0);
            } else if (ctAndCare == 192) {
                beginTag(sb, "bondStereo", aindent+1);
                writeAttr(sb, "convention", "MDL");
                writeAttr(sb, "conventionValue", "3");
                sb.append(" />\n");
            } else if ((ctAndCare & 0x100) != 0) {
                beginTag(sb, "bondStereo", aindent+1);
                writeAttr(sb, "convention", "BeldeTia");
                writeAttr(sb, "conventionValue", describeBondStereo(ctAndCare));
                sb.append(" />\n");
            }
        }
        if (hasChildren) {
            endTag(sb, "bond", aindent);
        }
    }
    
    /**
     * Called by {@link #appendBond(StringBuffer,MoleculeGraph,int,HashMap,int)}
     * just after writing the <CODE>order</CODE> attribute of a query bond.
     * Does nothing by default but can be extended to write values for other
     * attributes.
     */
    protected void writeBondExtension0(StringBuffer sb, int aindent, MolBond b, String attrValue) {
    }

    /**
     * Called by {@link #appendBond(StringBuffer,MoleculeGraph,int,HashMap,int)}
     * just before closing the start tag of the bond element.
     */
    protected void writeBondExtension1(StringBuffer sb, MolBond b) {
    }

    protected int parseOption(String options, int ix)
            throws IllegalArgumentException {
        // parse selfrefprops first
        ix = parseCharIfOptionSign( options, ix);
        // When getOptionSign() is negative, self-referring properties are left out; otherwise they
        // are included.
        if (ix+12<=options.length() 
                && options.substring( ix, ix+12).equals( "selfrefprops")) {
            includeSelfRefProps = getOptionSign()>=0;
            ix += 12;
        }
        if (ix>=options.length()) {
            return ix;
        }
        // 'A', which selects the compact atomArray form, is checked only when the superclass
        // parser consumed nothing.
        int ix1 = super.parseOption( options, ix);
        if (ix1!=ix) {
            return ix1;
        }
        if (ix>=options.length()) {
            return ix;
        }
        if (options.charAt( ix)=='A') {
            ++ix;
            useAtomArray = true;
        }
        return ix;
    }

    /**
     * Writes an opening &lt;arrayTag&gt; with the given
     * <CODE>builtin</CODE> attribute.
    */
    protected static void beginArrayBuiltin(StringBuffer sb, String arrayTag,
                                            String builtin, int aindent) {
        appendIndentSpaces(sb, aindent);
        sb.append('<');
        sb.append(arrayTag);
        sb.append(" builtin=\"");
        sb.append(builtin);
        sb.append("\">\n");
    }

    /**
     * attrIndent is instance state read by the wrapping writeAttr. It always reflects the most
     * recently begun tag, so attributes must be written before the next beginTag.
     */
    protected void beginTag(StringBuffer sb, String tagname, int aindent) {
        appendIndentSpaces(sb, aindent);
        sb.append('<');
        sb.append(tagname);
        /* indent attributes by so many spaces */
        attrIndent = tagname.length()+2;
    }

    protected static void endTag(StringBuffer sb, String tagname, int aindent) {
        appendIndentSpaces(sb, aindent);
        sb.append("</");
        sb.append(tagname);
        sb.append(">\n");
    }

    /**
     * Appends two spaces for each indentation level given with the
     * integer parameter to the input StringBuffer.
    */
    protected static void appendIndentSpaces(StringBuffer sb, int indent) {
        for (int i = 0; i < indent; i++) {
            sb.append("  ");
        }
    }

    /**
     *  formats double type value to be appended right justified to a 15
     *  character space
    */
    private static String formatCoordinate(double v) {
        boolean sign = false;
        if (v < 0.0) {
            sign = true;
            v = -v;
        }
        int integral = (int) Math.abs(v);
        double fraction = v - Math.floor(v);
        fraction = fraction * 1000000000.0;
        int ifraction = (int) (fraction + 0.5);
        /* kiegyenlito nullak */
        String sgnum = "000000000".concat(String.valueOf(ifraction));
        int lifr = sgnum.length();
        String tmp = (sign ? "    -" : "     ").concat(
                String.valueOf(integral).concat(".").concat(
                        sgnum.substring(lifr - 9, lifr)));
        int ltmp = tmp.length();
        return tmp.substring(ltmp - 15, ltmp);
    }

    
    /**
     * Atomic numbers 118, 112, 113, 238, 117, 115, 116 and 110 get fixed symbols instead of
     * symbolOf. An atom list writes its first element, or "C" when the list is null or empty.
     */
    private static String getElementSymbol(MolAtom a) {
            int atomicNumber = a.getAtno();
            if (atomicNumber==118) {
                 return "X";
            } else if (atomicNumber==112 ||
                       atomicNumber==113 ||
                       atomicNumber==238 ||
                       atomicNumber==117) {
                return "C";
            } else if (atomicNumber==115 ||
                       atomicNumber==116) {
                return "R";
            } else if (atomicNumber==110) {
                // atom list: the first element of the list is written
                int l[] = a.getList();
                if (l == null || l.length == 0) {
                    return "C";
                }
                return MolAtom.symbolOf(l[0]);
            } else {
                return MolAtom.symbolOf(atomicNumber);
            }
    }

    /**
     * For example, 0x280 gives "C,CARE", 0x300 gives "CTUnspec,CARE" and 0x1c0 gives "C,T".
     * CTUnspec appears only when neither 0x80 nor 0x40 is set.
     */
    private static String describeBondStereo(int ctAndCare) {
        StringBuffer ret = new StringBuffer();
        if ( (ctAndCare & 0xc0) == 128) {
            ret.append( "C");
        } else if ( (ctAndCare & 0xc0) == 64) {
            ret.append( "T");
        } else if ( (ctAndCare & 0xc0) == 192) {
            ret.append( "C,T");
        } else if ( (ctAndCare & 0x100) != 0) {
            ret.append("CTUnspec");
        }
        if ( (ctAndCare & 0x200) != 0) {
            if (ret.length() != 0) {
                ret.append( ',');
            }
            ret.append( "CARE");
        }
        return ret.toString();
    }

    /**
     * Writes an attribute +  its value to the first argument. A separating
     * blank is inserted if the last character in <CODE>sb</CODE> is not blank.
     */
    protected static void writeAttr(StringBuffer sb, String attrName, String value) {
        writeAttrPrefix(sb, attrName);
        appendEscapedString(sb, value, false);
        sb.append('\"');
    }

    /**
     * Writes an array of doubles as the value of an attribute into the
     * given StringBuffer.
     */
    protected static void writeAttr(StringBuffer sb, String attrName, double[] arr) {
        StringBuffer valStr = new StringBuffer();
        for (int i = 0; i < arr.length; i++) {
            if (i != 0) {
                valStr.append(' ');
            }
            valStr.append(String.valueOf(arr[i]));
        }
        writeAttr(sb, attrName, valStr.toString());
    }

    /**
     * Writes an attribute whose value has already been rendered by a prior
     * call to appendEscapedString(). A separating blank is inserted if
     * the last character in <CODE>sb</CODE> is not blank.
    */
    protected static void writeEscapedAttr(StringBuffer sb,
                                                  String name, String value) {
        // The value is appended as given, so it must already be escaped, e.g. by
        // appendEscapedString.
        writeAttrPrefix(sb, name);
        sb.append(value);
        sb.append('\"');
    }

    /**
     * Requires a non-empty sb, since its last character decides whether a separating blank is
     * added.
     */
    private static void writeAttrPrefix(StringBuffer sb, String attrName) {
        if (sb.charAt(sb.length()-1) != ' ') {
            sb.append(' ');
        }
        sb.append(attrName);
        sb.append("=\"");
    }

    /**
     * Writes the parameters to sb separated with a space and ensures that
     * the line length is below 76 characters. If the line length is larger,
     * inserts a linebreak and appends the new string in the position
     * specified by the indent parameter
     */
    protected void writeAttr(StringBuffer sb, String attr, String val,
                                    int aindent) {
        StringBuffer tmpsb = new StringBuffer();
        appendEscapedString(tmpsb, val, false);
        writeEscapedAttr(sb, attr, tmpsb.toString(), aindent);
    }

    /**
     * Wraps when the current line plus the attribute would reach 76 columns. lo counts the name,
     * the value, '=' and two quotes, plus one for a needed blank. A wrapped attribute starts after
     * 2*aindent + attrIndent blanks. After beginTag(sb, "bond", 1) that is 2 + 6, which lines it
     * up under the first attribute following "<bond ".
     */
    protected void writeEscapedAttr(StringBuffer sb, String attr, String val,
                                    int aindent) {
        int lo = attr.length() + val.length() + 3;
        boolean needSpace = false;
        if (sb.charAt(sb.length()-1) != ' ') {
            ++lo;
            needSpace = true;
        }

        // i becomes the length of the current line, counted back to the last newline.
        int i = 0;
        for (int j = sb.length()-1;
             j >= 0 && sb.charAt(j) != '\n'; --j) {
            ++i;
        }

        if (i+lo >= 76) {
            sb.append('\n');
            appendIndentSpaces(sb, aindent); //start new line with the given number if indent spaces
            for (int j = 0; j < attrIndent; j++) {
                sb.append(' '); //indent attributes by so many spaces
            }
        } else if (needSpace) {
            sb.append(' ');
        }
        sb.append(attr);
        sb.append("=\"");
        sb.append(val);
        sb.append('\"');
    }

    /**
     * Anything outside the whitelist, including non-ASCII and control characters, becomes a
     * decimal character reference; a tab becomes "&#9;". With ignoreBlanks set, blanks become
     * "&#32;" as well.
     */
    private static void appendEscapedChar(StringBuffer sb, char c,
                                          boolean ignoreBlanks) {
        if (c == '>') {
            sb.append("&gt;");
        } else if (c == '<') {
            sb.append("&lt;");
        } else if (c == '"') {
            sb.append("&quot;");
        } else if (c == '&') {
            sb.append("&amp;");
        } else if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' ||
                   c >= '0' && c <= '9' ||
                   "!@#$%()[]{}.,:/\\?|-+*^_~=".indexOf(c) >= 0 ||
                   c == ' ' && !ignoreBlanks) {
            sb.append(c);
        } else {
            sb.append("&#");
            sb.append(Integer.toString(c));
            sb.append(';');
        }
    }

    protected static void appendEscapedString(StringBuffer sb, String value,
                                              boolean ignoreBlanks) {
        for (int i = 0; i < value.length(); i++) {
            appendEscapedChar(sb, value.charAt(i), ignoreBlanks);
        }
    }

    private void appendFormattedArray(Object zarr, int width, int linedim,
                                      int flags) {
        String[] strArr = null;
        int[] intArr = null;
        int siz = 0;
        if (zarr instanceof String[]) {
            strArr = (String[]) zarr;
            siz = strArr.length;
        } else if (zarr instanceof int[]) {
            intArr = (int[]) zarr;
            siz = intArr.length;
        }

        for (int i = 0; i < siz; i++) {
            if (i % linedim == 0) { //at the beginning make new line
                if (i != 0) { //except in the first row
                    stringBuffer.append( "\n" );
                }
            } else {
                stringBuffer.append(' '); //always put a space between two numbers
            }

            String s = null;
            if (strArr != null) {
                s = strArr[i];
            } else if (zarr instanceof int[]) {
                s = String.valueOf(intArr[i]);
                if ((flags & SIGNED) != 0 && intArr[i] > 0) {
                    s = "+" + s;
                }
            }
            if (s != null) {
                if ((flags & ALIGNMENT) == LEFT) {
                    stringBuffer.append( s );
                }
                if (s.length() < width) {
                    stringBuffer.append( "          ".substring(0, width - s.length()) );
                }
                if ((flags & ALIGNMENT) == RIGHT) {
                    stringBuffer.append( s );
                }
            }
        }
        stringBuffer.append('\n');
    }

    /**
     * StringTokenizer drops empty tokens, so "1  2" is written as "1 2" and a value made only of
     * separators writes nothing.
     */
    protected void writeArrayData(StringBuffer sb, String value, char sep) {
        StringTokenizer stok = new StringTokenizer(value, String.valueOf(sep));
        boolean needLine = false;
        while (stok.hasMoreTokens()) {
            if (needLine) {
                sb.append(sep);
            }
            writeData(sb, stok.nextToken());
            needLine = true;
        }
    }

    /**
     * Values of 64 characters or more always go into CDATA. Shorter ones go into CDATA only when a
     * character is outside the unsafeChars safe set or above 255. Each "]]>" in the value is
     * written outside CDATA as "]]&gt;", so no section ends early. For example, "a]]>b" in CDATA
     * form becomes "<![CDATA[a]]>]]&gt;<![CDATA[b]]>".
     */
    protected void writeData(StringBuffer sb, String value) {
        value = EncodingUtil.escape(value, 0);
        boolean needsCdata = false;
        // short values are written as CDATA only if they contain unsafe characters
        if(value.length() <64){
            for(int i=0;i<value.length() && !needsCdata;++i){
                char c = value.charAt(i);
                needsCdata = (c <0 || c>=unsafeChars.length) || unsafeChars[c];
            }
        }else{
            needsCdata = true;
        }
        if (needsCdata) {
            int i=0;
            while(i<value.length()){
                int ix = value.indexOf("]]>", i);
                if(ix>=0){
                    appendCdata(sb, value.substring(i,ix));
                    sb.append("]]&gt;");
                    i=ix+3;
                }else{
                    appendCdata(sb, i>0?value.substring(i):value);
                    i=value.length();
                }
            }
        } else {
            sb.append(value);
        }
    }
    /**
     * Empty pieces are dropped, so a value that starts or ends with "]]>" yields no empty CDATA
     * section.
     */
    private static void appendCdata(StringBuffer sb, String value){
        if(value.length()!=0){
            sb.append("<![CDATA[");
            sb.append(value);
            sb.append("]]>");
        }
    }

    /**
     * Ids are handed out in order of first lookup within one ids map: "a1", "a2" and so on.
     * appendMolecule0 creates a fresh map per molecule, so numbering restarts in each one. An
     * atomParity child that looks up a later neighbour gives that neighbour the next number, so
     * ids need not follow atom indices.
     */
    protected static String getAtomId(MolAtom a, HashMap ids) {
        String ret = (String) ids.get(a);
        if (ret == null) {
            ret = "a" + (ids.size() + 1);
            ids.put(a, ret);
        }
        return ret;
    }
}
