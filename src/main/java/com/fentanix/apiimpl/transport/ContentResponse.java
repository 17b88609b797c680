package com.fentanix.apiimpl.transport;

/**
 * The answer to one content request: a ClientInputStream (carrying its continuation and total size),
 * null (validation passed) or an EngineRuntimeException.
 */
public class ContentResponse {
    public String correlationId;
    public Object value;

    public ContentResponse(String correlationId, Object value) {
        this.correlationId = correlationId;
        this.value = value;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public Object getValue() {
        return value;
    }
}
