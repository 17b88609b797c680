/*
 * Adds accessors for system ownership, persistence kind and symbolic name to PropertyDefinition.
 */
package com.fentanix.api.admin;

import com.fentanix.api.constants.PropertyPersistence;

public interface PropertyDefinitionObject extends PropertyDefinition {
    Boolean get_IsSystemOwned();
    PropertyPersistence get_PersistenceType();
    String get_SymbolicName();
}
