package com.fentanix.api.constants;

/**
 * How the results of a search over several object stores are merged.
 */
public enum MergeMode {
    INTERSECTION, UNION
}
