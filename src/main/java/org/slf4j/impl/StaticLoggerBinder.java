/*
 * slf4j finds this class by its fixed name and asks it for the logger factory. Every logger that
 * factory returns forwards each call to the agent Logger of the same name. The five slf4j levels
 * map onto java.util.logging levels: trace to FINEST, debug to FINE, info to INFO, warn to WARNING
 * and error to SEVERE. Formatted messages are expanded by slf4j's MessageFormatter before they are
 * passed on.
 */
package org.slf4j.impl;

import java.util.logging.Level;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.spi.LoggerFactoryBinder;

/**
 * slf4j binding of the agent: every slf4j logger of the agent writes to the agent's own trace
 * ({@link org.velriren.ee.commons.app.Logger}), so the records the agent logs through slf4j (attacks,
 * vulnerabilities, dependencies) reach hdivAgentLog.hlg.
 */
public final class StaticLoggerBinder implements LoggerFactoryBinder {

    /**
     * The slf4j API version this binding is compiled for.
     */
    public static String REQUESTED_API_VERSION = "1.6.99";

    /**
     * One binder for the whole process, returned by getSingleton as slf4j's static binding
     * expects.
     */
    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

    /**
     * The factory holds no state: every getLogger call makes a new AgentLogger and nothing is
     * cached. Two loggers of the same name behave alike only because both look up the agent logger
     * by that name.
     */
    private final ILoggerFactory factory = new ILoggerFactory() {
        @Override
        public Logger getLogger(String name) {
            return new AgentLogger(name);
        }
    };

    public static StaticLoggerBinder getSingleton() {
        return SINGLETON;
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        return factory;
    }

    @Override
    public String getLoggerFactoryClassStr() {
        // Reports the logger class's name as the string that describes this binding.
        return AgentLogger.class.getName();
    }

    /**
     * The marker variants come from MarkerIgnoringBase, which drops the marker and calls the plain
     * methods below.
     */
    static final class AgentLogger extends MarkerIgnoringBase {

        /**
         * Needed because slf4j's named logger base is serializable.
         */
        private static final long serialVersionUID = 1L;

        AgentLogger(String name) {
            // name is the protected field of slf4j's named logger base, and it is the key for
            // every agent logger lookup.
            this.name = name;
        }

        private boolean enabled(Level level) {
            // The agent logger is fetched by name on every call instead of being held in a field.
            return org.velriren.ee.commons.app.Logger.getLogger(name).isLoggable(level);
        }

        private void log(Level level, String message, Throwable t) {
            // Plain messages pass null as the throwable.
            org.velriren.ee.commons.app.Logger.getLogger(name).log(level, message, t);
        }

        private void format(Level level, FormattingTuple tuple) {
            // MessageFormatter has already replaced each "{}" with an argument. A Throwable left
            // over as the last argument, with no placeholder for it, becomes the tuple's throwable
            // and is logged as the record's exception.
            log(level, tuple.getMessage(), tuple.getThrowable());
        }

        // @formatter:off
        public boolean isTraceEnabled() { return enabled(Level.FINEST); }
        /**
         * The plain-message methods skip MessageFormatter, so a literal "{}" in msg is logged as
         * written.
         */
        public void trace(String msg) { log(Level.FINEST, msg, null); }
        /**
         * With one argument, the first "{}" takes it, and a pattern without a placeholder is
         * logged unchanged.
         */
        public void trace(String format, Object arg) { format(Level.FINEST, MessageFormatter.format(format, arg)); }
        public void trace(String format, Object arg1, Object arg2) { format(Level.FINEST, MessageFormatter.format(format, arg1, arg2)); }
        /**
         * Varargs go through arrayFormat, which fills placeholders in order and leaves any extra
         * "{}" as text once the arguments run out.
         */
        public void trace(String format, Object... arguments) { format(Level.FINEST, MessageFormatter.arrayFormat(format, arguments)); }
        /**
         * A throwable given directly is passed through, and msg is not formatted.
         */
        public void trace(String msg, Throwable t) { log(Level.FINEST, msg, t); }
        /**
         * Each isXEnabled asks the agent logger about the matching level. The logging methods here
         * never call these checks first, so callers who want to skip costly message building must
         * check themselves.
         */
        public boolean isDebugEnabled() { return enabled(Level.FINE); }
        public void debug(String msg) { log(Level.FINE, msg, null); }
        public void debug(String format, Object arg) { format(Level.FINE, MessageFormatter.format(format, arg)); }
        public void debug(String format, Object arg1, Object arg2) { format(Level.FINE, MessageFormatter.format(format, arg1, arg2)); }
        public void debug(String format, Object... arguments) { format(Level.FINE, MessageFormatter.arrayFormat(format, arguments)); }
        public void debug(String msg, Throwable t) { log(Level.FINE, msg, t); }
        public boolean isInfoEnabled() { return enabled(Level.INFO); }
        public void info(String msg) { log(Level.INFO, msg, null); }
        public void info(String format, Object arg) { format(Level.INFO, MessageFormatter.format(format, arg)); }
        public void info(String format, Object arg1, Object arg2) { format(Level.INFO, MessageFormatter.format(format, arg1, arg2)); }
        public void info(String format, Object... arguments) { format(Level.INFO, MessageFormatter.arrayFormat(format, arguments)); }
        public void info(String msg, Throwable t) { log(Level.INFO, msg, t); }
        public boolean isWarnEnabled() { return enabled(Level.WARNING); }
        public void warn(String msg) { log(Level.WARNING, msg, null); }
        public void warn(String format, Object arg) { format(Level.WARNING, MessageFormatter.format(format, arg)); }
        public void warn(String format, Object arg1, Object arg2) { format(Level.WARNING, MessageFormatter.format(format, arg1, arg2)); }
        public void warn(String format, Object... arguments) { format(Level.WARNING, MessageFormatter.arrayFormat(format, arguments)); }
        public void warn(String msg, Throwable t) { log(Level.WARNING, msg, t); }
        /**
         * Error maps to SEVERE, the highest of the mapped levels.
         */
        public boolean isErrorEnabled() { return enabled(Level.SEVERE); }
        public void error(String msg) { log(Level.SEVERE, msg, null); }
        public void error(String format, Object arg) { format(Level.SEVERE, MessageFormatter.format(format, arg)); }
        public void error(String format, Object arg1, Object arg2) { format(Level.SEVERE, MessageFormatter.format(format, arg1, arg2)); }
        public void error(String format, Object... arguments) { format(Level.SEVERE, MessageFormatter.arrayFormat(format, arguments)); }
        public void error(String msg, Throwable t) { log(Level.SEVERE, msg, t); }
        // @formatter:on
    }
}
