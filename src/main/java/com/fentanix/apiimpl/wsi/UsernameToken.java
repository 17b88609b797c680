package com.fentanix.apiimpl.wsi;

/**
 * The user name and password of a Security header.
 */
public class UsernameToken {
    public String Username;
    public String Password;
}
