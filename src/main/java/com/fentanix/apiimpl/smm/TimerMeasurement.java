package com.fentanix.apiimpl.smm;

/**
 * The clock the call timings are measured with.
 */
public class TimerMeasurement {

    public static long getMillis() {
        return System.nanoTime() / 1000000L;
    }
}
