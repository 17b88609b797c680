/*
 * A Containable and Versionable object that also exposes its content element list.
 */
package com.fentanix.api.core;

import com.fentanix.api.collection.ContentElementList;

public interface Document extends Containable, Versionable {
    ContentElementList get_ContentElements();
}
