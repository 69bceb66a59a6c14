package beldetia.struc;

/**
 * The multipage settings of a document; disabled by default.
 */
public class PageSettings {
    private boolean enabled = false;
    private int selectedPage = 0;
    private int columns = 1, rows = 1;
    private double width, height;
    private double left, right, top, bottom;

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean b) { enabled = b; }
    /** Returns the 0-based index of the selected page. */
    public int getSelectedPage() { return selectedPage; }
    public void setSelectedPage(int p) { selectedPage = p; }
    public int getColumnCount() { return columns; }
    public int getRowCount() { return rows; }
    public double getWidth() { return width; }
    public double getHeight() { return height; }
    public double getLeftMargin() { return left; }
    public double getRightMargin() { return right; }
    public double getTopMargin() { return top; }
    public double getBottomMargin() { return bottom; }

    /**
     * Sets the grid of pages and the size of a page.
     */
    public void setPages(int columns, int rows, double width, double height) {
        this.columns = columns;
        this.rows = rows;
        this.width = width;
        this.height = height;
    }

    /**
     * Sets the page margins.
     */
    public void setMargins(double left, double right, double top, double bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }
}
