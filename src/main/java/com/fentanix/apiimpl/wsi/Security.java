package com.fentanix.apiimpl.wsi;

/**
 * The WS-Security SOAP header: a user name token, a binary security token, or the raw XML of the header.
 */
public class Security {
    public UsernameToken UsernameToken;
    public BinarySecurityToken BinarySecurityToken;
    public String XmlBlob;
}
