package com.fentanix.api.core;

/** Files its head (the containee) in its tail (the folder). */
public interface ReferentialContainmentRelationship extends RepositoryObject, IndependentlyPersistableObject {
    void set_Head(IndependentObject value);
    void set_Tail(IndependentObject value);
    void set_ContainmentName(String value);
}
