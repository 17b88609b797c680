package com.fentanix.api.admin;

import com.fentanix.api.core.EngineObject;

/** A property of a class definition (a dependent object). */
public interface PropertyDefinition extends EngineObject {
}
