package com.fentanix.api.collection;

import java.util.List;

/** The value of a list property of dependent objects. */
public interface DependentObjectList extends List<Object> {
}
