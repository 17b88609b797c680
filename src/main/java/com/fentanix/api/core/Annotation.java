/*
 * Exposes the annotation's own content elements, plus setters for the annotated object and one of
 * its content elements.
 */
package com.fentanix.api.core;

import com.fentanix.api.collection.ContentElementList;

public interface Annotation extends RepositoryObject, IndependentlyPersistableObject {
    ContentElementList get_ContentElements();
    void set_AnnotatedObject(IndependentObject value);
    void set_AnnotatedContentElement(Integer value);
}
