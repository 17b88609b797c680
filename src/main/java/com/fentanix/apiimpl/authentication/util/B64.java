package com.fentanix.apiimpl.authentication.util;

/**
 * Base64 encoding of security tokens.
 */
public class B64 {

    public static String encodeToString(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
