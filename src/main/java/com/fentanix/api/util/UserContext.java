package com.fentanix.api.util;

import java.util.LinkedList;
import java.util.Locale;

import javax.security.auth.Subject;

/**
 * The context of the calls a thread makes: its locale and the stack of Subjects it acts as.
 */
public class UserContext {

    private static final ThreadLocal contexts = new ThreadLocal() {
        @Override
        protected Object initialValue() {
            return new UserContext();
        }
    };

    private Locale locale = Locale.getDefault();

    private final LinkedList subjects = new LinkedList();

    public static UserContext get() {
        return (UserContext) contexts.get();
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * The Subject on top of the stack, or null.
     */
    public Subject getSubject() {
        return (Subject) subjects.peek();
    }

    public void pushSubject(Subject subject) {
        subjects.push(subject);
    }

    public Subject popSubject() {
        return (Subject) subjects.pop();
    }
}
