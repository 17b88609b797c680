/*
 * A subtype of IndependentObjectSet that declares no members of its own.
 */
package com.fentanix.api.collection;

public interface ClassDescriptionSet extends IndependentObjectSet {
}
