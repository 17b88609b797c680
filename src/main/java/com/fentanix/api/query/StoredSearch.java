package com.fentanix.api.query;

import com.fentanix.api.core.IndependentlyPersistableObject;

/** A saved search, run by RepositoryStoredSearch. */
public interface StoredSearch extends IndependentlyPersistableObject {
}
