package com.fentanix.api.action;

/** Moves the content of the object to another storage area. */
public class MoveContent extends PendingAction {
    private final String storageAreaId;
    private final Boolean allVersions;

    public MoveContent(String storageAreaId, Boolean allVersions) {
        this.storageAreaId = storageAreaId;
        this.allVersions = allVersions;
    }

    public String getStorageAreaId() {
        return storageAreaId;
    }
}
