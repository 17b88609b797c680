package com.fentanix.apiimpl.query;

import com.fentanix.api.property.Properties;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.apiimpl.property.PropertiesImpl;

import java.io.Serializable;

/**
 * A row of a search result: the properties its SELECT list names.
 */
public class RepositoryRowImpl implements RepositoryRow, Serializable {

    private static final long serialVersionUID = 1L;

    private PropertiesImpl properties;

    public RepositoryRowImpl(PropertiesImpl properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }
}
