/*
 * Validates a GUID string and keeps it in one canonical form: the constructor rejects anything
 * isId refuses, then stores the text upper-cased and wrapped in braces. Because of that, equals,
 * hashCode and toString all work on the same normalized text.
 */
package com.fentanix.api.util;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * A GUID identifying an object, in the form "{XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}".
 */
public final class Id implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each brace is optional on its own here, so isId has to add the check that they come as a
     * pair.
     */
    private static final Pattern GUID = Pattern.compile(
            "\\{?[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}}?");

    private final String guid;

    public Id(String id) {
        if (!isId(id)) {
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_ID, id);
        }
        String s = id.toUpperCase();
        // Example: a bare lower-case GUID gains braces and upper case, so it equals an Id built
        // from the braced upper-case form.
        this.guid = s.startsWith("{") ? s : "{" + s + "}";
    }

    public static boolean isId(String id) {
        // A leading brace without a trailing one, or the reverse, fails this last comparison; null
        // gives false rather than an exception.
        return id != null && GUID.matcher(id).matches() && id.startsWith("{") == id.endsWith("}");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Id && ((Id) o).guid.equals(guid);
    }

    @Override
    public int hashCode() {
        return guid.hashCode();
    }

    @Override
    public String toString() {
        return guid;
    }
}
