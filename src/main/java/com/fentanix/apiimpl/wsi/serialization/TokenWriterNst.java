package com.fentanix.apiimpl.wsi.serialization;

import com.fentanix.apiimpl.wsi.ServiceSessionNst;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes XML text itself. Content is passed already encoded (XMLHelper.encodeText); attribute values are
 * escaped here. Namespace prefixes set before an element is entered are declared on that element.
 */
public class TokenWriterNst
{
    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    private final ServiceSessionNst session;
    private final Writer w;
    /**
     * prefixes maps a namespace URI to its prefix, "" for the default namespace; pending maps a
     * prefix to the URI still to be declared, in the order it was set.
     */
    private final HashMap<String, String> prefixes = new HashMap<String, String>();
    private final LinkedHashMap<String, String> pending = new LinkedHashMap<String, String>();
    /**
     * Qualified names of the elements not yet closed, innermost last; its size is the current
     * depth.
     */
    private final ArrayList<String> open = new ArrayList<String>();
    /**
     * True while the last start tag still lacks its '>', the only time attributes can be written.
     */
    private boolean inStartTag;

    public TokenWriterNst(ServiceSessionNst session, OutputStream out, String opName)
    {
        this.session = session;
        // UTF-8, to match the encoding that startDocument declares.
        this.w = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), 8192);
    }

    /** Maps a prefix (null: the default namespace) to a namespace URI, declared on the next element. */
    public void setPrefixForNamespace(String prefix, String nsUri)
    {
        String p = prefix == null ? "" : prefix;
        prefixes.put(nsUri, p);
        // A second call with the same prefix replaces the URI waiting to be declared.
        pending.put(p, nsUri);
    }

    String getNamespace(String prefix)
    {
        for (Map.Entry<String, String> e : prefixes.entrySet())
        {
            if (e.getValue().equals(prefix))
                return e.getKey();
        }
        return null;
    }

    public void setSerializerContext(SerializerContext sCtx)
    {
    }

    public void startDocument() throws IOException
    {
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    /** Starts an element; a null namespace writes the bare local name. */
    public void enter(String ns, String localName) throws IOException
    {
        // A child ends its parent's start tag, so no attribute can be added to the parent after
        // this.
        closeStartTag();
        String name = localName;
        if (ns != null)
        {
            String p = prefixes.get(ns);
            if (p == null)
            {
                // declared on this element alone, so the default namespace stays what it was
                p = "ns" + open.size();
                // Not added to prefixes, so every sibling declares it again; one element under two
                // open ones gets ns2.
                pending.put(p, ns);
            }
            // An empty prefix is the default namespace and leaves the bare local name.
            if (p.length() > 0)
                name = p + ':' + localName;
        }
        w.write('<');
        w.write(name);
        // Pending declarations go on this element in the order they were set, then are cleared so
        // each is declared once.
        for (Map.Entry<String, String> e : pending.entrySet())
        {
            w.write(e.getKey().length() == 0 ? " xmlns" : " xmlns:" + e.getKey());
            attrValue(e.getValue());
        }
        pending.clear();
        // The qualified name is kept so that leave can write the matching end tag.
        open.add(name);
        inStartTag = true;
    }

    /** Writes an attribute of the element just entered. */
    public void writeAttribute(String ns, String localName, String value) throws IOException
    {
        // After content or a child the start tag is closed and the attribute is dropped; a null
        // value writes nothing.
        if (!inStartTag || value == null)
            return;
        // The xml namespace takes its reserved prefix without a declaration; a namespace with no
        // prefix set writes the bare local name, with no made-up prefix as in enter.
        String p = ns == null ? null : XML_NS.equals(ns) ? "xml" : prefixes.get(ns);
        w.write(' ');
        if (p != null && p.length() > 0)
            w.write(p + ':');
        w.write(localName);
        attrValue(value);
    }

    /**
     * The value is in double quotes, so '>' and the apostrophe need no escape; CR, LF and tab
     * become character references so attribute normalization does not turn them into spaces.
     */
    private void attrValue(String v) throws IOException
    {
        w.write("=\"");
        for (int i = 0; i < v.length(); i++)
        {
            char c = v.charAt(i);
            switch (c)
            {
            case '&': w.write("&amp;"); break;
            case '<': w.write("&lt;"); break;
            case '"': w.write("&quot;"); break;
            case '\r': w.write("&#13;"); break;
            case '\n': w.write("&#10;"); break;
            case '\t': w.write("&#9;"); break;
            default: w.write(c);
            }
        }
        w.write('"');
    }

    /** Writes content that is already XML-encoded. */
    public void writeContent(String encoded) throws IOException
    {
        closeStartTag();
        w.write(encoded);
    }

    public void leave() throws IOException
    {
        // With no element open this throws IndexOutOfBoundsException.
        String name = open.remove(open.size() - 1);
        // An element with no content and no children is written as an empty-element tag, such as
        // <a/>.
        if (inStartTag)
        {
            w.write("/>");
            inStartTag = false;
        }
        else
        {
            w.write("</");
            w.write(name);
            w.write('>');
        }
    }

    private void closeStartTag() throws IOException
    {
        if (inStartTag)
        {
            w.write('>');
            inStartTag = false;
        }
    }

    /** Closes every element still open. */
    public void endDocument() throws IOException
    {
        // Elements close innermost first.
        while (!open.isEmpty())
            leave();
        w.flush();
    }

    /** Flushes the text; the underlying stream stays open for the attachments. */
    public void close() throws IOException
    {
        // The writer is not closed, since that would close the stream it wraps.
        w.flush();
    }

    /** Registers content to travel as an attachment; returns its "cid:" reference. */
    String registerAttachment(InputStream is)
    {
        return session.registerAttachment(session.getBinding().getType(), is);
    }
}
