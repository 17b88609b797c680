package com.fentanix.apiimpl.transport;

import java.util.ArrayList;
import java.util.Arrays;

/** ExecuteChanges: a batch of change requests. */
public class ExecuteChangesRequest extends Request {
    public ChangeRequest[] batch;
    /** Whether the engine returns the changed objects. */
    public boolean refresh;
    /** Engine side: binary properties (PropertyImpl) whose values arrived as XOP attachments. */
    public ArrayList xopBinaryProperties = new ArrayList();
    /** Engine side: uploaded content handles, handed to the engine by ContentPush before the call. */
    public ArrayList contentHandles = new ArrayList();

    public ExecuteChangesRequest(ChangeRequest[] batch) {
        this.batch = batch;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public ArrayList getXopBinaryProperties() {
        return xopBinaryProperties;
    }

    public ArrayList getContentHandles() {
        return contentHandles;
    }

    public String toString() {
        return Arrays.toString(batch);
    }
}
