package com.fentanix.api.constants;

import com.fentanix.api.util.Id;

/**
 * The Ids of the system classes.
 */
public class GuidConstants {

    public static final Id Class_ClassDescription = new Id("{0E9D2ACD-7D5C-4C64-9B0B-4E2A0E4B7C11}");
}
