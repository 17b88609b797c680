/*
 * Containment relationship whose three setters write Head, Tail and ContainmentName by property
 * name through the inherited setValue.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ReferentialContainmentRelationship;

/** Also the Impl of DynamicReferentialContainmentRelationship. */
public class ReferentialContainmentRelationshipImpl extends IndependentlyPersistableObjectImpl
        implements ReferentialContainmentRelationship {
    private static final long serialVersionUID = 1L;

    public void set_Head(IndependentObject value) {
        setValue("Head", value);
    }

    public void set_Tail(IndependentObject value) {
        setValue("Tail", value);
    }

    /**
     * The name is stored as given. Nothing here checks it for null or empty.
     */
    public void set_ContainmentName(String value) {
        setValue("ContainmentName", value);
    }
}
