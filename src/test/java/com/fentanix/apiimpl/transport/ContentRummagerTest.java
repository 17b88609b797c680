/*
 * Checks how ContentRummager decides whether a change request or a content response needs content
 * attachments. A change holding only a string property needs none. A change holding a
 * PropertyContentImpl needs them, and so does a change with a stream among a checkout's
 * reservation properties. A byte array value does not need them. A content response with a stream
 * needs them, while one with a null stream does not. Each request is built through the change
 * helper or by hand, and a transport constant is passed as the second argument.
 */
package com.fentanix.apiimpl.transport;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentanix.api.action.Checkout;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.action.Update;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyContentImpl;
import com.fentanix.apiimpl.property.PropertyImpl;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class ContentRummagerTest {
    /**
     * Transport constants handed to the checks: MTOM is used for every request case and both
     * appear in the response case.
     */
    private static final int DIME = 1;
    private static final int MTOM = 2;

    /**
     * Builds a one-change request whose single pending action is an Update and whose modified
     * properties are the ones given, so each test varies only the property values.
     */
    private static ExecuteChangesRequest change(PropertyImpl... modified) {
        return new ExecuteChangesRequest(new ChangeRequest[] {
            new ChangeRequest(new PendingAction[] { new Update() }, null, null, modified, "0", null) });
    }

    @Test
    void changeWithoutContent() {
        ExecuteChangesRequest r = change(new PropertyImpl("DocumentTitle", "Plain"));
        assertFalse(ContentRummager.requestCarriesContentAttachments(r, MTOM));
    }

    @Test
    void changeWithContent() {
        // The string property comes first, so the check has to look past a property without
        // content to reach the PropertyContentImpl.
        ExecuteChangesRequest r = change(new PropertyImpl("DocumentTitle", "Text"),
                new PropertyContentImpl("Content", new ByteArrayInputStream(new byte[] { 1, 2 }), (byte) 7));
        assertTrue(ContentRummager.requestCarriesContentAttachments(r, MTOM));

        // content among the reservation properties of a checkout
        PropertiesImpl reservation = new PropertiesImpl();
        // A bare InputStream value, not wrapped in a PropertyContentImpl, is expected to count as
        // content here.
        reservation.putValue("Content", new ByteArrayInputStream(new byte[] { 3 }));
        r = new ExecuteChangesRequest(new ChangeRequest[] { new ChangeRequest(new PendingAction[] {
            new Checkout(null, null, null, reservation) }, null, null, new PropertyImpl[0], "0", null) });
        assertTrue(ContentRummager.requestCarriesContentAttachments(r, MTOM));
    }

    @Test
    void binaryValuesTravelInline() {
        // A byte[] value is expected not to count as content, so no attachment is needed.
        ExecuteChangesRequest r = change(new PropertyImpl("Blob", new byte[] { 1 }));
        assertFalse(ContentRummager.requestCarriesContentAttachments(r, MTOM));
    }

    @Test
    void contentResponse() {
        GetContentResponse r = new GetContentResponse(new ContentResponse[] {
            new ContentResponse("1", new ByteArrayInputStream(new byte[] { 1 })) });
        assertTrue(ContentRummager.responseCarriesContentAttachments(r, DIME));
        // A response whose only element has a null stream needs no attachments.
        assertFalse(ContentRummager.responseCarriesContentAttachments(
                new GetContentResponse(new ContentResponse[] { new ContentResponse("0", null) }), MTOM));
    }
}
