package com.fentanix.apiimpl.util;

import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * The stream Streamable values write themselves to; object references and engine objects travel as serialized
 * objects.
 */
public class DelegateOutputStream extends ObjectOutputStream {

    public DelegateOutputStream(OutputStream out) throws IOException {
        super(out);
    }

    public void putObjectReference(ObjectReferenceBase reference) throws IOException {
        writeObject(reference);
    }

    /**
     * Writes an engine object, or null; the caller has written its type tag.
     */
    public void putEngineObject(EngineObjectImpl object) throws IOException {
        writeObject(object);
    }
}
