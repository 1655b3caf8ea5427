/*
 * Defines each agent configuration property as an enum constant holding its prefixed name,
 * description, impact, group, offered choices, default and optional change callback. Values are
 * looked up in a layered store made of the JVM system properties and a copy of the process
 * environment. Class initialization builds the constants first. The static block then applies
 * matching system and environment keys with COMMAND_LINE rank and applies values from the
 * environment config loader. It appends the server folder to the config dir and runs the change
 * callbacks. Each write passes a From precedence check, records its source and fires the
 * property's ConfigUpdater, which is queued until startup finishes and run directly afterwards.
 */
package org.velriren.ee.commons.config;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.RandomStringUtils;
import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.agent.services.coverage.CoverageType;
import org.velriren.ee.commons.agent.services.coverage.SinkCoverageFilterStrategy;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.Logger;
import org.velriren.ee.commons.app.WorkingMode;
import org.velriren.ee.commons.function.Consumer;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Constant arguments are evaluated while the enum is being built, before any static field below is
 * assigned, so helpers called from them cannot use out, pendingUpdaters or configDirManager.
 */
public enum ConfigProperty {

    /*
     * Logging
     */
    TRACE_CONSOLE_LEVEL("console.level", Impact.MEDIUM, Group.LOGGING, "Console tracing level, WARNING is the recomended value", getLoggerUpdater(), Level.SEVERE, Constants.LEVELS),
    /**
     * Both trace levels carry the logger updater, so a change to either one restarts Logger
     * through onUpdate; Constants.LEVELS lists the accepted levels.
     */
    TRACE_FILE_LEVEL("file.level", Impact.MINOR, Group.LOGGING, "File tracing level, FINE/INFO is the recomended value", getLoggerUpdater(), Level.INFO, Constants.LEVELS),

    CACHE_DEBUG("cache.debug", Impact.MEDIUM, Group.LOGGING, "Activates Hdiv Page cache level traces", false),
    DEBUG_DOUBLE_OUTPUT("double.output.error", Impact.LOW, Group.LOGGING, "Activates debugging info for outputStream/writer parallel usage", false),
    ESCAPE_FUNCTION_DEBUG("escape.function.debug", Impact.LOW, Group.LOGGING, "Activate escape function debug", false),

    ESCAPE_FUNCTION_DATA("escape.function.data", Impact.NONE, Group.LOGGING, "Escape text to find", "&lt;script&gt;hdiv-debug"),
    LOG_FILE_LOCATION("log.file.location", Impact.NONE, Group.LOGGING, "Mandatory log file location", null),
    LOG_APPEND("log.append", Impact.NONE, Group.LOGGING, "Always append log file", false),
    LOG_GRANULARITY("log.granularity", Impact.NONE, Group.INTERNAL, "Log date granularity", 100),

    LOG_CLASSES("log.classes", Impact.MEDIUM, Group.LOGGING, "Save instrumented classes", false),
    LOG_THROWABLES("log.throwables", Impact.MEDIUM, Group.LOGGING, "Log all generated throwables", false),
    /**
     * The updater comes from Applications.profileDetection(); FULL, FAST and NONE are the offered
     * modes and NONE is the default.
     */
    LOG_CALLS("log.calls", Impact.MEDIUM, Group.LOGGING, "Trace agent calls", Applications.profileDetection(),
            "NONE", Constants.LOG_CALLS_MODES),
    /**
     * Passing a null updater with Boolean.FALSE picks the updater-taking constructor, so the
     * property keeps no updater and isReloadable reports false.
     */
    LOG_HTTP_CALLS("log.http.calls", Impact.VARIABLE, Group.LOGGING, "Log http call details", null, Boolean.FALSE, Constants.BOOLEANS),


    /*
     * General
     */
    HDIV_CONFIG_DIR("config.dir", Impact.NONE, Group.GENERAL, "Configuration dir for the license and vulnerabilities", IOUtils.getAgentPath()),
    /**
     * The default is an AgentType constant; like every default it is kept as its toString form.
     */
    AGENT_AVAILABLE("agent.available", Impact.NONE, Group.GENERAL, "Flag indicating that agent is present", AgentType.NO_AGENT),
    AGENT_VERSION("agent.version", Impact.NONE, Group.GENERAL, "Flag indicating what is the agent version", null),
    FILTER_AGENT("filter.agent", Impact.NONE, Group.GENERAL, "Flag indicating the agent is running in filter mode", false),
    JS_CACHE_MAXAGE("js.cache.maxage", Impact.NONE, Group.GENERAL,
            "Time in minutes that javascript files will be cached on the client with the Cache-Control header. Default value is 30", 30),
    /**
     * Default and choices are the nested MainIpStrategy constants; as(MainIpStrategy.class) turns
     * the stored name back into a constant.
     */
    MAIN_IP_STRATEGY("main.ip.strategy", Impact.NONE, Group.GENERAL, "Strategy to get the main request ip, by default use Forwarded if present",
            MainIpStrategy.FORWARDED_IF_PRESENT, MainIpStrategy.values()),
    
    // Console
    HDIV_CONSOLE_URL("console.url", "hdiv-console-url", Impact.NONE, Group.GENERAL, "Console URL", null, "http://localhost:8089/hdiv-console-services"),
    HDIV_CONSOLE_TOKEN("console.token", "hdiv-console-token", Impact.NONE, Group.GENERAL, "Console API authentication Token", null, "token-value"),
    /**
     * The null obsolete name and null updater route to the full constructor; 100 is the default
     * and 10, 20, 50 and 100 are the offered choices.
     */
    HDIV_CONSOLE_VULNERABILITY_BLOCK("console.vulnerability.block", null, Impact.MINOR, Group.GENERAL, "Max number of vulnerabilities per block", null, 100, 10, 20, 50, 100),
    /**
     * preconfigureProperties checks this value against SERVERNAME_PATTERN, and
     * configureAgentServerFolder uses local as the folder name when it is unset.
     */
    HDIV_SERVER_NAME("server.name", "hdiv-server-name", Impact.NONE, Group.GENERAL, "Server name for console", null, null),
    CAPTCHA_TIMEOUT("captcha.timeout", Impact.NONE, Group.GENERAL, "Captcha timeout (ms)", 300000),
    CONSOLE_TIMEOUT("console.timeout", Impact.NONE, Group.GENERAL, "Console communication timeout (ms)", 2000),
    CONSOLE_VALIDATE_CERTIFICATE("console.validate.certificate", Impact.NONE, Group.GENERAL, "Validate the certificate provided by the console server (hostname, expiration date, certificate chain, ...)", true),
    ATTACK_BASE_PATH("attack.path", Impact.NONE, Group.GENERAL, "Base path for attack pages", "/hdiv-devtool"),
    LICENSE_EMAIL("server.email", Impact.NONE, Group.GENERAL, "Email of the server administrator for license", null),

    /*
     * Features
     */

    TOOLBAR_ENABLED("toolbar.enabled", "hdiv-toolbar-enabled", Impact.MINOR, Group.FEATURE, "Activates Hdiv Toolbar for EE Agent", null, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE),
    TOOLBAR_ENABLED_ON_DEMAND("toolbar.enabled.on.demand", Impact.MINOR, Group.FEATURE, "Activates Hdiv Toolbar for EE Agent on demand", false),
    /**
     * The obsolete key toolbar.pattern is looked up as written, without the prefix, and its value
     * is copied to the new name at startup.
     */
    TOOLBAR_DISABLED_PATTERNS("toolbar.disabled.patterns", "toolbar.pattern", Impact.NONE, Group.FEATURE,
        "; separated URL Pattern in which toolbar is disabled", null, null),
    TRACE_QUERIES("trace.queries", Impact.LOW, Group.FEATURE, "Activates query traces if toolbar is enabled", true),
    DECORATE_STATEMENTS("decorate.statements", Impact.LOW, Group.FEATURE, "Decorate statements to get their parameters", true),
    VALIDATION_INFO("validation.info", Impact.LOW, Group.FEATURE, "Activates validation traces if toolbar is enabled", true),
    TOOLBAR_DELETE_ON_LOCATION_CHANGE("toolbar.delete.location.change", Impact.NONE, Group.FEATURE, "Delete toolbar data on location change", false),
    TOOLBAR_ADD_XHR_HEADER("toolbar.xhr.header", Impact.NONE, Group.FEATURE, "XHR Header included by the toolbar", true),
    TOOLBAR_REFRESH_AUTO("toolbar.refresh.auto", Impact.MINOR, Group.FEATURE, "Allow load/unload Hdiv Toolbar automatically", false),
    TOOLBAR_IFRAME_DETECTION("toolbar.iframe.detection", Impact.NONE, Group.FEATURE, "Enables Hdiv Toolbar iframe detection", true),
    TOOLBAR_ONLY_IN_HTML_RESPONSES("toolbar.only.in.html.responses", Impact.NONE, Group.FEATURE, "Disables Hdiv Toolbar in text responses", true),
    TOOLBAR_CHANGE_CSP_HEADERS("toolbar.change.csp.headers", Impact.NONE, Group.FEATURE, "Change csp headers to allow all", false),

    // Detection
    ADVANCED_XSS("xss.advanced", Impact.MINOR, Group.DETECTION, "Activates XSS checks in HttpResponse. Additional XSS vulnerabilities may be detected", false),
    JS_XSS_PARSING("js.xss.parsing", Impact.MEDIUM, Group.DETECTION, "Activates JS parsing to improve XSS attack detection accuracy", true),
    XSS_SAFE_SANITIZATION("xss.safe_sanitization", Impact.MINOR, Group.DETECTION, "Whether HTML sanitization functions are considered safe for XSS. Defaults to 'auto', which tries to guess if they are secure or not.", XSSSanitizationConfig.AUTO, XSSSanitizationConfig.values()),
    PATH_VARIABLES_ENABLED("path_variables.enabled", Impact.MINOR, Group.DETECTION, "Activates path variable support as vulnerable inputs (only Spring support is available)", true),
    HDIV_WORKING_MODE("workingMode", Impact.VARIABLE, Group.DETECTION,
            "Activate agent detection working mode, \nFULL_DETECTION maximizes vulnerability detection but performance may be impacted. It may also be used for development in most situations.\n" +
                    "NORMAL mode is the recommended for development.\n" +
                    "PRODUCTION mode is the best option for production servers.",
            WorkingMode.NORMAL, WorkingMode.values()),
    /**
     * The value is a colon-separated list read with getMultiValues or asMultiValues; the default
     * yields the two entries REDIRECT and HREDIRECT.
     */
    AUTO_ENCODE_LINKS("encode.links", Impact.MINOR, Group.FEATURE,
            "Automatic link protection for links<br>" +
            "REDIRECT: Encodes redirect links<br>" +
            "HREDIRECT: Encodes Header redirect links<br>" +
            "LINKS: Encodes general links<br>" +
            "Full detection active with REDIRECT:HREDIRECT:LINKS value",
            "REDIRECT:HREDIRECT"),

    EXCLUDED_STACKS("excluded.stacks", Impact.NONE, Group.DETECTION, "Excluded packages from stacks", null),

    // Protection
    PCI_COMPLIANCE("pci.compliance", Impact.MINOR, Group.FEATURE, "Activates PCI compliance mode, no credit card info will be printed", false),

    /*
     * Instrumentation
     */
    SINGLE_APP("single.app", Impact.NONE, Group.FEATURE, "Activates full instrumetation ignoring classloader filters", false),
    SECURE_ANNOTATION("secure.annotation.path", Impact.NONE, Group.GENERAL, "Package and name of the custom annotation which secures methods parameters", null),

    ASYNC_TAINT_TRACKING("async.taint.tracking", Impact.MEDIUM, Group.GENERAL, "Asynchronous taint tracking enabled", false),
    ASYNC_TAINT_DUMP("async.taint.dump", Impact.MINOR, Group.INTERNAL, "Dump async tainted objects", false),
    /**
     * Read by the static block to apply test presets and by the config dir manager through its
     * supplier.
     */
    TESTING_MODE("testing.mode", Impact.MEDIUM, Group.GENERAL, "Activate testing mode", false),

    ENABLE_SQL_TEMPLATES("enable.sql.templates", Impact.MEDIUM, Group.FEATURE, "Activate grammar analysis features on the library if no agent is active", true),
    PROTECTION_ENABLED_DEFAULT("protection.enabled.default", Impact.NONE, Group.FEATURE, "Activates all protection features by default", false),


    /**
     * The cast makes the array from CoverageType.configValues() the choices array itself rather
     * than a single vararg element.
     */
    COVERAGE_TYPE("coverage.type", Impact.MEDIUM, Group.FEATURE, "Activate code coverage features", CoverageType.NONE, (Object[]) CoverageType.configValues()),
    SINK_COVERAGE_APPLICATION_ONLY("sink.coverage.application.only", Impact.MINOR, Group.FEATURE, "Consider only application libraries for Sink coverage", true),
    SINK_COVERAGE_FILTER_STRATEGY("sink.coverage.filter.strategy", Impact.NONE, Group.FEATURE, "Coverage filter for sink points", SinkCoverageFilterStrategy.DEFAULT, SinkCoverageFilterStrategy.values()),

    /**
     * Its updater raises VULNERABILITY_PROPAGATION_RATE to 100 when this flag is enabled while the
     * rate is still 0.
     */
    @Deprecated VULNERABILITY_PROPAGATION_DETAILS_ENABLED("vulnerability.propagation.details.enabled", Impact.MEDIUM, Group.DEPRECATED, "Activates vulnerability propagation details", vulnerabilityPropagationDetailsEnabledUpdater(), Boolean.FALSE, Boolean.TRUE, Boolean.FALSE),
    FULL_PROPAGATION_DETAILS("vulnerability.full.propagation.details.enabled", Impact.MEDIUM, Group.FEATURE, "Activates full stacks for propagation", false),

    /**
     * The first 0 is the default; the rest are the offered rates, from 0 to 100.
     */
    VULNERABILITY_PROPAGATION_RATE("vulnerability.propagation.rate", Impact.MEDIUM, Group.FEATURE, "Activates vulnerability propagation details",
        0, 0, 5, 10, 15, 20, 30, 50, 100),
    HIDE_BETA_RULES("hide.beta.rules", Impact.MEDIUM, Group.INTERNAL, "Hide detection/protection rules in the toolbar", false),

    /*
     * Vulnerability report configuration
     */

    MAX_VULNERABILITIES_PER_REQUEST("max.vulnerabilities.per.request", Impact.MEDIUM, Group.DETECTION, "Maximun vulnerabilities detected per request", 100),

    /*
     * Artifact detection configuration
     */
    DEPENDENCIES_DELAY("dependencies.delay", Impact.MINOR, Group.DETECTION, "Delay in ms after the startup to check for dependencies",
        300000, 30000, 60000, 150000, 300000, 600000),
    DEPENDENCIES_OFFLINE("artifact.detection.offline", Impact.NONE, Group.DETECTION, "Flag to detect vulnerable dependencies offline", false),
    DEPENDENCIES_CACHE_UPDATE_DAYS("dependencies.cache.update", Impact.MINOR, Group.GENERAL, "Days between dependencies cache update", 7),
    /**
     * The choices are every year from 2002 through the current calendar year, computed once when
     * this constant is built.
     */
    DEPENDENCIES_ORIGIN_YEAR("dependencies.cache.origin", Impact.MINOR, Group.DETECTION, "First year vulnerabilities to be detected", 2002, Constants.getYears()),
    ADDITIONAL_DEPENDENCIES_DISABLED("artifact.detection.additional.disabled", Impact.MINOR, Group.DETECTION, "Flag to indicate if additional artifacts (OS, DB & JVM) should be disabled or not", false),

    /*
     * Default task time period configuration
     */
    DEFAULT_TASK_TIME_PERIOD("default.task.time.period", "hdiv.all.threats.time.period", Impact.NONE, Group.GENERAL, "Time period for all tasks (in seconds)", (ConfigUpdater) null, null),
    

    /*
     * Task time period configuration
     */

    METRICS_TASK_TIME_PERIOD("metrics.task.time.period", Impact.NONE, Group.GENERAL, "Time period for metrics task (in seconds)", 60),
    /**
     * The (ConfigUpdater) null cast selects the constructor that takes an obsolete name, so
     * hdiv.security.threads.task.time.period is migrated at startup.
     */
    SECURITY_THREATS_TASK_TIME_PERIOD("security.threats.task.time.period", "hdiv.security.threads.task.time.period", Impact.NONE, Group.GENERAL, "Time period for security threads task (in seconds)", (ConfigUpdater) null, 5),
    UPDATE_CONFIG_TASK_TIME_PERIOD("update.config.task.time.period", Impact.NONE, Group.GENERAL, "Time period for update config task (in seconds)", 5),
    VULNERABILITY_CONFIG_TASK_TIME_PERIOD("vulnerability.config.task.time.period", Impact.NONE, Group.GENERAL, "Time period for vulnerability config task (in seconds)", 60),
    RULE_INFO_TIME_PERIOD("rule.info.task.time.period", Impact.NONE, Group.GENERAL, "Time period for rule info task (in seconds)", 60),
    UPDATE_COVERAGE_TASK_TIME_PERIOD("update.coverage.task.time.period", Impact.NONE, Group.GENERAL, "Time period for update coverage task (in seconds)", 600),


    /*
     * Deprecated config properties
     */

    // CSRF
    @Deprecated CSRF_TOKEN_NAME("csrf.token.name", Impact.MINOR, Group.DEPRECATED, "CSRF Token to be inserted in forms", "_HDIV_A_STATE_"),
    @Deprecated CSRF_TOKEN_VALUE("csrf.token.value", Impact.MINOR, Group.DEPRECATED,"Fixed CSRF Token value to be inserted in forms", null),
    @Deprecated CSRF_BLOCK_GETS("csrf.block.gets", Impact.MEDIUM, Group.DEPRECATED, "CSRF Token will be checked in GETs also", false),
    @Deprecated INLINE_CSRF_TOKEN("inline.csrf.token", Impact.MEDIUM, Group.DEPRECATED, "How CSRF is included if active", false),
    @Deprecated CSRF_WHITELIST_BLOCK_EMPTY_REFERER("csrf.whitelist.block.empty.referer", Impact.MEDIUM, Group.DEPRECATED, "Flag to block if the referer is empty", false),
    @Deprecated CSRF_TOKEN_WHITELIST_ALLOW_EMPTY_REFERER("csrf.token.whitelist.allow.empty.referer", Impact.MEDIUM, Group.DEPRECATED, "Flag to allow the referer to be empty", false),
    /**
     * The obsolete key is alow.same.domain.csrf.token; if it is present at startup, its value
     * replaces this property's value.
     */
    @Deprecated ALLOW_SAME_DOMAIN_CSRF_TOKEN("allow.same.domain.csrf.token", "alow.same.domain.csrf.token", Impact.NONE, Group.DEPRECATED, "Activate to require CSRF Token on same domain calls", null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE),
    
    
    // HDIV DEV MODE
    HDIV_DEV_MODE("dev.mode.enabled", "hdiv-developer-mode-enabled", Impact.NONE, Group.FEATURE, "Deactivates Hdiv attack log to console. Deactivates Hdiv EE config sync with console", null, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE),
    // HDIV SENSITIVE DATA
    SENSITIVE_DATA_RECORDING("sensitive.data.recording", Impact.MEDIUM, Group.FEATURE, "Activates sensitive data recording mode", false),

    // Remote config
    HDIV_REMOTE_CONFIG_ENABLED("remote.config.enabled", "hdiv-remote-config-enabled", Impact.NONE, Group.FEATURE, "Enables agent remote configuration", null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE),

    BLOCK_WITH_ERROR("config.block.error", Impact.NONE, Group.FEATURE,
            "Use java.lang.Error instead of Exception to block attacks. This may be useful for showing the default error page", false),
    BLOCK_WITH_HDIV_PAGE("block.with.hdiv.page", Impact.NONE, Group.FEATURE,
            "Hdiv default error page will always be shown in case of attacks", false),

    ROOT_APP_NAME("root.app.name", Impact.NONE, Group.GENERAL, "App name for root application", null),
    /**
     * These updaters come from Applications; the (String) null casts keep a null default while
     * still choosing the updater constructor.
     */
    MANDATORY_APP_NAME("mandatory.app.name", Impact.NONE, Group.GENERAL, "Mandatory  name for applications", Applications.mandatoryAppNameUpdater(), (String) null),
    STOPPED_APPLICATIONS("stopped.applications", Impact.NONE, Group.GENERAL, "List of stopped applications", Applications.stoppedApplicationsUpdater(), ""),
    ERROR_PAGES("error.pages", Impact.NONE, Group.GENERAL, "List of Agent error pages", Applications.errorPagesUpdater(), (String) null),
    FAILSAFE_MODE("fail.safe", Impact.MINOR, Group.GENERAL, "Activate fail safe mode", false),
    MANIFEST_VERSION_KEYS("manifest.version.keys", Impact.MINOR, Group.GENERAL, "Property name list of Manifest.MF from where to obtain the application version", (String)null),
    THROUGHPUT_RATE("throughput.rate", Impact.MINOR, Group.GENERAL, "Max analysis throughput without protection", 100),

    SERVER_TYPE("server.type", Impact.NONE, Group.GENERAL, "Detected server instance", null),
    COMMAND_CONSOLE_CLI_ENABLED("command.console.cli.enabled", Impact.NONE, Group.GENERAL, "Enable the command console via the command line", false),
    ENFORCE_SNI_JDK_6("enforce.sni.jdk6", Impact.NONE, Group.GENERAL, "Use the Hdiv SNI implementation in JDK 6", false),

    HDIV_SECURITY_MANAGER("security.manager", Impact.NONE, Group.DETECTION, "Activate Hdiv Security Manager", true),
    /**
     * Both internal URL defaults are random 15-letter strings drawn once at class initialization,
     * so they differ between JVM runs unless a value is configured.
     */
    HDIV_ANALYZER_BASE_URL("base.internal.url", Impact.NONE, Group.DETECTION, "Base Internal URL", RandomStringUtils.randomAlphabetic(15)),
    HDIV_ANALYZER_VALID_URL("valid.internal.url", Impact.NONE, Group.DETECTION, "Valild Internal URL", RandomStringUtils.randomAlphabetic(15)),
    HDIV_ANALYZER_REMOTE_URL("base.remote.url", Impact.NONE, Group.DETECTION, "Base Remote URL", ""),

    DISABLE_IF_STANDALONE("disable.if.standalone", Impact.NONE, Group.GENERAL, "Disable everything in standalone mode", false),
    CAPTCHA_LEVEL("captcha.level", Impact.NONE, Group.FEATURE, "Captcha challenge level", "HARD", Constants.CAPTCHA_MODES),

    // INTERNAL
    COMMUNITY_LOGGER("community.logger", Impact.NONE, Group.INTERNAL, "Property to indicate community logger to be instrumented", null),
    MULTIPLE_FILTER("multiple.filter", Impact.NONE, Group.INTERNAL, "Flag to use multiple hdiv applications for a single real application", false),
    DISABLE_DOUBLE_OUTPUT("disable.double.output", Impact.NONE, Group.INTERNAL, "Disable writer and outputstream output for servlet response", false),

    SAVE_PLAIN_CONFIG("agent.plain.save", Impact.NONE, Group.INTERNAL, "Save agent.config file as plain text", false),
    CLIENT_PROTECTION_DEBUG("client.protection.debug", Impact.NONE, Group.INTERNAL, "Easier way to debug client protection", false),
    /**
     * The default secret is 32 random letters drawn at each class initialization unless a value is
     * configured.
     */
    CLIENT_PROTECTION_SECRET("client.protection.secret", Impact.NONE, Group.INTERNAL, "Secret for client protection data encryption", RandomStringUtils.randomAlphabetic(32)),
    TRACE_PACKAGES_TRANSFORMATION("trace.packages.transformation", Impact.NONE, Group.INTERNAL, "Trace packages tranformation info", false),
    TRACE_PRELOADED_CLASSES("trace.preloaded", Impact.NONE, Group.INTERNAL, "Trace classes loaded before the agent", false),
    TRACE_SECURITY_PERMISSIONS("trace.security.permissions", Impact.NONE, Group.INTERNAL, "Trace unknown permissions to file", false),

    /*
     * Portable core
     */
    PORTABLE_CORE_PORT("portable.core.port", Impact.NONE, Group.INTERNAL, "Port for socket", 7999),
    PORTABLE_CORE_ENABLED("portable.core.enabled", Impact.NONE, Group.INTERNAL, "Portable core running", false),
    PORTABLE_CORE_CLIENTS("portable.core.clients", Impact.NONE, Group.INTERNAL, "Number of Portable core clients", 2048),

    /*
     * Internal properties
     */
    INSTRUMENTATION_ALWAYS_EXCLUDED_CLASSES("always.excluded.classes", Impact.NONE, Group.INTERNAL, "Colon separated classes to be excluded from instrumentation", null),
    DEFAULT_PLATFORM("default.platform", Impact.NONE, Group.INTERNAL, "Defines the default platform", VulnerabilityType.Platform.JAVA.name()),
    /**
     * Resolved while the constant is built, from the package manifest or else the bundled
     * version.txt entry; the default is null when both fail.
     */
    APPLICATION_VERSION("application.version", Impact.NONE, Group.INTERNAL, "Application Version", getImplementationVersion()),
    DISABLE_HARD_CODED_INSTRUMENTATION("disable.hard.coded.instrumentation", Impact.NONE, Group.INTERNAL, "Disable hard coded values instrumentation", false),
    TRACE_LICENSE_INFORMATION("trace.license.information", Impact.NONE, Group.INTERNAL, "Trace license debug information", false),
    PERIMETER_PARANOIA_MODE("perimeter.paranoia.mode", Impact.NONE, Group.INTERNAL, "Perimeter blocking in paranoia mode", false),
    MAX_TAINTED_STORED("hdiv.max.tainted.stored", Impact.NONE, Group.INTERNAL, "Maximun size of the tainted structure", 10000),
    MAX_SESSION_TAINTED_STORED("hdiv.max.session.tainted.stored", Impact.NONE, Group.INTERNAL, "Maximun size of the tainted structure in session", 100),

    DATAFLOW_ENABLED("dataflow.enabled", Impact.MEDIUM, Group.INTERNAL, "Flag indicating the agent dataflow is enabled", true),
    DEVTOOL_FILTER_ENABLED("devtool.filter.enabled", Impact.NONE, Group.INTERNAL, "Flag indicating if the filter is enabled", true),
    NO_INSTRUMENTATION("no.instrumentation", Impact.NONE, Group.INTERNAL, "Disable all instrumentation", false),
    RMI_EJB_FILTER("rmi.ejb.filter", Impact.NONE, Group.INTERNAL, "Filter for remote EJBs", null),
    UNLICENSED_APP_INFO_STRATEGY("unlicensed.app.info.strategy", Impact.NONE, Group.INTERNAL, "Unlicensed app info to sent strategy", UnlicensedStrategy.ONCE),
    PRODUCTION_VULNERABILITY_WINDOW_INTERVAL("production.vulnerability.window.interval", Impact.NONE, Group.INTERNAL,
                  "Production vulnerability window interval", 12000000),

    LOG_FILE_NAME("log.file.name", Impact.NONE, Group.LOGGING, "Log file name", "hdivAgentLog.hlg"),
    /**
     * Changes go to Logger's date format updater; the Object[] cast spreads all LogDateFormat
     * constants as the choices.
     */
    LOG_DATE_FORMAT("log.date.format", Impact.NONE, Group.LOGGING, "Log date format", Logger.getDateFormatUpdater(), Logger.LogDateFormat.DATE_TIME, (Object[]) Logger.LogDateFormat.values());

    public static final String TRACE_FILE_NAME = "hdivAgentLog.hlg";
    /**
     * Accepts one or more ASCII letters, digits, '_' or '-'; for example node_1 matches and node.1
     * does not.
     */
    public static final Pattern SERVERNAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");
    /**
     * Starts at epoch time zero and moves to the current time on each setLicenseProperty call.
     */
    private static Date lastLicensePropertyDate = new Date(0);


    /**
     * Built in the static block with suppliers that read HDIV_CONFIG_DIR and TESTING_MODE on each
     * use, so later changes to either reach the file lookups.
     */
    private static ConfigDirManager configDirManager;

    /**
     * Collects updaters fired during class initialization; postPendingUpdates runs them and sets
     * the field to null, after which onUpdate calls updaters immediately.
     */
    private static List<ConfigUpdater> pendingUpdaters = new ArrayList<>();

    /**
     * Captured during class initialization and still null while the enum constants are being
     * built.
     */
    static final PrintStream out = System.out;
    
    public static enum MainIpStrategy {
        FORWARDED_IF_PRESENT, //The Forwarded header value will be taken as main
        REMOTE //The session remote address will be taken as main
    }

    /**
     * Choices for UNLICENSED_APP_INFO_STRATEGY, whose default is ONCE.
     */
    public static enum UnlicensedStrategy {
        ALWAYS,
        ONCE,
        NEVER
    }

    static {
        // Created before anything else in the block so file lookups have a manager; its suppliers
        // defer reading the config dir until asked.
        configDirManager = new ConfigDirManager(
                () -> HDIV_CONFIG_DIR.getValue(),
                () -> TESTING_MODE.isEnabled());

        //Pre-configuration for testing purpose only
        if (TESTING_MODE.isEnabled()) {
            // These presets use DEFAULT rank, so any later write of equal or higher rank replaces
            // them.
            SINGLE_APP.setValue(true, From.DEFAULT);
            TRACE_FILE_LEVEL.setValue(Level.FINE, From.DEFAULT);
            ASYNC_TAINT_TRACKING.setValue(true, From.DEFAULT);

            // Fills in an app name only when no store holds a non-blank value.
            if (!MANDATORY_APP_NAME.isConfigured()) {
                MANDATORY_APP_NAME.setValue("Test", From.DEFAULT);
            }
        }
        // Order matters: system and environment keys come first with COMMAND_LINE rank, then file
        // values with the lower ENV_CONFIG rank, so file values only replace properties still at
        // DEFAULT or ENV_CONFIG.
        preloadProperties();
        loadPropertiesFile();

        preconfigureProperties();
    }

    public static enum Impact {

        NONE,
        MINOR,
        LOW,
        MEDIUM,
        VARIABLE
    }

    public enum Use {

        ALWAYS,
        DEFAULT, NEVER
    }

    /**
     * Choice arrays and helpers passed as constructor arguments; as a separate nested class, its
     * fields are ready even while the enum constants are being built.
     */
    static class Constants {

        private Constants() {}

        static final Object[] LEVELS = {Level.FINER, Level.FINE, Level.INFO, Level.CONFIG, Level.WARNING, Level.SEVERE, Level.OFF};
        static final Object[] CAPTCHA_MODES = {"EASY", "HARD"};
        static final String TRACE_FILE_NAME = "hdivAgentLog.hlg";
        static final Object[] LOG_CALLS_MODES = {"FULL", "FAST", "NONE"};
        static final Object[] BOOLEANS = {Boolean.TRUE, Boolean.FALSE};

        /**
         * Fills the array from 2002 up to the current calendar year inclusive; a current year
         * eight past 2002 gives nine entries.
         */
        public static Integer[] getYears() {
            int year = new GregorianCalendar().get(Calendar.YEAR);
            Integer[] files = new Integer[year - 2002 + 1];

            for (int i = 0; i < files.length; i++) {
                files[i] = 2002 + i;
            }
            return files;
        }
    }

    /**
     * Every property name starts with this prefix; fromPropertyName and isHdivProperty rely on it.
     */
    public static final String PREFIX = "hdiv.";
    /**
     * Always PREFIX plus the constructor argument, for example hdiv.console.level.
     */
    private String propertyName;
    /**
     * Legacy key, used as written without the prefix and migrated in preconfigureProperties.
     */
    private String obsoletePropertyName;
    /**
     * The default in string form, compared in isDefault and returned by getValue when no store
     * holds the key.
     */
    private String defaultValue;
    /**
     * Offered choices for the value; setValue does not check them.
     */
    private Object[] values;
    private String desc;
    private Impact impact;
    private Group group;
    /**
     * Callback run by onUpdate; null means the property is not reloadable, and the bind methods
     * replace it.
     */
    private ConfigUpdater updater;
    /**
     * Source of the last accepted write, starting at DEFAULT; setValue compares it through
     * From.overridenBy.
     */
    From from = From.DEFAULT;

    /**
     * Boolean properties get TRUE and FALSE as choices and no updater.
     */
    private ConfigProperty(String propertyName, Impact impact, Group group, String desc, boolean defaultValue) {
        this(propertyName, impact, group, desc, Boolean.valueOf(defaultValue), Boolean.TRUE, Boolean.FALSE);
    }

    /**
     * Holds the EnvLoader created by loadPropertiesFile.
     */
    private static EnvLoader loader;

    /**
     * Prefers this package's manifest implementation version and falls back to the text of the
     * version.txt jar entry; an IOException yields null.
     */
    static String getImplementationVersion() {
        final String version = ConfigProperty.class.getPackage().getImplementationVersion();
        if (version == null) {
            try {
                return IOUtils.toString(IOUtils.getJarEntryInputStream("version.txt"));
            } catch (IOException e) {
                // Called while the enum constants are built, before the static fields are set
                System.out.println("Error reading version.txt");
                return null;
            }
        } else {
            return version;
        }
    }

    /**
     * Delegates with a null updater.
     */
    private ConfigProperty(String propertyName, Impact impact, Group group,
            String desc, Serializable defaultValue, Object... values) {
        this(propertyName, impact, group, desc, null, defaultValue, values);
    }

    /**
     * Delegates with no obsolete name.
     */
    private ConfigProperty(String propertyName, Impact impact, Group group,
        String desc, ConfigUpdater updater, Object defaultValue, Object... values) {
        this(propertyName, null, impact, group, desc, updater, defaultValue, values);
    }

    private ConfigProperty(String propertyName, String obsoletePropertyName, Impact impact, Group group,
        String desc, ConfigUpdater updater, Object defaultValue, Object... values) {
        // Concatenation means propertyName is never null, even when the argument is.
        this.propertyName = PREFIX + propertyName;
        this.obsoletePropertyName = obsoletePropertyName;
        this.impact = impact;
        this.group = group;
        this.updater = updater;
        this.desc = desc;
        // A null default stays null, so getValue returns null for properties that are unset.
        this.defaultValue = defaultValue != null ? defaultValue.toString() : null;
        this.values = values;
    }

    /**
     * Scans every key in the system properties and environment; only keys equal to a constant's
     * prefixed name are applied, with COMMAND_LINE rank, which rewrites them into both stores and
     * queues their updaters.
     */
    private static void preloadProperties() {
        for (String key : PropertiesHandler.getProperties()) {
            ConfigProperty.setProperty(key, PropertiesHandler.getProperty(key), From.COMMAND_LINE);
        }
    }

    /**
     * The callback applies each loaded pair with ENV_CONFIG rank, so a pair loses to a property
     * already set at COMMAND_LINE or higher.
     */
    private static void loadPropertiesFile() {
        loader = new EnvLoader(HDIV_CONFIG_DIR.getValue(), IOUtils.getAgentPath(), (k, v) -> setProperty(k, v, From.ENV_CONFIG));
    }

    private static void preconfigureProperties() {
        configureAgentServerFolder();

        //Post pending updates after server folder configuration
        postPendingUpdates();

        // pendingUpdaters is already null here, so each onUpdate in this loop calls its updater
        // directly.
        for (ConfigProperty property : ConfigProperty.values()) {
            String obsoletePropertyName = property.obsoletePropertyName;
            if (obsoletePropertyName != null) {
                // The obsolete value is written straight to the new name, bypassing the From check
                // and leaving from unchanged, so it replaces any value stored under the new name.
                String value = PropertiesHandler.getProperty(obsoletePropertyName, null);
                if (value != null) {
                    out.println("Obsolete property:" + obsoletePropertyName + " should be replaced by:" + property.propertyName);
                    PropertiesHandler.setProperty(property.propertyName, value);
                }
            }
            // getValue falls back to the default, so only values that differ from the default
            // trigger the updater.
            String value = property.getValue();
            if (value != null && !value.equals(property.defaultValue)) {
                property.onUpdate();
            }
            // This check only prints a warning; the invalid server name is still used.
            if (value != null && property.equals(HDIV_SERVER_NAME)) {
                if (!SERVERNAME_PATTERN.matcher(value).matches()) {
                    // invalid server name for console
                    out.println("##### WARNING! #####");
                    out.println("##### Invalid value for " + property.getPropertyName() + " property. Only alphanumeric '-' and '_' characters are allowed. Current value: " + value);
                    out.println("####################");
                }
            }
            if (value != null && !value.equals(property.defaultValue)) {
                property.onUpdate();
            }
        }
    }

    /**
     * Runs the queued updaters in insertion order under the list lock, then sets the field to null
     * so later onUpdate calls run at once. It must run only once, since a second call would
     * synchronize on null.
     */
    static void postPendingUpdates() {
        synchronized (pendingUpdaters) {
            for (ConfigUpdater update : pendingUpdaters) {
                update.onConfigUpdate();
            }
            pendingUpdaters = null;
        }
    }


    /**
     * Throws NullPointerException on null input.
     */
    public static boolean isHdivProperty(String property) {
        return property.startsWith(PREFIX);
    }

    /**
     * Replaces any updater given in the constructor, such as the logger updater.
     */
    public void setConfigUpdater(ConfigUpdater updater) {
        this.updater = updater;
    }

    /**
     * Each bind method replaces the updater, so only the latest binding on a property is notified
     * of changes.
     */
    public void bind(Consumer<String> consumer) {
        bindInternal(() -> consumer.accept(getValue()));
    }

    public void bindInt(Consumer<Integer> consumer) {
        bindInternal(() -> consumer.accept(getIntValue()));
    }

    /**
     * Also returns the current flag, so a caller can initialize and bind a field in one statement.
     */
    public boolean bindBoolean(Consumer<Boolean> consumer) {
        bindInternal(() -> consumer.accept(isEnabled()));
        return isEnabled();
    }

    /**
     * The same collection is cleared and refilled from the colon-split value on every update, and
     * it is returned for convenience.
     */
    public <T extends Collection<String>> T bindCollection(T collection) {
        bindInternal(() -> {
            collection.clear();
            collection.addAll(Arrays.asList(getMultiValues()));
        });
        return collection;
    }

    /**
     * The immediate call delivers the value at bind time; later changes arrive through onUpdate.
     */
    private void bindInternal(ConfigUpdater updater) {
        setConfigUpdater(updater);
        updater.onConfigUpdate();
    }

    /**
     * Compare actual value with the default value.
     * @return if the property value is default
     */
    public boolean isDefault() {
        // Null-safe: an unset property whose default is null counts as default.
        String value = getValue();
        return value == null ? defaultValue == null : value.equals(defaultValue);
    }

    /**
     * Stores are consulted in precedence order, RUNTIME first; without a stored value the default
     * string is returned.
     */
    public String getValue() {
        return PropertiesHandler.getProperty(propertyName, defaultValue);
    }

    /**
     * Enum.valueOf needs the exact constant name; it throws IllegalArgumentException for any other
     * text and NullPointerException for a null value.
     */
    public <T extends Enum<T>> T as(Class<T> enumType) {
        return as(enumType, getValue());
    }

    private <T extends Enum<T>> T as(Class<T> enumType, String value) {
        return Enum.valueOf(enumType, value);
    }

    /**
     * Lets a caller supply a fallback other than the constant's default, as
     * configureAgentServerFolder does with local.
     */
    private String getValue(String defaultValue) {
        return PropertiesHandler.getProperty(propertyName, defaultValue);
    }

    /**
     * Splits on ':'; AUTO_ENCODE_LINKS' default gives [REDIRECT, HREDIRECT], and an unset property
     * with a null default gives null, not an empty array.
     */
    public String[] getMultiValues() {
        String value = getValue();
        return value != null ? value.split(":") : null;
    }

    /**
     * Unlike getMultiValues, a null value yields an empty immutable list; each segment must be an
     * exact enum name.
     */
    public <T extends Enum<T>> List<T> asMultiValues(Class<T> enumType) {
        String value = getValue();
        if (value == null) {
            return Collections.emptyList();
        }
        List<T> tValues = new ArrayList<>();
        for (String tvalue : value.split(":")) {
            tValues.add(as(enumType, tvalue));
        }
        return tValues;
    }

    /**
     * Appends after the current value, default included; adding LINKS to REDIRECT:HREDIRECT gives
     * REDIRECT:HREDIRECT:LINKS. A segment already present is appended again.
     */
    public void addMultiValue(String value, From from) {
        String previous = getValue();
        setValue(previous == null ? value : previous + ":" + value, from);
    }

    /**
     * Writes only when the new source ranks at or above the current one, and otherwise ignores the
     * call. A LICENSE write after a COMMAND_LINE write is dropped, while a RUNTIME write goes
     * through.
     */
    public void setValue(Object value, From from) {
        if (this.from.overridenBy(from)) {
            doSetAndUpdate(value, from);
        }
    }

    /**
     * Unknown or unprefixed keys are ignored.
     */
    public static void setProperty(String key, Object value, From from) {
        ConfigProperty property = fromPropertyName(key);
        if (property != null) {
            property.setValue(value, from);
        }
    }

    /**
     * Skips the precedence check, which the restore in setValueForRecover depends on.
     */
    void doSetAndUpdate(Object value, From from) {
        doSet(value, from);
        onUpdate();
    }

    /**
     * Records the source before writing. Null removes the key from both stores, so getValue
     * reverts to the default. Other values are stored via String.valueOf, so Level.FINE becomes
     * FINE. The runtime store is the JVM system properties object.
     */
    void doSet(Object value, From from) {
        this.from = from;
        if (value == null) {
            PropertiesHandler.remove(propertyName);
        } else {
            PropertiesHandler.setProperty(propertyName, String.valueOf(value));
        }
    }

    /**
     * FIXED is the highest rank, so the temporary value wins over every source.
     */
    public org.velriren.ee.commons.function.AutoCloseable setValueForRecover(Object value) {
        return setValueForRecover(value, From.FIXED);
    }

    /**
     * Captures the stored value, without the default fallback, and the current source before
     * setting them. close restores both through doSetAndUpdate, removing the key when nothing was
     * stored. It rewrites and fires the updater even if setValue refused the change.
     */
    public org.velriren.ee.commons.function.AutoCloseable setValueForRecover(final Object value, From from) {
        String previous = PropertiesHandler.getProperty(propertyName);
        From previousFrom = this.from;
        setValue(value, from);

        return new org.velriren.ee.commons.function.AutoCloseable() {
            @Override
            public void close() {
                doSetAndUpdate(previous, previousFrom);
            }
        };
    }

    /**
     * Compares string forms, so isEqualTo(100) is true when the value is the text 100.
     */
    public boolean isEqualTo(Object value) {
        return value == null && getValue() == null ||
                String.valueOf(value).equals(getValue());
    }


    /**
     * Ignores the default: true only when a store holds a value that StringUtils.hasText accepts.
     */
    public boolean isConfigured() {
        return StringUtils.hasText(PropertiesHandler.getProperty(propertyName, null));
    }

    /**
     * Integer.parseInt throws NumberFormatException for a null or non-numeric value.
     */
    public int getIntValue() {
        return Integer.parseInt(getValue());
    }

    /**
     * True only for the text true in any letter case; null and any other text give false.
     */
    public boolean isEnabled() {
        return Boolean.parseBoolean(getValue());
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Object[] getValues() {
        return values;
    }

    public String getDesc() {
        return desc;
    }

    public Impact getImpact() {
        return impact;
    }

    public Group getGroup() {
        return group;
    }

    public boolean isFixed() {
        return from == From.FIXED || propertyName == null;
    }

    public From getFrom() {
        return from;
    }

    /**
     * A property counts as reloadable only while it has an updater.
     */
    public boolean isReloadable() {
        return updater != null;
    }

    /**
     * Linear scan over all constants; obsolete names are not matched, and a null argument throws
     * NullPointerException.
     */
    public static ConfigProperty fromPropertyName(String propertyName) {
        if (propertyName.startsWith(PREFIX)) {
            for (ConfigProperty property : values()) {
                if (property.propertyName.equals(propertyName)) {
                    return property;
                }
            }
        }
        return null;
    }

    /**
     * Sorts by the group's name and then the constant's name, so DETECTION comes before FEATURE,
     * GENERAL and LOGGING; DEPRECATED and INTERNAL entries are then removed.
     */
    public static List<ConfigProperty> ordered() {
        List<ConfigProperty> types = new ArrayList<>(Arrays.asList(ConfigProperty.values()));
        Collections.sort(types, (o1, o2) -> {
            int value = String.valueOf(o1.getGroup()).compareTo(String.valueOf(o2.getGroup()));
            if (value != 0) {
                return value;
            }
            return o1.toString().compareTo(o2.toString());
        });

        for (Iterator<ConfigProperty> iterator = types.iterator(); iterator.hasNext(); ) {
            final ConfigProperty configProperty = iterator.next();
            // Skip non public groups
            if (!configProperty.getGroup().isPublic()) {
                iterator.remove();
            }
        }
        return types;
    }

    /**
     * Unlike ordered, this covers every group, including internal and deprecated ones.
     */
    public static List<ConfigProperty> notDefault() {
        List<ConfigProperty> types = new ArrayList<>();
        for (ConfigProperty p : ConfigProperty.values()) {
            if (!p.isDefault()) {
                types.add(p);
            }
        }
        return types;
    }

    /**
     * These file helpers delegate to the manager, which reads HDIV_CONFIG_DIR through its supplier
     * at call time.
     */
    public static File fileOnConfigDir(String path) {
        return configDirManager.fileOnConfigDir(path);
    }

    public static File fileOnRootConfigDir(String path) {
        return configDirManager.fileOnRootConfigDir(path);
    }

    public static File fileOnAnyConfigDir(String path) {
        return configDirManager.fileOnAnyConfigDir(path);
    }

    /**
     * Reads the field once into a local, so a concurrent postPendingUpdates that sets it to null
     * cannot cause a NullPointerException. During startup the updater is queued; afterwards it
     * runs on the caller's thread.
     */
    public void onUpdate() {
        if (updater != null) {
            List<ConfigUpdater> pending = pendingUpdaters;
            if (pending != null) {
                synchronized (pending) {
                    pending.add(updater);
                }
            } else {
                updater.onConfigUpdate();
            }
        }
    }

    /**
     * Groups drive both the sort order and the filtering in ordered.
     */
    enum Group {
        LOGGING,
        FEATURE,
        DETECTION,
        GENERAL,
        DEPRECATED,
        INTERNAL;

        boolean isPublic() {
            switch (this) {
                case DEPRECATED:
                case INTERNAL:
                    return false;
                default:
                    return true;
            }
        }
    }

    /**
     * Restarts the logger on each call so that level changes take effect.
     */
    public static ConfigUpdater getLoggerUpdater() {
        return () -> Logger.startup();
    }

    /**
     * The lambda reads the constants only when it runs, after they exist; writing with the rate's
     * own source always passes the precedence check.
     */
    static ConfigUpdater vulnerabilityPropagationDetailsEnabledUpdater() {
        return () -> {
            if (VULNERABILITY_PROPAGATION_DETAILS_ENABLED.isEnabled() && VULNERABILITY_PROPAGATION_RATE.getIntValue() == 0) {
                VULNERABILITY_PROPAGATION_RATE.setValue(100, VULNERABILITY_PROPAGATION_RATE.from);
            }
        };
    }

    /**
     * On first config load, appends the server name, or local when none is set, to the config dir,
     * so /opt/agent becomes /opt/agent/local, then creates the folder. doSet keeps the current
     * source and fires no updater.
     */
    private static void configureAgentServerFolder() {
        if (configDirManager.isConfigLoadForFirstTime()) {
            HDIV_CONFIG_DIR.doSet(HDIV_CONFIG_DIR.getValue() + File.separator + HDIV_SERVER_NAME.getValue("local"), HDIV_CONFIG_DIR.from);
            File configDir = new File(HDIV_CONFIG_DIR.getValue());
            if (!configDir.exists()) {
                configDir.mkdirs();
            }
        }

    }

    /**
     * Sets a property coming from the license configuration and records the time of the change.
     * @param propertyName Property name.
     * @param propertyValue Property value.
     */
    public static void setLicenseProperty(String propertyName, String propertyValue) {
        // LICENSE is the lowest rank above DEFAULT, so license values only replace defaults or
        // earlier license values; the date moves even when the write is refused.
        ConfigProperty.setProperty(propertyName, propertyValue, From.LICENSE);
        lastLicensePropertyDate = new Date();
    }
    
    public static Date getLastLicensePropertyDate() {
        return lastLicensePropertyDate;
    }
    /**
     * Declaration order is the precedence order, since a later constant overrides an earlier one;
     * reordering changes which writes win.
     */
    public enum From {

        DEFAULT,
        LICENSE,
        REMOTE_CONFIG,
        ENV_CONFIG,
        ENVIRONMENT,
        COMMAND_LINE,
        RUNTIME,
        FIXED;

        /**
         * Equal rank counts as an override, so a source can rewrite its own value.
         */
        public boolean overridenBy(From newFrom) {
            return newFrom.ordinal() >= ordinal();
        }
    }

    /**
     * Minimal key-value store behind the layered lookup.
     */
    private interface IPropertiesHandler {
        
        boolean hasProperty(String key);
        Set<String> getProperties();
        String getProperty(String key);

        String getProperty(String key, String defaultValue);

        void setProperty(String key, String value);

        void remove(String key);
    }

    static class PropertiesHandler {

        /**
         * Only RUNTIME and ENVIRONMENT have stores; the other From values record where a write
         * came from but keep no store of their own.
         */
        private static final Map<From, IPropertiesHandler> HANDLERS = new EnumMap<>(From.class);
        /**
         * Orders sources by descending rank, a later-declared From sorting first, so RUNTIME is
         * consulted before ENVIRONMENT.
         */
        private static final Set<From> SORTED_KEYS = new TreeSet<>((o1, o2) -> {
            return o1 == o2 ? 0 : o1.overridenBy(o2) ? 1 : -1;
        });

        static {
            HANDLERS.put(From.RUNTIME, new SystemPropertiesHandler());
            HANDLERS.put(From.ENVIRONMENT, new EnvironmentPropertiesHandler());
            SORTED_KEYS.addAll(HANDLERS.keySet());
        }

        private PropertiesHandler() {
        }

        /**
         * Union of keys from both stores; a key present in both appears once.
         */
        public static Set<String> getProperties() {
            Set<String> properties = new HashSet<>(100);
            for (From from : SORTED_KEYS) {
               properties.addAll(HANDLERS.get(from).getProperties());
            }
            return properties;
        }

        public static boolean hasProperty(String key) {
            for (From from : SORTED_KEYS) {
                if (HANDLERS.get(from).hasProperty(key)) {
                    return true;
                }
            }
            return false;
        }

        public static String getProperty(String key) {
            return getProperty(key, null);
        }

        /**
         * The first store holding the key answers, so a system property shadows an environment
         * entry with the same name.
         */
        public static String getProperty(String key, String defaultValue) {
            for (From from : SORTED_KEYS) {
                IPropertiesHandler handler = HANDLERS.get(from);
                if (handler.hasProperty(key)) {
                    return handler.getProperty(key);
                }
            }
            return defaultValue;
        }

        /**
         * Writes to every store, keeping both in agreement so a stale copy cannot resurface after
         * a later remove elsewhere.
         */
        public static void setProperty(String key, String value) {
            for (From from : SORTED_KEYS) {
                IPropertiesHandler handler = HANDLERS.get(from);
                handler.setProperty(key, value);
            }
        }

        /**
         * Removes the key from every store, so no lower store still answers for it.
         */
        public static void remove(String key) {
            for (From from : SORTED_KEYS) {
                IPropertiesHandler handler = HANDLERS.get(from);
                handler.remove(key);
            }
        }
    }

    private static class SystemPropertiesHandler implements IPropertiesHandler {

        private Properties properties;

        /**
         * Uses the live JVM system properties; if access is denied, it falls back to a private
         * empty Properties so lookups still work.
         */
        SystemPropertiesHandler() {
            try {
                properties = System.getProperties();
            } catch (SecurityException e) {
                properties = new Properties();
            }
        }

        @Override
        public boolean hasProperty(String key) {
            return properties.containsKey(key);
        }

        @Override
        public void setProperty(String key, String value) {
            properties.setProperty(key, value);
        }

        @Override
        public String getProperty(String key) {
            return properties.getProperty(key);
        }

        @Override
        public String getProperty(String key, String defaultValue) {
            return properties.getProperty(key, defaultValue);
        }

        @Override
        public void remove(String key) {
            properties.remove(key);
        }

        /**
         * Lists only entries whose key and value are both strings.
         */
        @Override
        public Set<String> getProperties() {
            return properties.stringPropertyNames();
        }
    }

    private static class EnvironmentPropertiesHandler implements IPropertiesHandler {

        private Map<String, String> properties;

        /**
         * Copies the environment once, so later writes stay in this map and never reach the
         * process environment; a SecurityException leaves an empty map.
         */
        EnvironmentPropertiesHandler() {
            try {
                properties = new HashMap<>(System.getenv());
            } catch (SecurityException e) {
                properties = new HashMap<>(10);
            }
        }

        @Override
        public boolean hasProperty(String key) {
            return properties.containsKey(key);
        }

        @Override
        public String getProperty(String key) {
            return properties.get(key);
        }

        @Override
        public String getProperty(String key, String defaultValue) {
            // containsKey keeps a present key from being replaced by the default.
            return properties.containsKey(key) ? properties.get(key) : defaultValue;
        }


        @Override
        public Set<String> getProperties() {
            return properties.keySet();
        }

        @Override
        public void setProperty(String key, String value) {
            properties.put(key, value);
        }

        @Override
        public void remove(String key) {
            properties.remove(key);
        }
    }
}
