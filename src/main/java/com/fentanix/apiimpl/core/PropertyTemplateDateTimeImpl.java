/*
 * DateTime property template type whose behavior all comes from its superclass,
 * IndependentlyPersistableObjectImpl.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyTemplateDateTime;

public class PropertyTemplateDateTimeImpl extends IndependentlyPersistableObjectImpl
        implements PropertyTemplateDateTime {
    private static final long serialVersionUID = 1L;
}
