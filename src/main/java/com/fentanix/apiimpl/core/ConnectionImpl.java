package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.ConfigurationParameter;
import com.fentanix.api.core.Connection;
import com.fentanix.apiimpl.util.ConfigValueLookup;

import java.io.Serializable;

/** A connection to the engine at a URI. */
public class ConnectionImpl implements Connection, Serializable {
    private static final long serialVersionUID = 1L;

    private final String uri;

    public ConnectionImpl(String uri) {
        this.uri = uri;
    }

    public String getURI() {
        return uri;
    }

    /** Client connections never take part in a container transaction. */
    public boolean participatesInTransaction() {
        return false;
    }

    /** The value of a configuration parameter for this connection: the client configuration's. */
    public Object getParameter(ConfigurationParameter parameter) {
        return ConfigValueLookup.getParameter(parameter);
    }

    public String toString() {
        return uri;
    }
}
