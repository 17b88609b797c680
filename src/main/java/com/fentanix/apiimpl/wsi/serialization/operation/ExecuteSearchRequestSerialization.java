package com.fentanix.apiimpl.wsi.serialization.operation;

import com.fentanix.apiimpl.transport.SearchRequest;
import com.fentanix.apiimpl.wsi.serialization.Serialization;

/** ExecuteSearchRequest: mode, search, scope, page size and continuation, written and read field by field. */
public class ExecuteSearchRequestSerialization extends Serialization
{
    public static final ExecuteSearchRequestSerialization INSTANCE = new ExecuteSearchRequestSerialization();

    private ExecuteSearchRequestSerialization()
    {
        super(SearchRequest.class);
    }
}
