package com.fentanix.apiimpl.wsi.serialization;

/**
 * A pull reader of XML tokens: start and end of elements, and content between them.
 */
public abstract class TokenReader
{
    /** The kind of the current token; UNKNOWN once the document is over. */
    public enum State { START_TOKEN, END_TOKEN, CONTENT, UNKNOWN }
}
