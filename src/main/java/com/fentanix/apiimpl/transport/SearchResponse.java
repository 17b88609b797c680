package com.fentanix.apiimpl.transport;

/** ExecuteSearch: a RepositoryRowCollectionImpl (rows) or a SetImpl (objects) holding one page. */
public class SearchResponse extends Response {
    public Object value;

    public SearchResponse(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
