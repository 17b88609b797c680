package com.fentanix.apiimpl.wsi.serialization.operation;

import com.fentanix.apiimpl.transport.MetadataSearchRequest;
import com.fentanix.apiimpl.wsi.serialization.Serialization;

/** GetSearchMetadataRequest: scope, class names and filter, written and read field by field. */
public class GetSearchMetadataRequestSerialization extends Serialization
{
    public static final GetSearchMetadataRequestSerialization INSTANCE = new GetSearchMetadataRequestSerialization();

    private GetSearchMetadataRequestSerialization()
    {
        super(MetadataSearchRequest.class);
    }
}
