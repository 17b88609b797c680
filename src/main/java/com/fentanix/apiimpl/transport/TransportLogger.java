package com.fentanix.apiimpl.transport;

import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.util.logging.Level;

/**
 * Tracing of the calls the transport makes: call tracing (each request, response and exception with its elapsed time)
 * at FINE, detail tracing at FINER, exception tracing at WARNING.
 */
public class TransportLogger extends BaseLogger {

    private TransportLogger(Class clazz, SubSystem subSystem) {
        super(clazz, subSystem);
    }

    public static TransportLogger getLogger(Class clazz, SubSystem subSystem) {
        return new TransportLogger(clazz, subSystem);
    }

    public boolean isCallTraceEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void traceRequest(ClientCallContext context, String operation, Request request) {
        logger.fine(operation + " request " + request + " (" + context + ")");
    }

    public void traceResponse(ClientCallContext context, String operation, Response response, long start) {
        logger.fine(operation + " response " + response + " in " + (TimerMeasurement.getMillis() - start) + " ms ("
                + context + ")");
    }

    public void traceException(String operation, Throwable t, long start) {
        logger.log(Level.WARNING, operation + " failed in " + (TimerMeasurement.getMillis() - start) + " ms", t);
    }
}
