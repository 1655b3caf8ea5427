/*
 * Provides one named logger type that either writes directly to the console and a size-capped
 * trace file or hands every record to slf4j, depending on whether the class's own package name
 * contains ".comcore.". All loggers share static state: the console and file thresholds, the trace
 * file, the date format, and a cached formatted timestamp. Until startup() opens the trace file,
 * the file threshold stays at OFF and only SEVERE records reach the console. After that, the
 * thresholds come from configuration. A config updater can later swap the date format at runtime.
 */
package org.velriren.ee.commons.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.velriren.ee.commons.ClassUtils;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.config.ConfigUpdater;
import org.slf4j.LoggerFactory;

/**
 * Portable Logger.
 */
public class Logger {

    /**
     * True when the class's fully qualified name lacks ".comcore."; it selects direct console and
     * file output over slf4j in log().
     */
    private static final boolean IS_AGENT = !Logger.class.getName().contains(".comcore.");

    /**
     * Set only after the trace file opens, so onException knows whether an unprinted exception
     * would otherwise be lost.
     */
    private static boolean STARTED = false;
    /**
     * Caches loggers by the raw requested name, so repeated getLogger calls for one name return
     * the same instance.
     */
    private static final Map<String, Logger> loggers = new HashMap<String, Logger>();
    /** Max file size: 100 MB */
    static final long MAX_FILE_SIZE = Long.getLong("hdiv.log.file.size", 100L * 1024L * 1024L);
    static File trace;
    private static long previous;
    private static String formatted;
    /**
     * Console threshold as a Level int value. Only records at or above it are printed to the
     * console.
     */
    private static int CONSOLE_LEVEL = Level.SEVERE.intValue();
    private static LogFile log;
    /**
     * Starts at OFF, which is Integer.MAX_VALUE, so nothing is written to the file before
     * startup() sets a real level.
     */
    static int FILE_LEVEL = Level.OFF.intValue();
    private static Thread.UncaughtExceptionHandler handler;
    /**
     * Lowest of the two thresholds, used by isLoggable. Before startup() it is OFF, so isLoggable
     * is false for every standard level.
     */
    static int min_level = Logger.FILE_LEVEL;

    static LogDateFormat format = LogDateFormat.DATE_TIME;
    private static final int timeGranularity;

    static {
        // Keeps the real stderr so it can be put back once the slf4j binding has been loaded with
        // stderr pointed at a discarded buffer.
        PrintStream temp = System.err;
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        LoggerFactory.getLogger(Logger.class);
        // stderr is silenced while slf4j initializes
        System.setErr(temp);
        // Created here without a file; startup() later attaches the trace file.
        log = new LogFile(MAX_FILE_SIZE);
        // Milliseconds to which timestamps are rounded in formatDate.
        timeGranularity = ConfigProperty.LOG_GRANULARITY.getIntValue();
    }

    public static enum LogDateFormat {

        /**
         * CUSTOM has no pattern of its own; parse assigns one from the configured value.
         */
        DATE_TIME("yyyy-MM-dd HH:mm:ss,SSS"), TIME("HH:mm:ss,SSS"), CUSTOM(null);

        private SimpleDateFormat format;

        private LogDateFormat(final String format) {
            if (format != null) {
                this.format = new SimpleDateFormat(format);
            }
        }

        /**
         * Accepts either a constant name such as "TIME" or a SimpleDateFormat pattern. Anything
         * valueOf rejects is treated as a pattern for CUSTOM. CUSTOM keeps the first pattern it
         * was given, so a later, different pattern returns CUSTOM still holding the earlier one.
         */
        public static LogDateFormat parse(final String value) {
            try {
                return valueOf(value);
            } catch (final Exception ignore) {
                final LogDateFormat custom = LogDateFormat.CUSTOM;
                if (custom.getFormat() == null) {
                    custom.setFormat(new SimpleDateFormat(value));
                }
                return custom;
            }
        }

        public SimpleDateFormat getFormat() {
            return format;
        }

        public void setFormat(final SimpleDateFormat format) {
            this.format = format;
        }
    }

    /**
     * An explicit LOG_FILE_LOCATION wins; otherwise LOG_FILE_NAME is resolved in the config
     * directory. The result is cached until clearTrace().
     */
    public static File getTrace() {
        if (trace == null) {
            final String mandatory = ConfigProperty.LOG_FILE_LOCATION.getValue();
            trace = mandatory != null ? new File(mandatory) : ConfigProperty.fileOnConfigDir(ConfigProperty.LOG_FILE_NAME.getValue());
        }
        return trace;
    }

    public static void clearTrace() {
        trace = null;
    }

    public static String fileToString() {
        return log.fileToString();
    }

    /**
     * Opens the trace file, then in direct-output mode reads both levels from configuration. It
     * restarts the log file only if the file level actually changed. If the file cannot be opened,
     * the previous file level moves to the console and file output is switched off. Any other
     * failure leaves the levels as they were.
     */
    public static void startup() {
        try {
            log.file(getTrace());
            STARTED = true;
            if (IS_AGENT) {
                final Level console = Level.parse(ConfigProperty.TRACE_CONSOLE_LEVEL.getValue());

                final Level file = Level.parse(ConfigProperty.TRACE_FILE_LEVEL.getValue());
                if (CONSOLE_LEVEL != console.intValue() || file.intValue() != FILE_LEVEL) {
                    CONSOLE_LEVEL = console.intValue();
                    final boolean fileChanged = file.intValue() != FILE_LEVEL;
                    FILE_LEVEL = file.intValue();
                    if (fileChanged) {
                        log.startup();
                    }
                }

            } else {
                // When output goes through slf4j, FILE_LEVEL only feeds min_level, letting
                // isLoggable pass FINER and above for slf4j to filter.
                FILE_LEVEL = Level.FINER.intValue();
            }
            min_level = Math.min(FILE_LEVEL, CONSOLE_LEVEL);
        } catch (final FileNotFoundException e) {
            System.out.println("Error opening Agent traces file: " + getTrace().getAbsolutePath());
            System.out.println("Msg: " + e.getMessage());
            System.out.println("Using console logger instead of file.");
            CONSOLE_LEVEL = FILE_LEVEL;
            FILE_LEVEL = Level.OFF.intValue();
            min_level = CONSOLE_LEVEL;
        } catch (final Exception e) {
            System.out.println("Error opening Agent traces file: " + getTrace().getAbsolutePath());
            e.printStackTrace();
        }
    }

    public static Logger getLogger(final String name) {
        Logger logger = loggers.get(name);
        if (logger == null) {
            logger = new Logger(name);
            loggers.put(name, logger);
        }
        return logger;
    }

    public static void setUncaughExceptionHandler(final Thread.UncaughtExceptionHandler handler) {
        Logger.handler = handler;
    }

    private final String name;

    private Logger(final String name) {
        // Shortens the name and then pads or trims it to exactly LOGGER_LENGTH, so names line up
        // in the file output.
        this.name = assureLength(ClassUtils.shortenName(name, LOGGER_LENGTH));
    }

    /**
     * A name longer than the width keeps its last LOGGER_LENGTH characters. A shorter one is
     * left-padded with spaces taken from EMPTY; for example, a name 5 characters under the width
     * gets 5 leading spaces.
     */
    static String assureLength(final String name) {
        if (name.length() > LOGGER_LENGTH) {
            return name.substring(name.length() - LOGGER_LENGTH, name.length());
        }
        return EMPTY.substring(0, LOGGER_LENGTH - name.length()) + name;
    }

    public boolean isLoggable(final Level level) {
        return level.intValue() >= min_level;
    }

    public void log(final Level level, final String log) {
        log(level, log, null);
    }

    /**
     * In direct mode, console and file are checked independently, so a record can go to both. A
     * thrown exception is always forwarded to onException. In slf4j mode, the padding is trimmed
     * from the name before lookup.
     */
    public void log(final Level level, final String log, final Throwable t) {
        if (IS_AGENT) {
            boolean traced = false;
            final int l = level.intValue();
            if (l >= CONSOLE_LEVEL) {
                logInConsole(level, log, t);
                traced = true;
            }
            if (l >= FILE_LEVEL) {
                try {
                    Logger.log.write(format(l, log, t));
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
            if (t != null) {
                onException(log, t, traced);
            }
        } else {
            logApp(level, name.trim(), log, t);
        }
    }

    private void onException(final String log, final Throwable t, final boolean traced) {
        if (handler != null) {
            handler.uncaughtException(Thread.currentThread(), t);
        }
        // Prints to stderr only when the console did not already show the record and the trace
        // file is not open yet.
        if (!STARTED && !traced) {
            System.err.println(log);
            t.printStackTrace();
        }
    }

    private void logInConsole(final Level level, final String log, final Throwable t) {
        PrintStream out = System.out;
        // Identity comparison: only the SEVERE constant goes to stderr; every other level goes to
        // stdout.
        if (level == Level.SEVERE) {
            out = System.err;
        }
        out.println(log);
        if (t != null) {
            t.printStackTrace(out);
        }
    }

    /**
     * SEVERE, WARNING, INFO and FINE map to error, warn, info and debug. CONFIG, FINER, FINEST and
     * any other level go to trace.
     */
    private void logApp(final Level level, final String name, final String log, final Throwable t) {
        final org.slf4j.Logger slf4j = LoggerFactory.getLogger(name);
        if (level == Level.SEVERE) {
            slf4j.error(log, t);
        } else
            if (level == Level.WARNING) {
                slf4j.warn(log, t);
            } else
                if (level == Level.INFO) {
                    slf4j.info(log, t);
                } else
                    if (level == Level.FINE) {
                        slf4j.debug(log, t);
                    } else {
                        slf4j.trace(log, t);
                    }
    }

    private byte[] format(final int level, final String log, final Throwable t) {
        StringBuilder sb = new StringBuilder();
        // The level's int value divided by 100 indexes LEVELS; for example, WARNING's 900 gives
        // index 9, " [WARN] ", and SEVERE's 1000 gives index 10, " [ERROR] ".
        sb.append(formatDate()).append(' ').append(name).append(LEVELS[level / 100]).append(log).append('\n');
        if (t != null) {
            formatStackTrace(sb, t);
        }
        // Encoded with the platform default charset.
        return sb.toString().getBytes();
    }

    private void formatStackTrace(final StringBuilder sb, final Throwable t) {
        final StringWriter sw = new StringWriter();
        final PrintWriter s = new PrintWriter(sw);
        t.printStackTrace(s);
        sb.append(sw);
    }

    private String formatDate() {
        long time = System.currentTimeMillis();
        // rounds the time down to the configured granularity so the formatted date can be reused
        time -= time % timeGranularity;
        // The timestamp cache is static and shared by all loggers. A new date format only shows
        // once time moves into the next granularity slot.
        if (time != previous) {
            synchronized (format) {
                previous = time;
                formatted = format.getFormat().format(new Date(time));
            }
        }
        return formatted;
    }
    private static String[] LEVELS = {"", "", "", " [FINS] ", " [FINR] ", " [FINE] ", "", " [CONF] ", " [INFO] ", " [WARN] ", " [ERROR] "};
    /**
     * Its length sets LOGGER_LENGTH, the fixed name column width, and its spaces supply the
     * padding in assureLength.
     */
    private static final String EMPTY = "                                 ";
    static final int LOGGER_LENGTH = EMPTY.length();

    /**
     * Returns an updater that re-parses LOG_DATE_FORMAT and replaces the shared format each time
     * configuration changes.
     */
    public static ConfigUpdater getDateFormatUpdater() {
        return new ConfigUpdater() {
            @Override
            public void onConfigUpdate() {
                format = LogDateFormat.parse(ConfigProperty.LOG_DATE_FORMAT.getValue());
            }
        };
    }
}
