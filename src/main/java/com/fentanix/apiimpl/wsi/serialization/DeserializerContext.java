package com.fentanix.apiimpl.wsi.serialization;

import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.transport.Request;

import java.io.InputStream;

/**
 * What a Deserializer reads from: the token reader, with element-level navigation, the connection objects are
 * read on (null on the engine side), and the attachments.
 */
public class DeserializerContext
{
    private final ConnectionImpl conn;
    private TokenReaderNst tokR;

    /** The other arguments are not needed: what is read carries its own references and names. */
    public DeserializerContext(ConnectionImpl conn, boolean isClient, String wsdlNamespace, Request request)
    {
        this.conn = conn;
    }

    public void setTokenReader(TokenReaderNst tokR)
    {
        this.tokR = tokR;
    }

    public ConnectionImpl getConnection()
    {
        return conn;
    }

    /** The next token; the end of the document is premature here. */
    public TokenReader.State nextToken()
    {
        TokenReader.State s = tokR.next();
        if (s == TokenReader.State.UNKNOWN)
            throw Util.prematureEOF();
        return s;
    }

    /** Moves to the next start element and returns its local name. */
    public String nextStartToken()
    {
        while (nextToken() != TokenReader.State.START_TOKEN)
            ;
        return tokR.getLocalName();
    }

    /**
     * Moves to the next child of the current element: returns its local name, or null when the current
     * element ends. A child returned must be read to its end (text, skip, or a deserializer) before the next call.
     */
    public String child()
    {
        TokenReader.State s;
        while ((s = nextToken()) == TokenReader.State.CONTENT)
            ;
        return s == TokenReader.State.START_TOKEN ? tokR.getLocalName() : null;
    }

    /** The text of the current element, read to its end ("" when empty). */
    public String text()
    {
        String t = "";
        TokenReader.State s;
        while ((s = nextToken()) != TokenReader.State.END_TOKEN)
        {
            if (s == TokenReader.State.CONTENT)
                t = t.length() == 0 ? tokR.readContent() : t + tokR.readContent();
            else
                skip();
        }
        return t;
    }

    /** Skips the current element to its end. */
    public void skip()
    {
        int depth = 1;
        while (depth > 0)
        {
            TokenReader.State s = nextToken();
            if (s == TokenReader.State.START_TOKEN)
                depth++;
            else if (s == TokenReader.State.END_TOKEN)
                depth--;
        }
    }

    /** The current element's attribute with this local name, or null. */
    public String attr(String name)
    {
        return tokR.getAttribute(name);
    }

    public String getPath()
    {
        return tokR.getPath();
    }

    /** The content of an attachment, by the reference written for it. */
    public InputStream getContentInputStream(String cid)
    {
        return tokR.getSession().getContentInputStream(cid);
    }
}
