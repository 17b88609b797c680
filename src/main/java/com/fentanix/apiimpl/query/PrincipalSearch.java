package com.fentanix.apiimpl.query;

/**
 * A domain-wide search for the users and groups whose names match a pattern.
 */
public class PrincipalSearch extends Search {
    private static final long serialVersionUID = 1L;

    private final String pattern;

    public PrincipalSearch(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }
}
