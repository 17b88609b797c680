/*
 * Integer32 property template type whose behavior all comes from its superclass,
 * IndependentlyPersistableObjectImpl.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyTemplateInteger32;

public class PropertyTemplateInteger32Impl extends IndependentlyPersistableObjectImpl
        implements PropertyTemplateInteger32 {
    private static final long serialVersionUID = 1L;
}
