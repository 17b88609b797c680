/*
 * Adds no members: a custom event behaves as any independently persistable object.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.events.CustomEvent;

public class CustomEventImpl extends IndependentlyPersistableObjectImpl implements CustomEvent {
    private static final long serialVersionUID = 1L;
}
