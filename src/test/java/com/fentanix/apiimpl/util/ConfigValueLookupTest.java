/*
 * Checks ConfigValueLookup against three sources in turn. It reads a properties file merged from
 * the classpath next to this class. A system property set by the test is returned, and a key with
 * no integer value falls back to the given default. Finally, getInt reads parameters passed in
 * through init. The cache is cleared after the merge and after the system property is removed, so
 * later lookups read the sources afresh.
 */
package com.fentanix.apiimpl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fentanix.api.constants.ConfigurationParameter;
import com.fentanix.api.util.ConfigurationParameters;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigValueLookupTest {

    @Test
    void readsMergedFileAndSystemPropertiesAndParameters() {
        System.setProperty("test.cvl.overridden", "from the system");
        try {
            ConfigValueLookup.mergeProperties("cvltest.properties", ConfigValueLookupTest.class);
            // Cleared after merging so that lookups below read the merged sources rather than any
            // value cached earlier.
            ConfigValueLookup.clearCache();

            assertEquals("from the file", ConfigValueLookup.getValue("test.cvl.fromFile", null));
            assertEquals("from the system", ConfigValueLookup.getValue("test.cvl.overridden", null));
            // No integer comes back for this key, so getValueAsInt returns the default 7.
            assertEquals(7, ConfigValueLookup.getValueAsInt("test.cvl.notANumber", 7));
        } finally {
            // Cleared in finally so that a failed assertion cannot leave the property set for
            // later tests in this JVM.
            System.clearProperty("test.cvl.overridden");
            ConfigValueLookup.clearCache();
        }

        Map map = new HashMap();
        // Session's default, so that later connections in this JVM fetch content as before
        map.put(ConfigurationParameter.CONTENT_GET_BLOCK_SIZE_KB, "1024");
        ConfigurationParameters parameters = new ConfigurationParameters();
        parameters.loadMap(map);
        // After init, getInt returns the 1024 given in the map rather than the default 7.
        ConfigValueLookup.init(parameters);
        assertEquals(1024, ConfigValueLookup.getInt(ConfigurationParameter.CONTENT_GET_BLOCK_SIZE_KB, 7));
    }
}
