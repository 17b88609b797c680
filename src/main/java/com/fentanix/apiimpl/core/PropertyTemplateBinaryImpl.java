/*
 * Binary property template type whose behavior all comes from IndependentlyPersistableObjectImpl.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyTemplateBinary;

public class PropertyTemplateBinaryImpl extends IndependentlyPersistableObjectImpl
        implements PropertyTemplateBinary {
    private static final long serialVersionUID = 1L;
}
