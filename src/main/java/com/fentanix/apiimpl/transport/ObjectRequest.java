package com.fentanix.apiimpl.transport;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.ObjectReferenceBase;

/** One object (or, for an UnevaluatedPropertyValue source, one property value) to fetch. */
public class ObjectRequest {
    public ObjectReferenceBase source;
    public PropertyFilter filter;
    public Boolean cacheAllowed;
    public String correlationId;
    public Integer maxElements;
    /** Continuation of a paged property value, or null. */
    public String continueFrom;

    public ObjectRequest(ObjectReferenceBase source, PropertyFilter filter, Boolean cacheAllowed,
            String correlationId, Integer maxElements, String continueFrom) {
        this.source = source;
        this.filter = filter;
        this.cacheAllowed = cacheAllowed;
        this.correlationId = correlationId;
        this.maxElements = maxElements;
        this.continueFrom = continueFrom;
    }

    public String toString() {
        return String.valueOf(source);
    }
}
