package com.fentanix.apiimpl.wsi.serialization.operation;

import com.fentanix.apiimpl.transport.GetContentResponse;
import com.fentanix.apiimpl.wsi.serialization.Serialization;

/** GetContentResponse: the content chunks (as attachments) or errors, written and read field by field. */
public class GetContentResponseSerialization extends Serialization
{
    public static final GetContentResponseSerialization INSTANCE = new GetContentResponseSerialization();

    private GetContentResponseSerialization()
    {
        super(GetContentResponse.class);
    }
}
