package com.fentanix.apiimpl.collection;

/**
 * The paging of a set: the continuation of its page (null after the last page) and how to fetch the next page.
 */
public interface Paging {
    String getContinuation();

    /** Fetches the page after this one (called only while getContinuation() is not null); null if none. */
    AbstractEngineSet nextPage();
}
