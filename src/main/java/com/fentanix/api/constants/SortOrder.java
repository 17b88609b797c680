package com.fentanix.api.constants;

/**
 * The order of a selected search property.
 */
public enum SortOrder {
    NONE, ASCENDING, DESCENDING
}
