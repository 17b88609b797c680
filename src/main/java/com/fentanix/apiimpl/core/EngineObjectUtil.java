package com.fentanix.apiimpl.core;

import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.RepositoryObject;

/** Tells the kind of a class from the Impl class ObjectFactory makes for it. */
public class EngineObjectUtil {
    private EngineObjectUtil() {}

    /** True for dependent objects (content elements, property definitions, choices...). */
    public static boolean isDependentObject(String classId, String[] superClasses) {
        Class c = ObjectFactory.implClass(classId, superClasses);
        return c != null && !IndependentObjectImpl.class.isAssignableFrom(c);
    }

    /** True for objects that live in an object store, so have a RepositoryIdentity. */
    public static boolean isRepositoryObject(String classId, String[] superClasses) {
        Class c = ObjectFactory.implClass(classId, superClasses);
        return c != null && RepositoryObject.class.isAssignableFrom(c) && !ObjectStore.class.isAssignableFrom(c);
    }
}
