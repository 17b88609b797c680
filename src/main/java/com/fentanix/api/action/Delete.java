package com.fentanix.api.action;

/** Deletes the object. */
public class Delete extends PendingAction {
}
