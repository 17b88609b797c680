package com.fentanix.api.query;

/** The SQL text of a search; toString() gives it back. */
public class SearchSQL {
    private final String sql;

    public SearchSQL(String sql) {
        this.sql = sql;
    }

    public String toString() {
        return sql;
    }
}
