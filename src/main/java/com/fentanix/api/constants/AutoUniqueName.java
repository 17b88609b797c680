package com.fentanix.api.constants;

/**
 * Whether a containment name is made unique when it is taken.
 */
public enum AutoUniqueName {
    AUTO_UNIQUE, NOT_AUTO_UNIQUE
}
