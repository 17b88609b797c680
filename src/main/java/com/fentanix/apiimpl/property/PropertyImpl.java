package com.fentanix.apiimpl.property;

import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.apiimpl.collection.DependentObjectListImpl;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.util.SessionLocator;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * A property: its name, its value and whether it changed (dirty). A value is a String, Integer, Double, Boolean,
 * Date, Id, byte[], an InputStream (content, see PropertyContentImpl), an EngineObject, an ObjectReferenceBase
 * (an object not fetched), an UnevaluatedPropertyValue (a value not fetched, fetched on first read), an
 * AbstractEngineSet or a java.util.List (a DependentObjectListImpl for dependent objects, a BinaryListImpl for
 * binaries), or null. The state follows from the value.
 */
public class PropertyImpl implements Property, Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private Object value;
    private boolean dirty;
    PropertiesImpl owner;

    public PropertyImpl(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getPropertyName() {
        return name;
    }

    /** The value as held, without fetching anything. */
    public Object getInstanceValue() {
        return value;
    }

    /** The value; an unevaluated value is fetched first (when the property belongs to an object on a connection). */
    public Object getObjectValue() {
        Connection conn = owner == null ? null : owner.connection;
        if (value instanceof UnevaluatedPropertyValue && conn != null) {
            PropertyImpl p = SessionLocator.getSession(conn).getProperty((ConnectionImpl)conn,
                    (UnevaluatedPropertyValue)value);
            value = p == null ? null : p.value;
        }
        return value;
    }

    /** Sets the value; does not change the dirty state. */
    public void setObjectValue(Object value) {
        this.value = value;
    }

    /** The value as an object; a reference becomes an instance of the object, without a round trip. */
    public EngineObject getEngineObjectValue() {
        Object v = getObjectValue();
        if (v instanceof ObjectReferenceBase && !(v instanceof UnevaluatedPropertyValue))
            value = v = ObjectFactory.getInstance((ObjectReferenceBase)v, null,
                    owner == null ? null : owner.connection);
        return (EngineObject)check(v, EngineObject.class);
    }

    public DependentObjectList getDependentObjectListValue() {
        return (DependentObjectList)check(getObjectValue(), DependentObjectList.class);
    }

    public Double getFloat64Value() {
        return (Double)check(getObjectValue(), Double.class);
    }

    Object check(Object v, Class type) {
        if (v != null && !type.isInstance(v))
            throw new EngineRuntimeException(ExceptionCode.API_INVALID_PROPERTY_TYPE, name);
        return v;
    }

    public PropertyState getState() {
        return value == null ? PropertyState.NO_VALUE
                : value instanceof UnevaluatedPropertyValue ? PropertyState.UNEVALUATED
                : value instanceof ObjectReferenceBase ? PropertyState.REFERENCE : PropertyState.VALUE;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** Nothing reads the access bits (1 read, 2 set on create, 4 set on update). */
    public void resetPropertyAccess(byte access) {
    }

    /**
     * A copy, not in any Properties, dirty (a value to set where it is put); a list of dependent objects is copied
     * with copies of the objects.
     */
    public Object clone() {
        PropertyImpl p;
        try {
            p = (PropertyImpl)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        p.owner = null;
        p.dirty = true;
        if (value instanceof DependentObjectList) {
            DependentObjectListImpl list = new DependentObjectListImpl();
            for (Iterator it = ((List)value).iterator(); it.hasNext();) {
                Object o = it.next();
                list.add(o instanceof EngineObjectImpl ? copy((EngineObjectImpl)o) : o);
            }
            p.value = list;
        }
        return p;
    }

    private static EngineObjectImpl copy(EngineObjectImpl o) {
        EngineObjectImpl c = ObjectFactory.getInstance((ObjectReferenceBase)o.getObjectReference(),
                o.getSuperClasses(), o.getConnection());
        for (Iterator it = o.getPropertiesImpl().iterator(); it.hasNext();)
            c.getPropertiesImpl().put((Property)((PropertyImpl)it.next()).clone());
        return c;
    }

    public String toString() {
        return name + "=" + value;
    }
}
