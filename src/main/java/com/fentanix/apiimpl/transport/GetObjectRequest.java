package com.fentanix.apiimpl.transport;

/** GetObjects: a batch of object requests. */
public class GetObjectRequest extends Request {
    public ObjectRequest[] batch;

    public GetObjectRequest(ObjectRequest[] batch) {
        this.batch = batch;
    }
}
