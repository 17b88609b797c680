package com.fentanix.api.core;

import com.fentanix.api.property.Properties;

/** An object of the engine, independent or dependent. */
public interface EngineObject {
    Properties getProperties();
    Connection getConnection();
    String getClassName();
}
