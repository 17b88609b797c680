package com.fentanix.apiimpl.transport;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.query.SearchScope;

import java.util.Arrays;

/** GetSearchMetadata: the searchable class descriptions of a scope, optionally only the named classes. */
public class MetadataSearchRequest extends Request {
    public SearchScope scope;
    public String[] classNames;
    public PropertyFilter filter;

    public MetadataSearchRequest(SearchScope scope, String[] classNames, PropertyFilter filter) {
        this.scope = scope;
        this.classNames = classNames;
        this.filter = filter;
    }

    public String toString() {
        return Arrays.toString(classNames);
    }
}
