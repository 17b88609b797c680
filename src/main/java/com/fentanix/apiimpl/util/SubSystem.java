package com.fentanix.apiimpl.util;

/**
 * The part of the API a logger traces; its name is the last part of the logger's name.
 */
public enum SubSystem {
    API, WSI
}
