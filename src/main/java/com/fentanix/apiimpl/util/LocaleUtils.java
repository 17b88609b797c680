package com.fentanix.apiimpl.util;

import java.util.Locale;

/**
 * Conversions between Locales and their string forms.
 */
public class LocaleUtils {

    /**
     * The xml:lang form of a locale, such as "en-US".
     */
    public static String toXmlLanguageTag(Locale locale) {
        return locale.toLanguageTag();
    }

    /**
     * The locale of an xml:lang string such as "en-US".
     */
    public static Locale fromString(String s) {
        return Locale.forLanguageTag(s);
    }
}
