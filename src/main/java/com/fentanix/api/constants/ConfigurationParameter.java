package com.fentanix.api.constants;

/**
 * A client configuration parameter: its property name and the type of its value.
 */
public enum ConfigurationParameter {

    /** Size in KB of each block GetContent fetches. */
    CONTENT_GET_BLOCK_SIZE_KB("FileNet.Content.GetBlockSizeKB", Integer.class);

    private final String stringValue;

    private final Class type;

    private ConfigurationParameter(String stringValue, Class type) {
        this.stringValue = stringValue;
        this.type = type;
    }

    public String getStringValue() {
        return stringValue;
    }

    /**
     * The parameter whose name is the given key, in any case, or null.
     */
    public static ConfigurationParameter getInstance(Object key) {
        for (ConfigurationParameter p : values()) {
            // String.valueOf turns a null key into the text "null", which matches no name, so a
            // null key gives null.
            if (p.stringValue.equalsIgnoreCase(String.valueOf(key))) {
                return p;
            }
        }
        return null;
    }

    /**
     * The value of this parameter's type for the given one, or null when it has none.
     */
    public Object toValue(Object value) {
        // A value already of the type comes back as it is; otherwise its trimmed text is parsed,
        // so " 16 " gives Integer 16.
        if (type.isInstance(value)) {
            return value;
        }
        try {
            String s = String.valueOf(value).trim();
            // Any type other than Integer or Long parses as Boolean, which never throws: only
            // "true" in any case gives true.
            return type == Integer.class ? Integer.valueOf(s) : type == Long.class ? Long.valueOf(s)
                    : Boolean.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
