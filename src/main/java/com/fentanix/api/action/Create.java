/*
 * Holds the parameters for creating an object, as a pending action that a save sends to the
 * engine. Factory.createRcr adds one to each relationship it makes.
 */
package com.fentanix.api.action;

import com.fentanix.api.constants.AutoUniqueName;
import com.fentanix.api.constants.DefineSecurityParentage;
import com.fentanix.api.constants.ReservationType;

/** Creates the object on the engine. */
public class Create extends PendingAction {
    /**
     * All six fields are final and set only in the constructor, so a queued Create never changes
     * after it is built.
     */
    private final String classId;
    private final String objectId;
    private final AutoUniqueName autoUniqueName;
    private final DefineSecurityParentage defineSecurityParentage;
    /**
     * versionStatus is a boxed Integer and reservationType an enum reference, so either may be
     * null.
     */
    private final Integer versionStatus;
    private final ReservationType reservationType;

    public Create(String classId, String objectId, AutoUniqueName autoUniqueName,
            DefineSecurityParentage defineSecurityParentage, Integer versionStatus, ReservationType reservationType) {
        this.classId = classId;
        this.objectId = objectId;
        this.autoUniqueName = autoUniqueName;
        this.defineSecurityParentage = defineSecurityParentage;
        this.versionStatus = versionStatus;
        this.reservationType = reservationType;
    }

    public String getClassId() {
        return classId;
    }

    public String getObjectId() {
        return objectId;
    }

    public AutoUniqueName getAutoUniqueName() {
        return autoUniqueName;
    }

    public ReservationType getReservationType() {
        return reservationType;
    }
}
