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
        ConfigValueLookup.mergeProperties("cvltest.properties", ConfigValueLookupTest.class);
        ConfigValueLookup.clearCache();

        assertEquals("from the file", ConfigValueLookup.getValue("test.cvl.fromFile", null));
        assertEquals("from the system", ConfigValueLookup.getValue("test.cvl.overridden", null));
        assertEquals(7, ConfigValueLookup.getValueAsInt("test.cvl.notANumber", 7));

        Map map = new HashMap();
        map.put(ConfigurationParameter.CONTENT_GET_BLOCK_SIZE_KB, "16");
        ConfigurationParameters parameters = new ConfigurationParameters();
        parameters.loadMap(map);
        ConfigValueLookup.init(parameters);
        assertEquals(16, ConfigValueLookup.getInt(ConfigurationParameter.CONTENT_GET_BLOCK_SIZE_KB, 1024));
    }
}
