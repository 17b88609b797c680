/*
 * Gives a domain the getObject lookup, passing the domain itself, the class identity and the Id on
 * to DispatchEntries.getObject.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Domain;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.util.Id;

public class DomainImpl extends IndependentlyPersistableObjectImpl implements Domain {
    private static final long serialVersionUID = 1L;

    public IndependentObject getObject(String classIdentity, Id objectId) {
        return DispatchEntries.getObject(this, classIdentity, objectId);
    }
}
