package com.fentanix.apiimpl.wsi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the server knows of the client of the request its thread handles: the HTTP path it called.
 */
public final class ClientInfo {

    private static final ThreadLocal httpPath = new ThreadLocal();

    private static final Pattern WSDL_VERSION = Pattern.compile("FNCEWS(\\d\\d)");

    private ClientInfo() {
    }

    static void setHttpPath(String path) {
        httpPath.set(path);
    }

    /**
     * The WSDL version of the endpoint the client called: 10 times the two digits after "FNCEWS" in the HTTP path
     * (350 for FNCEWS35DIME), else 400.
     */
    public static int getVersion() {
        final String path = (String) httpPath.get();
        final Matcher m = (path == null) ? null : WSDL_VERSION.matcher(path);
        return (m != null && m.find()) ? Integer.parseInt(m.group(1)) * 10 : 400;
    }
}
