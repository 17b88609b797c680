package com.fentanix.apiimpl.wsi.serialization.operation;

import com.fentanix.apiimpl.transport.ExecuteChangesRequest;
import com.fentanix.apiimpl.wsi.serialization.Serialization;

/**
 * ExecuteChangesRequest: the change requests (actions, target, modified properties) and refresh, written and read
 * field by field.
 */
public class ExecuteChangesRequestSerialization extends Serialization
{
    public static final ExecuteChangesRequestSerialization INSTANCE = new ExecuteChangesRequestSerialization();

    private ExecuteChangesRequestSerialization()
    {
        super(ExecuteChangesRequest.class);
    }
}
