package com.fentanix.apiimpl.property;

import com.fentanix.api.property.PropertyContent;

import java.io.InputStream;

/** A property whose value is content: an InputStream (a ClientInputStream when it comes from the engine). */
public class PropertyContentImpl extends PropertyImpl implements PropertyContent {
    private static final long serialVersionUID = 1L;

    public PropertyContentImpl(String name, InputStream value, byte access) {
        super(name, value);
        resetPropertyAccess(access);
    }

    public void setValue(InputStream value) {
        setObjectValue(value);
        setDirty(true);
    }

    public InputStream getInputStreamValue() {
        return (InputStream)check(getObjectValue(), InputStream.class);
    }
}
