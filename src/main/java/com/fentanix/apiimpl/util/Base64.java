/*
 * Encodes with the basic alphabet and no line breaks; decodes with the MIME decoder, which ignores
 * line breaks and other characters outside the alphabet.
 */
package com.fentanix.apiimpl.util;

/**
 * Base64 encoding of binary values.
 */
public class Base64 {

    public static String encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
