package com.fentanix.apiimpl.query;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.util.SessionLocator;

import java.util.Arrays;

/**
 * A search given as an SQL statement, run over one or several object stores.
 */
public class RepositorySearch extends Search {
    private static final long serialVersionUID = 1L;

    /** SQL text of the search sent; null on a search used only to fetch. */
    private String sql = null;

    public RepositorySearch() {
    }

    /** The search sent for an SQL statement; the engine side rebuilds it this way too. */
    public RepositorySearch(String sql) {
        this.sql = sql;
    }

    public String getSQL() {
        return sql;
    }

    public String toString() {
        return "SQL=" + sql + " " + super.toString();
    }

    public RepositoryRowSet fetchRows(ObjectStore[] objectStores, SearchSQL searchSQL, MergeMode mergeMode,
            Integer pageSize, PropertyFilter filter, Boolean continuable) {
        RepositorySearch search = prepare(objectStores, searchSQL, filter);
        ObjectStoreImpl[] osi = Arrays.copyOf(objectStores, objectStores.length, ObjectStoreImpl[].class);
        Connection conn = objectStores[0].getConnection();
        return SessionLocator.getSession(conn).fetchRows((ConnectionImpl) conn, search, osi, mergeMode, pageSize,
                continuable != null ? continuable : Boolean.FALSE, null);
    }

    public IndependentObjectSet fetchObjects(ObjectStore[] objectStores, SearchSQL searchSQL, MergeMode mergeMode,
            Integer pageSize, PropertyFilter filter, Boolean continuable) {
        RepositorySearch search = prepare(objectStores, searchSQL, filter);
        Connection conn = objectStores[0].getConnection();
        return SessionLocator.getSession(conn).fetchObjects((ConnectionImpl) conn, search, objectStores, mergeMode,
                pageSize, continuable != null ? continuable : Boolean.FALSE, null);
    }

    // Checks the arguments and builds the search sent: a new one each time, so earlier results page on their own SQL
    private RepositorySearch prepare(ObjectStore[] objectStores, SearchSQL searchSQL, PropertyFilter filter) {
        if (objectStores == null || objectStores.length < 1) {
            throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "objectStores");
        }
        RepositorySearch search = new RepositorySearch(searchSQL.toString());
        search.setPropertyFilter(filter != null ? filter : getPropertyFilter());
        return search;
    }
}
