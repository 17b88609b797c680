/*
 * Holds the object responses of a GetObjects call, one per object request, each with its
 * correlation Id; ContentRummager walks this batch for content streams.
 */
package com.fentanix.apiimpl.transport;

/** GetObjects: one object response per object request. */
public class GetObjectResponse extends Response {
    public ObjectResponse[] batch;

    public GetObjectResponse(ObjectResponse[] batch) {
        this.batch = batch;
    }

    public ObjectResponse[] getBatch() {
        return batch;
    }

    public String toString() {
        return batch.length + " items";
    }
}
