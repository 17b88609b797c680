package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.Choice;
import com.fentanix.api.constants.ChoiceType;

/** An element of a choice list; ChoiceType may come as the constant or as its Integer value. */
public class ChoiceImpl extends EngineObjectImpl implements Choice {
    private static final long serialVersionUID = 1L;

    public ChoiceType get_ChoiceType() {
        Object v = getValue("ChoiceType");
        return v instanceof Integer ? ChoiceType.values()[((Integer)v).intValue()] : (ChoiceType)v;
    }

    public Integer get_ChoiceIntegerValue() {
        return (Integer)getValue("ChoiceIntegerValue");
    }

    public String get_ChoiceStringValue() {
        return (String)getValue("ChoiceStringValue");
    }
}
