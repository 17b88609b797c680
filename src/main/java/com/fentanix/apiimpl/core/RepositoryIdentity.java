package com.fentanix.apiimpl.core;

import com.fentanix.api.util.Id;

/** Identifies an object of an object store. */
public class RepositoryIdentity extends ObjectReferenceBase {
    private static final long serialVersionUID = 1L;

    private final GlobalIdentity objectStore;

    public RepositoryIdentity(String classIdentity, GlobalIdentity objectStore, String objectIdentity) {
        super(classIdentity, objectIdentity);
        this.objectStore = objectStore;
    }

    public GlobalIdentity getObjectStoreReference() {
        return objectStore;
    }

    /** The object identity as an Id, or null if it is a name or a path. */
    public Id getObjectId() {
        String s = getObjectIdentity();
        return Id.isId(s) ? new Id(s) : null;
    }

    public String toString() {
        return objectStore + "/" + super.toString();
    }
}
