package com.fentanix.api.core;

/** An object that can be filed in a folder. */
public interface Containable extends RepositoryObject, IndependentlyPersistableObject {
}
