package com.fentanix.api.collection;

/** A set of independent objects, as a search returns it. */
public interface IndependentObjectSet {
}
