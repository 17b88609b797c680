package com.fentanix.api.action;

/** Takes ownership of a federated object. */
public class TakeFederatedOwnership extends PendingAction {
}
