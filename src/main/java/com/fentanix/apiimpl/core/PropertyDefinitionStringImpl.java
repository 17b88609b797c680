/*
 * String property definition type that adds no members to EngineObjectImpl.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyDefinitionString;

public class PropertyDefinitionStringImpl extends EngineObjectImpl implements PropertyDefinitionString {
    private static final long serialVersionUID = 1L;
}
