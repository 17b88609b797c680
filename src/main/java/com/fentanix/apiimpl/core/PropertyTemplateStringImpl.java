/*
 * String property template type whose behavior all comes from IndependentlyPersistableObjectImpl.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyTemplateString;

public class PropertyTemplateStringImpl extends IndependentlyPersistableObjectImpl
        implements PropertyTemplateString {
    private static final long serialVersionUID = 1L;
}
