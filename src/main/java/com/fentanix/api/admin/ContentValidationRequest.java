/*
 * Immutable pair of an object and the number of one of its content elements.
 */
package com.fentanix.api.admin;

import com.fentanix.api.core.IndependentlyPersistableObject;

/** Asks the engine to validate one content element of an object. */
public class ContentValidationRequest {
    private final IndependentlyPersistableObject contentObject;
    private final int contentElementIndex;

    /**
     * The constructor checks neither value, so a null object or a negative index is stored as
     * given.
     */
    public ContentValidationRequest(IndependentlyPersistableObject contentObject, int contentElementIndex) {
        this.contentObject = contentObject;
        this.contentElementIndex = contentElementIndex;
    }

    public IndependentlyPersistableObject getContentObject() {
        return contentObject;
    }

    public int getContentElementIndex() {
        return contentElementIndex;
    }
}
