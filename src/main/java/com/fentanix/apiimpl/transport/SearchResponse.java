package com.fentanix.apiimpl.transport;

import com.fentanix.apiimpl.collection.AbstractEngineSet;

/** ExecuteSearch: a RepositoryRowCollectionImpl (rows) or a SetImpl (objects) holding one page. */
public class SearchResponse extends Response {
    public Object value;

    public SearchResponse(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public String toString() {
        return ((AbstractEngineSet)value).getList().size() + " items";
    }
}
