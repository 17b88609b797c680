/*
 * Id property template type whose behavior all comes from IndependentlyPersistableObjectImpl.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyTemplateId;

public class PropertyTemplateIdImpl extends IndependentlyPersistableObjectImpl
        implements PropertyTemplateId {
    private static final long serialVersionUID = 1L;
}
