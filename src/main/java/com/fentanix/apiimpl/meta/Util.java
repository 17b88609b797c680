package com.fentanix.apiimpl.meta;

import com.fentanix.api.meta.ClassDescription;
import com.fentanix.apiimpl.util.ConfigValueLookup;

/** Class metadata helpers. */
public class Util {
    /** The setting that turns the client metadata cache off ("false"); it is on by default. */
    public static final String CMC_ENABLED = "FileNet.CMC.Enabled";

    public static final Util INSTANCE = new Util();

    private Util() {}

    /** Whether questions about the class description go to the client metadata cache. */
    public boolean isCacheEnabled(ClassDescription classDescription) {
        return ConfigValueLookup.getValueAsBoolean(CMC_ENABLED, true);
    }
}
