/*
 * Checks that SessionLocator hands out a ServiceSessionNst for http and https URIs. Two
 * connections to equal URI strings get the same session, and a different URI gets a different one.
 * A URI with another scheme is refused with API_INVALID_URI.
 */
package com.fentanix.apiimpl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.Session;
import com.fentanix.apiimpl.wsi.ServiceSessionNst;

import org.junit.jupiter.api.Test;

class SessionLocatorTest {

    @Test
    void sameSessionForSameUri() {
        String uri = "http://localhost:9080/wsi/FNCEWS40MTOM/";
        Session s = SessionLocator.getSession(new ConnectionImpl(uri));
        assertTrue(s instanceof ServiceSessionNst);
        // A new ConnectionImpl built from an equal URI string receives the very same session
        // object, so the lookup goes by URI and not by connection instance.
        assertSame(s, SessionLocator.getSession(new ConnectionImpl(uri)));
        // Only the scheme and port differ from the first URI, and that is enough to get a separate
        // session.
        assertNotSame(s, SessionLocator.getSession(new ConnectionImpl("https://localhost:9443/wsi/FNCEWS40MTOM/")));
    }

    @Test
    void refusesOtherSchemes() {
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class,
                () -> SessionLocator.getSession(new ConnectionImpl("iiop://localhost:2809/")));
        assertEquals(ExceptionCode.API_INVALID_URI, e.getExceptionCode());
    }
}
