/*
 * Immutable record of a checkout request, queued on an object as a pending action until it is
 * saved. The constructor stores all four values as passed, nulls included, and the getters read
 * them back.
 */
package com.fentanix.api.action;

import com.fentanix.api.constants.ReservationType;
import com.fentanix.api.property.Properties;

/** Checks out the object, making a reservation. */
public class Checkout extends PendingAction {
    private final String reservationId;
    private final ReservationType reservationType;
    private final String reservationClass;
    /**
     * The caller's Properties reference is kept, not copied, so the caller's later changes to it
     * show through getReservationProperties.
     */
    private final Properties reservationProperties;

    public Checkout(String reservationId, ReservationType reservationType,
            String reservationClass, Properties reservationProperties) {
        this.reservationId = reservationId;
        this.reservationType = reservationType;
        this.reservationClass = reservationClass;
        this.reservationProperties = reservationProperties;
    }

    public String getReservationId() {
        return reservationId;
    }

    public ReservationType getReservationType() {
        return reservationType;
    }

    public String getReservationClass() {
        return reservationClass;
    }

    public Properties getReservationProperties() {
        return reservationProperties;
    }
}
