/*
 * Carries one object's changes to the engine: its pending actions, the modified properties, the
 * filter for the refreshed copy, a correlation Id and an update sequence number.
 * ExecuteChangesRequest batches these, and ContentRummager walks their actions and modified
 * properties to tell whether content must travel as attachments.
 */
package com.fentanix.apiimpl.transport;

import com.fentanix.api.action.PendingAction;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.property.PropertyImpl;

import java.util.Arrays;

/** The pending actions and modified properties of one object. */
public class ChangeRequest {
    public PendingAction[] actions;
    public ObjectReferenceBase target;
    public PropertyFilter refreshFilter;
    public PropertyImpl[] modifiedProperties;
    public String correlationId;
    public Integer updateSequenceNumber;

    public ChangeRequest(PendingAction[] actions, ObjectReferenceBase target, PropertyFilter refreshFilter,
            PropertyImpl[] modifiedProperties, String correlationId, Integer updateSequenceNumber) {
        this.actions = actions;
        this.target = target;
        this.refreshFilter = refreshFilter;
        this.modifiedProperties = modifiedProperties;
        this.correlationId = correlationId;
        this.updateSequenceNumber = updateSequenceNumber;
    }

    public String toString() {
        // Prints only the target and the actions; a null actions array prints as "null".
        return target + " " + Arrays.toString(actions);
    }
}
