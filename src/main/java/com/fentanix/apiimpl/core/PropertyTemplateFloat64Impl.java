/*
 * Float64 property template type whose behavior all comes from IndependentlyPersistableObjectImpl.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyTemplateFloat64;

public class PropertyTemplateFloat64Impl extends IndependentlyPersistableObjectImpl
        implements PropertyTemplateFloat64 {
    private static final long serialVersionUID = 1L;
}
