package com.fentanix.apiimpl.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simple interface that supports getting instances to which data can be spilled, and from which it 
 * can be read after the fact. 
 */

public interface SpillStreamFactory
{
    /**
     * Used once per drained part: fill and close getOutputStream, then read the same instance's
     * getInputStream.
     */
    SpillStreamFactory getInstance();
    OutputStream       getOutputStream() throws IOException  ;
    InputStream        getInputStream()  throws IOException  ;
}
