package com.fentanix.apiimpl.transport;

import com.fentanix.apiimpl.core.ObjectReferenceBase;

/** One chunk of content to get: from the element with the given sequence number or index of the source object. */
public class ContentRequest {
    public ObjectReferenceBase source;
    public Boolean cacheAllowed;
    public String correlationId;
    public Integer elementSequenceNumber;
    public Integer itemIndex;
    public Long startOffset;
    public Integer maxBytes;
    /** Continuation of a chunked transfer, or null for the first chunk. */
    public String continueFrom;

    public ContentRequest(ObjectReferenceBase source, Boolean cacheAllowed, String correlationId,
            Integer elementSequenceNumber, Integer itemIndex, Long startOffset, Integer maxBytes, String continueFrom) {
        this.source = source;
        this.cacheAllowed = cacheAllowed;
        this.correlationId = correlationId;
        this.elementSequenceNumber = elementSequenceNumber;
        this.itemIndex = itemIndex;
        this.startOffset = startOffset;
        this.maxBytes = maxBytes;
        this.continueFrom = continueFrom;
    }

    public String toString() {
        return String.valueOf(source);
    }
}
