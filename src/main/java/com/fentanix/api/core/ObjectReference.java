package com.fentanix.api.core;

import java.io.Serializable;

/** Identifies an object to the engine. */
public interface ObjectReference extends Serializable {
}
