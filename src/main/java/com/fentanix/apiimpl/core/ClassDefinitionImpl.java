package com.fentanix.apiimpl.core;

import com.fentanix.api.core.RepositoryObject;

/** The definition of a class of an object store. */
public class ClassDefinitionImpl extends IndependentlyPersistableObjectImpl implements RepositoryObject {
    private static final long serialVersionUID = 1L;
}
