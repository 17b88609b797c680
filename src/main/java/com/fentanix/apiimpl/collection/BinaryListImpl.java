package com.fentanix.apiimpl.collection;

import java.util.ArrayList;
import java.util.Collection;

/** The value of a binary list property: byte[] elements. */
public class BinaryListImpl extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    public BinaryListImpl(Collection values) {
        super(values);
    }
}
