/*
 * Presents content that the server may deliver in several chunks as one InputStream. The current
 * chunk is held either as a byte array, read through curPos, or as a wrapped stream; when it runs
 * out and continueFrom is set, nextChunk asks a Session for the next chunk, copies that chunk's
 * fields into this object, and reading carries on. The session is opened on the first chunk fetch
 * and finished by close, and every fetch runs under the subject captured at construction.
 * serializeValue and deserializeValue write and read the same five values in the same order, and
 * any wrapped stream is drained into bytes first.
 */
package com.fentanix.apiimpl.property;

import com.fentanix.api.core.Connection;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.Session;
import com.fentanix.apiimpl.util.DelegateInputStream;
import com.fentanix.apiimpl.util.DelegateOutputStream;
import com.fentanix.apiimpl.util.J2EEUtil;
import com.fentanix.apiimpl.util.SessionLocator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.security.auth.Subject;

public class ClientInputStream extends InputStream {
    private ConnectionImpl connection;

    private ObjectReferenceBase source;

    private Integer elementSequenceNumber;

    /**
     * Token for fetching the next chunk; null when the current chunk is the last one, which is
     * what lets reads report end of stream.
     */
    private String continueFrom;

    /**
     * Each constructor fills only one of content and contentAsStream, and the read paths use
     * contentAsStream whenever it is non-null.
     */
    private byte[] content;

    private InputStream contentAsStream;

    private Long totalSize;

    private long totalOffset = 0;

    /**
     * Index of the next byte to return from content; nextChunk resets it to 0 and close sets it to
     * -1.
     */
    private int curPos = 0;
    private transient boolean isClosed = false;
    private transient boolean inUse = false;
    private transient Session session = null;
    /**
     * Passed to the session on every nextChunk call, so later chunks are fetched under this
     * subject and not whichever one is current when read is called.
     */
    private Subject originalSubject;

    /**
     * Leaves connection, source and content null; deserializeValue is what fills them.
     */
    public ClientInputStream() {
        initOriginalSubject();
    }

    public ClientInputStream(ConnectionImpl connection, ObjectReferenceBase source, Integer elementSequenceNumber,
            String continueFrom, byte[] content, Long totalSize) {
        this.connection = connection;
        this.source = source;
        this.elementSequenceNumber = elementSequenceNumber;
        this.continueFrom = continueFrom;
        this.content = content;
        // A negative size is treated as unknown, so -1 is stored as null.
        if ((totalSize != null) && (totalSize < 0)) {
            this.totalSize = null;
        } else {
            this.totalSize = totalSize;
        }
        initOriginalSubject();
    }

    public ClientInputStream(ConnectionImpl connection, ObjectReferenceBase source, Integer elementSequenceNumber,
            String continueFrom, InputStream content, Long totalSize) {
        this.connection = connection;
        this.source = source;
        this.elementSequenceNumber = elementSequenceNumber;
        this.continueFrom = continueFrom;
        this.contentAsStream = content;
        if ((totalSize != null) && (totalSize < 0)) {
            this.totalSize = null;
        } else {
            this.totalSize = totalSize;
        }
        initOriginalSubject();
    }

    public Subject getOriginalSubject() {
        return originalSubject;
    }

    public void setOriginalSubject(Subject subject) {
        originalSubject = subject;
    }

    private void initOriginalSubject() {
        // store user subject, falling back to the container's current subject
        originalSubject = UserContext.get().getSubject();
        if (originalSubject == null) {
            originalSubject = J2EEUtil.getInstance().getCurrentSubject();
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public ObjectReferenceBase getSource() {
        return source;
    }

    public Integer getElementSequenceNumber() {
        return elementSequenceNumber;
    }

    /**
     * Replaces the wrapped stream with its bytes, so later reads and getContentAsStream work from
     * the array. Only the current chunk is gathered and continueFrom is not followed. Throws
     * EngineRuntimeException once closed.
     */
    public byte[] getContent() {
        checkClosedRuntime();
        // Has side effect of closing stream.
        try {
            if (this.contentAsStream != null) {
                this.content = gatherStreamToBytes(this.contentAsStream);
                this.contentAsStream = null;
            }
        } catch (IOException ioe) {
            // The IOException is rethrown unchecked because this getter declares no checked
            // exceptions.
            throw new EngineRuntimeException(ioe, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        return this.content;
    }

    /**
     * A wrapped stream is returned as is, so bytes read from it are also consumed from this
     * object. A byte-array chunk gets a new ByteArrayInputStream on each call, starting at index 0
     * whatever curPos is. Returns null when no chunk is held.
     */
    public InputStream getContentAsStream() {
        checkClosedRuntime();
        // This method has no side-effects
        if (this.contentAsStream != null) {
            return this.contentAsStream;
        } else if (this.content != null) {
            return new ByteArrayInputStream(this.content);
        }
        return null;
    }

    public Long getTotalSize() {
        return totalSize;
    }

    public String getContinueFrom() {
        return continueFrom;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        checkClosedIO();
        if (null != contentAsStream) {
            return fillBufferFromStream(b, off, len);
        } else {
            return fillBuffer(b, off, len);
        }
    }

    @Override
    public int read(byte[] b) throws IOException {
        checkClosedIO();
        if (null != contentAsStream) {
            return fillBufferFromStream(b, 0, b.length);
        } else {
            return fillBuffer(b, 0, b.length);
        }
    }

    /**
     * Loops until len bytes are copied and fetches the next chunk whenever the current stream ends
     * and continueFrom is set. totalBytesRead starts at -1, so an end reached before any byte is
     * copied returns -1; otherwise the count so far is returned, and the used-up stream is closed
     * and dropped.
     */
    private int fillBufferFromStream(final byte[] b, int off, int len) throws IOException {
        int totalBytesRead = -1;
        while (totalBytesRead < len) {
            int readLength = len;
            if (totalBytesRead > 0) {
                readLength -= totalBytesRead;
            }
            int read = contentAsStream.read(b, off, readLength);
            if (-1 == read) {
                if (null != continueFrom) {
                    nextChunk(continueFrom);
                    // Retries the same range against the stream of the newly fetched chunk.
                    read = contentAsStream.read(b, off, readLength);
                } else {
                    contentAsStream.close();
                    this.contentAsStream = null;
                    return totalBytesRead;
                }
            }
            if (-1 == totalBytesRead) {
                totalBytesRead = 0;
            }
            if (-1 != read) {
                totalBytesRead += read;
                off += read;
            }
        }
        return totalBytesRead;
    }

    /**
     * Copies from content starting at curPos and moves to the next chunk when the array is used
     * up. Example: a 10-byte chunk with curPos 6, len 8 and no continueFrom copies min(8, 4) = 4
     * bytes on the first pass; the second pass sees 10 >= 10 and returns 4. Had curPos already
     * been 10, the result would be -1.
     */
    private int fillBuffer(final byte[] b, int off, int len) throws IOException {
        int bytesRead = -1;
        while (bytesRead < len) {
            // An instance created with no bytes but with a continuation token fetches its first
            // chunk here, before anything is copied.
            if ((null == content) && (0 == totalOffset) && (null != continueFrom)) {
                nextChunk(continueFrom);
            }
            if (content == null || content.length <= 0) {
                return bytesRead;
            } else if (curPos >= content.length) {
                if (continueFrom != null) {
                    nextChunk(continueFrom);
                    if (content == null || content.length <= 0) {
                        return bytesRead;
                    }
                } else {
                    return bytesRead;
                }
            }
            if (-1 == bytesRead) {
                bytesRead = 0;
            }
            int read = Math.min(len - bytesRead, content.length - curPos);
            System.arraycopy(content, curPos, b, off, read);
            off += read;
            bytesRead += read;
            curPos += read;
        }
        return bytesRead;
    }

    @Override
    public int read() throws IOException {
        checkClosedIO();

        if (contentAsStream != null) {
            int ret = contentAsStream.read();
            if (ret == -1) {
                if (null != continueFrom) {
                    nextChunk(continueFrom);
                    // Recurses so the byte comes from the new chunk; each fetched chunk that is
                    // already at its end and still has a token adds one level of recursion.
                    return read();
                } else {
                    contentAsStream.close();
                    this.contentAsStream = null;
                }
            }
            return ret;
        }

        if ((null == content) && (0 == totalOffset) && (null != continueFrom)) {
            nextChunk(continueFrom);
            // Recursive call
            return read();
        }

        if (content == null || content.length <= 0) {
            return -1;
        } else if (curPos >= content.length) {
            if (continueFrom != null) {
                nextChunk(continueFrom);
                // Recursive call as above
                return read();
            } else {
                return -1;
            }
        } else {
            // Masking keeps the result in 0..255, so a stored byte of 0xFF returns 255 and is not
            // taken for end of stream.
            return content[curPos++] & 0xff;
        }
    }

    /**
     * Opens the session only on the first call, so beginGetContentSession runs once per stream and
     * close pairs it with finishGetContentSession. The returned ClientInputStream only carries the
     * next chunk: its fields replace this object's, the old stream is closed, and curPos restarts
     * at 0.
     */
    private void nextChunk(String contFrom) throws IOException {
        checkClosedRuntime();
        if (session == null) {
            session = SessionLocator.getSession(connection);
            session.beginGetContentSession(connection);
        }
        ClientInputStream res = session.getContentStream(connection, originalSubject, source, elementSequenceNumber,
                totalSize, contFrom);
        if (contentAsStream != null) {
            contentAsStream.close();
        }

        this.source = res.source;
        this.elementSequenceNumber = res.elementSequenceNumber;
        this.continueFrom = res.continueFrom;
        this.totalSize = res.totalSize;
        this.content = res.content;
        this.contentAsStream = res.contentAsStream;
        this.curPos = 0;
    }

    /**
     * Counts only what is left in the current chunk and excludes bytes in later chunks, so 0 does
     * not mean end of stream.
     */
    @Override
    public int available() throws IOException {
        checkClosedIO();
        if (contentAsStream != null) {
            return contentAsStream.available();
        } else {
            if ((content != null) && (content.length > 0) && ((content.length - curPos) > 0)) {
                return content.length - curPos;
            } else {
                return 0;
            }
        }
    }

    /**
     * Returns an empty array for null input. Otherwise it copies in 32 KB blocks until read
     * returns 0 or -1, then closes the input stream.
     */
    public static byte[] gatherStreamToBytes(InputStream istr) throws IOException {
        if (istr == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096); // dynamically increase size if necessary
        byte[] blob = new byte[32768]; // about 32K per copy
        int len = istr.read(blob);
        for (; len > 0;) {
            out.write(blob, 0, len);
            len = istr.read(blob);
        }
        istr.close();
        return out.toByteArray();
    }

    public void setInUse() {
        inUse = true;
    }

    public boolean isInUse() {
        return inUse;
    }

    /**
     * After this, read and available throw IOException, and getContent, getContentAsStream and
     * nextChunk throw EngineRuntimeException. The session is finished only if nextChunk opened
     * one, and it is nulled so a second close does not finish it again.
     */
    @Override
    public void close() throws IOException {
        isClosed = true;
        source = null;
        content = null;
        curPos = -1;

        if (contentAsStream != null) {
            contentAsStream.close();
            contentAsStream = null;
        }

        if (session != null) {
            session.finishGetContentSession(connection);
            session = null;
        }
        connection = null;

        super.close();
    }

    private void checkClosedRuntime() throws EngineRuntimeException {
        if (isClosed) {
            throw new EngineRuntimeException(ExceptionCode.E_CLOSED_STREAM, null);
        }
    }

    private void checkClosedIO() throws IOException {
        if (isClosed) {
            throw new IOException(ExceptionCode.E_CLOSED_STREAM.toString(null));
        }
    }

    /**
     * getContent drains any wrapped stream, so the value written is always the current chunk as a
     * byte array. The write order here must match the read order in deserializeValue. Calling this
     * after close throws EngineRuntimeException from getContent.
     */
    public void serializeValue(DelegateOutputStream s) throws IOException {
        s.putObjectReference(this.source);
        s.writeObject(this.elementSequenceNumber);
        s.writeObject(this.continueFrom);
        s.writeObject(this.getContent()); // read entire stream in here always
        s.writeObject(this.totalSize);
    }

    /**
     * Reopens the object by resetting isClosed and inUse. The connection comes from the caller
     * because it is not part of the serialized data.
     */
    public void deserializeValue(DelegateInputStream s, Connection conn) throws IOException, ClassNotFoundException {
        this.connection = (ConnectionImpl) conn;
        this.source = s.getObjectReference();
        this.elementSequenceNumber = (Integer) s.readObject();
        this.continueFrom = (String) s.readObject();
        this.content = (byte[]) s.readObject();
        this.totalSize = (Long) s.readObject();
        isClosed = false;
        inUse = false;
    }
}
