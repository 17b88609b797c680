/*
 * Boolean property definition type that declares nothing beyond what EngineObjectImpl provides.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyDefinitionBoolean;

public class PropertyDefinitionBooleanImpl extends EngineObjectImpl implements PropertyDefinitionBoolean {
    private static final long serialVersionUID = 1L;
}
