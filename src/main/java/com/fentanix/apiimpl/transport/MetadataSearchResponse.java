package com.fentanix.apiimpl.transport;

import com.fentanix.api.collection.ClassDescriptionSet;

/** GetSearchMetadata: the searchable class descriptions. */
public class MetadataSearchResponse extends Response {
    public ClassDescriptionSet classDescriptionSet;

    public MetadataSearchResponse(ClassDescriptionSet classDescriptionSet) {
        this.classDescriptionSet = classDescriptionSet;
    }

    public ClassDescriptionSet getClassDescriptionSet() {
        return classDescriptionSet;
    }
}
