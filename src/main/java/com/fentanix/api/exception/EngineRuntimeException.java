package com.fentanix.api.exception;

import com.fentanix.apiimpl.exception.ExceptionContext;

/**
 * The exception the API and the engine throw. Its message is the text of its ExceptionCode formatted with its
 * parameters, followed by the text of its context, when it has one.
 */
public class EngineRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ExceptionCode exceptionCode;

    public EngineRuntimeException(ExceptionCode code) {
        this(null, code, null, null, null);
    }

    public EngineRuntimeException(ExceptionCode code, Object param) {
        this(null, code, new Object[] { param }, null, null);
    }

    public EngineRuntimeException(ExceptionCode code, Object[] params) {
        this(null, code, params, null, null);
    }

    public EngineRuntimeException(Throwable cause, ExceptionCode code, Object[] params) {
        this(cause, code, params, null, null);
    }

    public EngineRuntimeException(ExceptionCode code, Object[] params, ExceptionContext context,
            Object[] contextParams) {
        this(null, code, params, context, contextParams);
    }

    public EngineRuntimeException(Throwable cause, ExceptionCode code, Object[] params, ExceptionContext context,
            Object[] contextParams) {
        super(code.toString(params) + (context == null ? "" : " " + context.toString(contextParams)), cause);
        this.exceptionCode = code;
    }

    public ExceptionCode getExceptionCode() {
        return exceptionCode;
    }
}
