package com.fentanix.apiimpl.wsi;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.transport.Request;
import com.fentanix.apiimpl.transport.Response;
import com.fentanix.apiimpl.transport.TransportLogger;
import com.fentanix.apiimpl.transport.ejb.EnginePort;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;

/**
 * The engine side of one incoming WSI operation: where the engine is found, and the tracing of the call.
 */
public final class ServerHelperNst {

    /**
     * The name under which the engine's EnginePort is bound in the naming context (the one ContentPush uses too).
     */
    public static final String ENGINE_JNDI_NAME = EnginePort.class.getName();

    private final String operation;

    private Context namingContext = null;

    private long start = TimerMeasurement.getMillis();

    public ServerHelperNst(String opName, String namespaceURI) {
        this.operation = (namespaceURI == null) ? opName : opName + " {" + namespaceURI + "}";
    }

    /**
     * Notes, for this thread, the HTTP path the client called (see ClientInfo).
     */
    public static void setClientInfo(String httpPath, Subject subject) {
        ClientInfo.setHttpPath(httpPath);
    }

    public void traceRequest(Request request, TransportLogger logger) {
        start = TimerMeasurement.getMillis();
        if (logger.isCallTraceEnabled()) {
            logger.traceRequest(null, operation, request);
        }
    }

    /**
     * Traces the exception of the call if there is one, else its response.
     */
    public void traceResponse(EngineRuntimeException ere, Response response, TransportLogger logger) {
        if (! logger.isCallTraceEnabled()) {
            return;
        } else if (ere != null) {
            logger.traceException(operation, ere, start);
        } else {
            logger.traceResponse(null, operation, response, start);
        }
    }

    /**
     * The EngineRuntimeException a failed engine call reports: the first one in the cause chain of what it threw,
     * else E_UNEXPECTED_EXCEPTION around what it threw.
     */
    public static EngineRuntimeException distillInterestingException(Throwable t, String principalName,
            TransportLogger logger) {
        Throwable c = t;
        while (c != null && ! (c instanceof EngineRuntimeException)) {
            c = c.getCause();
        }
        final EngineRuntimeException ere = (c != null) ? (EngineRuntimeException) c
                : new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Engine call for " + principalName + " failed: " + ere);
        }
        return ere;
    }

    /**
     * The EnginePort bound under ENGINE_JNDI_NAME in the naming context.
     */
    public EnginePort getEnginePort() throws NamingException {
        return (EnginePort) getNamingContext().lookup(ENGINE_JNDI_NAME);
    }

    /**
     * A new InitialContext, made on first use.
     */
    public Context getNamingContext() throws NamingException {
        if (namingContext == null) {
            namingContext = new InitialContext();
        }
        return namingContext;
    }
}
