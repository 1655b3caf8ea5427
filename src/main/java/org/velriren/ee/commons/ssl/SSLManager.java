/*
 * Opens URL connections and builds SSL socket factories, letting a list of runtime-specific hooks
 * adapt each step. openConnection builds a default OpenConnection, lets each applied Hook wrap it,
 * and retries through the HTTP proxy url when an HTTPS attempt fails. SSL configurations live in
 * one map where the null key holds the default, and getHostConfiguration falls back to that entry
 * when no address matches. install and uninstall swap the JVM-wide HttpsURLConnection socket
 * factory, hostname verifier and the ssl.SocketFactory.provider system property, and later restore
 * the saved values. initialize picks the hooks once, and they then decorate connection opening,
 * SSLContext creation and the socket listener.
 */
package org.velriren.ee.commons.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import org.velriren.ee.commons.ssl.conn.HdivHttpConnectionImpl;
import org.velriren.ee.commons.ssl.conn.HdivHttpProxyConnection;
import org.velriren.ee.commons.ssl.conn.HdivURLConnectionImpl;
import org.velriren.ee.commons.ssl.socket.SSLSocketListener;
import org.velriren.ee.jdk6.ssl.SNIHostName;
import org.velriren.ee.jdk6.ssl.ServerNameParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The unique entry point and main configuration class for making requests in a safe way.
 * <p>
 * Includes method for the main functionality: opening a SSL / TLS connection.
 * <p>
 * The SSL configuration can be set statically per host or by default, or dynamically
 * per connection through the {@link ConnectionSettings}. Hooks adapt the behavior to
 * the current runtime (for example, IBM).
 */
public enum SSLManager implements SSLEnvironment {
    /**
     * Enum singleton, so the constructor and its initialize call run exactly once, when the class
     * is first used.
     */
    INSTANCE; // The singleton instance

    private final Logger logger = LoggerFactory.getLogger(SSLManager.class);

    // SNI related properties
    /**
     * System property that enables the SNI hook for JDK 6 (disabled by default).
     */
    private static final String SNI_JDK_6_CONFIG_PROPERTY = "hdiv.enforce.sni.jdk6";

    /**
     * Read by SNI_JDK_SUPPORT with a default of "true", so SNI on newer runtimes stays on unless
     * this property is set to something other than true.
     */
    private static final String SNI_JDK_7_8_CONFIG_PROPERTY = "hdiv.enforce.sni.jdk7_8";

    /**
     * The same key is written as a system property by install and read as a Security property by
     * the WEBSPHERE hook; these are two separate property stores.
     */
    private static final String DEFAULT_SOCKET_FACTORY_PROPERTY = "ssl.SocketFactory.provider";

    // SNI related classes
    private static final String SNI_HOST_NAME_CLASS = "javax.net.ssl.SNIHostName";

    /**
     * Either this class or the IBM one below must be loadable for SNI_JDK_6 to apply.
     */
    private static final String HELLO_EXTENSION_CLASS_JDK_6 = "com.sun.net.ssl.internal.ssl.HelloExtension";

    private static final String HELLO_EXTENSION_CLASS_IBM_JDK_6 = "com.ibm.jsse2.lb";

    /**
     * Loaded and instantiated by reflection in SUN_HANDLER, so the code also runs where the class
     * is missing.
     */
    private static final String SUN_HANDLER_CLASS = "sun.net.www.protocol.https.Handler";

    /**
     * Compared with URL.getProtocol ignoring case, so "HTTPS" and "https" are treated alike.
     */
    private static final String HTTPS = "https";

    /**
     * The TLS Protocol versions that we admit, in order of preference
     */
    private static final List<String> PREFERRED_PROTOCOLS = Arrays.asList("TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1");

    /**
     * Applied hooks in Hook declaration order; every decorating loop wraps in this order, so the
     * last hook in the list becomes the outermost wrapper and runs first.
     */
    private final List<Hook> hooks = new LinkedList<>();

    // SSL Configuration
    private final Map<SSLAddress, SSLConfiguration> configurations = new HashMap<>();

    // Install/uninstall
    private volatile boolean installed = false;

    /**
     * JVM default verifier captured by install and restored by uninstall; null whenever not
     * installed.
     */
    private HostnameVerifier defaultVerifier = null;

    /**
     * JVM default SSLSocketFactory captured by install; uninstall puts it back unless it was
     * already an HdivSSLSocketFactory.
     */
    private SSLSocketFactory defaultSocketFactory = null;

    /**
     * Earlier value of the ssl.SocketFactory.provider system property; null means it was unset, so
     * uninstall clears it rather than setting it.
     */
    private String defaultSocketFactoryProperty = null;

    /**
     * Runs at enum construction, so the default configuration and the applied hooks exist before
     * any caller can open a connection.
     */
    SSLManager() {
        initialize();
    }

    /**
     * Resets the SSL global configuration to the default one and searches for the hooks that apply
     * <p>
     * It can be called multiple times to reset the configurations and hooks
     */
    public void initialize() {
        // We clean the current state of the configuration
        configurations.clear();
        // Re-added after the clear so that getHostConfiguration always has a null-key fallback,
        // unless a caller later passes null to configureDefault.
        configureDefault(SSLConfigurations.byDefault());
        // Hook constants are enum singletons, so any state a previous initialize stored in them
        // stays until their own initialize overwrites it.
        hooks.clear();

        // We check among the known hooks the ones that can be applied
        for (Hook hook : Hook.values()) {
            // applies() is evaluated again on every initialize call, so system properties changed
            // at runtime take effect after calling it again.
            if (hook.applies()) {
                logger.debug("SSL Hook:" + hook + " applied");
                // Each hook's initialize runs before it joins the list, so its reflective lookups
                // are done before any decorating method is called.
                hook.initialize();
                hooks.add(hook);
            }
        }
    }

    /**
     * Installs the Hdiv socket factory and hostname verifier as the JVM defaults. To uninstall [not recommended in
     * multithreading] just call uninstall()
     */
    public void install() {
        // Double-checked locking: the volatile flag makes the unsynchronized read see the last
        // completed install or uninstall.
        if (!installed) { // First verification, without using synchronized
            synchronized (this) {
                if (!installed) {
                    // Saves the earlier value so that uninstall can restore it, or clear it when
                    // it was unset.
                    defaultSocketFactoryProperty = System.getProperty(DEFAULT_SOCKET_FACTORY_PROPERTY);
                    if (!HdivSSLSocketFactory.class.getName().equals(defaultSocketFactoryProperty)) {
                        System.setProperty(DEFAULT_SOCKET_FACTORY_PROPERTY, HdivSSLSocketFactory.class.getName());
                    }

                    // Captured before replacing, so a factory that was already an Hdiv one is kept
                    // as is and never wrapped twice.
                    defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
                    if (!(defaultSocketFactory instanceof HdivSSLSocketFactory)) {
                        // Wraps with this singleton as environment, so every HttpsURLConnection
                        // created with the default factory uses the static host configurations.
                        HttpsURLConnection.setDefaultSSLSocketFactory(wrap(defaultSocketFactory, this));
                    }
                    defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                    if (!(defaultVerifier instanceof HdivHostnameVerifier)) {
                        HttpsURLConnection.setDefaultHostnameVerifier(wrap(defaultVerifier, this));
                    }

                    // Written last, after all three swaps, so a thread that reads true through the
                    // volatile field also sees the saved defaults.
                    installed = true;
                }
            }
        }
    }

    /**
     * Use at your own risk: restores the JVM defaults replaced by install()
     */
    public void uninstall() {
        if (installed) { // First verification, without using synchronized
            synchronized (this) {
                if (installed) {
                    // When the property was already the Hdiv factory before install, install did
                    // not change it, so it is left alone here too.
                    if (!HdivSSLSocketFactory.class.getName().equals(defaultSocketFactoryProperty)) {
                        if (defaultSocketFactoryProperty == null) {
                            System.clearProperty(DEFAULT_SOCKET_FACTORY_PROPERTY);
                        } else {
                            System.setProperty(DEFAULT_SOCKET_FACTORY_PROPERTY, defaultSocketFactoryProperty);
                        }
                    }

                    // An original Hdiv factory was never replaced by install, so only a factory
                    // that install actually swapped is put back.
                    if (!(defaultSocketFactory instanceof HdivSSLSocketFactory)) {
                        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
                    }
                    if (!(defaultVerifier instanceof HdivHostnameVerifier)) {
                        HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier);
                    }

                    // Resetting the saved values lets a later install capture fresh JVM defaults.
                    defaultVerifier = null;
                    defaultSocketFactory = null;
                    defaultSocketFactoryProperty = null;
                    installed = false;
                }
            }
        }
    }

    /**
     * @param hooks the hooks that we want to check
     * @return <tt>true</tt> if any of hooks is present
     */
    public boolean hasAnyHook(Hook... hooks) {
        // Returns on the first argument found among the applied hooks; called with no arguments it
        // returns false.
        for (Hook hook : hooks) {
            if (this.hooks.contains(hook)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the default static SSLConfiguration for all the SSL requests. Any host specific
     * or dynamic configuration takes precedence over it
     *
     * @param configuration the SSL Configuration
     */
    public void configureDefault(SSLConfiguration configuration) {
        // HashMap accepts a null key, and the null key stands for the default consulted by
        // getHostConfiguration.
        configurations.put(null, configuration);
    }

    /**
     * Sets the configuration for one or more known hosts (can be host or ip)
     *
     * @param host          the host that would be configured (cannot be <tt>null</tt>)
     * @param configuration the SSL configuration
     */
    public void configureHost(String host, SSLConfiguration configuration) {
        // Only checked when assertions are enabled with -ea; otherwise a null host reaches
        // SSLAddress.fromString.
        assert host != null;
        configureHost(SSLAddress.fromString(host), configuration);
    }

    /**
     * Sets the configuration for one or more SSLAddress (can be ip:port). If the port is
     * unknown, you can omit it
     *
     * @param address       the address that would be configured (cannot be <tt>null</tt>)
     * @param configuration the SSL configuration
     */
    public void configureHost(SSLAddress address, SSLConfiguration configuration) {
        assert address != null;
        // put replaces any configuration already stored under an equal address.
        configurations.put(address, configuration);
    }

    @Override
    public SSLConfiguration getHostConfiguration(SSLAddress sslAddress) {
        // Scans the whole map instead of looking up one key, because an entry matches through
        // SSLAddress.matches rather than through equality.
        SSLConfiguration configuration = null;
        for (Map.Entry<SSLAddress, SSLConfiguration> entry : configurations.entrySet()) {
            // The null key is skipped here and used only as the fallback; when several addresses
            // match, HashMap iteration order decides which one wins.
            if (entry.getKey() != null && entry.getKey().matches(sslAddress)) {
                configuration = entry.getValue();
                break;
            }
        }
        if (configuration == null) {
            // Result is the default configuration and may be null only if configureDefault was
            // given null.
            configuration = configurations.get(null);
        }

        return configuration;
    }

    /**
     * Opens a new connection with the default connection settings
     *
     * @return the URL connection
     * @throws IOException if any I/O error occurs
     */
    public HdivURLConnection openConnection(String url) throws IOException {
        // A malformed string throws MalformedURLException, which is an IOException.
        return openConnection(new URL(url));
    }

    /**
     * Opens a new connection (without dynamic SSLConfiguration)
     *
     * @return the URL connection
     * @throws IOException if any I/O error occurs
     */
    public HdivURLConnection openConnection(URL url) throws IOException {
        // An empty builder gives settings with no proxy and no environment, so the static
        // configurations of this singleton apply.
        return openConnection(url, ConnectionSettings.builder().build());
    }

    /**
     * Opens a new connection using the given connection settings
     *
     * @throws IOException if any I/O error occurs
     */
    public HdivURLConnection openConnection(String url, ConnectionSettings settings) throws IOException {
        return openConnection(new URL(url), settings);
    }

    /**
     * Opens a new connection using the given connection settings. If an HTTPS connection
     * fails and an HTTP proxy url is configured, the proxy url is opened instead
     *
     * @throws IOException if any I/O error occurs
     */
    public HdivURLConnection openConnection(URL url, ConnectionSettings settings) throws IOException {
        // The chain is rebuilt on each call: the default opener first, then each applied hook
        // wraps the previous result.
        OpenConnection impl = defaultOpenConnection();
        for (Hook hook : hooks) {
            impl = hook.onOpenConnection(impl);
        }

        // Throwable is caught so that the RuntimeException thrown by the WEBSPHERE hook for
        // untrusted hosts also triggers the proxy fallback below.
        try {
            return impl.openConnection(url, settings);
        } catch (Throwable e) { // It was not possible even enabling some dirty tricks..
            // The fallback happens only for HTTPS urls with an HTTP proxy url set; other failures
            // become an IOException.
            if (HTTPS.equalsIgnoreCase(url.getProtocol()) && settings.getHttpProxyUrl() != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error handling connection to " + url + " switching to HTTP " +
                        settings.getHttpProxyUrl(), e);
                }

                // Recurses with the proxy url string and the same settings, so the returned
                // connection targets the proxy url instead of the requested one.
                return openConnection(settings.getHttpProxyUrl(), settings);
            } else {
                // Wrapped with initCause so that non-IO throwables still reach the caller inside
                // an IOException.
                IOException ioex = new IOException("Error opening connection to " + url);
                ioex.initCause(e);
                throw ioex;
            }
        }
    }

    /**
     * Opens a new connection and unwraps it as a HTTP connection
     *
     * @throws IOException if any I/O error occurs
     */
    public HdivHttpConnection openHttpConnection(String url, ConnectionSettings settings) throws IOException {
        // The connection is opened exactly as openConnection does, and the caller receives it as
        // an HdivHttpConnection.
        return openConnection(new URL(url), settings).unwrap(HdivHttpConnection.class);
    }

    /**
     * The default openConnection implementation must work in any server, unless any Hook
     * says otherwise
     */
    private OpenConnection defaultOpenConnection() {
        return new OpenConnection() {
            @Override
            public HdivURLConnection openConnection(URL url, final ConnectionSettings settings) throws IOException {
                // Goes through the settings proxy when a proxy host is set; the connection is
                // created here but not yet connected.
                URLConnection conn = defaultOpenConnection(url, settings);
                if (conn instanceof HttpsURLConnection) {
                    HttpsURLConnection httpsConnection = (HttpsURLConnection) conn;
                    // A per-connection environment in the settings overrides this singleton's
                    // static host configurations.
                    SSLEnvironment environment = settings.getEnvironment() == null ?
                            SSLManager.this : settings.getEnvironment();
                    // Per-connection wrapping works whether or not install was called; an existing
                    // Hdiv wrapper is kept as is.
                    httpsConnection.setSSLSocketFactory(wrap(httpsConnection.getSSLSocketFactory(), environment));
                    httpsConnection.setHostnameVerifier(wrap(httpsConnection.getHostnameVerifier(), environment));

                    // With an HTTP proxy url, both the HTTPS connection and a connection to the
                    // proxy url are created and handed to HdivHttpProxyConnection together.
                    if (settings.getHttpProxyUrl() != null) {
                        URL proxyUrl = new URL(settings.getHttpProxyUrl());
                        // The proxy url is opened through the same proxy host settings; the cast
                        // expects an http or https proxy url.
                        HttpURLConnection proxyConnection =
                                (HttpURLConnection) defaultOpenConnection(proxyUrl, settings);
                        return new HdivHttpProxyConnection(url, settings, httpsConnection, proxyConnection);
                    }
                }
                // Reached for plain HTTP, and for HTTPS when no proxy url is set.
                if (conn instanceof HttpURLConnection) {
                    return new HdivHttpConnectionImpl<>(url, settings, (HttpURLConnection) conn);
                }
                // Non HTTP connections
                return new HdivURLConnectionImpl<>(url, settings, conn);
            }

            /**
             * Default url connection opening, through the configured proxy if any
             */
            private URLConnection defaultOpenConnection(URL url, final ConnectionSettings settings) throws IOException {
                // A proxy host switches to a java.net.Proxy of the type given in the settings,
                // built from the proxy host and port.
                if (settings.getProxyHost() != null) {
                    SocketAddress address = new InetSocketAddress(settings.getProxyHost(),
                            settings.getProxyPort());
                    // Credentials are registered only when both username and password are present;
                    // otherwise no Authenticator is installed.
                    if (settings.getProxyUsername() != null && settings.getProxyPassword() != null) {
                        // Authenticator.setDefault is JVM-wide, so each connection with
                        // credentials replaces the authenticator for every later request in the
                        // process.
                        Authenticator auth = new Authenticator() {
                            @Override
                            public PasswordAuthentication getPasswordAuthentication() {
                                // Answers this proxy only, not a remote server or another proxy
                                if (!settings.getProxyHost().equalsIgnoreCase(getRequestingHost())
                                        || getRequestingPort() != settings.getProxyPort()) {
                                    // A request from another host or port gets null, meaning no
                                    // credentials; a null requesting host also ends up here, since
                                    // equalsIgnoreCase(null) is false.
                                    return null;
                                }
                                return new PasswordAuthentication(
                                        settings.getProxyUsername(),
                                        settings.getProxyPassword().toCharArray());
                            }
                        };
                        Authenticator.setDefault(auth);
                    }
                    // Example: proxy host "proxy", port 8080 and type HTTP give Proxy(HTTP,
                    // proxy:8080), used for this single connection only.
                    Proxy proxy = new Proxy(settings.getProxyType(), address);
                     return url.openConnection(proxy);
                }
                return url.openConnection();
            }
        };
    }

    /**
     * We create a SSLSocketFactory that uses the TrustedManager
     */
    protected SSLSocketFactory createTrustedSSLSocketFactory() {
        // The factory accepts any server certificate, because createTrustedManager returns a
        // manager whose checks are empty.
        return createSSLSocketFactory(createTrustedManager());
    }

    /**
     * We create a SSLSocketFactory that uses the default trust managers
     */
    protected SSLSocketFactory createDefaultSSLSocketFactory() {
        // A null trust manager makes SSLContext.init fall back to the platform default trust
        // managers.
        return createSSLSocketFactory(null);
    }

    /**
     * Creates an instance of the SSLSocketFactory
     *
     * @throws IllegalStateException if no protocol is supported
     */
    protected SSLSocketFactory createSSLSocketFactory(TrustManager trustManager) {
        // "TLS" is tried first and "SSL" only if the TLS context cannot be created; the first
        // non-null context wins.
        List<String> protocols = Arrays.asList("TLS", "SSL");
        SSLContext context;
        for (String protocol : protocols) {
            // The chain is rebuilt for each protocol so that hooks such as WEBSPHERE can replace
            // the provider used.
            CreateSSLContext impl = defaultCreateSSSLContext();
            for (Hook hook : hooks) {
                impl = hook.onCreateSSLContext(impl);
            }
            context = impl.createSSLContext(protocol, trustManager);
            if (context != null) {
                return context.getSocketFactory();
            }
        }
        // Reached only when every attempt returned null, that is, when no provider supports either
        // protocol name.
        throw new IllegalStateException("No provider found for any of the supported protocols " +
            protocols);
    }

    private CreateSSLContext defaultCreateSSSLContext() {
        return new CreateSSLContext() {
            @Override
            public SSLContext createSSLContext(String protocol, TrustManager manager) {
                try {
                    // NoSuchAlgorithmException from here becomes a null result, which makes
                    // createSSLSocketFactory try the next protocol.
                    SSLContext context = SSLContext.getInstance(protocol);
                    TrustManager[] trustManagers = null;
                    if (manager != null) {
                        trustManagers = new TrustManager[] { manager };
                    }

                    // Null key managers and a null SecureRandom take the platform defaults; null
                    // trust managers do the same.
                    context.init(null, trustManagers, null);
                    return context;
                } catch (NoSuchAlgorithmException e) { // No provider for the selected protocol
                    return null;
                } catch (Exception e) { // Initialization errors
                    // Any other failure, such as KeyManagementException, becomes a
                    // RuntimeException and stops the protocol loop at once.
                    throw new RuntimeException("Can't initialize the SSLContext", e);
                }
            }
        };
    }

    /**
     * Creates the SSLSocketListener, letting every applied hook decorate the default one
     */
    public SSLSocketListener createSocketListener() {
        // Decorated in hook order, so the wrapper of the last applied hook handles onConnect first
        // and then calls inward.
        SSLSocketListener listener = defaultSocketListener();
        for (Hook hook : hooks) {
            listener = hook.onSocketListener(listener);
        }
        return listener;
    }

    /**
     * The default SSLSocketListener enables the preferred protocols that the socket
     * supports
     */
    private SSLSocketListener defaultSocketListener() {
        return new SSLSocketListener() {
            @Override
            public void onConnect(String hostname, SSLSocket sslSocket) {
                // Copied into a set so each lookup in the loop below does not rescan the array.
                Set<String> supportedProtocols = new HashSet<>(Arrays.asList(sslSocket.
                        getSupportedProtocols()));
                List<String> enabledProtocols = new LinkedList<>();
                // Keeps PREFERRED_PROTOCOLS order: a socket that supports TLSv1, TLSv1.2 and SSLv3
                // gets [TLSv1.2, TLSv1], and SSLv3 is left out.
                for (String protocol : PREFERRED_PROTOCOLS) {
                    if (supportedProtocols.contains(protocol)) {
                        enabledProtocols.add(protocol);
                    }
                }
                // When the socket supports none of the preferred protocols, its enabled protocols
                // are left unchanged rather than set to an empty array.
                if (!enabledProtocols.isEmpty()) {
                    String[] protocols = enabledProtocols.toArray(new String[0]);
                    sslSocket.setEnabledProtocols(protocols);
                }
            }

            @Override
            public void onClose(SSLSocket sslSocket) {
                // Nothing to do
            }
        };
    }

    /**
     * Creates a trust manager that trusts any certificate, the extended one when the
     * runtime supports it
     *
     * @return the trusted manager
     */
    protected static TrustManager createTrustedManager() {
        TrustManager trustedManager;
        try {
            // If the extended class cannot be loaded or constructed on this runtime, the Throwable
            // catch falls back to the plain X509TrustManager version.
            trustedManager = new TrustedExtendedTrustManager();
        } catch (Throwable e) {
            trustedManager = new TrustedTrustManager();
        }
        return trustedManager;
    }

    /**
     * Wraps the hostNameVerifier if is not already wrapped
     */
    protected static HostnameVerifier wrap(HostnameVerifier hostnameVerifier, SSLEnvironment environment) {
        // A null verifier gets an HdivHostnameVerifier built from the environment alone.
        if (hostnameVerifier == null) {
            return new HdivHostnameVerifier(environment);
        }
        // An existing wrapper is returned as is and keeps its own environment; the environment
        // passed here is then ignored.
        if (hostnameVerifier instanceof HdivHostnameVerifier) {
            return hostnameVerifier;
        }
        return new HdivHostnameVerifier(hostnameVerifier, environment);
    }

    /**
     * Wraps the socketFactory if is not already wrapped. A null factory gets a default
     * HdivSSLSocketFactory
     */
    protected static SSLSocketFactory wrap(SSLSocketFactory socketFactory, SSLEnvironment environment) {
        // A null factory gets an HdivSSLSocketFactory built from the environment alone.
        if (socketFactory == null) {
            return new HdivSSLSocketFactory(environment);
        }
        // Avoids wrapping twice; as with verifiers, the existing wrapper keeps the environment it
        // was built with.
        if (socketFactory instanceof HdivSSLSocketFactory) {
            return socketFactory;
        }
        return new HdivSSLSocketFactory(socketFactory, environment);
    }

    /**
     * One hook represents the fix of a concrete server or platform
     */
    public enum Hook {

        /**
         * Sets the SNI server name on the sockets by reflection, when the runtime has
         * the javax.net.ssl.SNIHostName class
         */
        SNI_JDK_SUPPORT {

            // Each hook constant holds its own logger, named after SSLManager.
            private final Logger LOGGER = LoggerFactory.getLogger(SSLManager.class);

            // Stays null if the reflective lookup in initialize fails, and then onSocketListener
            // returns the listener unchanged.
            private Constructor<?> sniHostNameConstructor;

            // SSLParameters.setServerNames, looked up by reflection so that this class also loads
            // on runtimes without that method.
            private Method setSniParameterMethod;

            // Boolean.valueOf gives true only for "true" in any case, so any other value of the
            // property disables the hook.
            @Override
            boolean applies() {
                // Enabled by default when the runtime has the SNIHostName class
                return Hook.hasClass(SNI_HOST_NAME_CLASS) &&
                        Boolean.valueOf(System.getProperty(SNI_JDK_7_8_CONFIG_PROPERTY, "true"));
            }

            @Override
            void initialize() {
                try {
                    // Throws ClassNotFoundException when the class is missing; the catch below
                    // logs it and leaves both fields null.
                    Class<?> sniClass = Class.forName(SNI_HOST_NAME_CLASS);
                    sniHostNameConstructor = sniClass.getConstructor(String.class);

                    setSniParameterMethod = SSLParameters.class.getDeclaredMethod("setServerNames", List.class);

                } catch (Exception e) {
                    LOGGER.error("Error finding SNI related artifacts by using reflection, SNI won't be used", e);
                }
            }

            /**
             * Uses the SNIHostname to set SNI parameters in the Client HELLO packet when
             * connecting to the remote servers.
             * <p>
             * Only works when SNIHostname is supported by the native runtime
             */
            @Override
            SSLSocketListener onSocketListener(final SSLSocketListener listener) {
                // Without both reflective artifacts the listener passes through undecorated and no
                // SNI is sent.
                if (sniHostNameConstructor == null || setSniParameterMethod == null) {
                    return listener;
                }
                return new SSLSocketListener() {
                    @Override
                    public void onConnect(String hostname, SSLSocket sslSocket) {
                        // SNI is set before delegating, so the default listener enables protocols
                        // afterwards; a fresh SSLParameters has null protocols and cipher suites,
                        // which setSSLParameters leaves unchanged.
                        if (hostname != null) {
                            setSNIParameters(hostname, sslSocket);
                        }
                        listener.onConnect(hostname, sslSocket);
                    }

                    @Override
                    public void onClose(SSLSocket sslSocket) {
                        // Close is only passed through, since the SNI name lives on the socket
                        // parameters and needs no cleanup.
                        listener.onClose(sslSocket);
                    }

                    private void setSNIParameters(String hostname, SSLSocket sslSocket) {
                        try {
                            SSLParameters sslParameters = new SSLParameters();
                            // An invalid host name makes the constructor throw; the exception
                            // arrives wrapped by reflection and is caught below.
                            List<?> serverNames = Collections.singletonList(sniHostNameConstructor.newInstance(hostname));
                            setSniParameterMethod.invoke(sslParameters, serverNames);
                            sslSocket.setSSLParameters(sslParameters);
                        } catch (Exception e) {
                            // Failure only skips SNI for this socket; the handshake continues
                            // without a server name.
                            LOGGER.error("Failed to set the SNI parameter, SNI won't be used", e);
                        }
                    }
                };
            }
        },

        /**
         * SNI support for JDK 6 runtimes, through the ServerNameParameters. Only enabled
         * by the hdiv.enforce.sni.jdk6 system property
         */
        SNI_JDK_6 {
            /**
             * Applies when:
             * <ol>
             * <li>The hdiv.enforce.sni.jdk6 property is true</li>
             * <li>The SunJSSE HelloExtension class or the IBM JDK 6 equivalent exists</li>
             * </ol>
             */
            @Override
            boolean applies() {
                // Default "false": only an explicit true value turns this hook on.
                Boolean enforceSniJdk6 = Boolean.valueOf(System.getProperty(SNI_JDK_6_CONFIG_PROPERTY, "false"));
                if (!enforceSniJdk6) {
                    return false;
                }

                // The SunJSSE class is checked first; the IBM class is consulted only when it is
                // missing.
                if (Hook.hasClass(HELLO_EXTENSION_CLASS_JDK_6)) {
                    return true;
                }

                // Inside IBM JDK 6 HelloExtension does not exist, thus we look for this class
                return Hook.hasClass(HELLO_EXTENSION_CLASS_IBM_JDK_6);
            }

            // Nothing is resolved ahead of time; ServerNameParameters is called directly on each
            // connect and close.
            @Override
            void initialize() {
                // Nothing really required
            }

            /**
             * Sets the SNI host name in the ServerNameParameters on connect and clears it on close
             */
            @Override
            SSLSocketListener onSocketListener(final SSLSocketListener listener) {
                return new SSLSocketListener() {
                    @Override
                    public void onConnect(String hostname, SSLSocket sslSocket) {
                        if (hostname != null) {
                            // The name is stored through ServerNameParameters before the delegate
                            // runs, so it is in place before the handshake starts.
                            ServerNameParameters.set(new SNIHostName(hostname));
                        }
                        listener.onConnect(hostname, sslSocket);
                    }

                    @Override
                    public void onClose(SSLSocket sslSocket) {
                        // Cleared before the delegate's onClose, so the stored name does not
                        // outlive the socket.
                        ServerNameParameters.clear();
                        listener.onClose(sslSocket);
                    }
                };
            }
        },

        /**
         * This hook ensures the SUN implementation of the HTTPS URLStreamHandler is chosen
         * when it is available
         */
        SUN_HANDLER {

            // Null when the handler class cannot be instantiated, and then onOpenConnection leaves
            // the chain unchanged.
            private URLStreamHandler sunHandler;

            @Override
            public boolean applies() {
                try {
                    // Class.forName throws instead of returning null, so in practice the catch
                    // decides the false case.
                    Class<?> clazz = Class.forName(SUN_HANDLER_CLASS);
                    return clazz != null;
                } catch(Exception e) {
                    return false;
                }
            }

            @Override
            void initialize() {
                // We search a working URLHandler
                try {
                    @SuppressWarnings("unchecked")
                    Class<URLStreamHandler> handler =
                            (Class<URLStreamHandler>) Class.forName(SUN_HANDLER_CLASS);
                    // Any failure, including access restrictions on newer runtimes, leaves
                    // sunHandler null through the catch.
                    sunHandler = handler.newInstance();
                } catch (Exception e) {
                    // Not accessible (Java 9+ modules): the default handler is kept
                    sunHandler = null;
                }
            }

            @Override
            OpenConnection onOpenConnection(final OpenConnection openConnection) {
                // Only wraps the chain when a handler instance was actually created.
                if (sunHandler != null) {
                    return new OpenConnection() {
                        @Override
                        public HdivURLConnection openConnection(URL url, ConnectionSettings settings) throws IOException {
                            // Only HTTPS URLs are changed, other protocols keep their handler
                            URL finalUrl;
                            if (HTTPS.equalsIgnoreCase(url.getProtocol())) {
                                // Rebuilding from the same string with an explicit handler makes
                                // url.openConnection use the SUN handler instead of the registered
                                // one.
                                finalUrl = new URL(null, url.toString(), sunHandler);
                            } else {
                                finalUrl = url;
                            }
                            // Non-HTTPS urls reach the inner opener unchanged.
                            return openConnection.openConnection(finalUrl, settings);
                        }
                    };
                }
                return openConnection;
            }
        },

        /**
         * Workarounds for IBM JSSE runtimes: while opening HTTPS connections an invalid default
         * SSLSocketFactory of HttpsURLConnection is replaced by the Websphere one and restored
         * afterwards, SSL contexts are created with the IBMJSSE2 provider, and HTTP proxies are
         * refused for non trusted hosts.
         */
        WEBSPHERE {
            // Logger shared by the reflective and SSLContext helpers of this hook.
            private final Logger LOGGER = LoggerFactory.getLogger(SSLManager.class);

            /**
             * Marks that the default socket factory has not been fetched
             */
            private final Object UNINITIALIZED = new Object();

            // Static field of HttpsURLConnection holding its default factory; read and written
            // directly so the default can be swapped and restored.
            private Field socketFactoryField;

            // Three states: null means not yet computed, false means not IBM or the lookup failed,
            // and true means socketFactoryField is ready.
            private Boolean lazyInitialization;

            @Override
            public boolean applies() {
                // Always joins the hook list; on non-IBM runtimes lazyInitialization returns false
                // and every decorator passes through.
                return true; // Whether it is really needed is decided lazily
            }

            @Override
            void initialize() {
                // Nothing to initialize
            }

            /**
             * Returns true if socketFactoryField has been initialized (IBM runtimes only)
             */
            synchronized boolean lazyInitialization() {
                // Computed only once and synchronized, so concurrent first calls do not repeat the
                // reflective search.
                if (lazyInitialization == null) {
                    // Set to false before trying, so any exception below leaves the result
                    // permanently false instead of retrying.
                    lazyInitialization = false;
                    try {
                        // The "IBMJSSE" prefix covers names like IBMJSSE2; SSLContext.getDefault
                        // can throw, which also ends in false.
                        String defaultProvider = SSLContext.getDefault().getProvider().getName();
                        if (defaultProvider.startsWith("IBMJSSE")) {
                            try {
                                // The first static field whose type is assignable to
                                // SSLSocketFactory is taken.
                                for (Field field : HttpsURLConnection.class.getDeclaredFields()) {
                                    // The field is searched by its type, not by its name
                                    if (SSLSocketFactory.class.isAssignableFrom(field.getType()) &&
                                            Modifier.isStatic(field.getModifiers())) {
                                        // setAccessible can be refused on module-restricted
                                        // runtimes; the rethrow lands in the outer catch and the
                                        // result stays false.
                                        field.setAccessible(true);
                                        socketFactoryField = field;
                                        break;
                                    }
                                }

                                // No matching field counts as a failure, so the outer catch leaves
                                // the result false.
                                if (socketFactoryField == null) {
                                    throw new IllegalArgumentException("Field of type SSLSocketFactory not found on "
                                            + "HttpsURLConnection class");
                                }
                                lazyInitialization = true;
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    } catch (Exception e) {
                        // Not an IBM runtime or the field is not available
                    }
                }
                return lazyInitialization;
            }

            /**
             * Replaces an invalid default socket factory of HttpsURLConnection while the connection is opened
             */
            @Override
            OpenConnection onOpenConnection(final OpenConnection openConnection) {
                return new OpenConnection() {
                    @Override
                    @SuppressWarnings("ThrowFromFinallyBlock")
                    public HdivURLConnection openConnection(final URL url, ConnectionSettings settings) throws IOException {
                        // One lock on the sentinel covers every opening through this hook, so two
                        // openings never interleave their swap and restore of the JVM-wide field.
                        synchronized (UNINITIALIZED) {
                            // The sentinel tells "never read" apart from a field value that really
                            // is null, so the finally block restores only what it read.
                            Object defaultSocketFactory = UNINITIALIZED;
                            try {
                                // Non-HTTPS urls and non-IBM runtimes skip the swap and go
                                // straight to the inner opener.
                                if (HTTPS.equalsIgnoreCase(url.getProtocol()) && lazyInitialization()) {
                                    defaultSocketFactory = getDefaultSocketFactory();

                                    SSLEnvironment environment = settings.getEnvironment() == null ?
                                            INSTANCE : settings.getEnvironment();

                                    // The RuntimeException reaches SSLManager.openConnection,
                                    // whose catch then opens the HTTP proxy url instead of the
                                    // HTTPS one.
                                    if (!environment.getHostConfiguration(SSLAddress.fromUrl(url)).isTrustedHost() &&
                                            settings.getHttpProxyUrl() != null) {
                                        // Fails so that the caller falls back to the HTTP proxy url
                                        throw new RuntimeException("Using HTTP proxy in IBM for non trusted host " +
                                                url.getHost());
                                    }

                                    // A null default or the plain
                                    // javax.net.ssl.DefaultSSLSocketFactory is replaced for the
                                    // length of this call.
                                    if (isInvalidFactory((SSLSocketFactory) defaultSocketFactory)) {
                                        SSLSocketFactory websphereSocketFactory = getWebsphereSocketFactory();
                                        setDefaultSocketFactory(websphereSocketFactory);
                                    }
                                }
                                // HttpsURLConnection takes the current default factory when it is
                                // created, so the connection built here keeps the swapped factory
                                // after the restore.
                                return openConnection.openConnection(url, settings);
                            } finally {
                                // Restores the original even when opening fails; an exception
                                // thrown here replaces any exception from the try block.
                                if (defaultSocketFactory != UNINITIALIZED) {
                                    setDefaultSocketFactory((SSLSocketFactory) defaultSocketFactory);
                                }
                            }
                        }
                    }
                };
            }

            @Override
            CreateSSLContext onCreateSSLContext(final CreateSSLContext createSSLContext) {
                // On non-IBM runtimes the creator is returned unchanged, so the default provider
                // lookup is used.
                if (!lazyInitialization()) {
                    return createSSLContext;
                }

                return new CreateSSLContext() {
                    @Override
                    public SSLContext createSSLContext(String protocol, TrustManager manager) {
                        try {
                            // Forces the IBMJSSE2 provider; a missing provider throws
                            // NoSuchProviderException, which ends in the RuntimeException below
                            // rather than null.
                            SSLContext context = SSLContext.getInstance(protocol, "IBMJSSE2");
                            try {
                                TrustManager[] trustManagers;
                                if (manager != null) {
                                    trustManagers = new TrustManager[] { manager };
                                } else  {
                                    // A null manager loads the default trust managers explicitly
                                    // instead of leaving the choice to init.
                                    trustManagers = tryToFetchDefaultTrustManagers();
                                }
                                context.init(null, trustManagers, null);
                            } catch (Throwable e) {
                                // Falls back to the trust managers chosen by the platform itself
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Impossible to fetch the default trust manager in IBM, " +
                                            "the platform trust managers will be used", e);
                                }
                                TrustManager[] trustManagers = null;
                                if (manager != null) {
                                    trustManagers = new TrustManager[] { manager };
                                }
                                // Second attempt with null trust managers when none was given; if
                                // this init also fails, the outer catch turns it into a
                                // RuntimeException.
                                context.init(null, trustManagers, null);
                            }
                            return context;
                        } catch (NoSuchAlgorithmException e) { // No provider for the selected protocol
                            return null;
                        } catch (Exception e) { // Initialization errors
                            throw new RuntimeException("Can't initialize the SSLContext", e);
                        }
                    }
                };
            }

            private boolean isInvalidFactory(SSLSocketFactory factory) {
                // A missing default is treated as invalid, so it is replaced too.
                if (factory == null) {
                    return true;
                }
                // Exact class name comparison, so subclasses of DefaultSSLSocketFactory count as
                // valid.
                return factory.getClass().getName().equals("javax.net.ssl.DefaultSSLSocketFactory");
            }

            /**
             * Returns the chosen SSLSocketFactory in Websphere to set setDefaultSSLSocketFactory, taken from the
             * Security property or from the default SSLContext.
             * @throws RuntimeException if no valid factory can be found
             */
            private SSLSocketFactory getWebsphereSocketFactory() {
                // Order: the Security property factory first, then the default SSLContext factory;
                // if both are invalid, opening fails and the finally block restores the original.
                SSLSocketFactory factory = getSocketFactoryFromProvider();
                if (isInvalidFactory(factory)) {
                    factory = getSocketFactoryFromSSLContext();
                    if (isInvalidFactory(factory)) {
                        throw new RuntimeException("Cannot fetch default SSL socket factory in Websphere " + factory);
                    }
                }
                return factory;
            }

            /**
             * Creates the socket factory named by the ssl.SocketFactory.provider Security property
             */
            private SSLSocketFactory getSocketFactoryFromProvider() {
                // Reads the Security property, not the system property that install sets, so
                // install does not affect this lookup.
                String factoryClass = Security.getProperty(DEFAULT_SOCKET_FACTORY_PROPERTY);
                if (factoryClass != null) {
                    try {
                        // Uses the context class loader so that server-provided factory classes
                        // are visible; a null loader makes Class.forName use the bootstrap loader.
                        ClassLoader loader = Thread.currentThread().getContextClassLoader();
                        Class<? extends SSLSocketFactory> clazz =
                                (Class<? extends SSLSocketFactory>) Class.forName(factoryClass, true, loader);
                        // Needs a public no-argument constructor; any other failure is logged
                        // below and yields null.
                        return clazz.newInstance();
                    } catch (ClassNotFoundException cnf) {
                        // The class is not visible, but the factory of the default SSLContext may be of that class
                        SSLSocketFactory factory = getSocketFactoryFromSSLContext();
                        // Compared by class name, because an instance loaded elsewhere cannot be
                        // matched by class identity.
                        if (factory != null && factory.getClass().getName().equals(factoryClass)) {
                            return factory;
                        }
                        return null;
                    } catch (Exception e) {
                        LOGGER.debug("Error creating socket factory from Security property, " +
                                "factory class: '" + factoryClass + "'", e);
                        return null;
                    }
                }
                return null;
            }

            /**
             * Returns the socket factory of the default SSLContext, or null on error
             */
            private SSLSocketFactory getSocketFactoryFromSSLContext() {
                try {
                    // SSLContext.getDefault can throw NoSuchAlgorithmException; that and other
                    // failures become null.
                    SSLContext context = SSLContext.getDefault();
                    return context.getSocketFactory();
                } catch (Exception e) {
                    LOGGER.debug("Error creating socket factory SSLContext", e);
                    return null;
                }
            }

            /**
             * Returns the default trust managers, loaded from the JRE cacerts file when the
             * factory cannot provide them
             */
            private TrustManager[] tryToFetchDefaultTrustManagers()
                    throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {
                // Uses the platform default algorithm name, so the same factory type serves both
                // the normal and the cacerts path.
                String defaultTrustManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();

                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(defaultTrustManagerAlgorithm);
                try {
                    // A null KeyStore makes the factory load the platform default trust store.
                    trustManagerFactory.init((KeyStore) null);
                    return trustManagerFactory.getTrustManagers();
                } catch (Throwable e) {
                    // We have to use cacerts file
                    File certs = new File(System.getProperty("java.home"),
                            String.format("%1$slib%1$ssecurity%1$scacerts", File.separator));
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // try-with-resources closes the stream even if load fails; such a failure
                    // propagates to createSSLContext, which then retries init with null trust
                    // managers.
                    try (FileInputStream certsStream = new FileInputStream(certs)) {
                        keyStore.load(certsStream, "changeit".toCharArray());
                    }
                    // The same factory instance is initialized again, now with the explicitly
                    // loaded store.
                    trustManagerFactory.init(keyStore);
                    return trustManagerFactory.getTrustManagers();
                }
            }

            /**
             * Gets intern HttpsURLConnection DefaultSSLSocketFactory
             */
            private SSLSocketFactory getDefaultSocketFactory() {
                try {
                    // The field is static, so Field.get ignores the object argument.
                    return (SSLSocketFactory) socketFactoryField.get(HttpsURLConnection.class);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            /**
             * Sets HttpsURLConnection DefaultSSLSocketFactory
             */
            private void setDefaultSocketFactory(SSLSocketFactory socketFactory) {
                try {
                    // Static field again, so the target argument is ignored; this changes the
                    // default for every later HttpsURLConnection in the JVM.
                    socketFactoryField.set(HttpsURLConnection.class, socketFactory);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };

        /**
         * Decides at initialize time whether the hook joins the list of applied hooks.
         */
        abstract boolean applies();

        /**
         * Called once per initialize, only for hooks whose applies returned true.
         */
        abstract void initialize();

        /**
         * Default pass-through, so each hook overrides only the steps it changes.
         */
        OpenConnection onOpenConnection(OpenConnection openConnection) {
            return openConnection;
        }

        /**
         * Returning the given creator unchanged keeps the default provider lookup.
         */
        CreateSSLContext onCreateSSLContext(CreateSSLContext createSSLContext) {
            return createSSLContext;
        }

        /**
         * Returning the given listener leaves socket behaviour unchanged for hooks that do not
         * touch sockets.
         */
        SSLSocketListener onSocketListener(SSLSocketListener configureSocket) {
            return configureSocket;
        }

        /**
         * Class.forName also runs static initializers of the class it loads;
         * ClassNotFoundException gives false.
         */
        private static boolean hasClass(String className) {
            try {
                return Class.forName(className) != null;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * X509TrustManager that trusts any certificate
     */
    protected static class TrustedTrustManager implements X509TrustManager {

        /**
         * Empty body: no exception is ever thrown, so every client chain is accepted.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        }

        /**
         * Empty body: every server chain is accepted, whatever the certificates.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Returns null rather than an empty array.
            return null;
        }
    }

    /**
     * X509ExtendedTrustManager that trusts any certificate
     */
    protected static class TrustedExtendedTrustManager extends X509ExtendedTrustManager {

        /**
         * All six check methods have empty bodies, so the socket and SSLEngine variants accept any
         * chain as well.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String authType, Socket socket) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String authType, Socket socket) throws CertificateException {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String authType, SSLEngine sslEngine) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String authType, SSLEngine sslEngine) throws CertificateException {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Returns null like TrustedTrustManager.
            return null;
        }
    }

    /**
     * A null result means the protocol is not available and the next one should be tried; other
     * failures are thrown.
     */
    protected interface CreateSSLContext {
        SSLContext createSSLContext(String protocol, TrustManager trustManager);
    }

    /**
     * Each hook wraps an instance of this and delegates to it, so an implementation may change the
     * url before delegating or throw to trigger the proxy fallback.
     */
    protected interface OpenConnection {
        HdivURLConnection openConnection(URL url, ConnectionSettings settings) throws IOException;
    }
}
