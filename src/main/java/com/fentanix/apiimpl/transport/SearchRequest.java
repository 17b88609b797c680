package com.fentanix.apiimpl.transport;

import com.fentanix.apiimpl.constants.SearchMode;
import com.fentanix.apiimpl.query.Search;
import com.fentanix.apiimpl.query.SearchScope;

/** ExecuteSearch: a search for rows or objects over a scope, one page at a time. */
public class SearchRequest extends Request {
    public SearchMode mode;
    public Search search;
    public SearchScope scope;
    public Integer pageSize;
    public Boolean continuable;
    /** Continuation of a paged result, or null for the first page. */
    public String continueFrom;

    public SearchRequest(SearchMode mode, Search search, SearchScope scope, Integer pageSize, Boolean continuable,
            String continueFrom) {
        this.mode = mode;
        this.search = search;
        this.scope = scope;
        this.pageSize = pageSize;
        this.continuable = continuable;
        this.continueFrom = continueFrom;
    }

    public String toString() {
        return search + " pageSize=" + pageSize + " continueFrom=" + continueFrom;
    }
}
