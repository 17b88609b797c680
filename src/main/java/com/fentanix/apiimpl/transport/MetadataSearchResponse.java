/*
 * Carries the searchable class descriptions returned by GetSearchMetadata. Its toString reports
 * only how many descriptions there are, read from the set's list.
 */
package com.fentanix.apiimpl.transport;

import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.apiimpl.collection.AbstractEngineSet;

/** GetSearchMetadata: the searchable class descriptions. */
public class MetadataSearchResponse extends Response {
    public ClassDescriptionSet classDescriptionSet;

    public MetadataSearchResponse(ClassDescriptionSet classDescriptionSet) {
        this.classDescriptionSet = classDescriptionSet;
    }

    public ClassDescriptionSet getClassDescriptionSet() {
        return classDescriptionSet;
    }

    public String toString() {
        // The cast requires an AbstractEngineSet; any other ClassDescriptionSet throws
        // ClassCastException whenever this response is printed, as in call tracing.
        return ((AbstractEngineSet)classDescriptionSet).getList().size() + " items";
    }
}
