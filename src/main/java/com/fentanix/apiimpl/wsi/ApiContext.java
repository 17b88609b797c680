package com.fentanix.apiimpl.wsi;

/**
 * The ApiContext SOAP header: the kind, object model version and build of the calling API and its thread id.
 */
public class ApiContext {
    public String type;
    public Integer version;
    public String build;
    public String threadId;
}
