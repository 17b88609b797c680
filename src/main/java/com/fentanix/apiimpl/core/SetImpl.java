package com.fentanix.apiimpl.core;

import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.apiimpl.collection.AbstractEngineSet;

import java.util.List;

/** A set of independent objects; like every typed set, also a ClassDescriptionSet. */
public class SetImpl extends AbstractEngineSet implements ClassDescriptionSet {
    private static final long serialVersionUID = 1L;

    public SetImpl(List objects) {
        super(objects);
    }
}
