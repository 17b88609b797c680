/*
 * Decides whether a transport message needs attachments by searching what it holds for an
 * InputStream. For a request, only ExecuteChanges is examined, through the modified properties and
 * actions of each change request. For a response, the batch of GetContent, GetObjects or
 * ExecuteChanges, or the single value of a search, is walked. Both entry points share carries,
 * which recurses through wrappers and collections with an identity map of visited objects, so each
 * object is examined once per call and cycles end.
 */
package com.fentanix.apiimpl.transport;

import com.fentanix.api.action.Checkout;
import com.fentanix.api.action.RaiseEvent;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.property.Properties;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.apiimpl.collection.AbstractEngineSet;
import com.fentanix.apiimpl.property.PropertyImpl;

import java.io.InputStream;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Tells whether a request or response carries content that must travel as attachments, which then calls for a
 * multipart message. Both bindings (1 DIME, 2 MTOM) carry content values (InputStreams) as attachments, and
 * binary values (byte[]) inline, so the answer is the same for both.
 */
public class ContentRummager {

    private ContentRummager() {
    }

    public static boolean requestCarriesContentAttachments(Request request, int bindingType) {
        if (request instanceof ExecuteChangesRequest) {
            ChangeRequest[] batch = ((ExecuteChangesRequest) request).batch;
            if (batch != null) {
                // One identity map serves the whole batch, so an object reached from two change
                // requests is walked only the first time; null entries of the batch are skipped.
                Map seen = new IdentityHashMap();
                for (int lp = 0; lp < batch.length; lp++) {
                    if (batch[lp] != null
                            && (carries(batch[lp].modifiedProperties, seen) || carries(batch[lp].actions, seen))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean responseCarriesContentAttachments(Response response, int bindingType) {
        Object[] values;
        if (response instanceof GetContentResponse) {
            values = ((GetContentResponse) response).batch;
        } else if (response instanceof GetObjectResponse) {
            values = ((GetObjectResponse) response).batch;
        } else if (response instanceof ExecuteChangesResponse) {
            values = ((ExecuteChangesResponse) response).batch;
        } else if (response instanceof SearchResponse) {
            // A search response holds one value, wrapped in an array so that it walks like a
            // batch.
            values = new Object[] { ((SearchResponse) response).value };
        } else {
            // Any other response type, such as a metadata search response, never counts as
            // carrying content.
            return false;
        }
        return carries(values, new IdentityHashMap());
    }

    // Walks values (as held: nothing is fetched), properties, objects, lists, rows and the actions holding properties;
    // seen guards against cycles
    private static boolean carries(Object v, Map seen) {
        if (v == null) {
            return false;
        }
        if (v instanceof InputStream) {
            return true;
        }
        // Identity, not equals, decides what was seen, so two equal but distinct lists are both
        // walked; a non-null result from put means v was already visited.
        if (seen.put(v, v) != null) {
            return false;
        }
        Object u = v;
        if (v instanceof ObjectResponse) {
            u = ((ObjectResponse) v).value;
        } else if (v instanceof PropertyImpl) {
            u = ((PropertyImpl) v).getInstanceValue();
        } else if (v instanceof EngineObject) {
            u = ((EngineObject) v).getProperties();
        } else if (v instanceof RepositoryRow) {
            u = ((RepositoryRow) v).getProperties();
        } else if (v instanceof Checkout) {
            u = ((Checkout) v).getReservationProperties();
        } else if (v instanceof RaiseEvent) {
            u = ((RaiseEvent) v).getProperties();
        } else if (v instanceof AbstractEngineSet) {
            u = ((AbstractEngineSet) v).getList();
        }
        // A wrapper is replaced by what it holds and that is walked instead. For example, a
        // PropertyImpl whose value is a set leads to the set, then to its list, then to each
        // element.
        if (u != v) {
            return carries(u, seen);
        }
        Iterator it;
        // Properties is handled before the generic Iterable case.
        if (v instanceof Properties) {
            it = ((Properties) v).iterator();
        } else if (v instanceof Iterable) {
            it = ((Iterable) v).iterator();
        } else if (v instanceof Object[]) {
            it = Arrays.asList((Object[]) v).iterator();
        } else {
            // Strings, numbers, byte arrays and other leaves end the walk. A byte[] is not an
            // Object[], so inline binary values never count.
            return false;
        }
        while (it.hasNext()) {
            // The walk stops at the first stream found.
            if (carries(it.next(), seen)) {
                return true;
            }
        }
        return false;
    }
}
