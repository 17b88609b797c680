package com.fentanix.apiimpl.wsi;

/**
 * The user a trusted caller acts for, as the server's authenticator found it, with the token that says so.
 */
public class ImpersonationToken {
    private final String impersonationUsername;
    private final String rawToken;

    public ImpersonationToken(String impersonationUsername, String rawToken) {
        this.impersonationUsername = impersonationUsername;
        this.rawToken = rawToken;
    }

    public String getImpersonationUsername() {
        return impersonationUsername;
    }

    public String getRawToken() {
        return rawToken;
    }
}
