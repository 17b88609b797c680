package com.fentanix.api.constants;

/**
 * Whether a checked-in document is classified automatically.
 */
public enum AutoClassify {
    AUTO_CLASSIFY(true), DO_NOT_AUTO_CLASSIFY(false);

    private final boolean value;

    private AutoClassify(boolean value) {
        this.value = value;
    }

    public boolean getBooleanValue() {
        return value;
    }
}
