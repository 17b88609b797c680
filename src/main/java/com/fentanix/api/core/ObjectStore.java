/*
 * Adds no members; it is a persistable repository object and an InstantiatingScope for getObject.
 */
package com.fentanix.api.core;

public interface ObjectStore extends RepositoryObject, IndependentlyPersistableObject, InstantiatingScope {
}
