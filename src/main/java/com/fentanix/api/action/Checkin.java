package com.fentanix.api.action;

/** Checks in a reservation; majorVersion is CheckinType.getBooleanValue() (true: a major version). */
public class Checkin extends PendingAction {
    private final Boolean autoClassify;
    private final Boolean majorVersion;

    public Checkin(Boolean autoClassify, Boolean majorVersion) {
        this.autoClassify = autoClassify;
        this.majorVersion = majorVersion;
    }

    public Boolean getMajorVersion() {
        return majorVersion;
    }
}
