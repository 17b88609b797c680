package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.AddOn;
import com.fentanix.api.util.Id;

/** An add-on of a domain; its streams are properties ImportData, PreImportScript and PostImportScript. */
public class AddOnImpl extends IndependentlyPersistableObjectImpl implements AddOn {
    private static final long serialVersionUID = 1L;

    public Id get_Id() {
        return getObjectId();
    }
}
