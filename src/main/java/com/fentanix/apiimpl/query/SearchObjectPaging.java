package com.fentanix.apiimpl.query;

import com.fentanix.apiimpl.collection.Paging;
import com.fentanix.apiimpl.core.SetImpl;
import com.fentanix.apiimpl.util.SessionLocator;

/**
 * Pages an object search: the next page comes through the Session with the continuation of this one.
 */
public class SearchObjectPaging implements Paging {
    private final SearchContext context;
    private final String continuation;

    /** Takes the continuation from the paging the page came with, if any. */
    public SearchObjectPaging(SearchContext context, SetImpl objects) {
        this.context = context;
        Paging received = objects.getPaging();
        continuation = received == null ? null : received.getContinuation();
    }

    public String getContinuation() {
        return continuation;
    }

    /** The next page (called only while there is a continuation). */
    public SetImpl nextPage() {
        return (SetImpl) SessionLocator.getSession(context.getConnection()).fetchObjects(context, continuation);
    }
}
