package com.fentanix.apiimpl.wsi;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a SOAP message as DIME records: the root record (the envelope, typed by the SOAP 1.1 envelope URI) and
 * one record per attachment (application/octet-stream), each with the ID "cid:" + content id, so that an
 * attachment's ID is the reference registerAttachment handed out. Record data is written in chunks of at most the
 * given size; every field is padded to 4 bytes.
 */
public final class DimeOutputStream extends MultipartOutputStream {

    private static final byte[] SOAP_TYPE = utf8("http://schemas.xmlsoap.org/soap/envelope/");

    private static final byte[] OCTET_TYPE = utf8("application/octet-stream");

    private final byte[] chunk;

    private int count = 0;

    private final String rootContentId;

    private boolean messageBegins = true;

    // ID, type and TYPE_T of the current record until its first chunk is written
    private byte[] id = null;

    private byte[] type = null;

    private int typeFormat = 0;

    public DimeOutputStream(OutputStream os, int chunkSize, String rootContentId) {
        if (os != null) {
            setOutputStream(os);
        }
        this.chunk = new byte[chunkSize];
        this.rootContentId = rootContentId;
    }

    public String getRequestContentType() {
        return "application/dime";
    }

    public String getResponseContentType() {
        return "application/dime";
    }

    public void startRootPart() throws IOException {
        startRecord(rootContentId, 2, SOAP_TYPE);   // TYPE_T 2: absolute URI
    }

    public void endRootPart(boolean thereAreAttachments) throws IOException {
        writeChunk(false, ! thereAreAttachments);
    }

    public void startAttachment(String contentId) throws IOException {
        startRecord(contentId, 1, OCTET_TYPE);      // TYPE_T 1: media type
    }

    public void endAttachment(boolean moreFollow) throws IOException {
        writeChunk(false, ! moreFollow);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            if (count == chunk.length) {
                writeChunk(true, false);
            }
            final int n = Math.min(len, chunk.length - count);
            System.arraycopy(b, off, chunk, count, n);
            count += n;
            off += n;
            len -= n;
        }
    }

    private void startRecord(String contentId, int format, byte[] recordType) {
        id = utf8("cid:" + contentId);
        type = recordType;
        typeFormat = format;
        count = 0;
    }

    // One record header (12 bytes) and its padded fields; chunks after the first carry no ID and type
    private void writeChunk(boolean moreChunks, boolean messageEnds) throws IOException {
        final byte[] header = new byte[12];
        header[0] = (byte) (0x08 | (messageBegins ? 4 : 0) | (messageEnds ? 2 : 0) | (moreChunks ? 1 : 0));
        header[1] = (byte) ((id == null ? 0 : typeFormat) << 4);
        put(header, 4, (id == null) ? 0 : id.length, 2);
        put(header, 6, (type == null) ? 0 : type.length, 2);
        put(header, 8, count, 4);
        out.write(header);
        writePadded(id, (id == null) ? 0 : id.length);
        writePadded(type, (type == null) ? 0 : type.length);
        writePadded(chunk, count);
        messageBegins = false;
        id = null;
        type = null;
        count = 0;
    }

    private void writePadded(byte[] b, int len) throws IOException {
        if (len > 0) {
            out.write(b, 0, len);
            out.write(new byte[3], 0, (4 - len % 4) % 4);
        }
    }

    private static void put(byte[] header, int at, int value, int size) {
        for (int i = size - 1; i >= 0; i -= 1, value >>>= 8) {
            header[at + i] = (byte) value;
        }
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
