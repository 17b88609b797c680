package com.fentanix.api.core;

/** An object that lives in an object store. */
public interface RepositoryObject {
    ObjectStore getObjectStore();
}
