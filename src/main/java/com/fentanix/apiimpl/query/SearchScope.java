package com.fentanix.apiimpl.query;

import com.fentanix.api.constants.MergeMode;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectStoreImpl;

/**
 * The object stores a search runs over, as references, and how the results of several stores merge.
 */
public class SearchScope {
    /** The object stores; null for a domain-wide search. */
    public final GlobalIdentity[] objectStores;
    /** Null when not given. */
    public final MergeMode mergeMode;

    private SearchScope(GlobalIdentity[] objectStores, MergeMode mergeMode) {
        this.objectStores = objectStores;
        this.mergeMode = mergeMode;
    }

    /**
     * The one place where both forms of naming object stores meet: each element is either an ObjectStore
     * (ObjectStoreImpl) or its GlobalIdentity.
     */
    public static SearchScope getSearchScopeInstance(Object[] objectStores, MergeMode mergeMode) {
        GlobalIdentity[] ids = null;
        if (objectStores != null) {
            ids = new GlobalIdentity[objectStores.length];
            for (int lp = 0; lp < objectStores.length; lp++) {
                Object os = objectStores[lp];
                if (os instanceof ObjectStoreImpl) {
                    os = ((ObjectStoreImpl) os).getObjectReference();
                }
                ids[lp] = (GlobalIdentity) os;
            }
        }
        return new SearchScope(ids, mergeMode);
    }
}
