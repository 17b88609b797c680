package com.fentanix.apiimpl.transport;

/**
 * The answer to one request of a batch: its correlation Id and its value (for an object request an EngineObjectImpl,
 * a PropertyImpl, null or an EngineRuntimeException).
 */
public class ObjectResponse {
    public String correlationId;
    public Object value;

    public ObjectResponse(String correlationId, Object value) {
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
