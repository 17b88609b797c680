package com.fentanix.apiimpl.property;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The properties of an object, by name in any case, in the order they were put. The connection (of the object)
 * is the one unevaluated values are fetched on. Reading a property that isn't present fails with
 * API_PROPERTY_NOT_IN_CACHE; a value of another type than the getter's fails with API_INVALID_PROPERTY_TYPE.
 */
public class PropertiesImpl implements Properties, Serializable {
    private static final long serialVersionUID = 1L;

    private final Map map = new LinkedHashMap();
    final Connection connection;

    public PropertiesImpl() {
        this(null);
    }

    public PropertiesImpl(Connection connection) {
        this.connection = connection;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ENGLISH);
    }

    /** Adds the property, replacing one of the same name; a property keeps the connection it first had. */
    public void put(Property property) {
        PropertyImpl p = (PropertyImpl)property;
        if (p.owner == null)
            p.owner = this;
        map.put(key(p.getPropertyName()), p);
    }

    /** Sets a property and marks it dirty; an InputStream value makes it a PropertyContentImpl. */
    public void putValue(String name, Object value) {
        PropertyImpl p = find(name);
        if (p == null || (value instanceof InputStream && !(p instanceof PropertyContentImpl))) {
            p = value instanceof InputStream ? new PropertyContentImpl(name, (InputStream)value, (byte)7)
                    : new PropertyImpl(name, value);
            put(p);
        } else {
            p.setObjectValue(value);
        }
        p.setDirty(true);
    }

    public void putObjectValue(String name, Object value) {
        putValue(name, value);
    }

    /** The property, or null if not present. */
    public PropertyImpl find(String name) {
        return (PropertyImpl)map.get(key(name));
    }

    public Property get(String name) {
        PropertyImpl p = find(name);
        if (p == null)
            throw new EngineRuntimeException(ExceptionCode.API_PROPERTY_NOT_IN_CACHE, name);
        return p;
    }

    public boolean isPropertyPresent(String name) {
        return map.containsKey(key(name));
    }

    private Object value(String name, Class type) {
        PropertyImpl p = (PropertyImpl)get(name);
        return p.check(p.getObjectValue(), type);
    }

    public Boolean getBooleanValue(String name) {
        return (Boolean)value(name, Boolean.class);
    }

    public Id getIdValue(String name) {
        return (Id)value(name, Id.class);
    }

    public Integer getInteger32Value(String name) {
        return (Integer)value(name, Integer.class);
    }

    public Date getDateTimeValue(String name) {
        return (Date)value(name, Date.class);
    }

    public String getStringValue(String name) {
        return (String)value(name, String.class);
    }

    public EngineObject getEngineObjectValue(String name) {
        return ((PropertyImpl)get(name)).getEngineObjectValue();
    }

    public boolean isDirty() {
        for (Iterator it = map.values().iterator(); it.hasNext();)
            if (((PropertyImpl)it.next()).isDirty())
                return true;
        return false;
    }

    public void setDirty(boolean dirty) {
        for (Iterator it = map.values().iterator(); it.hasNext();)
            ((PropertyImpl)it.next()).setDirty(dirty);
    }

    public void clear() {
        map.clear();
    }

    /** The PropertyImpl objects. */
    public Iterator<?> iterator() {
        return map.values().iterator();
    }
}
