/*
 * Integer32 property definition type that declares nothing beyond what EngineObjectImpl provides.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyDefinitionInteger32;

public class PropertyDefinitionInteger32Impl extends EngineObjectImpl implements PropertyDefinitionInteger32 {
    private static final long serialVersionUID = 1L;
}
