/*
 * Combines persistence with InstantiatingScope, so a domain can make instances through getObject.
 */
package com.fentanix.api.core;

public interface Domain extends IndependentlyPersistableObject, InstantiatingScope {
}
