/*
 * DateTime property definition type that declares nothing beyond what EngineObjectImpl provides.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyDefinitionDateTime;

public class PropertyDefinitionDateTimeImpl extends EngineObjectImpl implements PropertyDefinitionDateTime {
    private static final long serialVersionUID = 1L;
}
