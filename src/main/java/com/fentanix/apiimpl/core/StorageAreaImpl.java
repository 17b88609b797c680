/*
 * Storage area that answers get_Id with getObjectId() and passes content validation to the session
 * found for its connection.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.ContentValidationRequest;
import com.fentanix.api.admin.StorageArea;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SessionLocator;

public class StorageAreaImpl extends IndependentlyPersistableObjectImpl implements StorageArea {
    private static final long serialVersionUID = 1L;

    public Id get_Id() {
        return getObjectId();
    }

    /** Has the engine validate content elements; per request, its error or null. */
    public EngineRuntimeException[] validateContent(ContentValidationRequest[] requests) {
        // The same connection locates the session and is also cast to ConnectionImpl as an
        // argument, so any other Connection type fails with ClassCastException.
        return SessionLocator.getSession(getConnection()).validateContent((ConnectionImpl)getConnection(), null,
                requests);
    }
}
