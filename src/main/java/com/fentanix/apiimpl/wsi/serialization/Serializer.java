package com.fentanix.apiimpl.wsi.serialization;

import java.io.IOException;

/** Writes a value as XML through a SerializerContext. */
public interface Serializer
{
    void serialize(Object value, SerializerContext ctx) throws IOException;
}
