package com.fentanix.apiimpl.wsi.serialization;

import com.fentanix.apiimpl.util.XMLHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.IdentityHashMap;
import java.util.Locale;

/**
 * What a Serializer writes through: elements in the operation's namespace, attributes, content and attachments.
 */
public class SerializerContext
{
    private final boolean isRequest;
    private final String wsdlNamespace;
    private final TokenWriterNst tokW;
    private final Locale requestLocale;
    /** The objects around the value being written: one met again inside itself is not written again. */
    final IdentityHashMap<Object, Object> objects = new IdentityHashMap<Object, Object>();

    public SerializerContext(boolean isRequest, String wsdlNamespace, TokenWriterNst tokW, boolean isForTracing)
    {
        this(isRequest, wsdlNamespace, tokW, isForTracing, false, null);
    }

    /**
     * A request declares the operation namespace as the default one; a response gets it from the caller.
     */
    public SerializerContext(boolean isRequest, String wsdlNamespace, TokenWriterNst tokW, boolean isForTracing,
            boolean unused, Locale requestLocale)
    {
        this.isRequest = isRequest;
        this.wsdlNamespace = wsdlNamespace;
        this.tokW = tokW;
        this.requestLocale = requestLocale;
        if (isRequest)
            tokW.setPrefixForNamespace(null, wsdlNamespace);
    }

    public boolean isRequest()
    {
        return isRequest;
    }

    public String getWsdlNamespace()
    {
        return wsdlNamespace;
    }

    public Locale getRequestLocale()
    {
        return requestLocale;
    }

    /** The namespace a prefix stands for, or null. */
    public String getNamespace(String prefix)
    {
        return tokW.getNamespace(prefix);
    }

    /** Starts an element in the default (operation) namespace. */
    public void enterElement(String name) throws IOException
    {
        tokW.enter(null, name);
    }

    public void enterNamespacedElement(String ns, String localName) throws IOException
    {
        tokW.enter(ns, localName);
    }

    public void leaveElement() throws IOException
    {
        tokW.leave();
    }

    /** Writes content already encoded with XMLHelper.encodeText. */
    public void writeContent(String encoded) throws IOException
    {
        tokW.writeContent(encoded);
    }

    public void writeAttribute(String ns, String localName, String value) throws IOException
    {
        tokW.writeAttribute(ns, localName, value);
    }

    /** Writes an attribute without namespace, if the value is not null. */
    public void attribute(String name, String value) throws IOException
    {
        tokW.writeAttribute(null, name, value);
    }

    /** Writes an element holding the text, if the text is not null. */
    public void text(String name, String value) throws IOException
    {
        if (value == null)
            return;
        enterElement(name);
        writeContent(encode(value));
        leaveElement();
    }

    /** XML-encodes text; carriage returns are kept as references so that they read back unchanged. */
    public static String encode(String value)
    {
        return XMLHelper.encodeText(value).replace("\r", "&#13;");
    }

    /** Registers content to travel as an attachment; returns the reference to write. */
    public String registerAttachment(InputStream is)
    {
        return tokW.registerAttachment(is);
    }
}
