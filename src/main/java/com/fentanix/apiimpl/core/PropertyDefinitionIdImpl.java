/*
 * Id property definition type that adds no members to EngineObjectImpl.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyDefinitionId;

public class PropertyDefinitionIdImpl extends EngineObjectImpl implements PropertyDefinitionId {
    private static final long serialVersionUID = 1L;
}
