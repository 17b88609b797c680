package com.fentanix.apiimpl.core;

import java.util.ArrayList;

/** A page of independent objects of elementType, as the engine returned it. */
public class SubSetImpl extends SetImpl {
    private static final long serialVersionUID = 1L;

    public SubSetImpl(Class elementType, ArrayList objects) {
        super(objects);
    }
}
