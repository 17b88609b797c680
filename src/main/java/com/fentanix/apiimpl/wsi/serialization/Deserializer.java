package com.fentanix.apiimpl.wsi.serialization;

/** Reads a value back from a DeserializerContext, which is positioned on the value's start element. */
public interface Deserializer
{
    Object deserialize(Object unused, DeserializerContext ctx);
}
