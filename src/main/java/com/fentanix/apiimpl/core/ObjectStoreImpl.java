/*
 * Object store whose getObject hands lookup by class identity and Id to DispatchEntries, passing
 * this store as the scope to search.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.util.Id;

/** An object store; its reference is a GlobalIdentity. */
public class ObjectStoreImpl extends IndependentlyPersistableObjectImpl implements ObjectStore {
    private static final long serialVersionUID = 1L;

    public IndependentObject getObject(String classIdentity, Id objectId) {
        return DispatchEntries.getObject(this, classIdentity, objectId);
    }
}
