package com.fentanix.apiimpl.util;

import com.fentanix.api.constants.ConfigurationParameter;

/**
 * The values of the API's enumerations.
 */
public class EnumValues {

    public static final ConfigurationParameter[] CONFIGURATION_PARAMETERS = ConfigurationParameter.values();
}
