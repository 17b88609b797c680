/*
 * Builds each new Id from the text of a random UUID wrapped in curly braces.
 */
package com.fentanix.apiimpl.util;

import com.fentanix.api.util.Id;

import java.util.UUID;

/**
 * Makes new Ids.
 */
public class IdGen {

    public static Id createId() {
        return new Id("{" + UUID.randomUUID() + "}");
    }
}
