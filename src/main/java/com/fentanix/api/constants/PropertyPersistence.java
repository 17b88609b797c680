package com.fentanix.api.constants;

/**
 * Whether and how a property is stored.
 */
public enum PropertyPersistence {
    NOT_PERSISTENT, OWN_COLUMN
}
