package com.fentanix.api.action;

/** Demotes the current major version to a minor one. */
public class DemoteVersion extends PendingAction {
}
