/*
 * Fixed English message templates, one per declared constant, rendered by toString(Object[])
 * through MessageFormat, which fills placeholders such as {0} and {1} from the params array. The
 * class is final and its constructor private, so the only contexts are the constants declared
 * here. Callers pick a constant and supply the arguments its template numbers.
 */
package com.fentanix.apiimpl.exception;

import java.text.MessageFormat;

/**
 * Details that an EngineRuntimeException adds to the text of its code.
 */
public final class ExceptionContext {

    /**
     * The template in MessageFormat syntax, so a single quote added to it would start a quoted
     * section rather than print.
     */
    private final String mEnglishString;

    private ExceptionContext(String englishString) {
        this.mEnglishString = englishString;
    }

    public static final ExceptionContext API_DISALLOW_INITIAL_VER_TO_CANCEL_CHECKOUT = new ExceptionContext(
            "The checkout of the initial version cannot be cancelled.");
    public static final ExceptionContext API_NO_CONTENT_ELEMENTS = new ExceptionContext(
            "The object has no content elements.");
    public static final ExceptionContext METADATA_CONSTANT_NOT_FOUND = new ExceptionContext(
            "No metadata constant is named {0}.");
    public static final ExceptionContext TRANSPORT_WSI_BAD_HTTP_CONTENT_TYPE = new ExceptionContext(
            "The HTTP content type {0} is not a multipart type.");
    public static final ExceptionContext TRANSPORT_WSI_MISSING_BODY_PART = new ExceptionContext(
            "The body part {0} is missing.");
    public static final ExceptionContext TRANSPORT_WSI_NETWORK_PROBLEMS_DETAILS = new ExceptionContext(
            "Network problem: {0}");
    public static final ExceptionContext TRANSPORT_WSI_NO_CONTENT_ID = new ExceptionContext(
            "A body part has no Content-ID.");
    public static final ExceptionContext TRANSPORT_WSI_NO_MIME_BOUNDARY = new ExceptionContext(
            "The HTTP content type names no MIME boundary.");
    public static final ExceptionContext TRANSPORT_WSI_RESPONSE_NOT_HTTP = new ExceptionContext(
            "The response is not HTTP; it begins with: {0}");
    public static final ExceptionContext TRANSPORT_WSI_RESPONSE_NOT_SOAP = new ExceptionContext(
            "The response has content type {0} and is not SOAP; it begins with: {1}");
    public static final ExceptionContext TRANSPORT_WSI_UNEXPECTED_EOF = new ExceptionContext(
            "The stream ended unexpectedly.");
    public static final ExceptionContext TRANSPORT_WSI_UNFAMILIAR_SOAP_FAULT = new ExceptionContext(
            "Unfamiliar SOAP fault: {0}");
    public static final ExceptionContext TRANSPORT_WSI_UNSUPPORTED_ENCODING = new ExceptionContext(
            "The transfer encoding {0} is not supported.");

    /**
     * With null params the template is returned raw, braces included. Otherwise, for example,
     * NETWORK_PROBLEMS_DETAILS with {"timeout"} gives "Network problem: timeout". A missing
     * argument leaves its {n} in the text, and extra arguments are ignored.
     */
    public String toString(Object[] params) {
        return params == null ? mEnglishString : MessageFormat.format(mEnglishString, params);
    }
}
