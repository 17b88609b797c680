/*
 * Writes values with Serialization through TokenWriterNst, reads them back with TokenReaderNst,
 * and checks that each type comes back the same. The roundTrip helper overrides attachment
 * handling on both sides with an in-memory map keyed by generated cid strings. Content streams
 * therefore leave the XML when written and return through the deserializer when read.
 * assertSameValue compares results recursively by runtime class, descending into properties,
 * lists, sets, engine objects and content chunks, and uses equals for everything else. A final
 * test writes raw elements to check how a default namespace is declared for children of an element
 * in another namespace.
 */
package com.fentanix.apiimpl.wsi.serialization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.collection.AbstractEngineSet;
import com.fentanix.apiimpl.collection.BinaryListImpl;
import com.fentanix.apiimpl.collection.DependentObjectListImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.SubSetImpl;
import com.fentanix.apiimpl.property.ClientInputStream;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.PropertySetPaging;
import com.fentanix.apiimpl.property.UnevaluatedPropertyValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Values written by the serializations and read back.
 */
public class SerializationTest {

    /**
     * Namespace given to both contexts, and used as the default element namespace in the namespace
     * test.
     */
    private static final String NS = "http://www.fentanix.com/ns/fnce/2006/11/ws/schema";

    /**
     * The content includes a non-ASCII letter and CR LF, so any charset or line-ending change on
     * the way would fail the comparisons.
     */
    private static final byte[] CONTENT = "content \u00e9\r\n".getBytes(StandardCharsets.UTF_8);

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    // Writes the value as a request or a response, attachments kept aside, and reads it back
    private static Object roundTrip(Object value, boolean isRequest) throws IOException {
        // Holds what registerAttachment read from each stream, so the reader side can return the
        // same bytes for each cid.
        final Map<String, byte[]> attachments = new HashMap<String, byte[]>();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final TokenWriterNst w = new TokenWriterNst(null, out, "Test");
        // The anonymous subclass keeps attachments in the map instead of sending them anywhere.
        final SerializerContext sc = new SerializerContext(isRequest, NS, w, false) {
            public String registerAttachment(InputStream is) {
                // Ids are numbered by map size, so the first attachment becomes cid:v0, the second
                // cid:v1, and so on; each stream is read to its end here.
                final String cid = "cid:v" + attachments.size();
                try {
                    attachments.put(cid, readAll(is));
                } catch (IOException e) {
                    // The override declares no IOException, so a read failure is rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
                return cid;
            }
        };
        // The value is written as child v of a Test element, and the reader checks both names
        // below before reading the value.
        w.startDocument();
        sc.enterElement("Test");
        Serialization.writeValue(sc, "v", value);
        w.endDocument();
        // The reader is given the opposite flag from the writer, so a written request is read from
        // the receiving side, and likewise for a response.
        final DeserializerContext dc = new DeserializerContext(null, !isRequest, NS, null) {
            public InputStream getContentInputStream(String cid) {
                return new ByteArrayInputStream(attachments.get(cid));
            }
        };
        dc.setTokenReader(new TokenReaderNst(null, new ByteArrayInputStream(out.toByteArray()), "Test"));
        // Steps onto the Test element and then its child v, leaving the reader on the value for
        // readValue.
        assertEquals("Test", dc.nextStartToken());
        assertEquals("v", dc.child());
        return Serialization.readValue(dc);
    }

    /**
     * The first matching branch wins, so ClientInputStream is handled before the general
     * InputStream branch.
     */
    private static void assertSameValue(Object expected, Object actual) throws IOException {
        // Two nulls pass, and null against a value fails because assertSame needs the same
        // reference.
        if (expected == null || actual == null) {
            assertSame(expected, actual);
            return;
        }
        assertSame(expected.getClass(), actual.getClass());
        // Arrays have identity equals, so byte[] values are compared by content.
        if (expected instanceof byte[]) {
            assertArrayEquals((byte[]) expected, (byte[]) actual);
        } else if (expected instanceof ClientInputStream) {
            final ClientInputStream e = (ClientInputStream) expected;
            final ClientInputStream a = (ClientInputStream) actual;
            assertSameValue(e.getSource(), a.getSource());
            assertEquals(e.getElementSequenceNumber(), a.getElementSequenceNumber());
            assertEquals(e.getContinueFrom(), a.getContinueFrom());
            assertEquals(e.getTotalSize(), a.getTotalSize());
            // The actual content is compared with CONTENT rather than with the expected stream's
            // bytes.
            assertArrayEquals(CONTENT, readAll(a.getContentAsStream()));
        } else if (expected instanceof InputStream) {
            // Every stream these tests write holds CONTENT, so the actual stream is compared with
            // it directly.
            assertArrayEquals(CONTENT, readAll((InputStream) actual));
        } else if (expected instanceof ObjectReferenceBase) {
            // References are compared by their string form.
            assertEquals(expected.toString(), actual.toString());
        } else if (expected instanceof EngineObjectImpl) {
            final EngineObjectImpl e = (EngineObjectImpl) expected;
            final EngineObjectImpl a = (EngineObjectImpl) actual;
            assertSameValue(e.getObjectReference(), a.getObjectReference());
            assertArrayEquals(e.getSuperClasses(), a.getSuperClasses());
            assertSameValue(e.getPropertiesImpl(), a.getPropertiesImpl());
        } else if (expected instanceof PropertiesImpl) {
            // Properties are collected in iteration order, so the written and the read sets must
            // keep the same order.
            final List<Object> e = new ArrayList<Object>();
            final List<Object> a = new ArrayList<Object>();
            ((PropertiesImpl) expected).iterator().forEachRemaining(e::add);
            ((PropertiesImpl) actual).iterator().forEachRemaining(a::add);
            assertSameValue(e, a);
        } else if (expected instanceof PropertyImpl) {
            final PropertyImpl e = (PropertyImpl) expected;
            final PropertyImpl a = (PropertyImpl) actual;
            assertEquals(e.getPropertyName(), a.getPropertyName());
            // The dirty flag must survive too; the test clears it on Integer32 so that a false
            // value is also checked.
            assertEquals(e.isDirty(), a.isDirty());
            assertSameValue(e.getInstanceValue(), a.getInstanceValue());
        } else if (expected instanceof AbstractEngineSet) {
            final AbstractEngineSet e = (AbstractEngineSet) expected;
            final AbstractEngineSet a = (AbstractEngineSet) actual;
            // Sets are compared by continuation, by the unevaluated value in their
            // PropertySetPaging, and then by their members.
            assertEquals(Util.continuation(e), Util.continuation(a));
            assertSameValue(((PropertySetPaging) e.getPaging()).getUnevaluatedValue(),
                    ((PropertySetPaging) a.getPaging()).getUnevaluatedValue());
            assertSameValue(e.getList(), a.getList());
        } else if (expected instanceof List) {
            // Sizes are checked first so the paired iteration below cannot run past the end of the
            // actual list.
            assertEquals(((List) expected).size(), ((List) actual).size());
            final Iterator ie = ((List) expected).iterator();
            final Iterator ia = ((List) actual).iterator();
            while (ie.hasNext()) {
                assertSameValue(ie.next(), ia.next());
            }
        } else {
            // Strings, numbers, booleans, dates and Ids fall through to equals.
            assertEquals(expected, actual);
        }
    }

    @Test
    public void propertiesOfEveryTypeComeBackEqual() throws IOException {
        final GlobalIdentity os = new GlobalIdentity("ObjectStore", "{11111111-2222-3333-4444-555555555555}");
        // The folder path contains an ampersand, which has to be escaped in XML.
        final RepositoryIdentity folderRef = new RepositoryIdentity("Folder", os, "/A & B");
        // The folder carries one superclass name and two properties, one of them a reference to
        // the root folder in the same store.
        final EngineObjectImpl folder = ObjectFactory.getInstance(folderRef, new String[] { "Containable" }, null);
        folder.getPropertiesImpl().putValue("FolderName", "A & B");
        folder.getPropertiesImpl().putValue("Parent", ObjectFactory.getRepositoryReference("Folder", os, "/"));
        // A ContentTransfer dependent built against folderRef and ContentElements, given its own
        // stream so the dependent list also carries an attachment.
        final EngineObjectImpl element = ObjectFactory.getDependentInstance(null, "ContentTransfer", null, folderRef,
                "ContentElements", 0);
        element.getPropertiesImpl().putValue("Content", new ByteArrayInputStream(CONTENT));
        element.getPropertiesImpl().putValue("ContentType", "text/plain");
        // The set holds the folder and has paging with both a continuation and an unevaluated
        // value, so every part of the set comparison is exercised.
        final SubSetImpl set = new SubSetImpl(null, new ArrayList(Arrays.asList(folder)));
        final PropertySetPaging paging = new PropertySetPaging();
        paging.setContinuation("next page");
        paging.setUnevaluatedValue(new UnevaluatedPropertyValue(folderRef, "SubFolders"));
        set.setPaging(paging);

        final PropertiesImpl props = new PropertiesImpl();
        // Leading and trailing spaces, markup characters, both kinds of quote, CR LF, a tab and
        // non-ASCII letters must all come back unchanged.
        props.putValue("String", " a <b> & \"c\" 'd'\r\n\t\u00e9\u4e2d ");
        // An empty string has to stay empty and not turn into null.
        props.putValue("Empty", "");
        props.putValue("Integer32", Integer.valueOf(-42));
        props.putValue("Float64", Double.valueOf(1.0 / 3));
        props.putValue("Boolean", Boolean.TRUE);
        // The time includes 123 milliseconds, so precision below one second is checked as well.
        props.putValue("DateTime", new Date(1234567890123L));
        props.putValue("Id", new Id("{AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE}"));
        props.putValue("Binary", new byte[] { 0, 1, -2, 127, -128 });
        props.putValue("Content", new ByteArrayInputStream(CONTENT));
        // A null value has to come back as null.
        props.putValue("NoValue", null);
        props.putValue("StringList", new ArrayList(Arrays.asList("x", "", "z")));
        props.putValue("Integer32List", new ArrayList(Arrays.asList(Integer.valueOf(1), Integer.valueOf(2))));
        // An empty array is one of the list members.
        props.putValue("BinaryList", new BinaryListImpl(Arrays.asList(new byte[] { 1 }, new byte[0])));
        props.putValue("Object", folder);
        props.putValue("Reference", folderRef);
        props.putValue("Unevaluated", new UnevaluatedPropertyValue(folderRef, "Containees"));
        props.putValue("ContentElements", new DependentObjectListImpl(Arrays.asList(element)));
        props.putValue("Set", set);
        // Cleared so this one property carries a false dirty flag while the others keep what
        // putValue gave them.
        props.find("Integer32").setDirty(false);

        // Content and binaries were read when written: compare with fresh streams
        final Object back = roundTrip(props, true);
        // Fresh streams are put back only after roundTrip, so the written values were the
        // originals.
        props.putValue("Content", new ByteArrayInputStream(CONTENT));
        element.getPropertiesImpl().putValue("Content", new ByteArrayInputStream(CONTENT));
        assertSameValue(props, back);

        // A content chunk answering a content request
        final ClientInputStream chunk = new ClientInputStream(null, folderRef, Integer.valueOf(3), "cf-1", CONTENT,
                Long.valueOf(1000));
        // Written in response form, the other path through roundTrip.
        assertSameValue(chunk, roundTrip(chunk, false));
    }

    @Test
    public void anElementInAnotherNamespaceKeepsTheDefaultForItsChildren() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final TokenWriterNst w = new TokenWriterNst(null, out, "Test");
        // A null prefix makes NS the default namespace from the Test element down.
        w.setPrefixForNamespace(null, NS);
        w.enter(null, "Test");
        // Other moves the default namespace to urn:other, so Child has to get NS declared again
        // instead of inheriting urn:other.
        w.enter("urn:other", "Other");
        w.enter(null, "Child");
        w.endDocument();
        final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // Parsed with a namespace-aware standard parser, so namespaces are resolved the way any
        // XML reader would resolve them.
        final Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
        // The wildcard namespace finds each element by its local name alone.
        assertEquals("urn:other", doc.getElementsByTagNameNS("*", "Other").item(0).getNamespaceURI());
        assertEquals(NS, doc.getElementsByTagNameNS("*", "Child").item(0).getNamespaceURI());
    }
}
