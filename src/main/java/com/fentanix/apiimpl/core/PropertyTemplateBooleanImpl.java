/*
 * Boolean property template type whose behavior all comes from IndependentlyPersistableObjectImpl.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyTemplateBoolean;

public class PropertyTemplateBooleanImpl extends IndependentlyPersistableObjectImpl
        implements PropertyTemplateBoolean {
    private static final long serialVersionUID = 1L;
}
