/*
 * An object reference for a dependent object, located by its parent reference, the property
 * holding it and its position in that list. The object identity handed to the base is always null.
 * The one-argument constructor leaves parent, property and index null, for an object not yet
 * attached.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.ObjectReference;

/**
 * Identifies a dependent object: element index of property propertyName of its parent. A new dependent object
 * has no parent yet.
 */
public class DependentIdentity extends ObjectReferenceBase {
    private static final long serialVersionUID = 1L;

    private final ObjectReferenceBase parent;
    private final String propertyName;
    private final Integer index;

    public DependentIdentity(String className) {
        this(className, null, null, null);
    }

    public DependentIdentity(String className, ObjectReferenceBase parent, String propertyName, Integer index) {
        // Null object identity: a dependent object is found through its parent and index, not by
        // an Id.
        super(className, null);
        this.parent = parent;
        this.propertyName = propertyName;
        this.index = index;
    }

    public ObjectReference getParentReference() {
        return parent;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Integer getIndex() {
        return index;
    }

    public String toString() {
        // With no parent this prints "null.null[null]:" followed by the class identity.
        return parent + "." + propertyName + "[" + index + "]:" + getClassIdentity();
    }
}
