package com.fentanix.apiimpl.util;

/**
 * Encoding of text written into XML.
 */
public class XMLHelper {

    /**
     * Escapes the characters that can't stand as such in XML text or attribute values.
     */
    public static String encodeText(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Writes the characters beyond ASCII of already encoded text as character references.
     */
    public static String popularEntityEncode(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            int c = s.codePointAt(i);
            if (c > 0x7e) {
                sb.append("&#").append(c).append(';');
                i += Character.charCount(c) - 1;
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }
}
