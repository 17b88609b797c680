/*
 * Holds the content responses of a GetContent call, one per content request; ContentRummager walks
 * this batch for streams that need attachments.
 */
package com.fentanix.apiimpl.transport;

/** GetContent: one content response per content request. */
public class GetContentResponse extends Response {
    public ContentResponse[] batch;

    public GetContentResponse(ContentResponse[] batch) {
        this.batch = batch;
    }

    public ContentResponse[] getBatch() {
        return batch;
    }

    public String toString() {
        return batch.length + " items";
    }
}
