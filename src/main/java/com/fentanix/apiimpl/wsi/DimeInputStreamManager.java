package com.fentanix.apiimpl.wsi;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.MultipartInputStreamManager;
import com.fentanix.apiimpl.util.SpillStreamFactory;
import com.fentanix.apiimpl.wsi.serialization.Util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Splits a DIME message into the streams of its records, as DimeOutputStream writes them: the first record is the
 * root part, each record is found by its ID, and chunked records are joined.
 */
public final class DimeInputStreamManager extends MultipartInputStreamManager {

    private final InputStream in;

    private final byte[] buffer = new byte[8192];

    // buffered data of the current chunk
    private int pos = 0;

    private int lim = 0;

    // data of the current chunk still in the stream, and the padding after it
    private long left = 0;

    private int pad = 0;

    // flags of the current chunk: more chunks of the record follow; the message ends with this record
    private boolean moreChunks = false;

    private boolean messageEnds = false;

    // the ID of a record whose header has been read but which has no stream yet
    private String pendingId;

    public DimeInputStreamManager(InputStream masterIS, SpillStreamFactory ssF) throws IOException {
        super(null, ssF);
        this.in = masterIS;
        pendingId = readHeader();
        setRootContentId(pendingId);
    }

    // Reads a record (or chunk) header with its options, ID and type, and returns the ID
    private String readHeader() throws IOException {
        final byte[] header = new byte[12];
        readFully(header, 12);
        if ((header[0] & 0xff) >>> 3 != 1) {
            throw new EngineRuntimeException(ExceptionCode.TRANSPORT_WSI_MULTIPART_PROBLEM,
                    "DIME version " + ((header[0] & 0xff) >>> 3));
        }
        moreChunks = (header[0] & 1) != 0;
        messageEnds = (header[0] & 2) != 0;
        skip(padded(get(header, 2, 2)));
        final byte[] id = new byte[padded(get(header, 4, 2))];
        readFully(id, id.length);
        skip(padded(get(header, 6, 2)));
        left = get(header, 8, 4);
        pad = (int) ((4 - left % 4) % 4);
        return new String(id, 0, (int) get(header, 4, 2), StandardCharsets.UTF_8);
    }

    private static long get(byte[] header, int at, int size) {
        long value = 0;
        for (int i = 0; i < size; i += 1) {
            value = (value << 8) | (header[at + i] & 0xff);
        }
        return value;
    }

    private static int padded(long length) {
        return (int) ((length + 3) & ~3L);
    }

    private void readFully(byte[] b, int len) throws IOException {
        for (int n = 0; n < len; ) {
            final int r = in.read(b, n, len - n);
            if (r < 0) {
                throw Util.prematureEOF();
            }
            n += r;
        }
    }

    // Only called when no data is buffered, so the buffer serves as scratch
    private void skip(long n) throws IOException {
        pos = lim = 0;
        while (n > 0) {
            final int r = in.read(buffer, 0, (int) Math.min(buffer.length, n));
            if (r < 0) {
                throw Util.prematureEOF();
            }
            n -= r;
        }
    }

    protected int availableRightNow() {
        return lim - pos;
    }

    protected int eatBytesFromBuffer(byte[] bucket, int destOffset, int howManyToEat) throws IOException {
        System.arraycopy(buffer, pos, bucket, destOffset, howManyToEat);
        pos += howManyToEat;
        return howManyToEat;
    }

    /**
     * Skips what is left of the current record, then reads the header of the next one.
     */
    protected ManagedInputStream getNextContentInputStream() throws IOException {
        if (pendingId == null) {
            skip(left + pad);
            while (moreChunks) {
                readHeader();
                skip(left + pad);
            }
            left = pad = 0;
            if (messageEnds) {
                return null;
            }
            pendingId = readHeader();
        }
        final String id = pendingId;
        pendingId = null;
        return (ManagedInputStream) instantiateContentInputStream(id);
    }

    protected boolean isManagedInputStreamAtLogicalEOF() throws IOException {
        makeSomethingAvailable();
        return pos >= lim;
    }

    /**
     * Buffers data of the current record unless some is buffered, going on to its next chunk when needed.
     */
    protected void makeSomethingAvailable() throws IOException {
        if (pos < lim) {
            return;
        }
        while (left == 0 && moreChunks) {
            skip(pad);
            readHeader();
        }
        if (left > 0) {
            int r;
            do {
                r = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            } while (r == 0);
            if (r < 0) {
                throw Util.prematureEOF();
            }
            pos = 0;
            lim = r;
            left -= r;
        }
    }
}
