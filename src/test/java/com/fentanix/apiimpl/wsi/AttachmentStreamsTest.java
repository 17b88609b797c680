/*
 * Writes a message of one root XML part and two binary attachments with MtomOutputStream or
 * DimeOutputStream. It then parses the message back with the matching input stream manager and
 * compares every part byte for byte. The write helper drives either output stream through the same
 * sequence: setOutputStream, the root part, each attachment between its start and end calls, then
 * close. Reading asks for the second attachment before the first, so the manager has to keep the
 * first one through its spill stream factory. Two more tests feed hand-written MTOM text to check
 * header parsing, a reference past the last part, and the removal of a spill file after a failed
 * read.
 */
package com.fentanix.apiimpl.wsi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentanix.api.exception.EngineRuntimeException;

import com.fentanix.apiimpl.util.MemoryThenFileSpillStreamFactory;
import com.fentanix.apiimpl.util.MultipartInputStreamManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MTOM and DIME messages with two attachments, written by the output streams, read back by the input managers.
 */
public class AttachmentStreamsTest {

    /**
     * The root envelope holds a non-ASCII character, so any wrong charset applied to the root part
     * would change its bytes.
     */
    private static final byte[] ROOT = "<e:Envelope xmlns:e=\"urn:e\"><e:Body><x>\u00e9</x></e:Body></e:Envelope>"
            .getBytes(StandardCharsets.UTF_8);

    /**
     * 70001 random bytes with a boundary-like string in the middle that the reader must not
     * mistake for a real boundary; the length is not a multiple of four, so DIME has to pad this
     * record.
     */
    private final byte[] first = bytes(70001, "\r\n--MIMEBoundary_abc-12X");

    /**
     * A shorter attachment carrying only the CR LF and dashes that start a delimiter.
     */
    private final byte[] second = bytes(4000, "\r\n--");

    /**
     * Seeds Random with the size so the array is identical on every run, then overwrites bytes
     * from size/2 with the ASCII trap. For size 4000 and the trap "\r\n--", that is bytes 2000 to
     * 2003.
     */
    private static byte[] bytes(int size, String trap) {
        final byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        final byte[] t = trap.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, b, size / 2, t.length);
        return b;
    }

    /**
     * Takes ids[1] and ids[2] for the attachments, while ids[0] goes to each stream's constructor
     * instead. The end calls pass true while another part follows and false after the last one.
     */
    private byte[] write(MultipartOutputStream out, String[] ids) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out.setOutputStream(bytes);
        out.startRootPart();
        out.write(ROOT, 0, ROOT.length);
        out.endRootPart(true);
        out.startAttachment(ids[1]);
        out.write(first, 0, first.length);
        out.endAttachment(true);
        out.startAttachment(ids[2]);
        out.write(second, 0, second.length);
        out.endAttachment(false);
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Reads in 777-byte chunks, a size that does not line up with the part lengths, until read
     * returns -1.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[777];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    // Reads the root first, then the second attachment (so the first is spilled), then the first
    private void readBack(MultipartInputStreamManager mism, String ref1, String ref2) throws IOException {
        assertArrayEquals(ROOT, readAll(mism.getRootInputStream()));
        assertArrayEquals(second, readAll(mism.instantiateContentInputStream(ref2)));
        assertArrayEquals(first, readAll(mism.instantiateContentInputStream(ref1)));
    }

    @Test
    public void mtomCarriesTwoAttachments() throws IOException {
        final String[] ids = { "v0-abc-123@mtom.vendor.example", "v1-abc-123@mtom.vendor.example",
                "v2-abc-123@mtom.vendor.example" };
        // The content type taken from the writer carries the boundary and start values that the
        // input manager needs to split the message.
        final MtomOutputStream out = new MtomOutputStream("abc-123", ids[0], true, null);
        final String contentType = out.getRequestContentType();
        final byte[] message = write(out, ids);
        final MtomInputStreamManager mism = new MtomInputStreamManager(contentType,
                new ByteArrayInputStream(message), 1024, new MemoryThenFileSpillStreamFactory(0, 4096, null));
        // MTOM parts are referenced by their Content-ID wrapped in angle brackets.
        readBack(mism, "<" + ids[1] + ">", "<" + ids[2] + ">");
    }

    @Test
    public void dimeCarriesTwoAttachments() throws IOException {
        final String[] ids = { "v0-abc-123", "v1-abc-123", "v2-abc-123" };
        final DimeOutputStream out = new DimeOutputStream(null, 2000, ids[0]);
        assertEquals("application/dime", out.getRequestContentType());
        final byte[] message = write(out, ids);
        // DIME pads every record to a four-byte multiple, so the whole message length must divide
        // by four.
        assertEquals(0, message.length % 4);
        final DimeInputStreamManager mism = new DimeInputStreamManager(new ByteArrayInputStream(message),
                new MemoryThenFileSpillStreamFactory(0, 4096, null));
        // DIME references use a cid: prefix instead of angle brackets.
        readBack(mism, "cid:" + ids[1], "cid:" + ids[2]);
    }

    /**
     * Builds a manager over literal ASCII MTOM text with boundary b1 and root <r>, so each test
     * only has to write the body.
     */
    private static MtomInputStreamManager mtom(String message, MemoryThenFileSpillStreamFactory ssF) {
        return new MtomInputStreamManager("multipart/related; boundary=b1; start=\"<r>\"",
                new ByteArrayInputStream(message.getBytes(StandardCharsets.US_ASCII)), 1024, ssF);
    }

    @Test
    public void mtomHeaderWithoutSpaceAndAskingPastTheLastPart() throws IOException {
        // The Content-ID headers here have no space after the colon, and the message ends with the
        // closing delimiter --b1--.
        final MtomInputStreamManager mism = mtom(
                "--b1\r\nContent-ID:<r>\r\n\r\nroot\r\n--b1\r\nContent-ID:<a>\r\n\r\nattached\r\n--b1--\r\n", null);
        assertArrayEquals("root".getBytes(StandardCharsets.US_ASCII), readAll(mism.getRootInputStream()));
        assertArrayEquals("attached".getBytes(StandardCharsets.US_ASCII),
                readAll(mism.instantiateContentInputStream("<a>")));
        // The lookup and the first read sit in one lambda, so the failure may come from either;
        // its message has to name the missing part.
        final EngineRuntimeException e = assertThrows(EngineRuntimeException.class,
                () -> mism.instantiateContentInputStream("<b>").read());
        assertTrue(e.getMessage().endsWith("The body part <b> is missing."), e.getMessage());
    }

    @Test
    public void aFailedDrainLeavesNoSpillFile(@TempDir File dir) {
        // The root part has no closing boundary, so the input ends while the reader drains it in
        // search of <a>; the factory is given the temporary directory dir.
        final MtomInputStreamManager mism = mtom("--b1\r\nContent-ID: <r>\r\n\r\n" + "x".repeat(5000),
                new MemoryThenFileSpillStreamFactory(0, 0, dir));
        assertThrows(EngineRuntimeException.class, () -> mism.instantiateContentInputStream("<a>").read());
        // An empty dir shows that any spill file made while draining was removed once the read
        // failed.
        assertEquals(0, dir.list().length);
    }
}
