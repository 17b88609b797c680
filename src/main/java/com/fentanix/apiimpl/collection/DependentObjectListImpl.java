package com.fentanix.apiimpl.collection;

import com.fentanix.api.collection.ContentElementList;

import java.util.ArrayList;
import java.util.Collection;

/** The value of a list property of dependent objects (ContentElements, PropertyDefinitions...). */
public class DependentObjectListImpl extends ArrayList<Object> implements ContentElementList {
    private static final long serialVersionUID = 1L;

    public DependentObjectListImpl() {
    }

    public DependentObjectListImpl(Collection objects) {
        super(objects);
    }
}
