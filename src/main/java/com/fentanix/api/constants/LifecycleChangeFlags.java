package com.fentanix.api.constants;

/**
 * A change of a document's lifecycle state.
 */
public enum LifecycleChangeFlags {
    PROMOTE, DEMOTE, SET_EXCEPTION, CLEAR_EXCEPTION, RESET
}
