/*
 * Gives a class's symbolic name, the scope that instantiates its objects, and its superclass's
 * description, so callers can walk up the class chain.
 */
package com.fentanix.api.meta;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.InstantiatingScope;

/** Describes a class of objects. */
public interface ClassDescription extends IndependentObject {
    InstantiatingScope getScope();
    String get_SymbolicName();
    ClassDescription get_SuperclassDescription();
}
