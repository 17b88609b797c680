/*
 * Object property definition whose three getters read a property by name through the inherited
 * getValue and cast the result.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyDefinitionObject;
import com.fentanix.api.constants.PropertyPersistence;

public class PropertyDefinitionObjectImpl extends EngineObjectImpl implements PropertyDefinitionObject {
    private static final long serialVersionUID = 1L;

    public Boolean get_IsSystemOwned() {
        return (Boolean)getValue("IsSystemOwned");
    }

    /**
     * A non-null value of any other type would fail this cast with ClassCastException.
     */
    public PropertyPersistence get_PersistenceType() {
        return (PropertyPersistence)getValue("PersistenceType");
    }

    public String get_SymbolicName() {
        return (String)getValue("SymbolicName");
    }
}
