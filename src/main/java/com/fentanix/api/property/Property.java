/*
 * Reports the state of the cached value and gives the value as a dependent object list.
 */
package com.fentanix.api.property;

import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.constants.PropertyState;

public interface Property {
    PropertyState getState();
    DependentObjectList getDependentObjectListValue();
}
