/*
 * Holds one page of results from the engine plus an optional Paging link, and iterates this page
 * before fetching later pages lazily through Paging.nextPage. The iterator keeps its own current
 * page and index, so iterating never changes the set itself. Fetching happens inside hasNext,
 * which next calls first.
 */
package com.fentanix.apiimpl.collection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A set the engine returns page by page: the elements of this page and the paging; the iterator goes on through
 * the next pages.
 */
public abstract class AbstractEngineSet implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List list;
    /**
     * Transient: after deserialization it is null, so the iterator stops at the end of this page.
     */
    private transient Paging paging;

    protected AbstractEngineSet(List list) {
        this.list = list != null ? list : new ArrayList();
    }

    public List getList() {
        return list;
    }

    public Paging getPaging() {
        return paging;
    }

    public void setPaging(Paging paging) {
        this.paging = paging;
    }

    public Iterator<Object> iterator() {
        return new Iterator<Object>() {
            private AbstractEngineSet page = AbstractEngineSet.this;
            private int next;

            public boolean hasNext() {
                // Loops rather than checking once, so an empty page returned by nextPage is
                // skipped; iteration ends on no paging, a null continuation or a null next page.
                while (page != null && next >= page.list.size()) {
                    Paging p = page.paging;
                    page = p == null || p.getContinuation() == null ? null : p.nextPage();
                    next = 0;
                }
                return page != null;
            }

            public Object next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                return page.list.get(next++);
            }
        };
    }
}
