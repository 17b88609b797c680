/*
 * Declares no members of its own; everything comes from PropertyDefinition.
 */
package com.fentanix.api.admin;

public interface PropertyDefinitionString extends PropertyDefinition {
}
