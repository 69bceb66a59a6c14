package beldetia.struc.graphics;

/**
 * A font: family, style (0 plain, 1 bold, 2 italic, 3 bold italic) and size.
 */
public class MFont {
    private String family;
    /**
     * The bits combine: 1 is bold and 2 is italic, so 3 = 1|2 is bold italic.
     */
    private int style;
    private double size;

    /**
     * Creates the font.
     */
    public MFont(String family, int style, double size) {
        this.family = family;
        this.style = style;
        this.size = size;
    }

    /**
     * Returns the family.
     */
    public String getFamily() {
        return family;
    }

    /**
     * Returns the style: 0 plain, 1 bold, 2 italic, 3 bold italic.
     */
    public int getStyle() {
        return style;
    }

    /**
     * Returns the size.
     */
    public double getSizeDouble() {
        return size;
    }
}
