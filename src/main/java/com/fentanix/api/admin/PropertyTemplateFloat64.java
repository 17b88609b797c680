/*
 * Declares no members; it only combines RepositoryObject with IndependentlyPersistableObject.
 */
package com.fentanix.api.admin;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.RepositoryObject;

public interface PropertyTemplateFloat64 extends RepositoryObject, IndependentlyPersistableObject {
}
