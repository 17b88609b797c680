package com.fentanix.apiimpl.wsi;

import java.io.InputStream;

/**
 * A binary token of a Security header: its Base64 Value, or the attachment holding it, and its ValueType.
 */
public class BinarySecurityToken {
    public String Value;
    public String ValueType;
    public InputStream AttachedValue;
}
