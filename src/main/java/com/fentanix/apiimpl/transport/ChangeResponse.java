package com.fentanix.apiimpl.transport;

/** The refreshed object (an EngineObjectImpl) for one change request. */
public class ChangeResponse extends ObjectResponse {

    public ChangeResponse(String correlationId, Object value) {
        super(correlationId, value);
    }
}
