/*
 * Holds the connection, search, merge mode, page size, continuable flag and object stores of one
 * search, none of which can be reassigned. A paging object can then ask the Session for a later
 * page with the same settings as the first. SearchObjectPaging and SearchRowPaging pass it, with
 * their continuation, to fetchObjects and fetchRows.
 */
package com.fentanix.apiimpl.query;

import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.apiimpl.core.ConnectionImpl;

/**
 * Everything a search needs to fetch its first page and every later one.
 */
public class SearchContext {
    private final ConnectionImpl connection;
    private final Search search;
    private final MergeMode mergeMode;
    private final Integer pageSize;
    private final Boolean continuable;
    /**
     * The array is stored as given, not copied, so later changes the caller makes to it show
     * through getObjectStores.
     */
    private final ObjectStore[] objectStores;

    public SearchContext(ConnectionImpl connection, Search search, MergeMode mergeMode, Integer pageSize,
            Boolean continuable, ObjectStore[] objectStores) {
        this.connection = connection;
        this.search = search;
        this.mergeMode = mergeMode;
        this.pageSize = pageSize;
        this.continuable = continuable;
        this.objectStores = objectStores;
    }

    public ConnectionImpl getConnection() {
        return connection;
    }

    public Search getSearch() {
        return search;
    }

    public MergeMode getMergeMode() {
        return mergeMode;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public Boolean getContinuable() {
        return continuable;
    }

    public ObjectStore[] getObjectStores() {
        return objectStores;
    }
}
