package com.fentanix.apiimpl.wsi.serialization.operation;

import com.fentanix.apiimpl.transport.GetContentRequest;
import com.fentanix.apiimpl.wsi.serialization.Serialization;

/** GetContentRequest: the content requests, written and read field by field. */
public class GetContentRequestSerialization extends Serialization
{
    public static final GetContentRequestSerialization INSTANCE = new GetContentRequestSerialization();

    private GetContentRequestSerialization()
    {
        super(GetContentRequest.class);
    }
}
