package com.fentanix.api.action;

/** Promotes the current version to a major one. */
public class PromoteVersion extends PendingAction {
}
