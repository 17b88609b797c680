package com.fentanix.apiimpl.transport;

/**
 * The answer to one content request: a ClientInputStream (carrying its continuation and total size),
 * null (validation passed) or an EngineRuntimeException.
 */
public class ContentResponse extends ObjectResponse {

    public ContentResponse(String correlationId, Object value) {
        super(correlationId, value);
    }
}
