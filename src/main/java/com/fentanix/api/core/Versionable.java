package com.fentanix.api.core;

/** An object that has versions. */
public interface Versionable extends RepositoryObject, IndependentlyPersistableObject {
}
