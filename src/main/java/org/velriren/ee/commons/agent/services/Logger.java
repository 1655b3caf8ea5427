/*
 * Declares a logging facade with four levels, each with an enabled check; debug is the only level
 * without a Throwable overload.
 */
package org.velriren.ee.commons.agent.services;

/**
 * <code>Logger</code> wrapper.
 */
public interface Logger {

    boolean isDebugEnabled();

    void debug(String message);

    boolean isInfoEnabled();

    void info(String message);

    void info(String message, Throwable throwable);

    boolean isWarnEnabled();

    void warn(String message);

    void warn(String message, Throwable throwable);

    boolean isErrorEnabled();

    void error(String message);

    void error(String message, Throwable throwable);


}
