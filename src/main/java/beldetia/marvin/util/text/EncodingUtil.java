package beldetia.marvin.util.text;

/**
 * Text encoding helpers.
 */
public class EncodingUtil {

    /**
     * Returns the string with every character above 0x7f written as
     * <CODE>\\uXXXX</CODE>; <CODE>flags</CODE> 0 asks for nothing more.
     */
    public static String escape(String s, int flags) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 0x7f) {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                sb.append("0000".substring(hex.length()));
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
