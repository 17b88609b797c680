/*
 * Pulls XML tokens from a stream and reduces them to start, end and content tokens for the
 * deserializers, tracking the current element's name and the path of open elements. The StAX
 * reader is created on the first call to next(), and each later call moves on one token. The
 * accessors report on the token that next() last returned, and readContent and getAttribute only
 * consult the reader when that token is of the matching kind. Parse errors are rethrown through
 * Util with the operation name and the current path.
 */
package com.fentanix.apiimpl.wsi.serialization;

import com.fentanix.apiimpl.wsi.ServiceSessionNst;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * TokenReader over the JDK's StAX parser. Local names are interned, so callers may compare them with ==.
 */
public class TokenReaderNst extends TokenReader
{
    private static final XMLInputFactory FACTORY = XMLInputFactory.newInstance();
    static
    {
        // With coalescing on, the parser merges adjacent text and CDATA pieces, so one CONTENT
        // token holds an element's whole run of text.
        FACTORY.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }

    private final ServiceSessionNst session;
    private final InputStream in;
    /**
     * Used only to label parse errors, and it can be changed with setOpName between operations.
     */
    private String opName;
    private XMLStreamReader xr;
    private State state = State.UNKNOWN;
    private String localName;
    private String namespace;
    private final ArrayList<String> path = new ArrayList<String>();
    /**
     * Set when an END_TOKEN is returned, so the closed element stays on the path until the
     * following next() call, and getPath during that token still names it.
     */
    private boolean popPending;

    public TokenReaderNst(ServiceSessionNst session, InputStream in, String opName)
    {
        this.session = session;
        this.in = in;
        this.opName = opName;
    }

    public void setOpName(String opName)
    {
        this.opName = opName;
    }

    ServiceSessionNst getSession()
    {
        return session;
    }

    /** Advances to the next token and returns its kind; UNKNOWN at the end of the document. */
    public State next()
    {
        try
        {
            // Created lazily, so constructing the reader does not touch the stream.
            if (xr == null)
                xr = FACTORY.createXMLStreamReader(in);
            if (popPending)
            {
                path.remove(path.size() - 1);
                popPending = false;
            }
            // Events other than elements and text, such as comments or processing instructions,
            // fall through and are skipped; when the stream is exhausted the result is UNKNOWN.
            while (xr.hasNext())
            {
                switch (xr.next())
                {
                case XMLStreamConstants.START_ELEMENT:
                    setName();
                    path.add(localName);
                    return state = State.START_TOKEN;
                case XMLStreamConstants.END_ELEMENT:
                    setName();
                    popPending = true;
                    return state = State.END_TOKEN;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                case XMLStreamConstants.SPACE:
                    return state = State.CONTENT;
                default:
                    break;
                }
            }
            return state = State.UNKNOWN;
        }
        catch (XMLStreamException e)
        {
            throw Util.ereOrIoeD(e, new String[] { opName, getPath() });
        }
    }

    private void setName()
    {
        // Interned so callers can compare local names with ==.
        localName = xr.getLocalName().intern();
        namespace = xr.getNamespaceURI();
    }

    public State currentState()
    {
        return state;
    }

    public String getLocalName()
    {
        return localName;
    }

    public String getNamespace()
    {
        return namespace;
    }

    /** The text of the current CONTENT token. */
    public String readContent()
    {
        // Any other token yields an empty string, never null.
        return state == State.CONTENT ? xr.getText() : "";
    }

    /** The value of the current start element's attribute with this local name, or null. */
    public String getAttribute(String name)
    {
        if (state != State.START_TOKEN)
            return null;
        for (int i = 0; i < xr.getAttributeCount(); i++)
        {
            if (name.equals(xr.getAttributeLocalName(i)))
                return xr.getAttributeValue(i);
        }
        return null;
    }

    /** The path of open elements, for error reports. */
    public String getPath()
    {
        StringBuilder sb = new StringBuilder();
        for (String s : path)
            sb.append('/').append(s);
        // For example, inside <a><b> this gives "/a/b", and before any start element it gives "/".
        return sb.length() == 0 ? "/" : sb.toString();
    }
}
