package com.fentanix.api.action;

import com.fentanix.api.property.Properties;

/** Raises a custom event of the given class with the given properties on the object. */
public class RaiseEvent extends PendingAction {
    private final Properties properties;
    private final String className;

    public RaiseEvent(Properties properties, String className) {
        this.properties = properties;
        this.className = className;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getClassName() {
        return className;
    }
}
