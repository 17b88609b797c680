/*
 * Binds MetadataSearchResponse to the shared Serialization base through one shared instance, and
 * the base class, given that class, does all the reading and writing.
 */
package com.fentanix.apiimpl.wsi.serialization.operation;

import com.fentanix.apiimpl.transport.MetadataSearchResponse;
import com.fentanix.apiimpl.wsi.serialization.Serialization;

/** GetSearchMetadataResponse: the class descriptions, written and read field by field. */
public class GetSearchMetadataResponseSerialization extends Serialization
{
    public static final GetSearchMetadataResponseSerialization INSTANCE = new GetSearchMetadataResponseSerialization();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private GetSearchMetadataResponseSerialization()
    {
        super(MetadataSearchResponse.class);
    }
}
