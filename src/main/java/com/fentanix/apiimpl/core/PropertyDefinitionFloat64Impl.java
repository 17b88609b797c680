/*
 * Float64 property definition type that declares nothing beyond what EngineObjectImpl provides.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyDefinitionFloat64;

public class PropertyDefinitionFloat64Impl extends EngineObjectImpl implements PropertyDefinitionFloat64 {
    private static final long serialVersionUID = 1L;
}
