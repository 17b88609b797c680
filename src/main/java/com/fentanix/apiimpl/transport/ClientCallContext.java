package com.fentanix.apiimpl.transport;

import java.io.Serializable;
import java.util.HashMap;

/** Named values about the caller that travel with a call to the engine (locale, client version, thread id...). */
public class ClientCallContext {
    /** The parameters by name. */
    public final HashMap<String, Serializable> params = new HashMap<String, Serializable>();

    /** Sets a parameter; a null value removes it. */
    public void putParam(String name, Serializable value) {
        if (value == null) {
            params.remove(name);
        } else {
            params.put(name, value);
        }
    }

    public String toString() {
        return params.toString();
    }
}
