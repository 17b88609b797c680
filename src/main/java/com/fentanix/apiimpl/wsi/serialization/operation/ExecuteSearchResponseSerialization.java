package com.fentanix.apiimpl.wsi.serialization.operation;

import com.fentanix.apiimpl.transport.SearchResponse;
import com.fentanix.apiimpl.wsi.serialization.Serialization;

/** ExecuteSearchResponse: one page of rows or objects, with its continuation, written and read field by field. */
public class ExecuteSearchResponseSerialization extends Serialization
{
    public static final ExecuteSearchResponseSerialization INSTANCE = new ExecuteSearchResponseSerialization();

    private ExecuteSearchResponseSerialization()
    {
        super(SearchResponse.class);
    }
}
