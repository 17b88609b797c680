/*
 * A persistable repository object that exposes its reservation as an IndependentObject.
 */
package com.fentanix.api.core;

public interface VersionSeries extends RepositoryObject, IndependentlyPersistableObject {
    IndependentObject get_Reservation();
}
