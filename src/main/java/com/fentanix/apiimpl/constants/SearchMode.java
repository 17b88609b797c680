package com.fentanix.apiimpl.constants;

/**
 * Whether a search returns rows or objects.
 */
public enum SearchMode {
    ROWS, OBJECTS
}
