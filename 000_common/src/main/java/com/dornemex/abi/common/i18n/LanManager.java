/*
 * Wraps a locale to report writing direction and to look up texts in ResourceBundles. When the
 * bundle or the key is missing, the caller's default text is returned.
 */
package com.dornemex.abi.common.i18n;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The language of a context: its locale, its writing direction and its texts from the resource
 * bundles.
 */
public class LanManager {

    /**
     * Compared with the locale's language code only, so any country variant such as ar_EG counts
     * as right-to-left.
     */
    private static final List<String> RTL_LANGUAGES = Arrays.asList("ar", "he", "iw", "fa", "ur");

    private final Locale locale;

    public LanManager(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public boolean isRTL() {
        return RTL_LANGUAGES.contains(locale.getLanguage());
    }

    /**
     * The text of the key in the bundle at resourcesPath for this locale, else the default text.
     */
    public String getLangMessage(String key, String resourcesPath, String defaultMessage) {
        try {
            // getBundle resolves candidate bundles from the specific locale down to the base
            // bundle, and containsKey also searches parent bundles. A key missing from a regional
            // file can therefore come from a more general one.
            ResourceBundle bundle = ResourceBundle.getBundle(resourcesPath, locale);
            if (bundle.containsKey(key)) {
                return bundle.getString(key);
            }
        } catch (MissingResourceException e) {
            // no bundle: the default text
        }
        return defaultMessage;
    }
}
