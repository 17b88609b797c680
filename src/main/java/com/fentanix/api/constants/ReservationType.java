package com.fentanix.api.constants;

/**
 * The kind of reservation a checkout makes.
 */
public enum ReservationType {
    COLLABORATIVE, EXCLUSIVE, OBJECT_STORE_DEFAULT
}
