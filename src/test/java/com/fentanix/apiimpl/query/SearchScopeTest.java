package com.fentanix.apiimpl.query;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fentanix.api.constants.MergeMode;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;

import org.junit.jupiter.api.Test;

class SearchScopeTest {

    private static GlobalIdentity store(String id) {
        return ObjectFactory.getGlobalReference("ObjectStore", id);
    }

    @Test
    void oneStore() {
        GlobalIdentity os = store("{11111111-1111-1111-1111-111111111111}");
        SearchScope scope = SearchScope.getSearchScopeInstance(new GlobalIdentity[] { os }, null);
        assertArrayEquals(new GlobalIdentity[] { os }, scope.objectStores);
        assertNull(scope.mergeMode);
    }

    @Test
    void severalStoresWithMergeMode() {
        GlobalIdentity a = store("{11111111-1111-1111-1111-111111111111}");
        GlobalIdentity b = store("{22222222-2222-2222-2222-222222222222}");
        SearchScope scope = SearchScope.getSearchScopeInstance(new GlobalIdentity[] { a, b }, MergeMode.UNION);
        assertArrayEquals(new GlobalIdentity[] { a, b }, scope.objectStores);
        assertSame(MergeMode.UNION, scope.mergeMode);
    }

    @Test
    void domainWide() {
        assertNull(SearchScope.getSearchScopeInstance(null, null).objectStores);
    }
}
