package de.eq3.cbcs.util;

/**
 * Logger of the services: messages use {} placeholders, a trailing Throwable is logged with its stack trace.
 */
public interface IEQ3Logger {

    void trace(String message, Object... arguments);

    void debug(String message, Object... arguments);

    void info(String message, Object... arguments);

    void warn(String message, Object... arguments);

    void error(String message, Object... arguments);

    /**
     * Check these before building costly arguments; there is no check for warn or error.
     */
    boolean isTraceEnabled();

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
