package com.fentanix.apiimpl.wsi.serialization.operation;

import com.fentanix.apiimpl.transport.GetObjectResponse;
import com.fentanix.apiimpl.wsi.serialization.Serialization;

/** GetObjectsResponse: the objects, property values or errors, written and read field by field. */
public class GetObjectsResponseSerialization extends Serialization
{
    public static final GetObjectsResponseSerialization INSTANCE = new GetObjectsResponseSerialization();

    private GetObjectsResponseSerialization()
    {
        super(GetObjectResponse.class);
    }
}
