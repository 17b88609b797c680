package com.fentanix.api.constants;

/**
 * The state of a property's value in the property cache.
 */
public enum PropertyState {
    NO_VALUE, REFERENCE, UNEVALUATED, VALUE
}
