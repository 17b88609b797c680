package com.fentanix.api.action;

/** A change to an object, held on the object until it is saved and then sent to the engine. */
public abstract class PendingAction {

    public String toString() {
        return getClass().getSimpleName();
    }
}
