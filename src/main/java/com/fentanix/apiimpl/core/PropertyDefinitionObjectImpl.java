package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyDefinitionObject;
import com.fentanix.api.constants.PropertyPersistence;

/** PersistenceType may come as the constant or as its Integer value. */
public class PropertyDefinitionObjectImpl extends EngineObjectImpl implements PropertyDefinitionObject {
    private static final long serialVersionUID = 1L;

    public Boolean get_IsSystemOwned() {
        return (Boolean)getValue("IsSystemOwned");
    }

    public PropertyPersistence get_PersistenceType() {
        Object v = getValue("PersistenceType");
        return v instanceof Integer ? PropertyPersistence.values()[((Integer)v).intValue()]
                : (PropertyPersistence)v;
    }

    public String get_SymbolicName() {
        return (String)getValue("SymbolicName");
    }
}
