/*
 * Every access goes by property name. The typed getters return Boolean, Id, Integer, Date, String
 * or EngineObject, and putValue and putObjectValue write a value. isPropertyPresent lets a caller
 * check a name before calling get or a typed getter.
 */
package com.fentanix.api.property;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.util.Id;

import java.util.Date;
import java.util.Iterator;

/** The properties of an object, by name; the iterator gives Property objects. */
public interface Properties {
    boolean isPropertyPresent(String propertyName);
    Property get(String propertyName);
    void putValue(String propertyName, Object value);
    void putObjectValue(String propertyName, Object value);
    Boolean getBooleanValue(String propertyName);
    Id getIdValue(String propertyName);
    Integer getInteger32Value(String propertyName);
    Date getDateTimeValue(String propertyName);
    String getStringValue(String propertyName);
    EngineObject getEngineObjectValue(String propertyName);
    boolean isDirty();
    Iterator<?> iterator();
}
