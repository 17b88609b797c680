package com.fentanix.apiimpl.transport;

/** ExecuteChanges: one change response per changed object (only when refresh was asked). */
public class ExecuteChangesResponse extends Response {
    public ChangeResponse[] batch;

    public ExecuteChangesResponse(ChangeResponse[] batch) {
        this.batch = batch;
    }

    public ChangeResponse[] getBatch() {
        return batch;
    }

    public String toString() {
        return (batch == null ? 0 : batch.length) + " items";
    }
}
