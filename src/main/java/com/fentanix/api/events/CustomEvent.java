package com.fentanix.api.events;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.RepositoryObject;

/** An event an application raises on an object. */
public interface CustomEvent extends RepositoryObject, IndependentlyPersistableObject {
}
