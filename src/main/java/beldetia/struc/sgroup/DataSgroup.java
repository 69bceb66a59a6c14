package beldetia.struc.sgroup;

import beldetia.struc.Sgroup;

/**
 * A data S-group: a named field of data attached to its atoms. Detached
 * and placed absolutely by default; tag ' '; the data is held as lines.
 */
public class DataSgroup extends Sgroup {
    private String fieldName = "";
    /**
     * 0 stands for no field type.
     */
    private int fieldType = 0;
    private String units = null;
    private double x, y;
    private boolean dataDetached = true;
    private boolean absolutePlacement = true;
    private boolean unitDisplayed = false;
    /**
     * 0 here and in displayedLines means show everything.
     */
    private int displayedChars = 0;
    private int displayedLines = 0;
    /**
     * ' ' stands for no tag.
     */
    private char tag = ' ';
    private int pos = 0;
    private String queryCode = null;
    private String queryOp = null;
    /**
     * Holds no lines until setData is called.
     */
    private String[] data = new String[0];

    /**
     * Creates a data S-group.
     */
    public DataSgroup() {
        // 16 is the data type in Sgroup's list of types.
        super(16);
    }

    /**
     * Returns the field name.
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Sets the field name.
     */
    public void setFieldName(String s) {
        fieldName = s;
    }

    /**
     * Returns the field type: 1 formatted, 2 numeric, 3 text, 0 none.
     */
    public int getFieldType() {
        return fieldType;
    }

    /**
     * Sets the field type.
     */
    public void setFieldType(int t) {
        fieldType = t;
    }

    /**
     * Returns the units.
     */
    public String getUnits() {
        return units;
    }

    /**
     * Sets the units.
     */
    public void setUnits(String s) {
        units = s;
    }

    /**
     * Returns the x coordinate.
     */
    public double getX() {
        return x;
    }

    /**
     * Returns the y coordinate.
     */
    public double getY() {
        return y;
    }

    /**
     * Sets the place of the data label.
     */
    public void setXY(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Returns true when the data is shown apart from its atoms.
     */
    public boolean isDataDetached() {
        return dataDetached;
    }

    /**
     * Sets whether the data is shown apart from its atoms.
     */
    public void setDataDetached(boolean b) {
        dataDetached = b;
    }

    /**
     * Returns true when the data label is placed absolutely.
     */
    public boolean isAbsolutePlacement() {
        return absolutePlacement;
    }

    /**
     * Sets absolute or relative placement.
     */
    public void setAbsolutePlacement(boolean b) {
        absolutePlacement = b;
    }

    /**
     * Returns true when the units are displayed.
     */
    public boolean isUnitDisplayed() {
        return unitDisplayed;
    }

    /**
     * Sets whether the units are displayed.
     */
    public void setUnitDisplayed(boolean b) {
        unitDisplayed = b;
    }

    /**
     * Returns the number of characters displayed, 0 for all.
     */
    public int getDisplayedChars() {
        return displayedChars;
    }

    /**
     * Sets the number of characters displayed.
     */
    public void setDisplayedChars(int n) {
        displayedChars = n;
    }

    /**
     * Returns the number of lines displayed, 0 for all.
     */
    public int getDisplayedLines() {
        return displayedLines;
    }

    /**
     * Sets the number of lines displayed.
     */
    public void setDisplayedLines(int n) {
        displayedLines = n;
    }

    /**
     * Returns the tag character, ' ' for none.
     */
    public char getTag() {
        return tag;
    }

    /**
     * Sets the tag.
     */
    public void setTag(char c) {
        tag = c;
    }

    /**
     * Returns the position of the data label, 0 by default.
     */
    public int getPos() {
        return pos;
    }

    /**
     * Sets the position of the data label.
     */
    public void setPos(int p) {
        pos = p;
    }

    /**
     * Returns the query type, or null.
     */
    public String getQueryCode() {
        return queryCode;
    }

    /**
     * Sets the query code.
     */
    public void setQueryCode(String s) {
        queryCode = s;
    }

    /**
     * Returns the query operator, or null.
     */
    public String getQueryOp() {
        return queryOp;
    }

    /**
     * Sets the query operator.
     */
    public void setQueryOp(String s) {
        queryOp = s;
    }

    /**
     * Sets the data; each line of it is a data line.
     */
    public void setData(String s) {
        // A limit of -1 keeps trailing empty lines. Example: "a\nb\n" gives "a", "b" and "". ""
        // gives one empty line, a "\r" stays at the end of its line, and null throws.
        data = s.split("\n", -1);
    }

    /**
     * Returns the number of data lines.
     */
    public int getDataLineCount() {
        return data.length;
    }

    /**
     * Returns the i-th data line.
     */
    public String getDataLine(int i) {
        // i must be from 0 to getDataLineCount() minus 1.
        return data[i];
    }
}
