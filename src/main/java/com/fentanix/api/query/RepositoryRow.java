package com.fentanix.api.query;

import com.fentanix.api.property.Properties;

/** A row of a search result. */
public interface RepositoryRow {
    Properties getProperties();
}
