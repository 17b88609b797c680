/*
 * Checks that CompatibilityException reports an HResult string for a code and that
 * ExceptionCodeMapper turns codes into error names. The numeric second argument decides whether a
 * code gets its own name or the general SERVER_ERROR.
 */
package com.fentanix.apiimpl.wsi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.CompatibilityException;

import org.junit.jupiter.api.Test;

class ExceptionCodeMapperTest {

    @Test
    void mapsCodesToHResultsAndErrorNames() {
        assertEquals("0x8004021a", new CompatibilityException(ExceptionCode.E_OBJECT_NOT_FOUND).getHResult());
        assertEquals("OBJECT_NOT_FOUND", ExceptionCodeMapper.toErrorNameString(ExceptionCode.E_OBJECT_NOT_FOUND, 400));
        // The broker code maps to SERVER_ERROR even with the same 400 that gave OBJECT_NOT_FOUND
        // its own name.
        assertEquals("SERVER_ERROR", ExceptionCodeMapper.toErrorNameString(ExceptionCode.CBR_NO_BROKERS, 400));
        // The same code gives SERVER_ERROR at 300 but its own name at 301, so the result depends
        // on the number and not only on the code.
        assertEquals("SERVER_ERROR", ExceptionCodeMapper.toErrorNameString(ExceptionCode.E_OBJECT_MODIFIED, 300));
        assertEquals("OBJECT_MODIFIED", ExceptionCodeMapper.toErrorNameString(ExceptionCode.E_OBJECT_MODIFIED, 301));
    }
}
