package com.fentanix.apiimpl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fentanix.api.util.UserContext;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class LocalizableTextTest {

    @Test
    void formatsItsEnglishTextWhenNoBundleHasIt() {
        UserContext.get().setLocale(Locale.FRENCH);
        assertEquals("Import option Overwrite is set",
                LocalizableText.IMEX_IMPORT_OPTION_SET.toString(new Object[] { "Overwrite" }));
        assertEquals("IMEX_IMPORT_OPTION_SET", LocalizableText.getLocalizableText("IMEX_IMPORT_OPTION_SET").getKey());
    }
}
