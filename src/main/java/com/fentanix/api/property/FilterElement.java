package com.fentanix.api.property;

/** Names properties to fetch (value: names separated by spaces) and how deep to fetch them. */
public class FilterElement {
    private final Integer maxRecursion;
    private final Long maxSize;
    private final Boolean levelDependents;
    private final String value;
    private final Integer pageSize;

    public FilterElement(Integer maxRecursion, Long maxSize, Boolean levelDependents, String value,
            Integer pageSize) {
        this.maxRecursion = maxRecursion;
        this.maxSize = maxSize;
        this.levelDependents = levelDependents;
        this.value = value;
        this.pageSize = pageSize;
    }

    public String getValue() {
        return value;
    }
}
