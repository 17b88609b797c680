package com.fentanix.apiimpl.wsi.serialization.operation;

import com.fentanix.apiimpl.transport.GetObjectRequest;
import com.fentanix.apiimpl.wsi.serialization.Serialization;

/** GetObjectsRequest: the object requests (reference, filter, continuation), written and read field by field. */
public class GetObjectsRequestSerialization extends Serialization
{
    public static final GetObjectsRequestSerialization INSTANCE = new GetObjectsRequestSerialization();

    private GetObjectsRequestSerialization()
    {
        super(GetObjectRequest.class);
    }
}
