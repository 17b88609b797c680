package com.fentanix.api.core;

import com.fentanix.api.action.PendingAction;

/** An independent object that is saved on its own, through its pending actions. */
public interface IndependentlyPersistableObject extends IndependentObject {
    void addPendingAction(PendingAction action);
}
