/*
 * Binds ExecuteChangesResponse to the shared Serialization base through one shared instance, and
 * the base class, given that class, does all the reading and writing.
 */
package com.fentanix.apiimpl.wsi.serialization.operation;

import com.fentanix.apiimpl.transport.ExecuteChangesResponse;
import com.fentanix.apiimpl.wsi.serialization.Serialization;

/** ExecuteChangesResponse: the refreshed objects, written and read field by field. */
public class ExecuteChangesResponseSerialization extends Serialization
{
    public static final ExecuteChangesResponseSerialization INSTANCE = new ExecuteChangesResponseSerialization();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private ExecuteChangesResponseSerialization()
    {
        super(ExecuteChangesResponse.class);
    }
}
