package com.fentanix.apiimpl.core;

import com.fentanix.api.core.ObjectReference;

/**
 * Identifies an object to the engine: its class identity and, for independent objects, its object identity
 * (an Id, a name or a path).
 */
public abstract class ObjectReferenceBase implements ObjectReference {
    private static final long serialVersionUID = 1L;

    private final String classIdentity;
    private final String objectIdentity;

    protected ObjectReferenceBase(String classIdentity, String objectIdentity) {
        this.classIdentity = classIdentity;
        this.objectIdentity = objectIdentity;
    }

    public String getClassIdentity() {
        return classIdentity;
    }

    public String getObjectIdentity() {
        return objectIdentity;
    }

    /** The object store the object lives in, or null for objects outside object stores. */
    public GlobalIdentity getObjectStoreReference() {
        return null;
    }

    public String toString() {
        return classIdentity + "(" + objectIdentity + ")";
    }
}
