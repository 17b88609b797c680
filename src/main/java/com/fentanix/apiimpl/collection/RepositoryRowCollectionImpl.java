package com.fentanix.apiimpl.collection;

import com.fentanix.api.collection.RepositoryRowSet;

import java.util.List;

/** The rows of a search, page by page. */
public class RepositoryRowCollectionImpl extends AbstractEngineSet implements RepositoryRowSet {
    private static final long serialVersionUID = 1L;

    public RepositoryRowCollectionImpl(List rows) {
        super(rows);
    }
}
