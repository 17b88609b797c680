/*
 * Holds one spill: writes fill a memory buffer until one would pass the cutover, then the buffer
 * is copied to a new temporary file that takes all later writes. The memory and file fields link
 * the output and input sides, so getOutputStream, its writes and close must come before
 * getInputStream. getInstance gives a fresh factory with the same settings for each new spill.
 */
package com.fentanix.apiimpl.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Spills data to memory up to the cutover, then to a temporary file, which is deleted when its input stream is closed.
 */
public class MemoryThenFileSpillStreamFactory implements SpillStreamFactory {

    private final int initialSize;

    private final int cutover;

    private final File directory;

    private ByteArrayOutputStream memory;

    private File file;

    /**
     * @param directory the folder of the temporary files, or null for the default one
     */
    public MemoryThenFileSpillStreamFactory(int initialSize, int cutover, File directory) {
        this.initialSize = initialSize;
        this.cutover = cutover;
        this.directory = directory;
    }

    public SpillStreamFactory getInstance() {
        return new MemoryThenFileSpillStreamFactory(initialSize, cutover, directory);
    }

    public OutputStream getOutputStream() throws IOException {
        memory = new ByteArrayOutputStream(initialSize);
        return new OutputStream() {
            private OutputStream out = memory;

            public void write(int b) throws IOException {
                // Single bytes take the array path so that the cutover check applies to them too.
                write(new byte[] { (byte) b }, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                // With cutover 1000 and 900 bytes buffered, a 200-byte write gives 1100 > 1000, so
                // the 900 bytes move to the file before the 200 follow; once file is set, no
                // further check is made.
                if (file == null && memory.size() + len > cutover) {
                    file = File.createTempFile("spill", ".tmp", directory);
                    out = new FileOutputStream(file);
                    memory.writeTo(out);
                    memory = null;
                }
                out.write(b, off, len);
            }

            public void close() throws IOException {
                out.close();
            }
        };
    }

    public InputStream getInputStream() throws IOException {
        if (file == null) {
            return new ByteArrayInputStream(memory.toByteArray());
        }
        return new FilterInputStream(new FileInputStream(file)) {
            public void close() throws IOException {
                super.close();
                file.delete();
            }
        };
    }
}
