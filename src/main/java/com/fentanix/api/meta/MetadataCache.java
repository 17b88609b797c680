package com.fentanix.api.meta;

/** The client cache of class descriptions. */
public interface MetadataCache {
    /** Whether the described class is className (a symbolic name or Id) or one of its subclasses. */
    Boolean describedIsOfClass(ClassDescription classDescription, String className);
}
