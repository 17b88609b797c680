package com.fentanix.apiimpl.util;

import com.fentanix.api.core.Connection;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.Session;
import com.fentanix.apiimpl.wsi.ServiceSessionNst;

import java.util.HashMap;
import java.util.Locale;

/**
 * Finds the session that carries the calls of a connection: one per connection URI, a ServiceSessionNst for http and
 * https URIs. A session keeps the state of the call in progress, so each thread gets its own.
 */
public class SessionLocator {
    private static final ThreadLocal<HashMap<String, Session>> sessions = new ThreadLocal<HashMap<String, Session>>() {
        protected HashMap<String, Session> initialValue() {
            return new HashMap<String, Session>();
        }
    };

    private SessionLocator() {
    }

    public static Session getSession(Connection connection) {
        String uri = ((ConnectionImpl) connection).getURI();
        HashMap<String, Session> map = sessions.get();
        Session session = map.get(uri);
        if (session == null) {
            String scheme = uri == null ? "" : uri.toLowerCase(Locale.ROOT);
            if (!scheme.startsWith("http://") && !scheme.startsWith("https://")) {
                throw new EngineRuntimeException(ExceptionCode.API_INVALID_URI, uri);
            }
            session = new ServiceSessionNst(uri);
            map.put(uri, session);
        }
        return session;
    }
}
