/*
 * Switches the user context locale to French, checks that the import-option text still formats in
 * English with its argument filled in, and restores the previous locale afterwards.
 */
package com.fentanix.apiimpl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fentanix.api.util.UserContext;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class LocalizableTextTest {

    @Test
    void formatsItsEnglishTextWhenNoBundleHasIt() {
        Locale locale = UserContext.get().getLocale();
        UserContext.get().setLocale(Locale.FRENCH);
        try {
            assertEquals("Import option Overwrite is set",
                    LocalizableText.IMEX_IMPORT_OPTION_SET.toString(new Object[] { "Overwrite" }));
        } finally {
            // Restored in finally, otherwise the user context would stay French for every later
            // test.
            UserContext.get().setLocale(locale);
        }
    }
}
