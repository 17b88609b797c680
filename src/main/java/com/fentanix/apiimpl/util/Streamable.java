package com.fentanix.apiimpl.util;

import com.fentanix.api.core.Connection;

import java.io.IOException;

/**
 * A value that writes itself to a DelegateOutputStream and reads itself back from a DelegateInputStream.
 */
public interface Streamable {

    /**
     * The type tag written before the value.
     */
    short getStreamType();

    void putStreamValue(DelegateOutputStream s) throws IOException;

    void deserializeValue(DelegateInputStream s, Connection connection) throws IOException, ClassNotFoundException;
}
