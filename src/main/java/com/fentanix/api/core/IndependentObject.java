package com.fentanix.api.core;

/** An object that can be fetched on its own, through its object reference. */
public interface IndependentObject extends EngineObject {
    ObjectReference getObjectReference();
    void fetchProperties(String[] propertyNames);
    void refresh(String[] propertyNames);
}
