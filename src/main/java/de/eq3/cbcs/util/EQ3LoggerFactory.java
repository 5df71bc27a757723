/*
 * Wraps an SLF4J logger for a class in an IEQ3Logger, so services log through their own interface.
 * Each logging method hands its message and argument array unchanged to the SLF4J method of the
 * same level, so placeholder and Throwable handling is done by SLF4J.
 */
package de.eq3.cbcs.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the loggers of the services; every logger hands its messages on to SLF4J.
 */
public class EQ3LoggerFactory {

    private EQ3LoggerFactory() {
    }

    /**
     * Builds a new wrapper on each call; the SLF4J logger is looked up once per call and captured
     * by the anonymous class, which keeps no other state.
     */
    public static IEQ3Logger getLogger(Class<?> clazz) {
        final Logger logger = LoggerFactory.getLogger(clazz);
        return new IEQ3Logger() {

            @Override
            public void trace(String message, Object... arguments) {
                logger.trace(message, arguments);
            }

            @Override
            public void debug(String message, Object... arguments) {
                logger.debug(message, arguments);
            }

            @Override
            public void info(String message, Object... arguments) {
                logger.info(message, arguments);
            }

            @Override
            public void warn(String message, Object... arguments) {
                logger.warn(message, arguments);
            }

            @Override
            public void error(String message, Object... arguments) {
                logger.error(message, arguments);
            }

            @Override
            public boolean isTraceEnabled() {
                return logger.isTraceEnabled();
            }

            @Override
            public boolean isDebugEnabled() {
                return logger.isDebugEnabled();
            }

            @Override
            public boolean isInfoEnabled() {
                return logger.isInfoEnabled();
            }
        };
    }
}
