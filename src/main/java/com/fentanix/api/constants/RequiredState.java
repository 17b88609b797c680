package com.fentanix.api.constants;

/**
 * Whether a content search item must or must not match.
 */
public enum RequiredState {
    NONE, PROHIBITED, REQUIRED
}
