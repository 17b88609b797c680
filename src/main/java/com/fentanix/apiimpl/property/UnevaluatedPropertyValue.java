/*
 * Names a property of a parent object without fetching it. It takes the parent's class identity,
 * or null when there is no parent, and prints as parent.propertyName. PropertySetPaging hands it
 * to the Session to fetch later pages of a set-valued property.
 */
package com.fentanix.apiimpl.property;

import com.fentanix.api.core.ObjectReference;
import com.fentanix.apiimpl.core.ObjectReferenceBase;

/** The value of property propertyName of the parent object, not fetched yet. */
public class UnevaluatedPropertyValue extends ObjectReferenceBase {
    private static final long serialVersionUID = 1L;

    private final ObjectReferenceBase parent;
    private final String propertyName;

    public UnevaluatedPropertyValue(ObjectReferenceBase parent, String propertyName) {
        super(parent == null ? null : parent.getClassIdentity(), null);
        this.parent = parent;
        this.propertyName = propertyName;
    }

    public ObjectReference getParentReference() {
        return parent;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String toString() {
        // A null parent prints as "null." followed by the name.
        return parent + "." + propertyName;
    }
}
