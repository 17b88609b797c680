/*
 * Frames the message as the caller drives it: startRootPart, the envelope bytes and endRootPart,
 * then for each attachment startAttachment, its bytes and endAttachment. The closing delimiter
 * comes from endRootPart when there are no attachments, and otherwise from the endAttachment told
 * that no more follow. Without multipart, no headers or boundaries are written, envelope bytes
 * pass straight through, and startAttachment throws.
 */
package com.fentanix.apiimpl.wsi;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Writes a SOAP message as MTOM/XOP: a multipart/related MIME message whose root part is the envelope and whose
 * other parts are binary attachments, each with a Content-ID; or, when no multipart format is needed, the bare
 * envelope. SOAP 1.2 unless the request content type given names SOAP 1.1 (text/xml).
 */
public final class MtomOutputStream extends MultipartOutputStream {

    private final String boundary;

    private final String rootContentId;

    private final boolean multipart;

    private final String soapType;

    public MtomOutputStream(String uniquePiece, String rootContentId, boolean needsMultipart,
            String requestContentType) {
        // With unique piece "x1", parts are separated by "--MIMEBoundary_x1" and the message ends
        // with "--MIMEBoundary_x1--".
        this.boundary = "MIMEBoundary_" + uniquePiece;
        this.rootContentId = rootContentId;
        this.multipart = needsMultipart;
        // Any content type containing text/xml, in any case, selects SOAP 1.1; null or anything
        // else selects SOAP 1.2.
        final boolean soap11 = requestContentType != null
                && requestContentType.toLowerCase(Locale.ROOT).indexOf("text/xml") >= 0;
        this.soapType = soap11 ? "text/xml" : "application/soap+xml";
    }

    public String getRequestContentType() {
        return getResponseContentType();
    }

    public String getResponseContentType() {
        if (! multipart) {
            return soapType + "; charset=UTF-8";
        }
        // The start parameter names the root part by the same Content-ID that startRootPart
        // writes, and start-info carries the SOAP type of the envelope inside it.
        return "multipart/related; type=\"application/xop+xml\"; start=\"<" + rootContentId + ">\"; start-info=\""
                + soapType + "\"; boundary=\"" + boundary + "\"";
    }

    public void startRootPart() throws IOException {
        if (multipart) {
            writeAscii("--" + boundary + "\r\nContent-Type: application/xop+xml; charset=UTF-8; type=\"" + soapType
                    + "\"\r\nContent-Transfer-Encoding: binary\r\nContent-ID: <" + rootContentId + ">\r\n\r\n");
        }
    }

    public void endRootPart(boolean thereAreAttachments) throws IOException {
        if (multipart && ! thereAreAttachments) {
            writeAscii("\r\n--" + boundary + "--\r\n");
        }
    }

    public void startAttachment(String contentId) throws IOException {
        if (! multipart) {
            throw new EngineRuntimeException(ExceptionCode.TRANSPORT_WSI_MULTIPART_PROBLEM,
                    "attachment " + contentId + " in a message that is not multipart");
        }
        // The leading CRLF ends the previous part's body, since a MIME delimiter must begin on a
        // new line.
        writeAscii("\r\n--" + boundary + "\r\nContent-Type: application/octet-stream\r\n"
                + "Content-Transfer-Encoding: binary\r\nContent-ID: <" + contentId + ">\r\n\r\n");
    }

    public void endAttachment(boolean moreFollow) throws IOException {
        if (! moreFollow) {
            writeAscii("\r\n--" + boundary + "--\r\n");
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    private void writeAscii(String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.US_ASCII));
    }
}
