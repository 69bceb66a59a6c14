package beldetia.struc;

/**
 * The multipage settings of a document; disabled by default.
 */
public class PageSettings {
    /**
     * Defaults: one page in a 1 by 1 grid, with size and margins 0 until set.
     */
    private boolean enabled = false;
    /**
     * Not checked against the page count.
     */
    private int selectedPage = 0;
    private int columns = 1, rows = 1;
    private double width, height;
    private double left, right, top, bottom;

    /**
     * Returns true when multipage is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Enables or disables multipage.
     */
    public void setEnabled(boolean b) {
        enabled = b;
    }

    /**
     * Returns the 0-based index of the selected page.
     */
    public int getSelectedPage() {
        return selectedPage;
    }

    /**
     * Sets the 0-based index of the selected page.
     */
    public void setSelectedPage(int p) {
        selectedPage = p;
    }

    /**
     * Returns the number of page columns.
     */
    public int getColumnCount() {
        return columns;
    }

    /**
     * Returns the number of page rows.
     */
    public int getRowCount() {
        return rows;
    }

    /**
     * Returns the width of a page.
     */
    public double getWidth() {
        return width;
    }

    /**
     * Returns the height of a page.
     */
    public double getHeight() {
        return height;
    }

    /**
     * Returns the left page margin.
     */
    public double getLeftMargin() {
        return left;
    }

    /**
     * Returns the right page margin.
     */
    public double getRightMargin() {
        return right;
    }

    /**
     * Returns the top page margin.
     */
    public double getTopMargin() {
        return top;
    }

    /**
     * Returns the bottom page margin.
     */
    public double getBottomMargin() {
        return bottom;
    }

    /**
     * Sets the grid of pages and the size of a page.
     */
    public void setPages(int columns, int rows, double width, double height) {
        // No checks are made. The page count is columns times rows, so a 2 by 3 grid gives 6
        // pages.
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
