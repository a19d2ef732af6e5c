/*
 * Sends every call to a java.util.logging logger named after the class, passing that name as
 * source class and no source method.
 */
package org.jkiss.dbeaver;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Replacement of the host's log, over java.util.logging: trace is FINEST, debug FINE, warn
 * WARNING and error SEVERE.
 */
public class Log {

    private final Logger logger;
    private final String name;

    private Log(String name) {
        this.logger = Logger.getLogger(name);
        this.name = name;
    }

    public static Log getLog(Class<?> forClass) {
        return new Log(forClass.getName());
    }

    public boolean isTraceEnabled() {
        return logger.isLoggable(Level.FINEST);
    }

    public void trace(String message) {
        logger.logp(Level.FINEST, name, null, message);
    }

    public void debug(String message) {
        logger.logp(Level.FINE, name, null, message);
    }

    public void debug(String message, Throwable error) {
        logger.logp(Level.FINE, name, null, message, error);
    }

    public void warn(String message) {
        logger.logp(Level.WARNING, name, null, message);
    }

    public void warn(String message, Throwable error) {
        logger.logp(Level.WARNING, name, null, message, error);
    }

    public void error(String message) {
        logger.logp(Level.SEVERE, name, null, message);
    }

    public void error(String message, Throwable error) {
        logger.logp(Level.SEVERE, name, null, message, error);
    }
}
