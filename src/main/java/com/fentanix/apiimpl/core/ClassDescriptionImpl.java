/*
 * Reads a class description's symbolic name and superclass description; getValue fetches either
 * one if it is absent and turns the superclass reference into an object instance.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.meta.ClassDescription;

public class ClassDescriptionImpl extends IndependentObjectImpl implements ClassDescription {
    private static final long serialVersionUID = 1L;

    public String get_SymbolicName() {
        return (String)getValue("SymbolicName");
    }

    public ClassDescription get_SuperclassDescription() {
        return (ClassDescription)getValue("SuperclassDescription");
    }
}
