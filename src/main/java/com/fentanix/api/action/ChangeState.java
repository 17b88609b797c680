/*
 * Immutable pending action that carries one LifecycleChangeFlags value, such as PROMOTE or RESET,
 * for the engine to apply.
 */
package com.fentanix.api.action;

import com.fentanix.api.constants.LifecycleChangeFlags;

/** Moves the object along its lifecycle. */
public class ChangeState extends PendingAction {
    private final LifecycleChangeFlags flags;

    public ChangeState(LifecycleChangeFlags flags) {
        this.flags = flags;
    }

    public LifecycleChangeFlags getFlags() {
        return flags;
    }
}
