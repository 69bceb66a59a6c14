package beldetia.struc;

import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MFont;

import java.util.ArrayList;

/**
 * A drawing: its objects (object 0 the chemical structure), properties,
 * page settings and the colours and fonts of 64 atom sets, bond sets and
 * extra-label sets. Colour modes: 0 default, 1 RGB, 2 inherited.
 */
public class MDocument {
    /**
     * Object 0 is always the chemical structure added by the constructor, and getMainMoleculeGraph
     * casts it.
     */
    private ArrayList objects = new ArrayList();
    private MPropertyContainer props = new MPropertyContainer();
    private PageSettings pageSettings = new PageSettings();
    /**
     * Every set array has 64 slots, so set numbers must be 0 to 63. Others throw
     * ArrayIndexOutOfBoundsException.
     */
    private int[] atomSetRGB = new int[64];
    private int[] atomSetMode = new int[64];
    private MFont[] atomSetFont = new MFont[64];
    private int[] bondSetRGB = new int[64];
    private int[] bondSetMode = new int[64];
    private double[] bondSetThickness = new double[64];
    /**
     * Extra-label colours are held as long, atom and bond colours as int.
     */
    private long[] labelSetRGB = new long[64];
    private int[] labelSetMode = new int[64];
    private MFont[] labelSetFont = new MFont[64];

    /**
     * Creates a document whose object 0 is the molecule's chemical
     * structure; the molecule belongs to the document.
     */
    public MDocument(Molecule mol) {
        objects.add(new MChemicalStruct(mol));
        // The molecule points back to this document.
        mol.document = this;
    }

    /**
     * Returns the document's properties.
     */
    public MPropertyContainer properties() {
        return props;
    }

    /**
     * Adds an object.
     */
    public void addObject(MObject o) {
        objects.add(o);
    }

    /**
     * Returns the number of objects.
     */
    public int getObjectCount() {
        return objects.size();
    }

    /**
     * Returns the i-th object.
     */
    public MObject getObject(int i) {
        return (MObject) objects.get(i);
    }

    /**
     * Returns the index of the object, or -1.
     */
    public int indexOf(MObject o) {
        return objects.indexOf(o);
    }

    /**
     * Returns the molecule of object 0.
     */
    public MoleculeGraph getMainMoleculeGraph() {
        return ((MChemicalStruct) objects.get(0)).getMoleculeGraph();
    }

    /**
     * Returns the page settings.
     */
    public PageSettings getPageSettings() {
        return pageSettings;
    }

    /**
     * Sets the colour mode and RGB colour of an atom set.
     */
    public void setAtomSetColor(int set, int mode, int rgb) {
        // Mode and colour are stored together; the mode is not checked.
        atomSetMode[set] = mode;
        atomSetRGB[set] = rgb;
    }

    /**
     * Returns the RGB colour of an atom set.
     */
    public int getAtomSetRGB(int set) {
        return atomSetRGB[set];
    }

    /**
     * Returns the colour mode of an atom set.
     */
    public int getAtomSetColorMode(int set) {
        return atomSetMode[set];
    }

    /**
     * Returns the font of an atom set, or null.
     */
    public MFont getAtomSetFont(int set) {
        return atomSetFont[set];
    }

    /**
     * Sets the font of an atom set.
     */
    public void setAtomSetFont(int set, MFont f) {
        atomSetFont[set] = f;
    }

    /**
     * Sets the colour mode and RGB colour of a bond set.
     */
    public void setBondSetColor(int set, int mode, int rgb) {
        bondSetMode[set] = mode;
        bondSetRGB[set] = rgb;
    }

    /**
     * Returns the RGB colour of a bond set.
     */
    public int getBondSetRGB(int set) {
        return bondSetRGB[set];
    }

    /**
     * Returns the colour mode of a bond set.
     */
    public int getBondSetColorMode(int set) {
        return bondSetMode[set];
    }

    /**
     * Returns the line thickness of a bond set, 0 by default.
     */
    public double getBondSetThickness(int set) {
        return bondSetThickness[set];
    }

    /**
     * Sets the line thickness of a bond set.
     */
    public void setBondSetThickness(int set, double t) {
        bondSetThickness[set] = t;
    }

    /**
     * Sets the colour mode and RGB colour of an extra-label set.
     */
    public void setExtraLabelSetColor(int set, int mode, long rgb) {
        labelSetMode[set] = mode;
        labelSetRGB[set] = rgb;
    }

    /**
     * Returns the RGB colour of an extra-label set.
     */
    public long getExtraLabelSetRGBs(int set) {
        return labelSetRGB[set];
    }

    /**
     * Returns the colour mode of an extra-label set.
     */
    public int getExtraLabelSetColorMode(int set) {
        return labelSetMode[set];
    }

    /**
     * Returns the font of an extra-label set, or null.
     */
    public MFont getExtraLabelSetFont(int set) {
        return labelSetFont[set];
    }

    /**
     * Sets the font of an extra-label set.
     */
    public void setExtraLabelSetFont(int set, MFont f) {
        labelSetFont[set] = f;
    }

    /**
     * An extra-label set still in the default colour mode takes the RGB
     * colour of the atom set of the molecule's atoms that carry a label
     * of it.
     */
    public void setExtraLabelColorsForDocument(Molecule mol) {
        // Atoms of the graph union are visited. Once a label set takes a colour its mode is 1, so
        // the first matching atom decides it. Both set numbers must lie in 0 to 63.
        MoleculeGraph g = mol.getGraphUnion();
        for (int i = 0; i < g.getAtomCount(); i++) {
            int label = g.getAtom(i).getExtraLabelSetSeq();
            int set = g.getAtom(i).getSetSeq();
            if (g.getAtom(i).getExtraLabel() != null && labelSetMode[label] == 0
                && atomSetMode[set] == 1) {
                // The int colour widens to long.
                setExtraLabelSetColor(label, 1, atomSetRGB[set]);
            }
        }
    }
}
