package com.fentanix.apiimpl.util;

import com.fentanix.apiimpl.core.ObjectReferenceBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * The stream Streamable values read themselves from, as DelegateOutputStream wrote them.
 */
public class DelegateInputStream extends ObjectInputStream {

    public DelegateInputStream(InputStream in) throws IOException {
        super(in);
    }

    /**
     * Reads a value with its type tag.
     */
    public Object getObject() throws IOException, ClassNotFoundException {
        readShort();
        return readObject();
    }

    public ObjectReferenceBase getObjectReference() throws IOException, ClassNotFoundException {
        return (ObjectReferenceBase) readObject();
    }
}
