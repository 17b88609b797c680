package com.fentanix.api.constants;

/**
 * Whether a save fetches the saved object's properties back.
 */
public enum RefreshMode {
    REFRESH, NO_REFRESH
}
