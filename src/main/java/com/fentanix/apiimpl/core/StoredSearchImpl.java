package com.fentanix.apiimpl.core;

import com.fentanix.api.query.StoredSearch;

/** A stored search: a document whose content is the search template. */
public class StoredSearchImpl extends DocumentImpl implements StoredSearch {
    private static final long serialVersionUID = 1L;
}
