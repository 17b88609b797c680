/*
 * Wraps one java.util.logging Logger whose name is built from a SubSystem and a class. The info
 * and error methods write at INFO and SEVERE, and the two Enabled checks let callers skip building
 * trace messages that the current level would drop.
 */
package com.fentanix.apiimpl.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging on java.util.logging, under the name "com.fentanix.<subsystem>.<simple class name>": summary tracing at
 * FINE, detail tracing at FINER.
 */
public class BaseLogger {

    protected final Logger logger;

    protected BaseLogger(Class clazz, SubSystem subSystem) {
        // For SubSystem.WSI and the class ClientInfo, the name is com.fentanix.wsi.ClientInfo.
        logger = Logger.getLogger("com.fentanix." + subSystem.name().toLowerCase() + "." + clazz.getSimpleName());
    }

    public static BaseLogger getBaseLogger(Class clazz, SubSystem subSystem) {
        return new BaseLogger(clazz, subSystem);
    }

    public boolean isSummaryTraceEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void traceSummary(String message) {
        logger.fine(message);
    }

    public boolean isDetailTraceEnabled() {
        return logger.isLoggable(Level.FINER);
    }

    public void traceDetail(String message) {
        logger.finer(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }
}
