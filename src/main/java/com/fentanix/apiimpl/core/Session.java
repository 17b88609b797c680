/*
 * Client-side base for calls to the content engine server: subclasses implement the five abstract
 * transport calls, and this class builds the requests and interprets the answers around them.
 * Public methods turn API-level arguments into batched request objects, send them through private
 * call* wrappers, and map each response onto the caller's objects or throw an
 * EngineRuntimeException. Batch items are tagged with correlation ids made from their array index
 * ("0", "1", ...), and responses are matched back by that id rather than by position. The call*
 * wrappers add call tracing and exception conversion only when tracing is on. Most public
 * overloads fill in defaults and then delegate to a small set of core methods.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.action.PendingAction;
import com.fentanix.api.action.Update;
import com.fentanix.api.admin.ContentValidationRequest;
import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.constants.ConfigurationParameter;
import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.collection.RepositoryRowCollectionImpl;
import com.fentanix.apiimpl.constants.SearchMode;
import com.fentanix.apiimpl.property.ClientInputStream;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.UnevaluatedPropertyValue;
import com.fentanix.apiimpl.query.PrincipalSearch;
import com.fentanix.apiimpl.query.Search;
import com.fentanix.apiimpl.query.SearchContext;
import com.fentanix.apiimpl.query.SearchObjectPaging;
import com.fentanix.apiimpl.query.SearchRowPaging;
import com.fentanix.apiimpl.query.SearchScope;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.transport.ChangeResponse;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.ContentRequest;
import com.fentanix.apiimpl.transport.ContentResponse;
import com.fentanix.apiimpl.transport.ExecuteChangesRequest;
import com.fentanix.apiimpl.transport.ExecuteChangesResponse;
import com.fentanix.apiimpl.transport.GetContentRequest;
import com.fentanix.apiimpl.transport.GetContentResponse;
import com.fentanix.apiimpl.transport.GetObjectRequest;
import com.fentanix.apiimpl.transport.GetObjectResponse;
import com.fentanix.apiimpl.transport.MetadataSearchRequest;
import com.fentanix.apiimpl.transport.MetadataSearchResponse;
import com.fentanix.apiimpl.transport.ObjectRequest;
import com.fentanix.apiimpl.transport.ObjectResponse;
import com.fentanix.apiimpl.transport.SearchRequest;
import com.fentanix.apiimpl.transport.SearchResponse;
import com.fentanix.apiimpl.transport.TransportLogger;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.J2EEUtil;
import com.fentanix.apiimpl.util.SubSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.security.auth.Subject;

public abstract class Session
{
    /**
     * Block size for content downloads in bytes, from the configured kilobyte value (default 1024)
     * times 1024, so the default is 1024 * 1024 = 1048576 bytes. It is computed when each instance
     * is built, and getContentStream falls back to it when a connection supplies no usable
     * override.
     */
    protected final Integer MAX_GET_CONTENT_BYTES = new Integer(ConfigValueLookup.getInt(ConfigurationParameter.CONTENT_GET_BLOCK_SIZE_KB, 1024) * 1024);

    /**
     * One logger shared by all sessions; every call* wrapper checks it to decide whether to trace.
     */
    private static final TransportLogger logger = TransportLogger.getLogger(Session.class, SubSystem.API);

    /**
     * Subclass hook that performs the real object fetch; code in this class reaches it only
     * through callGetObjects.
     */
    public abstract GetObjectResponse getObjects(
        ConnectionImpl conn,
        GetObjectRequest request,
        ClientCallContext optionalClientCallContext);
    /**
     * Subclass hook for content download; contentSize is passed through unchanged, and
     * validateContent passes null for it.
     */
    public abstract GetContentResponse getContent(
        ConnectionImpl conn,
        GetContentRequest request,
        Long contentSize,
        ClientCallContext optionalClientCallContext);
    /**
     * Subclass hook for saving changes; uploadHandles holds whatever getContentToUpload collected
     * for the batch, possibly nothing.
     */
    public abstract ExecuteChangesResponse executeChanges(
        ConnectionImpl conn,
        ExecuteChangesRequest request,
        ArrayList uploadHandles,
        ClientCallContext optionalClientCallContext);
    /**
     * Subclass hook for row and object searches, reached through callExecuteSearch from both
     * fetchRows and fetchObjects.
     */
    public abstract SearchResponse executeSearch(
        ConnectionImpl conn,
        SearchRequest request,
        ClientCallContext optionalClientCallContext);
    /**
     * Subclass hook for class description lookups, reached through callGetSearchMetadata.
     */
    public abstract MetadataSearchResponse getSearchMetadata(
        ConnectionImpl conn,
        MetadataSearchRequest request,
        ClientCallContext optionalClientCallContext);

    /**
     * Wraps getObjects with optional tracing; the other four call* wrappers follow the same
     * pattern, each with its own label.
     */
    private GetObjectResponse callGetObjects(
        ConnectionImpl conn, 
        GetObjectRequest request, 
        ClientCallContext optionalClientCallContext)
    {
        // The tracing check comes first, so the untraced path does no timing or logging and lets
        // exceptions propagate exactly as the subclass threw them.
        if (!logger.isCallTraceEnabled()){
            return getObjects(conn, request, optionalClientCallContext);
        }
        
        // Each trace label is padded with spaces to 17 characters, the length of
        // "getSearchMetadata", so trace lines from different calls line up.
        logger.traceRequest(optionalClientCallContext, "getObjects       ", request);
        // The start time taken here is passed to both the response and the exception trace so each
        // can report the elapsed time.
        long start = TimerMeasurement.getMillis();
        try{
            GetObjectResponse response = getObjects(conn, request, optionalClientCallContext);
            logger.traceResponse(optionalClientCallContext, "getObjects       ", response, start);
            return response;
        }catch(Throwable th){
            logger.traceException("getObjects       ", th, start);
            // evaluate either returns an unchecked exception to throw here or throws an Error
            // itself, so nothing can fall through past this line.
            throw evaluate(th);
        }
    }
    
    private GetContentResponse callGetContent(
        ConnectionImpl conn, 
        GetContentRequest request, 
        Long contentSize,
        ClientCallContext optionalClientCallContext)
    {
        if (!logger.isCallTraceEnabled()){
            return getContent(conn, request, contentSize, optionalClientCallContext);
        }

        // Same trace-then-delegate sequence as callGetObjects, labelled for content downloads.
        logger.traceRequest(optionalClientCallContext, "getContent       ", request);
        long start = TimerMeasurement.getMillis();
        try{
            GetContentResponse response = getContent(conn, request, contentSize, optionalClientCallContext);
            logger.traceResponse(optionalClientCallContext, "getContent       ", response, start);
            return response;
        }catch(Throwable th){
            logger.traceException("getContent       ", th, start);
            throw evaluate(th);
        }
    }
    
    private ExecuteChangesResponse callExecuteChanges(
        ConnectionImpl conn,
        ExecuteChangesRequest request,
        ArrayList uploadHandles,
        ClientCallContext optionalClientCallContext)
    {
        if (!logger.isCallTraceEnabled()){
            return executeChanges(conn, request, uploadHandles, optionalClientCallContext);
        }
        
        // Same trace-then-delegate sequence, labelled for change execution; uploadHandles is
        // passed through unchanged.
        logger.traceRequest(optionalClientCallContext, "executeChanges   ", request);
        long start = TimerMeasurement.getMillis();
        try{
            ExecuteChangesResponse response = executeChanges(conn, request, uploadHandles, optionalClientCallContext);
            logger.traceResponse(optionalClientCallContext, "executeChanges   ", response, start);
            return response;
        }catch(Throwable th){
            logger.traceException("executeChanges   ", th, start);
            throw evaluate(th);
        }
    }
    
    private SearchResponse callExecuteSearch(
        ConnectionImpl conn,
        SearchRequest request,
        ClientCallContext optionalClientCallContext)
    {
        if (!logger.isCallTraceEnabled()){
            return executeSearch(conn, request, optionalClientCallContext);
        }

        // Same trace-then-delegate sequence, labelled for searches.
        logger.traceRequest(optionalClientCallContext, "executeSearch    ", request);
        long start = TimerMeasurement.getMillis();
        try{
            SearchResponse response = executeSearch(conn, request, optionalClientCallContext);
            logger.traceResponse(optionalClientCallContext, "executeSearch    ", response, start);
            return response;
        }catch(Throwable th){
            logger.traceException("executeSearch    ", th, start);
            throw evaluate(th);
        }
    }
    
    private MetadataSearchResponse callGetSearchMetadata(
        ConnectionImpl conn,
        MetadataSearchRequest request,
        ClientCallContext optionalClientCallContext)
    {
        if (!logger.isCallTraceEnabled()){
            return getSearchMetadata(conn, request, optionalClientCallContext);
        }
        
        // Same trace-then-delegate sequence, labelled for metadata searches.
        logger.traceRequest(optionalClientCallContext, "getSearchMetadata", request);
        long start = TimerMeasurement.getMillis();
        try{
            MetadataSearchResponse response = getSearchMetadata(conn, request, optionalClientCallContext);
            logger.traceResponse(optionalClientCallContext, "getSearchMetadata", response, start);
            return response;
        }catch(Throwable th){
            logger.traceException("getSearchMetadata", th, start);
            throw evaluate(th);
        }
    }

    /**
     * Converts any Throwable into something the call* wrappers can rethrow without a throws
     * clause. A RuntimeException comes back unchanged, so callers see the original object. An
     * Error is thrown from here and is never wrapped. Anything else, such as a checked exception,
     * is wrapped in an EngineRuntimeException with code E_UNEXPECTED_EXCEPTION. The
     * RuntimeException return type lets callers write "throw evaluate(th)".
     */
    private static RuntimeException evaluate(Throwable th)
    {
        if (th instanceof RuntimeException){
            return (RuntimeException)th;
        }
        if (th instanceof Error){
            throw (Error)th;
        }
        return new EngineRuntimeException(th, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
    }

    /**
     * Protected factory for a single object request, so subclasses can change how requests are
     * built; both executeGetObject and the batch getObjects build their requests through it.
     */
    protected ObjectRequest getObjectRequest(
        ObjectReferenceBase oa,
        String continueFrom,
        PropertyFilter filter,
        Integer maxElements,
        String correlationId)
    {
        return new ObjectRequest(oa, filter, true, correlationId, maxElements, continueFrom);
    }

    /**
     * Builds the client call context for an outbound call, including the
     * client thread id in the ctid parameter.
     * 
     * @param conn
     * @return client call context for outbound call
     */
    public ClientCallContext getClientCallContext(ConnectionImpl conn){
    	ClientCallContext ccc = new ClientCallContext();
    	UserContext uc = UserContext.get();
    	// Formats the locale as language, a hyphen, then country, for example "en-US"; a locale
    	// with no country gives "en-".
    	String locale = uc.getLocale().getLanguage() + '-' + uc.getLocale().getCountry();
    	ccc.putParam("loc", locale); 	// client locale

    	// The object model version 500 is repeated in the trace text below, so both must change
    	// together.
    	ccc.putParam("cliver", new Integer(500 )); // client object model version for guarding 			
    	
    	// The pintran flag is added only for a non-null connection that participates in a
    	// transaction; otherwise it is left out rather than sent as false.
    	if (conn != null && conn.participatesInTransaction()){
    		ccc.putParam("pintran", Boolean.TRUE); // does connection participate in a transaction?
    	}
    	
    	// The identity hash code of the current thread serves as the client thread id; it is sent
    	// as a string and is not guaranteed to be unique across threads.
    	int clientThreadId = System.identityHashCode(Thread.currentThread());
    	ccc.putParam("ctid", ""+clientThreadId);
    	
    	if (logger.isDetailTraceEnabled()){
    		logger.traceDetail("Client context prepared for server call; "
    				+ "Client-ThreadId="+clientThreadId 
    				+ " ClientVersion="+ 500
    				+ " Locale="+locale );
    	}
    	
    	return ccc;
    }
    /**
     * Construct a getobject request and pass control to the next layer.
     */
    protected ObjectResponse executeGetObject(
        ConnectionImpl conn,
        ObjectReferenceBase oa,
        String continueFrom,
        PropertyFilter filter,
        Integer maxElements)
    {
        // Wrap request in batch
        ObjectRequest or = getObjectRequest(oa, continueFrom, filter, maxElements, "1");
        // A single request goes out as a one-element batch whose correlation id is "1".
        GetObjectRequest args = new GetObjectRequest(new ObjectRequest[]{ or });

        // Execute & trip to the server
        GetObjectResponse resp = null;
        // No client call context is supplied here; the other call sites in this class also pass
        // null.
        resp = callGetObjects(conn, args, null);
        
        // Anything other than exactly one response is reported as null, and each caller turns that
        // into its own error code, for example getObject versus getProperty.
        if (resp == null 
            || resp.getBatch() == null
            || resp.getBatch().length != 1)
        {
            return null;
        }

        return resp.getBatch()[0];

    }

    public EngineObjectImpl getObject(
        ConnectionImpl conn,
        ObjectReferenceBase oa,
        PropertyFilter filter,
        Integer maxElements)
    {
        // A plain object fetch never resumes from a continuation point, so continueFrom is null.
        ObjectResponse resp = executeGetObject(conn, oa, null, filter, maxElements);
        
        // A missing batch entry and a response value of the wrong type both raise the same
        // TRANSPORT_EXPECTED_ENGINEOBJECT_RESPONSE error.
        if (resp==null){
            throw new EngineRuntimeException(ExceptionCode.TRANSPORT_EXPECTED_ENGINEOBJECT_RESPONSE, null);
        }
        Object val = resp.getValue();
        // Server-side failures come back as the response value and are rethrown as they are. A
        // successful result is marked as no longer fetch-less before it is returned.
        if (val instanceof EngineRuntimeException){
            throw (EngineRuntimeException)val;
        } else if (val instanceof EngineObjectImpl){
            ((EngineObjectImpl)val).setFetchLessObject(false);
            return (EngineObjectImpl)val;
        } else {
            throw new EngineRuntimeException(ExceptionCode.TRANSPORT_EXPECTED_ENGINEOBJECT_RESPONSE, null);
        }
    }

    /**
     * Fetches several objects in one round trip and copies each result into the object its handle
     * already holds. Per-item server errors are recorded on the handle. Transport-level mismatches
     * throw and abort the whole batch.
     */
    public void getObjects(
        ConnectionImpl conn,
        BatchItemHandleImpl[] batchItems)
    {
        // Maps each correlation id, the item's index as a string, to its handle, so responses can
        // be matched whatever order they arrive in.
        HashMap corMap = new HashMap(); // correlation map

        // Build batch request from items passed in by User.
        ObjectRequest[] batchRequests = new ObjectRequest[batchItems.length];
        for(int lp=0; lp<batchItems.length; lp++){
            BatchItemHandleImpl bihi = batchItems[lp];
            String key = Integer.toString(lp);
            corMap.put(key, bihi);

            // Every batch item must hold an IndependentObjectImpl; any other object type fails
            // this cast with ClassCastException.
            IndependentObjectImpl ipo = (IndependentObjectImpl)bihi.getObject();
            batchRequests[lp] = getObjectRequest(
                (ObjectReferenceBase)ipo.getObjectReference(),
                null,
                bihi.getPropertyFilter(),
                null,
                key);
        }
        
        // Execute &trip to the server
        GetObjectResponse resp = null;
        
        GetObjectRequest request = new GetObjectRequest(batchRequests);
        // The whole batch is sent in one call, with no filter-level maxElements or continuation
        // per item.
        resp = callGetObjects(conn, request, null);

        ObjectResponse[] batchResponse = resp != null
            ? resp.getBatch()
            : null;
            
        // A null or empty response batch is rejected. With an empty batchItems array this method
        // cannot succeed: an empty reply fails here, and any reply item has an id not found in the
        // empty map.
        if (batchResponse == null || batchResponse.length < 1){
            throw new EngineRuntimeException(ExceptionCode.TRANSPORT_MISSING_SERVER_RESPONSE, null);
        }
        
        for(int lp=0; lp<batchResponse.length; lp++){
            ObjectResponse response = batchResponse[lp];
            // Each response must carry a correlation id; the map lookup below depends on it.
            String id = response.getCorrelationId();
            if (id == null){
                throw new EngineRuntimeException(ExceptionCode.TRANSPORT_CORRELATION_ID_MISSING, null);
            }
            // Each entry is removed as it is matched, so a second response with the same id fails
            // as an invalid correlation id.
            BatchItemHandleImpl bihi = (BatchItemHandleImpl)corMap.remove(id);
            if (bihi == null){
                throw new EngineRuntimeException(ExceptionCode.TRANSPORT_INVALID_CORRELATION_ID, id);
            }

            Object val = response.getValue();
            // An error for one item is stored on its handle instead of being thrown, so the other
            // items in the batch are still processed.
            if (val instanceof EngineRuntimeException){
                bihi.setException((EngineRuntimeException)val);
            } else if (val instanceof EngineObjectImpl){
                // The fetched properties are moved into the caller's existing object, so
                // references the caller already holds see the new state.
                EngineObjectImpl eo = (EngineObjectImpl)bihi.getObject();
                
                ((EngineObjectImpl)val).setFetchLessObject(false);
                // move all of the properties from the newly fetched object into the current object
                eo.setObject((EngineObjectImpl)val);
                
            } else {
                // An unexpected value type aborts the loop; items handled earlier in the loop have
                // already been updated.
                throw new EngineRuntimeException(ExceptionCode.TRANSPORT_EXPECTED_ENGINEOBJECT_RESPONSE, null);
            }
        }
        // Leftover map entries mean the server skipped items. For example, with three items and
        // responses only for "0" and "2", the entry "1" remains and this throws.
        if (corMap.size() > 0){
            throw new EngineRuntimeException(ExceptionCode.TRANSPORT_MISSING_SERVER_RESPONSE, null);
        }
    }

    public PropertyImpl getProperty(
        ConnectionImpl conn,
        UnevaluatedPropertyValue up,
        String continueFrom,
        PropertyFilter filter,
        Integer maxElements)
    {
        // An UnevaluatedPropertyValue serves as the object reference for the fetch, and
        // continueFrom lets a caller resume a partly fetched property value.
        ObjectResponse resp = executeGetObject(conn, up, continueFrom, filter, maxElements);
        if (resp==null){
            // The error message carries the property name, which getObject cannot supply.
            throw new EngineRuntimeException(ExceptionCode.TRANSPORT_EXPECTED_PROPERTY_RESPONSE, up.getPropertyName());
        }
        Object val = resp.getValue();
        if (val instanceof EngineRuntimeException){
            throw (EngineRuntimeException)val;
        } else if (val instanceof PropertyImpl){
            // The fetched property matches the server state, so it is marked clean before it is
            // returned.
            PropertyImpl pi = (PropertyImpl)val;
            pi.setDirty(false);
            return pi;
        } else if (val == null){
            return null;
        } else {
            throw new EngineRuntimeException(ExceptionCode.TRANSPORT_EXPECTED_PROPERTY_RESPONSE, up.getPropertyName());
        }
    }

    /**
     * Packs one object's save into a ChangeRequest: the actions, the target reference, the refresh
     * filter, the modified properties, the correlation id and the object's update sequence number.
     */
    public ChangeRequest getChangeRequest(
        IndependentlyPersistableObjectImpl objToUpdate,
        PendingAction[] actions,
        PropertyFilter refreshFilter,
        String correlationId)
    {
        ChangeRequest cr = new ChangeRequest(
            actions,
            getExecuteChangesTargetSpecification(actions, objToUpdate),
            refreshFilter,
            objToUpdate.getModifiedProperties(),
            correlationId,
            objToUpdate.getUpdateSequenceNumber());
        return cr;
    }

    /**
     * Default target is the object's own reference, and the actions are ignored; because the
     * method is public and not final, subclasses may override it.
     */
    public ObjectReferenceBase getExecuteChangesTargetSpecification(
        PendingAction[] actions,
        IndependentlyPersistableObjectImpl objToUpdate)
    {
        return (ObjectReferenceBase)objToUpdate.getObjectReference();
    }

    public void getChangeRequests(
        BatchItemHandleImpl[] batchItems,
        ArrayList changeRequestTypes, 
        HashMap correlationMap,
        ArrayList uploadHandles)
    {
        // Fills the three caller-supplied collections together: change requests in batch order,
        // and correlation ids "0", "1", ... mapped to their handles.
        for(int lp=0; lp<batchItems.length; lp++){
            String corId = Integer.toString(lp);

            BatchItemHandleImpl item = batchItems[lp];
            IndependentlyPersistableObjectImpl ipo = (IndependentlyPersistableObjectImpl)item.getObject();
            // A null override means the object's own pending actions are used, with an implicit
            // Update added when the object is dirty but has no explicit actions.
            ChangeRequest changeRequest = getChangeRequest(ipo, getPendingActions(ipo, null), item.getPropertyFilter(), corId);
            // Runs after the change request exists, so an override can attach upload tokens to it
            // while adding content to uploadHandles.
            getContentToUpload(ipo, changeRequest, uploadHandles);

            changeRequestTypes.add(changeRequest);
            correlationMap.put(corId, item);
        }
    }
    
    /**
     * This method will be overridden by subclasses that need to supply content to be uploaded 
     * @param ipo the object that might have content to be uploaded
     * @param changeRequest the ChangeRequest to add upload tokens to for uploaded content
     * @param uploadHandles the list collecting content to be uploaded
     */
    public void getContentToUpload(
        IndependentlyPersistableObjectImpl ipo,
        ChangeRequest changeRequest,
        ArrayList uploadHandles)
    {
    }

    public void executeChanges(
        ConnectionImpl conn,
        RefreshMode refreshMode,
        BatchItemHandleImpl[] batchItems)
    {
        // These three collections are filled by getChangeRequests and then shared by the send step
        // and the response-matching step.
        HashMap correlationMap = new HashMap();
        ArrayList changeRequestList = new ArrayList();
        ArrayList uploadHandles = new ArrayList();
        getChangeRequests(batchItems, changeRequestList, correlationMap, uploadHandles);

        ChangeRequest[] args = (ChangeRequest[])changeRequestList.toArray(new ChangeRequest[0]);
        
            ExecuteChangesRequest ecr = new ExecuteChangesRequest(args);
            // Only RefreshMode.REFRESH asks for refreshed objects; any other value, null included,
            // sends refresh as false.
            boolean refresh = refreshMode == RefreshMode.REFRESH;
            ecr.setRefresh(refresh);

            // Without refresh, the response is not examined at all, even when it is null.
            ExecuteChangesResponse resp = callExecuteChanges(conn, ecr, uploadHandles, null);

            if (refresh)
            {
                ChangeResponse[] batch = resp!=null ? resp.getBatch() : null;
                // In refresh mode a null or empty response batch is treated as missing.
                if (batch == null || batch.length < 1){
                    throw new EngineRuntimeException(ExceptionCode.TRANSPORT_EXECUTE_CHG_MISSING_RESPONSE, null);
                }
    
                for(int lp=0; lp< batch.length; lp++){
                    String id = batch[lp].getCorrelationId();
                    // Matched entries are removed, so the loop below only sees items that got no
                    // refreshed response; a null id is reported as "null".
                    BatchItemHandleImpl bihi = (BatchItemHandleImpl)correlationMap.remove(id);
                    if (bihi == null){
                        throw new EngineRuntimeException(ExceptionCode.TRANSPORT_INVALID_CORRELATION_ID, id != null ? id : "null");
                    }
                    EngineObjectImpl beo = (EngineObjectImpl)bihi.getObject();
    
                    Object val = batch[lp].getValue();
                    // Every refreshed response must carry an EngineObjectImpl. Its properties
                    // replace those of the caller's object, and it is marked as no longer
                    // fetch-less.
                    if (! (val instanceof EngineObjectImpl)){
                        throw new EngineRuntimeException(ExceptionCode.TRANSPORT_EXECUTE_CHG_MISSING_RESPONSE, null);
    
                    } else {
                        ((EngineObjectImpl)val).setFetchLessObject(false);
                        // move all of the properties from the newly fetched object into the current object
                        beo.setObject((EngineObjectImpl)val);
                    }
                }
            }

            // Reset object state for the items still left in the correlation map
            Iterator iter = correlationMap.values().iterator();
            // In non-refresh mode this covers every item. In refresh mode it covers only items the
            // server returned no response for, because refreshed items already took the server
            // state.
            while(iter.hasNext()){
                BatchItemHandleImpl bihi = (BatchItemHandleImpl)iter.next();
                IndependentlyPersistableObjectImpl ipo = (IndependentlyPersistableObjectImpl)bihi.getObject();
                // Refreshed objects take their clean state from the server, so dirty flags are
                // cleared directly only when no refresh was requested.
                if (refreshMode != RefreshMode.REFRESH){
                    ipo.setDirty(false);
                }
                ipo.clearPendingActions();
                // if sequence check property is present, increment it after successful update
                if (ipo.getUpdateSequenceNumber() != null)
                {
                    // Keeps the client copy in step with the saved version; for example, a
                    // sequence number of 7 becomes 8. Objects without a sequence number are left
                    // alone.
                    ipo.setUpdateSequenceNumber(new Integer( ipo.getUpdateSequenceNumber().intValue() + 1));
                }
            }
       
    }

    public ClientInputStream getContentStream(
        ConnectionImpl conn,
        Subject fallbackSubject,    // if non-null, pushed for the duration of the call
	    ObjectReferenceBase source,
        Integer elementSequenceNumber,
        Integer itemIndex,
        Long startOffset,
	    Long contentSize,
        String continueFrom)
    {
        ContentResponse response = null;
        // Records whether this call pushed the fallback subject, so the finally block pops only
        // what was pushed here.
        boolean pushedSubject = false;
        try{
            if (fallbackSubject != null){
                UserContext.get().pushSubject(fallbackSubject);
                pushedSubject = true;       
            }

            // lets get the content ...
            
            // calculate the actual amount we want to get per request.
            // first check if an override value is set on the connection;
            // if so, multiply by 1024 to get the overriden value in bytes
            Integer chunkSize = MAX_GET_CONTENT_BYTES;

            // A connection may override the block size in kilobytes. For example, an Integer
            // parameter of 256 gives 256 * 1024 = 262144 bytes per request.
            if (conn != null)
            {
                Object chunkSizeConnParam = conn.getParameter(ConfigurationParameter.CONTENT_GET_BLOCK_SIZE_KB);

                // Non-Integer parameter values are ignored and the instance default is kept.
                if ((chunkSizeConnParam != null) && (chunkSizeConnParam instanceof Integer))
                {
                    chunkSize = new Integer( (((Integer)chunkSizeConnParam).intValue() * 1024));
                }
            }           
            // A zero or negative result, for example from a parameter of 0, falls back to
            // MAX_GET_CONTENT_BYTES.
            chunkSize = chunkSize.intValue() > 0 ? chunkSize : MAX_GET_CONTENT_BYTES; // sanity check
            
            // A single content request with correlation id "1"; itemIndex and startOffset may be
            // null when the shorter overload is used.
            ContentRequest req = new ContentRequest(
              source, Boolean.TRUE, 
		      "1", elementSequenceNumber, itemIndex, 
              startOffset,
              chunkSize,
              continueFrom);
            
            GetContentRequest arg = new GetContentRequest(new ContentRequest[]{ req
              });
            GetContentResponse resp = null;
            
            // The expected total contentSize goes to the transport together with the request.
            resp = callGetContent(conn, arg, contentSize, null);
            
            // An empty or missing batch means the server did not answer the content request.
            if (resp == null
             || resp.getBatch() == null
             || resp.getBatch().length < 1)
            {
              throw new EngineRuntimeException(ExceptionCode.TRANSPORT_MISSING_SERVER_RESPONSE, null);
            }

            response = resp.getBatch()[0];
            // A server-side error for the content is rethrown as it is.
            if (response.getValue() instanceof EngineRuntimeException){
              throw (EngineRuntimeException)response.getValue();
            }
            // Any value that is not a ClientInputStream, null included, is reported with its class
            // name or the text "null".
            if (! (response.getValue() instanceof ClientInputStream)){
              throw new EngineRuntimeException(
                ExceptionCode.E_INVALID_OBJECT_TYPE, 
                response.getValue() != null
                  ? response.getValue().getClass().getName()
                  : "null");
            }
        }finally{
            // Runs on both success and failure, so a pushed subject never outlives the call.
            if (pushedSubject){
                UserContext.get().popSubject();
            }
        }
        // response is non-null here, because every path that leaves it unset has already thrown.
        return (ClientInputStream)response.getValue();
    }
    
    /**
     * Runs one page of a row search described by the context; continueFrom selects the page, and
     * null asks for the first.
     */
    public RepositoryRowCollectionImpl fetchRows(SearchContext src, String continueFrom){
        SearchRequest sr = new SearchRequest(
            SearchMode.ROWS,
            src.getSearch(), 
            SearchScope.getSearchScopeInstance(src.getObjectStores(), src.getMergeMode()),
            src.getPageSize(),
            src.getContinuable(),
            continueFrom);

        // The context supplies the connection, so a search and its later pages go through the same
        // connection.
        SearchResponse resp = callExecuteSearch(src.getConnection(), sr, null);

        Object val = resp.getValue();
        // A null value also fails this instanceof test and raises the same error.
        if(!(val instanceof RepositoryRowCollectionImpl)){
          throw new EngineRuntimeException(ExceptionCode.TRANSPORT_EXPECTED_REPOSITORYROWCOLLECTION_RESPONSE, null);
        }

        // Initialize paging wrapper
        RepositoryRowCollectionImpl rrc = (RepositoryRowCollectionImpl)val;
        // The paging wrapper keeps the search context, so fetching further pages repeats the same
        // search, scope and page size with a new continuation point.
        rrc.setPaging(new SearchRowPaging(src, rrc));

        return rrc;
    }

    public IndependentObjectSet fetchObjects(SearchContext src, String continueFrom)
    {
        // Same flow as the row search, but asks the server for objects instead of rows.
        SearchRequest sr = new SearchRequest(
            SearchMode.OBJECTS,
            src.getSearch(),
            SearchScope.getSearchScopeInstance(src.getObjectStores(), src.getMergeMode()), 
            src.getPageSize(),
            src.getContinuable(),
            continueFrom);
        
        SearchResponse resp = callExecuteSearch(src.getConnection(), sr, null);
        Object val = resp.getValue();
        // A null value also fails this test and raises the error.
        if (!(val instanceof IndependentObjectSet))
        {
            throw new EngineRuntimeException(ExceptionCode.TRANSPORT_EXPECTED_ENGINEOBJECTCOLLECTION_RESPONSE, null);
        }

        // Initialize paging wrapper
        SetImpl si = (SetImpl)val;
        // The value must also be a SetImpl for the paging wrapper; a different
        // IndependentObjectSet implementation would fail the cast on the line above.
        si.setPaging(new SearchObjectPaging(src, si));

        return (IndependentObjectSet)val;
    }

    public ClassDescriptionSet getSearchMetadata(
        ConnectionImpl conn,
        GlobalIdentity[] objectStores,
        MergeMode mergeMode, 
        String[] classNames,
        PropertyFilter propFilter)
    {
        // At least one object store identity is required; a null array produced by
        // getObjectStoreIdentities is also rejected here.
        if (objectStores == null || objectStores.length < 1){
            throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "objectStores");
        }

        MetadataSearchRequest msr = new MetadataSearchRequest(
            SearchScope.getSearchScopeInstance(objectStores, mergeMode),
            classNames,
            propFilter);
            
        MetadataSearchResponse resp = callGetSearchMetadata(conn, msr, null);
        // A missing response and a response without a class description set raise the same error.
        if (resp == null || resp.getClassDescriptionSet() == null){
            throw new EngineRuntimeException(ExceptionCode.TRANSPORT_EXPECTED_CLASS_DESCRIPTION);
        }
        return resp.getClassDescriptionSet();
    }

    /**
     * Only subclasses can create a session; MAX_GET_CONTENT_BYTES is computed during this
     * construction.
     */
    protected Session(){
    }

    /**
     * Default does nothing; subclasses that hold resources may override it.
     */
    public void remove(){
    }

    public void executeChange(
        IndependentlyPersistableObjectImpl objToUpdate,
        PropertyFilter filter,
        RefreshMode refreshMode)
    {
        // One object is saved as a one-item batch, and the connection is taken from the object
        // itself.
        BatchItemHandleImpl b = new BatchItemHandleImpl(objToUpdate, filter);
        executeChanges((ConnectionImpl)objToUpdate.getConnection(),  refreshMode, new BatchItemHandleImpl[]{ b });
        // Any exception recorded on the handle during the batch is rethrown to the caller.
        if (b.getException() != null)
        {
            throw b.getException();
        }
    }

    public RepositoryRowCollectionImpl fetchRows(
        ConnectionImpl conn,
        Search search,
        ObjectStoreImpl[] objectStores,
        MergeMode mergeMode,
        Integer maxElements,
        Boolean continuable,
        String continueFrom)
    {
        // A multi-store row search needs at least one store; the merge mode decides how results
        // from several stores combine.
        if (null == objectStores || objectStores.length < 1){
            throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "objectStores");
        }

        return fetchRows(
            new SearchContext(
                conn, 
                search,
                mergeMode,
                maxElements, 
                continuable,
                objectStores),
            continueFrom);
    }
    public RepositoryRowCollectionImpl fetchRows(
        ConnectionImpl conn,
        Search search,
        ObjectStoreImpl objectStore,
        Integer maxElements,
        Boolean continuable,
        String continueFrom)
    {
        // A single-store search passes a null merge mode, since there is nothing to merge.
        if (null == objectStore){
            throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "objectStore");
        }

        return fetchRows(
            new SearchContext(
                conn,
                search,
                null,
                maxElements,
                continuable,
                new ObjectStore[]{ objectStore }),
            continueFrom);
    }

    public RepositoryRowCollectionImpl fetchRows(
        ConnectionImpl conn,
        DomainImpl domain,
        PrincipalSearch search,
        Integer maxElements,
        Boolean continuable,
        String continueFrom)
    {
        // Principal searches run with no object stores and no merge mode in their search context.
        return fetchRows(
            new SearchContext(
                conn,
                search,
                null,
                maxElements,
                continuable,
                null),
            continueFrom);
    }

    public IndependentObjectSet fetchObjects(
        ConnectionImpl conn,
        Search search,
        ObjectStore[] objectStores,
        MergeMode mergeMode,
        Integer maxElements,
        Boolean continuable,
        String continueFrom)
    {
        // Object-search counterpart of the multi-store row search, with the same non-empty store
        // requirement.
        if (null==objectStores || objectStores.length < 1){
            throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "objectStores");
        }
        return fetchObjects(
            new SearchContext(
                conn,
                search,
                mergeMode,
                maxElements,
                continuable,
                objectStores),
            continueFrom);
    }

    public IndependentObjectSet fetchObjects(
        ConnectionImpl conn,
        Search search,
        ObjectStoreImpl objectStore,
        Integer maxElements,
        Boolean continuable,
        String continueFrom)
    {
        // Object-search counterpart of the single-store row search; the merge mode is null.
        if (null==objectStore){
            throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "objectStore");
        }
        return fetchObjects(
            new SearchContext(
                conn,
                search,
                null,
                maxElements,
                continuable,
                new ObjectStore[]{ objectStore }),
            continueFrom);
    }

    public IndependentObjectSet fetchObjects(
        ConnectionImpl conn,
        PrincipalSearch search,
        Integer maxElements,
        Boolean continuable,
        String continueFrom)
    {
        // Principal object search, again with no object stores and no merge mode.
        return fetchObjects(
            new SearchContext(
                conn,
                search,
                null,
                maxElements,
                continuable,
                null),
            continueFrom);
    }

    public void executeChange(
        IndependentlyPersistableObjectImpl objToUpdate,
        RefreshMode refresh)
    {
        // Saves the object without a refresh filter.
        executeChange(objToUpdate, null, refresh);
    }

    public ClassDescriptionSet getSearchMetadata(
        ConnectionImpl conn,
        ObjectStoreImpl objectStore,
        String[] classDescriptionNames,
        PropertyFilter propFilter)
    {
        // Wraps one store in an array with a null merge mode.
        return getSearchMetadata(
            conn,
            new ObjectStoreImpl[]{ objectStore },
            null,
            classDescriptionNames,
            propFilter);
    }

    public ClassDescriptionSet getSearchMetadata(
        ConnectionImpl conn,
        ObjectStoreImpl[] objectStores,
        MergeMode mergeMode,
        String[] classDescriptionNames,
        PropertyFilter propFilter)
    {
        // Converts the stores to their GlobalIdentity references before the metadata request is
        // built.
        return getSearchMetadata(
            conn,
            getObjectStoreIdentities(objectStores),
            mergeMode, 
            classDescriptionNames,
            propFilter);
    }

    public EngineObject getObject(
        ConnectionImpl conn,
        ObjectReferenceBase oa)
    {
        // Fetches with no property filter and no maxElements limit.
        return getObject(conn, oa, null, null);
    }

    public PropertyImpl getProperty(
        ConnectionImpl conn,
        UnevaluatedPropertyValue up)
    {
        // Fetches the property with no filter, continuation point or element limit.
        return getProperty(conn, up, null, null, null);
    }

    public PropertyImpl getProperty(
        ConnectionImpl conn,
        UnevaluatedPropertyValue up,
        PropertyFilter filter)
    {
        // Same as the two-argument form, but applies the given filter.
        return getProperty(conn, up, null, filter, null);
    }

    public ClientInputStream getContentStream(
        ConnectionImpl conn,
        Subject fallbackSubject,    // if non-null, pushed for the duration of the call
        ObjectReferenceBase source,
        Integer elementSequenceNumber,
        Long contentSize,
        String continueFrom)
    {
        // Downloads with no item index and no start offset.
        return getContentStream(
            conn,
            fallbackSubject,
            source,
            elementSequenceNumber,
            null,
            null,
            contentSize,
            continueFrom);
    }

    // Utilities

    public static PropertyFilter getDefaultFilter(String[] propertyNames)
    {
        // A null or empty name list returns null rather than an empty filter.
        if (propertyNames == null || propertyNames.length < 1){
            return null;
        }
        PropertyFilter filter = new PropertyFilter();
        if (propertyNames != null){
            // Names are joined by single spaces and then trimmed; for example, {"Id", "Name"}
            // gives "Id Name" in one include element.
            StringBuffer propsToGet = new StringBuffer();
            for(int lp=0; lp<propertyNames.length; lp++){
                propsToGet.append(propertyNames[lp] + " ");
            }
            filter.addIncludeProperty(new FilterElement(null, null, null, propsToGet.toString().trim(), null));
        }
        // Limits recursion to one level.
        filter.setMaxRecursion(1);
        return filter;
    }

    public PendingAction[] getPendingActions(
        IndependentlyPersistableObjectImpl objToUpdate,
        PendingAction[] overRideActions)
    {
        // Explicit override actions take precedence over the actions the object has queued.
        PendingAction[] pas = overRideActions == null
            ? objToUpdate.getPendingActions()
            : overRideActions;

        // With no actions, a dirty object gets a single implicit Update. A clean object keeps
        // whatever it had, which may be null or an empty array.
        if (pas == null || pas.length < 1){
            if (objToUpdate.getProperties().isDirty()){
                pas = new PendingAction[]{ new Update() };
            }
        } else {
            // Copies the actions into a new array, so the returned array is not the one passed in
            // or held by the object.
            ArrayList acts = new ArrayList();
            for(int lp=0; lp<pas.length; lp++){
                acts.add(pas[lp]);
            }
            if (acts.size() > 0){
                pas = (PendingAction[])acts.toArray(new PendingAction[0]);
            }else if (objToUpdate.getProperties().isDirty()){
                pas = new PendingAction[]{ new Update() };
            }else{
                pas =  new PendingAction[0];
            }
        }
        // May return null when there is no override, the object has no pending actions, and it is
        // not dirty.
        return pas;
    }

    protected GlobalIdentity[] getObjectStoreIdentities(ObjectStoreImpl[] objectStores)
    {
        GlobalIdentity[] ret = null;
        // A null input returns null, which getSearchMetadata then rejects; each store's reference
        // must be a GlobalIdentity.
        if (objectStores != null){
            ret = new GlobalIdentity[objectStores.length];
            for(int lp=0; lp<objectStores.length; lp++){
                ret[lp] = (GlobalIdentity)objectStores[lp].getObjectReference();
            }
        }
        return ret;
    }
    
	public EngineRuntimeException[] validateContent(
		ConnectionImpl conn, 
		Subject fallbackSubject, 
		ContentValidationRequest[] validations)
	{
		boolean pushedSubject = false;
		EngineRuntimeException[] responseErrors = null;
		try {
			// The fallback subject is considered only when the user context has no subject of its
			// own.
			if(fallbackSubject != null && UserContext.get().getSubject() == null) 
			{
				// It is then pushed only if the J2EE layer reports no subject or a subject with no
				// principals.
				Subject j2eeSub = J2EEUtil.getInstance().getCurrentSubject();
				
				// Only push the subject if there was no JAAS subject and also no NTLM subject.
				if( j2eeSub == null || (j2eeSub != null && j2eeSub.getPrincipals().size() < 1)) 
				{
					UserContext.get().pushSubject(fallbackSubject);
					pushedSubject = true;
				}
			}
			
			// One request per validation, with the index as its correlation id, a start offset of
			// 0 and a size of 0.
			ContentRequest[] contentRequests = new ContentRequest[validations.length];

			for(int i=0; i< validations.length; i++)
			{
				IndependentlyPersistableObject contentObject = validations[i].getContentObject();
				
				// Each content object's reference must be an ObjectReferenceBase, or the cast
				// fails.
				ObjectReferenceBase objRef = (ObjectReferenceBase)contentObject.getObjectReference();

				Integer itemIndex = new Integer(validations[i].getContentElementIndex());
				contentRequests[i] = new ContentRequest(
						objRef, Boolean.FALSE, Integer.toString(i), 
						null, itemIndex, 
						new Long(0L), new Integer(0),
						null);
			}
			GetContentRequest getContentRequest = new GetContentRequest(contentRequests);
			// Marks the whole batch as validation-only; no contentSize is passed.
			getContentRequest.setValidateOnly(true);
			GetContentResponse resp = null;

            resp = callGetContent(conn, getContentRequest, null, null);
			// The server must answer every validation; a count mismatch in either direction is
			// treated as a missing response.
			if ( resp == null
					|| resp.getBatch() == null
					|| resp.getBatch().length != validations.length )
			{
				throw new EngineRuntimeException(ExceptionCode.TRANSPORT_MISSING_SERVER_RESPONSE, null);
			}

			responseErrors = new EngineRuntimeException[validations.length];
			ContentResponse[] contentResponse = resp.getBatch();
			for(int i = 0; i < validations.length; i++)
			{
				// The parsed correlation id is the index in the result, so answers may arrive in
				// any order. A non-numeric id throws NumberFormatException, and an id outside the
				// range throws ArrayIndexOutOfBoundsException.
				int correlationId = Integer.parseInt(contentResponse[i].getCorrelationId());
				if (contentResponse[i].getValue() instanceof EngineRuntimeException){
					// Server errors are returned, not thrown, in the slot of the validation they
					// belong to.
					responseErrors[correlationId] = (EngineRuntimeException)contentResponse[i].getValue();
				} else if (contentResponse[i].getValue() != null){
					responseErrors[correlationId] = new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_TYPE, 
										contentResponse[i].getValue() != null ? contentResponse[i].getValue().getClass().getName() : "null");
				} else {
					// A null value means the content passed validation, so the slot stays null.
					// With an empty validations array, the result is an empty array.
					responseErrors[correlationId] = null;
				}
			}
		}
		finally 
		{
			// Pops only a subject pushed above, even if the request failed.
			if (pushedSubject) {
				UserContext.get().popSubject();
			}
		}

		return responseErrors;
	}
    
    /**
     * Performs any initialization that should be done at the beginning of a
     * GetContentStream session.
     * 
     * Does nothing by default.
     * @param conn
     */
    public void beginGetContentSession(ConnectionImpl conn)
    {
        // Empty implementation - subclasses may override
    }

    /**
     * Performs any cleanup that should be done at the end of a GetContentStream
     * session.
     * 
     * Does nothing by default.
     * @param conn
     */
    public void finishGetContentSession(ConnectionImpl conn)
    {
        // Empty implementation - subclasses may override
    }
}
