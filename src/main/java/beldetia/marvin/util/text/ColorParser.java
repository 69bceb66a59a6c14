package beldetia.marvin.util.text;

/**
 * Colour text helpers.
 */
public class ColorParser {

    /**
     * Returns the colour as <CODE>#rrggbb</CODE>.
     */
    public static String toString(int rgb) {
        // The mask drops alpha. Padding gives six digits: 0xff becomes "#0000ff".
        String hex = Integer.toHexString(rgb & 0xffffff);
        return "#" + "000000".substring(hex.length()) + hex;
    }
}
