/*
 * A subtype of DependentObjectList with no members of its own; Document and Annotation return it.
 */
package com.fentanix.api.collection;

public interface ContentElementList extends DependentObjectList {
}
