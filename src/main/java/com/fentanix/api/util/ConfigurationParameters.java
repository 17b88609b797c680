package com.fentanix.api.util;

import com.fentanix.api.constants.ConfigurationParameter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A set of configuration parameters, each value typed as its parameter says.
 */
public class ConfigurationParameters {

    private final Map values = new HashMap();

    public Object getParameter(ConfigurationParameter parameter) {
        return values.get(parameter);
    }

    /**
     * Loads the entries whose key is a parameter or a parameter's name (in any case), converting String values to the
     * parameter's type; an entry whose value doesn't convert is left out.
     */
    public void loadMap(Map map) {
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            ConfigurationParameter parameter = entry.getKey() instanceof ConfigurationParameter
                    ? (ConfigurationParameter) entry.getKey() : ConfigurationParameter.getInstance(entry.getKey());
            if (parameter != null) {
                Object value = parameter.toValue(entry.getValue());
                if (value != null) {
                    values.put(parameter, value);
                }
            }
        }
    }

    public void setParameters(ConfigurationParameters parameters) {
        values.putAll(parameters.values);
    }
}
