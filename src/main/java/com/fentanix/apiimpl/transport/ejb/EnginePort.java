/*
 * Declares the engine's operations as one interface: fetching objects, applying changes, running
 * searches, reading content and reading search metadata. Each takes the caller's ClientCallContext
 * plus a request and returns a response of the matching type.
 */
package com.fentanix.apiimpl.transport.ejb;

import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.ExecuteChangesRequest;
import com.fentanix.apiimpl.transport.ExecuteChangesResponse;
import com.fentanix.apiimpl.transport.GetContentRequest;
import com.fentanix.apiimpl.transport.GetContentResponse;
import com.fentanix.apiimpl.transport.GetObjectRequest;
import com.fentanix.apiimpl.transport.GetObjectResponse;
import com.fentanix.apiimpl.transport.MetadataSearchRequest;
import com.fentanix.apiimpl.transport.MetadataSearchResponse;
import com.fentanix.apiimpl.transport.SearchRequest;
import com.fentanix.apiimpl.transport.SearchResponse;

/**
 * The engine's five operations, as the engine-side request handling calls them (the engine is bound in the naming
 * context under ServerHelperNst.ENGINE_JNDI_NAME).
 */
public interface EnginePort {

    /**
     * Every operation declares Exception, so callers must handle any checked failure an
     * implementation raises rather than a narrower type.
     */
    GetObjectResponse getObjects(ClientCallContext ccc, GetObjectRequest request) throws Exception;

    ExecuteChangesResponse executeChanges(ClientCallContext ccc, ExecuteChangesRequest request) throws Exception;

    SearchResponse executeSearch(ClientCallContext ccc, SearchRequest request) throws Exception;

    GetContentResponse getContent(ClientCallContext ccc, GetContentRequest request) throws Exception;

    MetadataSearchResponse getSearchMetadata(ClientCallContext ccc, MetadataSearchRequest request) throws Exception;
}
