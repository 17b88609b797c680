package com.fentanix.api.action;

/** Saves the changed properties of the object. */
public class Update extends PendingAction {
}
