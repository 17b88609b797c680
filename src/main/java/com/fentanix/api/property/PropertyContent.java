package com.fentanix.api.property;

import java.io.InputStream;

/** A property whose value is content (a stream). */
public interface PropertyContent extends Property {
    void setValue(InputStream value);
    InputStream getInputStreamValue();
}
