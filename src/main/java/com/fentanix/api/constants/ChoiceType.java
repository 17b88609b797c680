package com.fentanix.api.constants;

/**
 * The type of a choice's value.
 */
public enum ChoiceType {
    INTEGER, STRING, MIDNODE_INTEGER, MIDNODE_STRING
}
