/*
 * Adds no members: a custom object behaves as any independently persistable object.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.CustomObject;

public class CustomObjectImpl extends IndependentlyPersistableObjectImpl implements CustomObject {
    private static final long serialVersionUID = 1L;
}
