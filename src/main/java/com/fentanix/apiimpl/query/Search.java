package com.fentanix.apiimpl.query;

import com.fentanix.api.property.PropertyFilter;

import java.io.Serializable;

/**
 * What every search carries besides its own form: the filter for the properties of the objects it returns.
 */
public class Search implements Serializable {
    private static final long serialVersionUID = 1L;

    private PropertyFilter propertyFilter = null;

    public void setPropertyFilter(PropertyFilter filter) {
        propertyFilter = filter;
    }

    public PropertyFilter getPropertyFilter() {
        return propertyFilter;
    }

    public String toString() {
        return "PropertyFilter=" + propertyFilter;
    }
}
