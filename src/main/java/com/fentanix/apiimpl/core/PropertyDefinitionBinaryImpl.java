/*
 * Binary property definition type that adds no members to EngineObjectImpl.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyDefinitionBinary;

public class PropertyDefinitionBinaryImpl extends EngineObjectImpl implements PropertyDefinitionBinary {
    private static final long serialVersionUID = 1L;
}
