package com.fentanix.apiimpl.core;

import com.fentanix.api.action.PendingAction;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.SessionLocator;

import java.util.ArrayList;

/** An object fetched on its own through its object reference; missing properties are fetched on demand. */
public class IndependentObjectImpl extends EngineObjectImpl implements IndependentObject {
    private static final long serialVersionUID = 1L;

    /** Fetches the named properties (null names are skipped) and merges them into this object. */
    public void fetchProperties(String[] propertyNames) {
        fetch(Session.getDefaultFilter(names(propertyNames)), false);
    }

    /** Fetches one property, with filter if given, and returns it. */
    public Property fetchProperty(String propertyName, PropertyFilter filter) {
        fetch(filter != null ? filter : Session.getDefaultFilter(new String[] { propertyName }), false);
        return getProperties().get(propertyName);
    }

    /** Fetches the named properties again, dropping all others. */
    public void refresh(String[] propertyNames) {
        fetch(Session.getDefaultFilter(names(propertyNames)), true);
    }

    void fetch(PropertyFilter filter, boolean replace) {
        ConnectionImpl conn = (ConnectionImpl)getConnection();
        EngineObjectImpl fetched = SessionLocator.getSession(conn).getObject(conn,
                (ObjectReferenceBase)getObjectReference(), filter, null);
        if (replace)
            getPropertiesImpl().clear();
        setObject(fetched);
    }

    private static String[] names(String[] names) {
        ArrayList list = new ArrayList();
        for (int i = 0; names != null && i < names.length; i++)
            if (names[i] != null)
                list.add(names[i]);
        return (String[])list.toArray(new String[0]);
    }

    protected void fetchMissing(String name) {
        fetchProperties(new String[] { name });
    }

    /** The Id of the object: its Id property, else the Id in its reference, else the fetched Id property. */
    public Id getObjectId() {
        PropertyImpl p = getPropertiesImpl().find("Id");
        if (p == null) {
            String s = ((ObjectReferenceBase)getObjectReference()).getObjectIdentity();
            if (Id.isId(s))
                return new Id(s);
        }
        return (Id)getValue("Id");
    }

    /** The object store the object lives in, else the domain. */
    public InstantiatingScope getScope() {
        GlobalIdentity os = ((ObjectReferenceBase)getObjectReference()).getObjectStoreReference();
        return (InstantiatingScope)ObjectFactory.getInstance(os != null ? os
                : ObjectFactory.getGlobalReference("Domain", (String)null), null, getConnection());
    }

    /** Only independently persistable objects take pending actions. */
    public void addPendingAction(PendingAction action) {
        throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null);
    }
}
