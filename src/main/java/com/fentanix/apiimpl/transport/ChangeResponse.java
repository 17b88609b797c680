package com.fentanix.apiimpl.transport;

/** The refreshed object (an EngineObjectImpl) for one change request. */
public class ChangeResponse {
    public String correlationId;
    public Object value;

    public ChangeResponse(String correlationId, Object value) {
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
