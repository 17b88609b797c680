package com.fentanix.apiimpl.query;

import com.fentanix.apiimpl.collection.Paging;
import com.fentanix.apiimpl.collection.RepositoryRowCollectionImpl;
import com.fentanix.apiimpl.util.SessionLocator;

/**
 * Pages a row search: the next page comes through the Session with the continuation of this one.
 */
public class SearchRowPaging implements Paging {
    private final SearchContext context;
    private final String continuation;

    /** Takes the continuation from the paging the page came with, if any. */
    public SearchRowPaging(SearchContext context, RepositoryRowCollectionImpl rows) {
        this.context = context;
        Paging received = rows.getPaging();
        continuation = received == null ? null : received.getContinuation();
    }

    public String getContinuation() {
        return continuation;
    }

    /** The next page (called only while there is a continuation). */
    public RepositoryRowCollectionImpl nextPage() {
        return SessionLocator.getSession(context.getConnection()).fetchRows(context, continuation);
    }
}
