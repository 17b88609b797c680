package com.fentanix.api.constants;

/**
 * Whether a checkin makes a major or a minor version.
 */
public enum CheckinType {
    MAJOR_VERSION(true), MINOR_VERSION(false);

    private final boolean value;

    private CheckinType(boolean value) {
        this.value = value;
    }

    public boolean getBooleanValue() {
        return value;
    }
}
