package com.fentanix.apiimpl.transport;

import java.util.Arrays;

/** GetContent: a batch of content requests. */
public class GetContentRequest extends Request {
    public ContentRequest[] batch;
    /** Whether the engine only checks the content instead of returning it. */
    public boolean validateOnly;

    public GetContentRequest(ContentRequest[] batch) {
        this.batch = batch;
    }

    public void setValidateOnly(boolean validateOnly) {
        this.validateOnly = validateOnly;
    }

    public String toString() {
        return Arrays.toString(batch);
    }
}
