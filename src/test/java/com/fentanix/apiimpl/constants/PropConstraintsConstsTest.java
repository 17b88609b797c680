/*
 * Checks that convertConstant turns a constant's field name into its number, takes a plain numeric
 * string as that number, and rejects an unknown name with an EngineRuntimeException coded
 * E_OBJECT_NOT_FOUND.
 */
package com.fentanix.apiimpl.constants;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import org.junit.jupiter.api.Test;

class PropConstraintsConstsTest {

    @Test
    void convertsFieldNamesAndNumbers() {
        assertEquals(1024, PropConstraintsConsts.convertConstant("METADATA_MAXLEN_CHOICE_STRING_VALUE"));
        assertEquals(64, PropConstraintsConsts.convertConstant("METADATA_MAXLEN_DOCUMENT_STORAGE_LOCATION"));
        // A decimal string needs no field of that name: "42" converts to 42.
        assertEquals(42, PropConstraintsConsts.convertConstant("42"));
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class,
                () -> PropConstraintsConsts.convertConstant("NO_SUCH_CONSTANT"));
        assertEquals(ExceptionCode.E_OBJECT_NOT_FOUND, e.getExceptionCode());
    }
}
