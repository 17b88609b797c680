package com.fentanix.api.collection;

import java.util.Iterator;

/** The rows a search returns; the iterator gives RepositoryRow objects. */
public interface RepositoryRowSet {
    Iterator<?> iterator();
}
