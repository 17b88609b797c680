package com.fentanix.api.constants;

/**
 * Which versions a stored search returns.
 */
public enum VersionSelection {
    ALL_VERSIONS, CURRENT_VERSION, RELEASED_VERSION
}
