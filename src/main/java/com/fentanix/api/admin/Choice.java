package com.fentanix.api.admin;

import com.fentanix.api.constants.ChoiceType;
import com.fentanix.api.core.EngineObject;

/** An element of a choice list. */
public interface Choice extends EngineObject {
    ChoiceType get_ChoiceType();
    Integer get_ChoiceIntegerValue();
    String get_ChoiceStringValue();
}
