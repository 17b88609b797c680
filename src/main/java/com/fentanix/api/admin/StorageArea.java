/*
 * A persistable repository object whose only addition is an accessor for its Id.
 */
package com.fentanix.api.admin;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.RepositoryObject;
import com.fentanix.api.util.Id;

public interface StorageArea extends RepositoryObject, IndependentlyPersistableObject {
    Id get_Id();
}
