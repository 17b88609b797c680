package com.fentanix.apiimpl.core;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.property.PropertyFilter;

/** One object of a batch fetch or save, with its filter and, after the call, its error if it failed. */
public class BatchItemHandleImpl {
    private final IndependentlyPersistableObjectImpl object;
    private final PropertyFilter filter;
    private EngineRuntimeException exception;

    public BatchItemHandleImpl(IndependentlyPersistableObjectImpl object, PropertyFilter filter) {
        this.object = object;
        this.filter = filter;
    }

    public IndependentlyPersistableObject getObject() {
        return object;
    }

    public PropertyFilter getPropertyFilter() {
        return filter;
    }

    public EngineRuntimeException getException() {
        return exception;
    }

    public void setException(EngineRuntimeException exception) {
        this.exception = exception;
    }
}
