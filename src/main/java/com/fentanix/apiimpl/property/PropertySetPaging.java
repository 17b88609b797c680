/*
 * Fetches the next page of a set-valued property. nextPage asks the connection's Session for the
 * property named by unevaluatedValue, from continuation, with the filter and page size set
 * beforehand, and returns the set that the property holds. The setters must run before nextPage:
 * with no connection or no unevaluated value it returns null. The page returned carries its own
 * paging, which is given this unevaluated value when it has none, so later pages can be fetched
 * the same way.
 */
package com.fentanix.apiimpl.property;

import com.fentanix.api.core.Connection;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.collection.AbstractEngineSet;
import com.fentanix.apiimpl.collection.Paging;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.util.SessionLocator;

/** The paging of a set that is the value of a property: the next page is fetched through the property. */
public class PropertySetPaging implements Paging {
    private Connection connection;
    private String continuation;
    private UnevaluatedPropertyValue unevaluatedValue;
    private PropertyFilter filter;
    private Integer pageSize;

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public String getContinuation() {
        return continuation;
    }

    public void setContinuation(String continuation) {
        this.continuation = continuation;
    }

    public UnevaluatedPropertyValue getUnevaluatedValue() {
        return unevaluatedValue;
    }

    public void setUnevaluatedValue(UnevaluatedPropertyValue unevaluatedValue) {
        this.unevaluatedValue = unevaluatedValue;
    }

    public void setPropertyFilter(PropertyFilter filter) {
        this.filter = filter;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public AbstractEngineSet nextPage() {
        if (connection == null || unevaluatedValue == null)
            return null;
        // The cast requires the connection to be a ConnectionImpl; any other Connection throws
        // ClassCastException here.
        PropertyImpl p = SessionLocator.getSession(connection).getProperty((ConnectionImpl)connection,
                unevaluatedValue, continuation, filter, pageSize);
        Object v = p == null ? null : p.getInstanceValue();
        // A missing property, or a value that is not a set (null included), yields null rather
        // than an error.
        if (!(v instanceof AbstractEngineSet))
            return null;
        AbstractEngineSet page = (AbstractEngineSet)v;
        if (page.getPaging() instanceof PropertySetPaging) {
            PropertySetPaging next = (PropertySetPaging)page.getPaging();
            // The value is filled in only when it is empty, so one the Session already set on the
            // next paging is kept.
            if (next.unevaluatedValue == null)
                next.unevaluatedValue = unevaluatedValue;
        }
        return page;
    }
}
