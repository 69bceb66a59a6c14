package beldetia.struc.sgroup;

import beldetia.struc.Sgroup;

/**
 * A data S-group: a named field of data attached to its atoms. Detached
 * and placed absolutely by default; tag ' '; the data is held as lines.
 */
public class DataSgroup extends Sgroup {
    private String fieldName = "";
    private int fieldType = 0;
    private String units = null;
    private double x, y;
    private boolean dataDetached = true;
    private boolean absolutePlacement = true;
    private boolean unitDisplayed = false;
    private int displayedChars = 0;
    private int displayedLines = 0;
    private char tag = ' ';
    private int pos = 0;
    private String queryCode = null;
    private String queryOp = null;
    private String[] data = new String[0];

    /**
     * Creates a data S-group.
     */
    public DataSgroup() {
        super(16);
    }

    public String getFieldName() { return fieldName; }
    public void setFieldName(String s) { fieldName = s; }
    /** Returns the field type: 1 formatted, 2 numeric, 3 text, 0 none. */
    public int getFieldType() { return fieldType; }
    public void setFieldType(int t) { fieldType = t; }
    public String getUnits() { return units; }
    public void setUnits(String s) { units = s; }
    public double getX() { return x; }
    public double getY() { return y; }

    /**
     * Sets the place of the data label.
     */
    public void setXY(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public boolean isDataDetached() { return dataDetached; }
    public void setDataDetached(boolean b) { dataDetached = b; }
    public boolean isAbsolutePlacement() { return absolutePlacement; }
    public void setAbsolutePlacement(boolean b) { absolutePlacement = b; }
    public boolean isUnitDisplayed() { return unitDisplayed; }
    public void setUnitDisplayed(boolean b) { unitDisplayed = b; }
    public int getDisplayedChars() { return displayedChars; }
    public void setDisplayedChars(int n) { displayedChars = n; }
    public int getDisplayedLines() { return displayedLines; }
    public void setDisplayedLines(int n) { displayedLines = n; }
    public char getTag() { return tag; }
    public void setTag(char c) { tag = c; }
    public int getPos() { return pos; }
    public void setPos(int p) { pos = p; }
    public String getQueryCode() { return queryCode; }
    public void setQueryCode(String s) { queryCode = s; }
    public String getQueryOp() { return queryOp; }
    public void setQueryOp(String s) { queryOp = s; }

    /**
     * Sets the data; each line of it is a data line.
     */
    public void setData(String s) {
        data = s.split("\n", -1);
    }

    public int getDataLineCount() {
        return data.length;
    }

    public String getDataLine(int i) {
        return data[i];
    }
}
