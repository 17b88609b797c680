/*
 * Reads a choice list element's type and its integer or string value through getValue. As a
 * dependent object it fetches nothing, so a property absent from the cache makes the getter fail.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.Choice;
import com.fentanix.api.constants.ChoiceType;

/** An element of a choice list. */
public class ChoiceImpl extends EngineObjectImpl implements Choice {
    private static final long serialVersionUID = 1L;

    public ChoiceType get_ChoiceType() {
        return (ChoiceType)getValue("ChoiceType");
    }

    public Integer get_ChoiceIntegerValue() {
        return (Integer)getValue("ChoiceIntegerValue");
    }

    public String get_ChoiceStringValue() {
        return (String)getValue("ChoiceStringValue");
    }
}
