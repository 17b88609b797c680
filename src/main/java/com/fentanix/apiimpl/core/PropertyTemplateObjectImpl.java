/*
 * Object property template type whose behavior all comes from IndependentlyPersistableObjectImpl.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyTemplateObject;

public class PropertyTemplateObjectImpl extends IndependentlyPersistableObjectImpl
        implements PropertyTemplateObject {
    private static final long serialVersionUID = 1L;
}
