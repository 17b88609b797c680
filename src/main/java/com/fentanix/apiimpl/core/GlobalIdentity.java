package com.fentanix.apiimpl.core;

/** Identifies an object outside object stores (a domain, an object store, an add-on...). */
public class GlobalIdentity extends ObjectReferenceBase {
    private static final long serialVersionUID = 1L;

    public GlobalIdentity(String classIdentity, String objectIdentity) {
        super(classIdentity, objectIdentity);
    }
}
