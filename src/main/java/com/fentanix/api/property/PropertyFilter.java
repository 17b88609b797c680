/*
 * Collects FilterElement includes in the order they are added. The int overload boxes maxRecursion
 * and wraps all five arguments in a new FilterElement.
 */
package com.fentanix.api.property;

import java.util.ArrayList;
import java.util.List;

/** Says which properties a fetch returns. */
public class PropertyFilter {
    private final List<FilterElement> includes = new ArrayList<FilterElement>();
    private Integer maxRecursion;

    public void addIncludeProperty(FilterElement element) {
        includes.add(element);
    }

    public void addIncludeProperty(int maxRecursion, Long maxSize, Boolean levelDependents, String value,
            Integer pageSize) {
        includes.add(new FilterElement(Integer.valueOf(maxRecursion), maxSize, levelDependents, value, pageSize));
    }

    public void setMaxRecursion(int maxRecursion) {
        this.maxRecursion = Integer.valueOf(maxRecursion);
    }

    public FilterElement[] getIncludeProperties() {
        // Returns a new array each time, so changing the array does not change the filter.
        return includes.toArray(new FilterElement[0]);
    }
}
