package beldetia.marvin.util.text;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Locale helpers.
 */
public class LocaleUtil {

    /**
     * Returns the resource bundle for the locale, the default locale when
     * <CODE>locale</CODE> is null.
     */
    public static ResourceBundle getResourceBundle(String baseName, Locale locale) {
        // A missing bundle makes getBundle throw MissingResourceException.
        return ResourceBundle.getBundle(baseName,
                locale == null ? Locale.getDefault() : locale);
    }
}
