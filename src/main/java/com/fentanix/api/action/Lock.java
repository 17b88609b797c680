package com.fentanix.api.action;

/** Locks the object for timeout seconds; a null owner keeps the current one. */
public class Lock extends PendingAction {
    private final Long timeout;
    private final String owner;

    public Lock(Long timeout, String owner) {
        this.timeout = timeout;
        this.owner = owner;
    }

    public Long getTimeout() {
        return timeout;
    }

    public String getOwner() {
        return owner;
    }
}
