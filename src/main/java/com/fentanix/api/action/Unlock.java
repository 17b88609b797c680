package com.fentanix.api.action;

/** Unlocks the object. */
public class Unlock extends PendingAction {
}
