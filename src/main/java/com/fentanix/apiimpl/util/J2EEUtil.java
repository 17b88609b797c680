package com.fentanix.apiimpl.util;

import com.fentanix.api.util.UserContext;

import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

/**
 * The services of the application server the API runs in; outside of one, the Subject is the one pushed on the
 * thread's UserContext.
 */
public class J2EEUtil {

    private static final J2EEUtil instance = new J2EEUtil();

    public static J2EEUtil getInstance() {
        return instance;
    }

    public Subject getCurrentSubject() {
        return UserContext.get().getSubject();
    }

    /**
     * Runs the action as the given Subject, which is on the thread's UserContext while it runs.
     */
    public Object doAs(Subject subject, PrivilegedExceptionAction action) throws Exception {
        UserContext.get().pushSubject(subject);
        try {
            return action.run();
        } finally {
            UserContext.get().popSubject();
        }
    }
}
