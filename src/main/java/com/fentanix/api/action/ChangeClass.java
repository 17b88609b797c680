package com.fentanix.api.action;

/** Changes the class of the object. */
public class ChangeClass extends PendingAction {
    private final String className;

    public ChangeClass(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
