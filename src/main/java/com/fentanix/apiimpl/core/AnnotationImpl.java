/*
 * Reads an annotation's content elements and sets the object and the content element it annotates,
 * all as named properties through getValue and setValue.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.IndependentObject;

public class AnnotationImpl extends IndependentlyPersistableObjectImpl implements Annotation {
    private static final long serialVersionUID = 1L;

    public ContentElementList get_ContentElements() {
        // The cast fails unless the cached value implements ContentElementList, as
        // DependentObjectListImpl does.
        return (ContentElementList)getValue("ContentElements");
    }

    public void set_AnnotatedObject(IndependentObject value) {
        setValue("AnnotatedObject", value);
    }

    public void set_AnnotatedContentElement(Integer value) {
        setValue("AnnotatedContentElement", value);
    }
}
