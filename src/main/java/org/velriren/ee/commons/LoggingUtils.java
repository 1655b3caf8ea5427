/*
 * Gives agent code its Logger service backed by slf4j. getLogger asks LoggerFactory for a logger
 * by name, and toLogger wraps any slf4j logger in an anonymous Logger. That Logger forwards each
 * call to the slf4j method of the same level. The wrapper keeps only the wrapped logger and adds
 * no checks or formatting of its own.
 */
package org.velriren.ee.commons;

import org.slf4j.LoggerFactory;
import org.velriren.ee.commons.agent.services.Logger;

/**
 * Adapts slf4j loggers to the agent's Logger service interface.
 */
public final class LoggingUtils {

    private LoggingUtils() {
    }

    public static Logger getLogger(String name) {
        // LoggerFactory resolves its binding on first use. With the StaticLoggerBinder in this
        // code, that binding sends records to the agent's own logger.
        return toLogger(LoggerFactory.getLogger(name));
    }

    public static Logger toLogger(final org.slf4j.Logger logger) {
        return new Logger() {

            public boolean isDebugEnabled() {
                return logger.isDebugEnabled();
            }

            public void debug(String message) {
                // Messages go to the single-argument slf4j methods, so no "{}" substitution
                // happens.
                logger.debug(message);
            }

            public boolean isInfoEnabled() {
                return logger.isInfoEnabled();
            }

            public void info(String message) {
                logger.info(message);
            }

            public void info(String message, Throwable throwable) {
                logger.info(message, throwable);
            }

            public boolean isWarnEnabled() {
                return logger.isWarnEnabled();
            }

            public void warn(String message) {
                logger.warn(message);
            }

            public void warn(String message, Throwable throwable) {
                logger.warn(message, throwable);
            }

            public boolean isErrorEnabled() {
                return logger.isErrorEnabled();
            }

            public void error(String message) {
                logger.error(message);
            }

            public void error(String message, Throwable throwable) {
                logger.error(message, throwable);
            }
        };
    }
}
