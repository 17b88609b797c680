package com.fentanix.api.action;

/** Installs the add-on in the object store. */
public class InstallAddOn extends PendingAction {
    private final String addOnId;

    public InstallAddOn(String addOnId) {
        this.addOnId = addOnId;
    }

    public String getAddOnId() {
        return addOnId;
    }
}
