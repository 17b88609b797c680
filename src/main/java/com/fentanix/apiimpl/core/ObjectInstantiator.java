package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.InstantiatingScope;

/**
 * Makes instances, without a round trip, of objects of a domain or of an object store, given by name (or path)
 * or by Id.
 */
public enum ObjectInstantiator {
    DOMAIN_NAME, DOMAIN_ID, OBJECT_STORE_NAME, OBJECT_STORE_ID;

    /**
     * An instance of the object in scope (a DomainImpl or ObjectStoreImpl), on the scope's connection (connection
     * is unused: callers pass null); API_UNSUPPORTED_API_CLASS if neither the class nor one of
     * superClassIdentities is known to the API.
     */
    public EngineObjectImpl getInstance(Connection connection, InstantiatingScope scope, String classIdentity,
            String[] superClassIdentities, Object objectIdentity) {
        EngineObjectImpl s = (EngineObjectImpl)scope;
        String identity = objectIdentity == null ? null : objectIdentity.toString();
        ObjectReferenceBase ref = this == DOMAIN_NAME || this == DOMAIN_ID
                ? new GlobalIdentity(classIdentity, identity)
                : new RepositoryIdentity(classIdentity, (GlobalIdentity)s.getObjectReference(), identity);
        return ObjectFactory.getInstance(ref, superClassIdentities, s.getConnection());
    }
}
