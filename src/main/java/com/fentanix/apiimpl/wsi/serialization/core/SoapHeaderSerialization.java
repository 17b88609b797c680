package com.fentanix.apiimpl.wsi.serialization.core;

import com.fentanix.apiimpl.wsi.serialization.DeserializerContext;
import com.fentanix.apiimpl.wsi.serialization.Serialization;
import com.fentanix.apiimpl.wsi.serialization.SerializerContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The SOAP Header: each header object (Localization, Security, ApiContext) as an element named after its class,
 * holding its fields.
 */
public class SoapHeaderSerialization extends Serialization
{
    public static final SoapHeaderSerialization INSTANCE = new SoapHeaderSerialization();

    private SoapHeaderSerialization()
    {
        super(null);
    }

    /** Writes the Header element, in the envelope's namespace, with the non-null headers of the list. */
    public void serialize(Object value, SerializerContext ctx) throws IOException
    {
        ctx.enterNamespacedElement(ctx.getNamespace("e"), "Header");
        for (Object header : (List)value)
        {
            if (header != null)
                writeValue(ctx, header.getClass().getSimpleName(), header);
        }
        ctx.leaveElement();
    }

    /** Reads the Header element that is current: a list of the header objects. */
    public Object deserialize(Object unused, DeserializerContext ctx)
    {
        ArrayList headers = new ArrayList();
        while (ctx.child() != null)
        {
            Object header = readValue(ctx);
            if (header != null)
                headers.add(header);
        }
        return headers;
    }
}
