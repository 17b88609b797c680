/*
 * Carries a GetObjects call's batch of object requests to the engine; toString prints each request
 * by its source.
 */
package com.fentanix.apiimpl.transport;

import java.util.Arrays;

/** GetObjects: a batch of object requests. */
public class GetObjectRequest extends Request {
    public ObjectRequest[] batch;

    public GetObjectRequest(ObjectRequest[] batch) {
        this.batch = batch;
    }

    public String toString() {
        return Arrays.toString(batch);
    }
}
