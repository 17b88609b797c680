package com.fentanix.apiimpl.core;

import com.fentanix.api.action.Create;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.constants.AutoUniqueName;
import com.fentanix.api.constants.DefineSecurityParentage;
import com.fentanix.api.constants.ReservationType;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.property.PropertyImpl;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An independent object saved on its own: it holds its pending actions (sent on save with its modified, that is
 * dirty, properties) and the update sequence number the engine checks them against (null: no check).
 */
public class IndependentlyPersistableObjectImpl extends IndependentObjectImpl
        implements IndependentlyPersistableObject {
    private static final long serialVersionUID = 1L;

    private final ArrayList pendingActions = new ArrayList();
    private Integer updateSequenceNumber;

    /** Makes obj a new object: adds the Create action for its class and the given Id. */
    public static void addCreatePendingAction(IndependentlyPersistableObjectImpl obj, Id objectId,
            AutoUniqueName autoUniqueName, DefineSecurityParentage defineSecurityParentage, Integer versionStatus,
            ReservationType reservationType) {
        obj.addPendingAction(new Create(obj.getClassName(), objectId == null ? null : objectId.toString(),
                autoUniqueName, defineSecurityParentage, versionStatus, reservationType));
    }

    public void addPendingAction(PendingAction action) {
        pendingActions.add(action);
    }

    public PendingAction[] getPendingActions() {
        return (PendingAction[])pendingActions.toArray(new PendingAction[0]);
    }

    public void clearPendingActions() {
        pendingActions.clear();
    }

    /** True while the object waits to be created. */
    public boolean isNew() {
        for (Iterator it = pendingActions.iterator(); it.hasNext();)
            if (it.next() instanceof Create)
                return true;
        return false;
    }

    public void setDirty(boolean dirty) {
        getPropertiesImpl().setDirty(dirty);
    }

    /** The dirty properties, in the order they are held. */
    public PropertyImpl[] getModifiedProperties() {
        ArrayList list = new ArrayList();
        for (Iterator it = getPropertiesImpl().iterator(); it.hasNext();) {
            PropertyImpl p = (PropertyImpl)it.next();
            if (p.isDirty())
                list.add(p);
        }
        return (PropertyImpl[])list.toArray(new PropertyImpl[0]);
    }

    public Integer getUpdateSequenceNumber() {
        return updateSequenceNumber;
    }

    public void setUpdateSequenceNumber(Integer updateSequenceNumber) {
        this.updateSequenceNumber = updateSequenceNumber;
    }

    /** Takes the fetched state, which has no pending actions, as a refresh after a save does. */
    public void setObject(EngineObjectImpl fetched) {
        super.setObject(fetched);
        pendingActions.clear();
    }

    /** Fetching properties keeps the pending actions. */
    void fetch(PropertyFilter filter, boolean replace) {
        ArrayList kept = new ArrayList(pendingActions);
        super.fetch(filter, replace);
        pendingActions.addAll(kept);
    }

    /** A new object has nothing to fetch yet. */
    protected void fetchMissing(String name) {
        if (!isNew())
            super.fetchMissing(name);
    }
}
