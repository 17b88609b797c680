package com.fentanix.api.core;

import com.fentanix.api.util.Id;

/** A scope (domain or object store) that makes object instances without a round trip. */
public interface InstantiatingScope {
    IndependentObject getObject(String classIdentity, Id objectId);
}
