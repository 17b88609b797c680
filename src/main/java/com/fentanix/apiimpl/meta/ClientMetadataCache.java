/*
 * Shared singleton cache that maps a connection, scope and class to a flat array. The array
 * alternates symbolic name and Id string, starting with the class and walking up through
 * SuperclassDescription links. It is built from one filtered class-description fetch and then
 * reused. describedIsOfClass scans it, getSuperClasses extracts the superclass names, and every
 * map access locks the map.
 */
package com.fentanix.apiimpl.meta;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.MetadataCache;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.ClassDescriptionImpl;
import com.fentanix.apiimpl.core.DispatchEntries;
import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The client cache of class metadata: per scope (object store or domain) and class, the symbolic names and Ids
 * of the class and its superclasses, closest first, fetched from the class descriptions once.
 */
public class ClientMetadataCache implements MetadataCache {
    private static final ClientMetadataCache INSTANCE = new ClientMetadataCache();
    private static final String[] PROPS = { "Id", "SymbolicName", "SuperclassDescription" };

    /**
     * Key string to chain array. Nothing in this class removes entries.
     */
    private final Map chains = new HashMap();

    private ClientMetadataCache() {}

    public static ClientMetadataCache getDefaultInstance() {
        return INSTANCE;
    }

    public Boolean describedIsOfClass(ClassDescription classDescription, String className) {
        // Names and Ids are interleaved, so a superclass Id string also matches and returns TRUE.
        String[] chain = chain(classDescription.getScope(), classDescription.get_SymbolicName());
        for (int i = 0; i < chain.length; i++)
            if (className.equalsIgnoreCase(chain[i]))
                return Boolean.TRUE;
        return Boolean.FALSE;
    }

    /** The symbolic names of the superclasses of the class (a symbolic name or Id), closest first. */
    public String[] getSuperClasses(InstantiatingScope scope, String classIdentity) {
        String[] chain = chain(scope, classIdentity);
        // Two entries per class, so [A, idA, B, idB, C, idC] gives supers [B, C] from indices 2
        // and 4. An empty chain gives max(0, -1) = 0.
        String[] supers = new String[Math.max(0, chain.length / 2 - 1)];
        for (int i = 0; i < supers.length; i++)
            supers[i] = chain[2 * i + 2];
        return supers;
    }

    // symbolic name and Id of the class, then of each superclass
    private String[] chain(InstantiatingScope scope, String classIdentity) {
        EngineObjectImpl s = (EngineObjectImpl)scope;
        // Lowercasing makes lookup case-insensitive, but an Id and a symbolic name for one class
        // still get separate entries.
        String key = s.getConnection() + "|" + s.getObjectReference() + "|"
                + classIdentity.toLowerCase(Locale.ENGLISH);
        // The fetch below runs outside the lock. Concurrent misses on one key each fetch, and the
        // last put stands.
        synchronized (chains) {
            String[] chain = (String[])chains.get(key);
            if (chain != null)
                return chain;
        }
        PropertyFilter filter = Session.getDefaultFilter(PROPS);
        // A scope that is not an ObjectStoreImpl is cast to DomainImpl, so any other scope type
        // fails with ClassCastException.
        IndependentObject cd = scope instanceof ObjectStoreImpl
                ? DispatchEntries.FetchObject_28((ObjectStoreImpl)scope, "ClassDescription", classIdentity, filter)
                : DispatchEntries.fetchObject((DomainImpl)scope, "ClassDescription", classIdentity, filter);
        ArrayList list = new ArrayList();
        while (cd != null) {
            ClassDescriptionImpl c = (ClassDescriptionImpl)cd;
            list.add(c.get_SymbolicName());
            list.add(c.getObjectId().toString());
            cd = c.get_SuperclassDescription();
        }
        String[] chain = (String[])list.toArray(new String[0]);
        synchronized (chains) {
            chains.put(key, chain);
        }
        return chain;
    }
}
