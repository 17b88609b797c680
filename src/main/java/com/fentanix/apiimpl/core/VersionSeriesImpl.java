/*
 * Version series that exposes its Reservation property, read by name through the inherited
 * getValue and cast to IndependentObject.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.VersionSeries;

public class VersionSeriesImpl extends IndependentlyPersistableObjectImpl implements VersionSeries {
    private static final long serialVersionUID = 1L;

    public IndependentObject get_Reservation() {
        return (IndependentObject)getValue("Reservation");
    }
}
