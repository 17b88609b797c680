package com.fentanix.apiimpl.wsi;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a SOAP message with attachments: the root part (the envelope), then each attachment, in the framing of a
 * binding (MTOM or DIME). Bytes written between start and end of a part are its content.
 */
public abstract class MultipartOutputStream extends OutputStream {

    protected OutputStream out;

    public void setOutputStream(OutputStream os) {
        out = new BufferedOutputStream(os, 8192);
    }

    public abstract void startRootPart() throws IOException;

    /**
     * @param thereAreAttachments false when the message ends with the root part
     */
    public abstract void endRootPart(boolean thereAreAttachments) throws IOException;

    /**
     * @param contentId the bare content id, as AttachmentHelperNst computes it (no "cid:", no angle brackets)
     */
    public abstract void startAttachment(String contentId) throws IOException;

    /**
     * @param moreFollow false when the message ends with this attachment
     */
    public abstract void endAttachment(boolean moreFollow) throws IOException;

    /**
     * The HTTP Content-Type of the message, when it is a request.
     */
    public abstract String getRequestContentType();

    /**
     * The HTTP Content-Type of the message, when it is a response.
     */
    public abstract String getResponseContentType();

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }
}
