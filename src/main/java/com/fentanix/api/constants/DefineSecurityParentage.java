package com.fentanix.api.constants;

/**
 * Whether a folder passes its security on to what is filed in it.
 */
public enum DefineSecurityParentage {
    DEFINE_SECURITY_PARENTAGE, DO_NOT_DEFINE_SECURITY_PARENTAGE
}
