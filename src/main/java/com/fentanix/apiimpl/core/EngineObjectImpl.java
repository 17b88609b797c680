package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;

import java.io.Serializable;
import java.util.Iterator;

/**
 * An engine object: its class name, the class's superclass names (closest first), its object reference, its
 * connection and its properties. Instances come from ObjectFactory.
 */
public abstract class EngineObjectImpl implements EngineObject, Serializable {
    private static final long serialVersionUID = 1L;

    private String className;
    private String[] superClasses;
    private ObjectReferenceBase reference;
    private Connection connection;
    private PropertiesImpl properties = new PropertiesImpl();

    void init(ObjectReferenceBase reference, String[] superClasses, Connection connection) {
        this.className = reference.getClassIdentity();
        this.reference = reference;
        this.superClasses = superClasses;
        this.connection = connection;
        this.properties = new PropertiesImpl(connection);
    }

    public String getClassName() {
        return className;
    }

    public String[] getSuperClasses() {
        return superClasses;
    }

    public ObjectReference getObjectReference() {
        return reference;
    }

    public Connection getConnection() {
        return connection;
    }

    public Properties getProperties() {
        return properties;
    }

    public PropertiesImpl getPropertiesImpl() {
        return properties;
    }

    /** Nothing reads whether an instance was made without a round trip. */
    public void setFetchLessObject(boolean fetchLess) {
    }

    /** Takes over class, identity and properties of a newly fetched copy of this object. */
    public void setObject(EngineObjectImpl fetched) {
        className = fetched.className;
        superClasses = fetched.superClasses;
        reference = fetched.reference;
        for (Iterator it = fetched.properties.iterator(); it.hasNext();)
            properties.put((Property)it.next());
    }

    /** The object store this object lives in, or null. */
    public ObjectStore getObjectStore() {
        GlobalIdentity os = reference == null ? null : reference.getObjectStoreReference();
        return os == null ? null : (ObjectStore)ObjectFactory.getInstance(os, null, connection);
    }

    public Integer getInternalAccessAllowed() {
        return (Integer)getValue("AccessAllowed");
    }

    /** Only change preprocessors on the engine restrict operations; the client allows them all. */
    public void validateChangePreprocessingOperation(String operation) {
    }

    /**
     * The value of property name for the typed getters: fetched first if not present (see fetchMissing);
     * an unevaluated value is evaluated, an object reference made into an object.
     */
    protected Object getValue(String name) {
        if (!properties.isPropertyPresent(name))
            fetchMissing(name);
        PropertyImpl p = (PropertyImpl)properties.get(name);
        Object v = p.getObjectValue();
        return v instanceof ObjectReferenceBase ? p.getEngineObjectValue() : v;
    }

    /** Sets property name, as the typed setters do. */
    protected void setValue(String name, Object value) {
        properties.putValue(name, value);
    }

    /** Gets a property not in the cache; a dependent object can't, so getValue fails with API_PROPERTY_NOT_IN_CACHE. */
    protected void fetchMissing(String name) {
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + reference + "]";
    }
}
