/*
 * Declares no members; it is a Containable under its own type name.
 */
package com.fentanix.api.core;

public interface CustomObject extends Containable {
}
