/*
 * Keeps one process-wide SSL setup: per-host SSL configurations, the JVM's default HTTPS socket
 * factory and hostname verifier, and a list of runtime-specific hooks. The constructor calls
 * initialize, which resets the configurations to the default one and keeps every Hook whose
 * applies() is true, in declaration order. install swaps the HttpsURLConnection defaults for Hdiv
 * wrappers bound to this manager, and uninstall puts the saved originals back. Opening
 * connections, creating SSLContexts and building socket listeners each start from a default
 * implementation, which every kept hook may wrap in turn, so the last hook in the list runs
 * outermost. The configurations map and hooks list are changed by initialize and configure*
 * without locking.
 */
package org.velriren.ee.ssl;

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

import org.velriren.ee.jdk6.ssl.SNIHostName;
import org.velriren.ee.jdk6.ssl.ServerNameParameters;
import org.velriren.ee.ssl.conn.HdivHttpConnectionImpl;
import org.velriren.ee.ssl.conn.HdivHttpProxyConnection;
import org.velriren.ee.ssl.conn.HdivURLConnectionImpl;
import org.velriren.ee.ssl.socket.SSLSocketListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSL communications manager.
 */
public enum SSLManager implements SSLEnvironment {
	/**
	 * Unique instance of the SSL manager.
	 */
	INSTANCE;

	/**
	 * Instance field rather than static, because enum constants are built before the static fields
	 * of the enum class are initialized.
	 */
	private final Logger logger = LoggerFactory.getLogger(SSLManager.class);

	private static final String SNI_JDK_6_CONFIG_PROPERTY = "hdiv.enforce.sni.jdk6";
	private static final String SNI_JDK_7_8_CONFIG_PROPERTY = "hdiv.enforce.sni.jdk7_8";
	private static final String DEFAULT_SOCKET_FACTORY_PROPERTY = "ssl.SocketFactory.provider";
	private static final String SNI_HOST_NAME_CLASS = "javax.net.ssl.SNIHostName";
	private static final String HELLO_EXTENSION_CLASS_JDK_6 = "com.sun.net.ssl.internal.ssl.HelloExtension";
	private static final String HELLO_EXTENSION_CLASS_IBM_JDK_6 = "com.ibm.jsse2.lb";
	private static final String SUN_HANDLER_CLASS = "sun.net.www.protocol.https.Handler";
	private static final String HTTPS = "https";

	/**
	 * Newest to oldest; the default socket listener keeps only the protocols a socket supports, in
	 * this order.
	 */
	private static final List<String> PREFERRED_PROTOCOLS;

	/**
	 * Filled by initialize in Hook declaration order; each hook wraps the result of the hooks
	 * before it.
	 */
	private final List<Hook> hooks = new LinkedList<Hook>();

	/**
	 * The null key holds the configuration for all hosts, which HashMap allows. Host patterns are
	 * matched in HashMap iteration order, not insertion order.
	 */
	private final Map<SSLAddress, SSLConfiguration> configurations = new HashMap<SSLAddress, SSLConfiguration>();

	/**
	 * Volatile so the unlocked first check in install and uninstall sees a completed change made
	 * by another thread.
	 */
	private volatile boolean installed = false;
	/**
	 * The three defaults below are captured by install and restored and cleared by uninstall.
	 */
	private HostnameVerifier defaultVerifier = null;
	private SSLSocketFactory defaultSocketFactory = null;
	private String defaultSocketFactoryProperty = null;

	static {
		PREFERRED_PROTOCOLS = Arrays.asList("TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1");
	}

	/**
	 * Class constructor.
	 */
	SSLManager() {
		// Runs once, when INSTANCE is created; an exception from a hook's initialize here fails
		// the enum's class initialization.
		initialize();
	}

	/**
	 * Initialize the components needed for HDIV.
	 */
	public void initialize() {

		// Also removes any host patterns, so calling initialize again returns to the default
		// configuration only.
		configurations.clear();

		// default configuration to all hosts

		configureDefault(SSLConfigurations.byDefault());

		// initialization of the hooks to apply

		hooks.clear();

		// A hook is kept only if applies() is true, and it is initialized before it joins the
		// list.
		for (final Hook hook : Hook.values()) {

			if (hook.applies()) {
				logger.debug("SSL Hook:" + hook + " applied");
				// May throw: SUN_HANDLER raises a RuntimeException when its handler cannot be
				// instantiated.
				hook.initialize();
				hooks.add(hook);
			}

		}

	}

	/**
	 * Installs the SSL manager configuration.
	 */
	public void install() {

		// Double-checked locking: the outer check avoids the lock once installed, and the inner
		// check stops two threads from both installing.
		if (!installed) {

			synchronized (this) {

				if (!installed) {

					// Saved before overwriting so uninstall can restore or clear it.
					defaultSocketFactoryProperty = System.getProperty(DEFAULT_SOCKET_FACTORY_PROPERTY);

					if (!HdivSSLSocketFactory.class.getName().equals(defaultSocketFactoryProperty)) {
						System.setProperty(DEFAULT_SOCKET_FACTORY_PROPERTY, HdivSSLSocketFactory.class.getName());
					}

					// Read before replacing, so uninstall can restore it; wrap returns it
					// unchanged if it is already an HdivSSLSocketFactory.
					defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

					if (!(defaultSocketFactory instanceof HdivSSLSocketFactory)) {
						HttpsURLConnection.setDefaultSSLSocketFactory(wrap(defaultSocketFactory, this));
					}

					defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

					if (!(defaultVerifier instanceof HdivHostnameVerifier)) {
						HttpsURLConnection.setDefaultHostnameVerifier(wrap(defaultVerifier, this));
					}

					// Set last, so the volatile write publishes the saved defaults along with the
					// flag.
					installed = true;

				}

			}

		}

	}

	/**
	 * UnInstalls the SSL manager configuration.
	 */
	public void uninstall() {

		if (installed) {

			synchronized (this) {

				if (installed) {

					// If the property already named our factory at install time it is left alone;
					// a saved null means it was absent, so it is cleared rather than set.
					if (!HdivSSLSocketFactory.class.getName().equals(defaultSocketFactoryProperty)) {

						if (defaultSocketFactoryProperty == null) {
							System.clearProperty(DEFAULT_SOCKET_FACTORY_PROPERTY);
						} else {
							System.setProperty(DEFAULT_SOCKET_FACTORY_PROPERTY, defaultSocketFactoryProperty);
						}

					}

					// A default that was already an Hdiv wrapper at install time is not written
					// back, because install never replaced it.
					if (!(defaultSocketFactory instanceof HdivSSLSocketFactory)) {
						HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
					}

					if (!(defaultVerifier instanceof HdivHostnameVerifier)) {
						HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier);
					}

					// Cleared so a later install captures fresh defaults.
					defaultVerifier = null;
					defaultSocketFactory = null;
					defaultSocketFactoryProperty = null;

					installed = false;
				}

			}

		}

	}

	/**
	 * The parameter shadows the hooks field, which is reached through this.hooks. Returns true if
	 * any argument was kept by initialize; no arguments gives false.
	 */
	public boolean hasAnyHook(final Hook... hooks) {
		for (final Hook hook : hooks) {
			if (this.hooks.contains(hook)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Configure the default configuration to apply to all hosts
	 *
	 * @param configuration
	 *            the configuration
	 */
	public void configureDefault(final SSLConfiguration configuration) {
		// Stored under the null key, which getHostConfiguration uses when no host pattern matches.
		configurations.put(null, configuration);
	}

	/**
	 * Configure the SSL configuration to apply to the hosts matching the passed host
	 * pattern.
	 *
	 * @param host
	 *            The host pattern, examples: *.domain.com, domain.com, 123.456.*.*
	 * @param configuration
	 *            The SSL configuration
	 */
	public void configureHost(String host, final SSLConfiguration configuration) {
		// The assert runs only with assertions enabled; otherwise a null host reaches
		// SSLAddress.fromString.
		assert host != null;
		// Parses the pattern and stores it through the SSLAddress overload.
		this.configureHost(SSLAddress.fromString(host), configuration);
	}

	/**
	 * Configure the SSL configuration to apply to the hosts matching the passed host
	 * pattern.
	 *
	 * @param address
	 *            The host pattern, example: *.domain.com, domain.com, 123.456.*.*
	 * @param configuration
	 *            The SSL configuration
	 */
	public void configureHost(final SSLAddress address, final SSLConfiguration configuration) {
		assert address != null;
		// Replaces any configuration already stored under an equal address.
		configurations.put(address, configuration);
	}

	/**
	 * Get the SSL configuration for an IP / PORT
	 */
	@Override
	public SSLConfiguration getHostConfiguration(final SSLAddress address) {

		SSLConfiguration configuration = null;

		// The null default key is skipped here; the first non-null pattern whose matches accepts
		// the address wins.
		for (final Map.Entry<SSLAddress, SSLConfiguration> entry : configurations.entrySet()) {

			if ((entry.getKey() != null) && entry.getKey().matches(address)) {
				configuration = entry.getValue();
				break;
			}

		}

		// No pattern matched, so the default is used; this is null only if null was passed to
		// configureDefault.
		if (configuration == null) {
			configuration = configurations.get(null);
		}

		return configuration;

	}

	/**
	 * <strong>HDIV</strong> way for opening a connection.
	 *
	 * @param url
	 *            URL to connect to
	 * @return The connection
	 * @throws IOException
	 *             if an error occurs
	 */
	public HdivURLConnection openConnection(final String url) throws IOException {
		return openConnection(new URL(url));
	}

	/**
	 * <strong>HDIV</strong> way for opening a connection.
	 *
	 * @param url
	 *            URL to connect to
	 * @return The connection
	 * @throws IOException
	 *             if an error occurs
	 */
	public HdivURLConnection openConnection(final URL url) throws IOException {
		// Uses settings from an empty builder, whatever defaults ConnectionSettings supplies.
		return openConnection(url, ConnectionSettings.builder().build());
	}

	/**
	 * <strong>HDIV</strong> way for opening a connection.
	 *
	 * @param url
	 *            URL to connect to
	 * @param settings
	 *            connection settings
	 * @return The connection
	 * @throws IOException
	 *             if an error occurs
	 */
	public HdivURLConnection openConnection(final String url, final ConnectionSettings settings)
			throws IOException {
		return openConnection(new URL(url), settings);
	}

	/**
	 * <strong>HDIV</strong> way for opening a connection.
	 *
	 * @param url
	 *            URL to connect to
	 * @param settings
	 *            connection settings
	 * @return The connection
	 * @throws IOException
	 *             if an error occurs
	 */
	public HdivURLConnection openConnection(final URL url, final ConnectionSettings settings)
			throws IOException {

		// Builds the chain fresh on each call: the default opener wrapped by each hook in list
		// order, so the last hook runs first.
		OpenConnection impl = defaultOpenConnection();

		for (final Hook hook : hooks) {
			impl = hook.onOpenConnection(impl);
		}

		// Catches any Throwable, including Errors and runtime exceptions thrown by hooks.
		try {
			return impl.openConnection(url, settings);
		} catch (final Throwable e) {

			// For an https URL with an HTTP proxy URL set, the connection is retried by opening
			// the proxy URL itself with the same settings instead of the original URL.
			if (HTTPS.equalsIgnoreCase(url.getProtocol()) && (settings.getHttpProxyUrl() != null)) {

				if (logger.isDebugEnabled()) {
					logger.debug("Error handling connection to " + url + " switching to HTTP "
							+ settings.getHttpProxyUrl(), e);
				}

				return openConnection(settings.getHttpProxyUrl(), settings);

			}

			// Every other failure becomes an IOException whose cause is the original Throwable.
			final IOException ioex = new IOException("Error opening connection to " + url);

			ioex.initCause(e);

			throw ioex;

		}

	}

	/**
	 * <strong>HDIV</strong> way for opening an HTTP connection.
	 *
	 * @param url
	 *            URL to connect to
	 * @param settings
	 *            connection settings
	 * @return The connection
	 * @throws IOException
	 *             if an error occurs
	 */
	public HdivHttpConnection openHttpConnection(final String url, final ConnectionSettings settings)
			throws IOException {
		// Goes through the full openConnection path, including the proxy fallback, before
		// unwrapping.
		return openConnection(new URL(url), settings).unwrap(HdivHttpConnection.class);
	}

	/**
	 * The default opening connection implementation.
	 *
	 * @return the default OpenConnection instance
	 */
	private OpenConnection defaultOpenConnection() {

		// The default end of the open-connection chain; hooks only wrap this object.
		return new OpenConnection() {

			@Override
			public HdivURLConnection openConnection(final URL url, final ConnectionSettings settings)
					throws IOException {

				// Opens through the settings' proxy when one is configured, see the private
				// overload below.
				final URLConnection conn = defaultOpenConnection(url, settings);

				if (conn instanceof HttpsURLConnection) {

					final HttpsURLConnection httpsConnection = (HttpsURLConnection) conn;

					// The per-connection settings' environment wins; otherwise this manager's host
					// configurations apply.
					final SSLEnvironment environment = (settings.getEnvironment() == null) ? SSLManager.this : settings
							.getEnvironment();

					// Only this connection gets wrappers, bound to the chosen environment, so the
					// JVM-wide defaults set by install are not changed here.
					httpsConnection.setSSLSocketFactory(wrap(
							httpsConnection.getSSLSocketFactory(), environment));

					httpsConnection.setHostnameVerifier(wrap(
							httpsConnection.getHostnameVerifier(), environment));

					// A tunnelling proxy: a second connection to the proxy URL is opened with the
					// same proxy settings, and both go into HdivHttpProxyConnection.
					if (settings.getHttpProxyUrl() != null) {
						// In this case we are dealing with a tunneling proxy
						final URL proxyUrl = new URL(settings.getHttpProxyUrl());
						final HttpURLConnection proxyConnection = (HttpURLConnection) defaultOpenConnection(
								proxyUrl, settings);
						return new HdivHttpProxyConnection(url, settings, httpsConnection, proxyConnection);
					}
				}

				// HttpsURLConnection extends HttpURLConnection, so HTTPS without a proxy URL also
				// lands here, after its wrappers were set above.
				if (conn instanceof HttpURLConnection) {
					return new HdivHttpConnectionImpl<HttpURLConnection>(url, settings, (HttpURLConnection) conn);
				}

				// Protocols that are not HTTP, such as file or jar URLs, get the generic wrapper.
				return new HdivURLConnectionImpl<URLConnection>(url, settings, conn);

			}

			private URLConnection defaultOpenConnection(final URL url, final ConnectionSettings settings)
					throws IOException {

				// A proxy host selects an explicit Proxy of the configured type; without one,
				// URL.openConnection applies the JVM's normal proxy selection.
				if (settings.getProxyHost() != null) {

					final SocketAddress address = new InetSocketAddress(settings.getProxyHost(),
							settings.getProxyPort());

					// Credentials are used only when both user name and password are set.
					if ((settings.getProxyUsername() != null) && (settings.getProxyPassword() != null)) {

						final Authenticator auth = new Authenticator() {

							@Override
							public PasswordAuthentication getPasswordAuthentication() {
								// Answers this proxy only, not a remote server or another proxy
								if (!settings.getProxyHost().equalsIgnoreCase(getRequestingHost())
										|| (getRequestingPort() != settings.getProxyPort())) {
									return null;
								}
								return new PasswordAuthentication(settings.getProxyUsername(), settings
										.getProxyPassword().toCharArray());
							}

						};

						// Authenticator.setDefault is JVM-wide, so each proxied call with
						// credentials replaces the authenticator for the whole process and the
						// last one set wins.
						Authenticator.setDefault(auth);

					}

					final Proxy proxy = new Proxy(settings.getProxyType(), address);
					return url.openConnection(proxy);
				}

				return url.openConnection();

			}

		};

	}

	/**
	 * Built on the trust manager from createTrustedManager, whose checks accept every certificate
	 * chain.
	 */
	protected SSLSocketFactory createTrustedSSLSocketFactory() {
		return createSSLSocketFactory(createTrustedManager());
	}

	protected SSLSocketFactory createDefaultSSLSocketFactory() {
		// A null trust manager makes SSLContext.init use the platform's default trust managers.
		return createSSLSocketFactory(null);
	}

	protected SSLSocketFactory createSSLSocketFactory(final TrustManager trustManager) {

		// TLS is tried first, and SSL only if no provider supports TLS.
		final List<String> protocols = Arrays.asList("TLS", "SSL");

		for (final String protocol : protocols) {

			// The hook chain is rebuilt for each protocol tried.
			CreateSSLContext impl = defaultCreateSSSLContext();

			for (final Hook hook : hooks) {
				impl = hook.onCreateSSLContext(impl);
			}

			final SSLContext context = impl.createSSLContext(protocol, trustManager);

			// A null context means the protocol is unavailable, so the loop moves on to the next
			// one.
			if (context != null) {
				return context.getSocketFactory();
			}
		}

		// Reached only when every protocol in the list gave null.
		throw new IllegalStateException("No provider found for any of the supported protocols " + protocols);

	}

	private CreateSSLContext defaultCreateSSSLContext() {

		return new CreateSSLContext() {

			@Override
			public SSLContext createSSLContext(final String protocol, final TrustManager manager) {

				try {

					final SSLContext context = SSLContext.getInstance(protocol);

					TrustManager[] trustManagers = null;

					if (manager != null) {
						trustManagers = new TrustManager[] { manager };
					}

					// Null key managers and SecureRandom make the context use the providers'
					// defaults.
					context.init(null, trustManagers, null);

					return context;

				} catch (final NoSuchAlgorithmException e) {
					// Null tells createSSLSocketFactory to try the next protocol; any other
					// failure ends the attempt with a RuntimeException.
					return null;
				}

				catch (final Exception e) {
					throw new RuntimeException("Can't initialize the SSLContext", e);
				}

			}

		};

	}

	public SSLSocketListener createSocketListener() {

		// The listener chain is built like the connection chain, with the default listener at the
		// end.
		SSLSocketListener listener = defaultSocketListener();

		for (final Hook hook : hooks) {
			listener = hook.onSocketListener(listener);
		}

		return listener;
	}

	private SSLSocketListener defaultSocketListener() {

		return new SSLSocketListener() {

			// Intersects the socket's supported protocols with PREFERRED_PROTOCOLS, keeping the
			// preferred order. Example: supported {SSLv3, TLSv1, TLSv1.2} gives enabled [TLSv1.2,
			// TLSv1].
			@Override
			public void onConnect(final String hostName, final SSLSocket socket) {

				// Prefer proper protocols for socket

				final Set<String> supportedProtocols = new HashSet<String>(Arrays.asList(socket
						.getSupportedProtocols()));
				final List<String> enabledProtocols = new LinkedList<String>();

				for (final String protocol : PREFERRED_PROTOCOLS) {
					if (supportedProtocols.contains(protocol)) {
						enabledProtocols.add(protocol);
					}
				}

				// If none of the preferred protocols is supported, the socket keeps its enabled
				// protocols unchanged.
				if (!enabledProtocols.isEmpty()) {
					socket.setEnabledProtocols(enabledProtocols.toArray(new String[0]));
				}

			}

			@Override
			public void onClose(final SSLSocket socket) {
			}

		};

	}

	/**
	 * Prefers the extended manager and falls back to the plain one if the extended class cannot be
	 * loaded or built, for example on a runtime without X509ExtendedTrustManager.
	 */
	protected static TrustManager createTrustedManager() {
		TrustManager trustedManager;
		try {
			trustedManager = new TrustedExtendedTrustManager();
		} catch (final Throwable e) {
			trustedManager = new TrustedTrustManager();
		}
		return trustedManager;
	}

	/**
	 * Null gives an HdivHostnameVerifier with no delegate; an existing HdivHostnameVerifier is
	 * returned as is, keeping its own environment rather than the one passed; anything else
	 * becomes the delegate.
	 */
	protected static HostnameVerifier wrap(final HostnameVerifier hostnameVerifier, final SSLEnvironment environment) {

		if (hostnameVerifier == null) {
			return new HdivHostnameVerifier(environment);
		} else if (hostnameVerifier instanceof HdivHostnameVerifier) {
			return hostnameVerifier;
		} else {
			return new HdivHostnameVerifier(hostnameVerifier, environment);
		}

	}

	/**
	 * Same three cases as the verifier wrap: null, already wrapped (returned with its own
	 * environment), or wrapped as a delegate.
	 */
	protected static SSLSocketFactory wrap(final SSLSocketFactory socketFactory, final SSLEnvironment environment) {

		if (socketFactory == null) {
			return new HdivSSLSocketFactory(environment);
		} else if (socketFactory instanceof HdivSSLSocketFactory) {
			return socketFactory;
		} else {
			return new HdivSSLSocketFactory(socketFactory, environment);
		}

	}

	/**
	 * Trust manager that trusts anything
	 */
	protected static class TrustedTrustManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(final X509Certificate[] arg0, final String arg1) throws CertificateException {
		}

		@Override
		public void checkServerTrusted(final X509Certificate[] arg0, final String arg1) throws CertificateException {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

	}

	/**
	 * Extended trust manager that trusts anything
	 */
	protected static class TrustedExtendedTrustManager extends X509ExtendedTrustManager {

		@Override
		public void checkClientTrusted(final X509Certificate[] arg0, final String arg1, final Socket arg2)
				throws CertificateException {
		}

		@Override
		public void checkServerTrusted(final X509Certificate[] arg0, final String arg1, final Socket arg2)
				throws CertificateException {
		}

		@Override
		public void checkClientTrusted(final X509Certificate[] arg0, final String arg1, final SSLEngine arg2)
				throws CertificateException {
		}

		@Override
		public void checkServerTrusted(final X509Certificate[] arg0, final String arg1, final SSLEngine arg2)
				throws CertificateException {
		}

		@Override
		public void checkClientTrusted(final X509Certificate[] arg0, final String arg1) throws CertificateException {
		}

		@Override
		public void checkServerTrusted(final X509Certificate[] arg0, final String arg1) throws CertificateException {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

	}

	/**
	 * One link in the SSLContext creation chain; returning null means the protocol is not
	 * supported.
	 */
	protected static interface CreateSSLContext {
		SSLContext createSSLContext(String protocol, TrustManager manager);
	}

	/**
	 * One link in the connection-opening chain; hooks wrap one instance of this into another.
	 */
	protected static interface OpenConnection {
		HdivURLConnection openConnection(URL url, ConnectionSettings settings) throws IOException;
	}

	/**
	 * Optional runtime adaptations. Each constant decides in applies() whether it is kept,
	 * prepares itself in initialize(), and may override any of the three on* decorators, which by
	 * default return their argument unchanged.
	 */
	public enum Hook {

		/**
		 * Enables the SNI support for JDK 7 / 8
		 */
		SNI_JDK_SUPPORT {

			private final Logger LOGGER = LoggerFactory.getLogger(SSLManager.class);

			// Both are found by reflection in initialize and stay null if the lookup fails; the
			// hook then leaves listeners unchanged.
			private Constructor<?> sniHostNameConstructor;

			private Method setSniParameterMethod;

			@Override
			boolean applies() {
				// Needs the SNIHostName class and the system property, which defaults to true, so
				// setting it to "false" turns the hook off.
				return hasClass(SNI_HOST_NAME_CLASS)
						&& Boolean.valueOf(System.getProperty(SNI_JDK_7_8_CONFIG_PROPERTY, "true"));
			}

			@Override
			void initialize() {

				try {
					// Reflection lets this code load on runtimes without the SNI API; the
					// constructor takes the host name.
					sniHostNameConstructor = Class.forName(SNI_HOST_NAME_CLASS).getConstructor(String.class);
					setSniParameterMethod = SSLParameters.class.getDeclaredMethod("setServerNames",
							List.class);
				} catch (final Exception e) {
					LOGGER.error("Error finding SNI related artifacts by using reflection, SNI won't be used", e);
				}

			}

			@Override
			SSLSocketListener onSocketListener(final SSLSocketListener listener) {

				if ((sniHostNameConstructor != null) && (setSniParameterMethod != null)) {

					return new SSLSocketListener() {

						@Override
						public void onConnect(final String hostName, final SSLSocket socket) {

							// Server names are set before the downstream listener runs, so the
							// default listener adjusts protocols after setSSLParameters.
							if (hostName != null) {
								setSNIParameters(hostName, socket);
							}

							// Always delegates, even when no host name was given or setting SNI
							// failed.
							listener.onConnect(hostName, socket);

						}

						@Override
						public void onClose(final SSLSocket socket) {
							listener.onClose(socket);
						}

						private void setSNIParameters(final String hostName, final SSLSocket socket) {

							try {

								// A new SSLParameters object carrying only the single server name
								// built from hostName.
								final SSLParameters sslParameters = new SSLParameters();

								final List<?> serverNames = Collections.singletonList(sniHostNameConstructor
										.newInstance(hostName));

								setSniParameterMethod.invoke(sslParameters, serverNames);

								socket.setSSLParameters(sslParameters);

							} catch (final Exception e) {
								// A failure is only logged; the handshake goes ahead without SNI.
								LOGGER.error("Failed to set the SNI parameter, SNI won't be used", e);
							}

						}

					};

				}

				return listener;

			}

		},

		/**
		 * Enables the SNI support for JDK 6
		 */
		SNI_JDK_6 {

			@Override
			boolean applies() {

				// Opt-in: the property defaults to false, and then neither class check is made.
				final Boolean enforceSniJdk6 = Boolean.valueOf(System.getProperty(SNI_JDK_6_CONFIG_PROPERTY,
						"false"));

				if (!enforceSniJdk6) {
					return false;
				}

				// Either of the two classes is enough to enable the hook.
				if (hasClass(HELLO_EXTENSION_CLASS_JDK_6)) {
					// for sun jdk
					return true;
				}

				if (hasClass(HELLO_EXTENSION_CLASS_IBM_JDK_6)) {
					// for IBM jdk
					return true;
				}

				return false;

			}

			@Override
			void initialize() {
			}

			@Override
			SSLSocketListener onSocketListener(final SSLSocketListener listener) {

				return new SSLSocketListener() {

					@Override
					public void onConnect(final String hostName, final SSLSocket socket) {

						if (hostName != null) {
							// The name is handed to ServerNameParameters before delegating, and
							// onClose clears it.
							ServerNameParameters.set(new SNIHostName(hostName));
						}

						listener.onConnect(hostName, socket);

					}

					@Override
					public void onClose(final SSLSocket socket) {
						ServerNameParameters.clear();
						listener.onClose(socket);
					}

				};

			}

		},

		/**
		 * Opens HTTPS URLs through the SUN HTTPS handler when it is available
		 */
		SUN_HANDLER {

			// Set by initialize; used to open https URLs with this handler instead of the one the
			// URL would otherwise resolve.
			private URLStreamHandler sunHandler;

			@Override
			public boolean applies() {

				// Class.forName never returns null, so this is true whenever the class loads.
				try {

					final Class<?> clazz = Class.forName(SUN_HANDLER_CLASS);

					return clazz != null;

				} catch (final Exception e) {
					return false;
				}

			}

			@Override
			void initialize() {

				try {

					@SuppressWarnings("unchecked")
					final Class<URLStreamHandler> handler = (Class<URLStreamHandler>) Class.forName(SUN_HANDLER_CLASS);

					// A failure here propagates out of SSLManager.initialize as a
					// RuntimeException.
					sunHandler = handler.newInstance();

				} catch (final Exception e) {
					throw new RuntimeException("Default HTTPS handler from SUN not available", e);
				}

			}

			@Override
			OpenConnection onOpenConnection(final OpenConnection openConnection) {

				if (sunHandler != null) {

					return new OpenConnection() {

						@Override
						public HdivURLConnection openConnection(final URL url, final ConnectionSettings settings)
								throws IOException {

							final URL finalUrl;

							// Only https URLs are rebuilt; for others the original URL object is
							// passed on.
							if (HTTPS.equalsIgnoreCase(url.getProtocol())) {
								// A URL built with an explicit handler uses that handler for
								// openConnection, whatever handler or factory is otherwise
								// registered for https.
								finalUrl = new URL(null, url.toString(), sunHandler);
							} else {
								finalUrl = url;
							}

							return openConnection.openConnection(finalUrl, settings);

						}

					};

				}

				return openConnection;

			}

		},

		/**
		 * Always kept, but does nothing unless lazyInitialization() later finds the expected
		 * provider and field.
		 */
		WEBSPHERE {

			private final Logger LOGGER = LoggerFactory.getLogger(SSLManager.class);

			// Both the lock for openConnection and a marker meaning the default factory has not
			// been read yet, which is distinct from a null factory that was read.
			private final Object UNINITIALIZED = new Object();

			private Field socketFactoryField;

			// Null until first computed; after that it holds the cached result.
			private Boolean lazyInitialization;

			@Override
			public boolean applies() {
				return true;
			}

			@Override
			void initialize() {
			}

			// Computed once under the hook's lock. True only if the default SSLContext's provider
			// name starts with "IBMJSSE" and a static SSLSocketFactory field is found on
			// HttpsURLConnection.
			synchronized boolean lazyInitialization() {

				if (lazyInitialization == null) {

					// Set before the attempt, so a failure leaves false and is never retried.
					lazyInitialization = false;

					try {

						final String defaultProvider = SSLContext.getDefault().getProvider().getName();

						if (defaultProvider.startsWith("IBMJSSE")) {

							try {

								for (final Field field : HttpsURLConnection.class.getDeclaredFields()) {

									if (SSLSocketFactory.class.isAssignableFrom(field.getType())
											&& Modifier.isStatic(field.getModifiers())) {
										// Made accessible so the static field can be read and
										// written directly below.
										field.setAccessible(true);
										socketFactoryField = field;
										break;
									}

								}

								if (socketFactoryField == null) {
									throw new IllegalArgumentException(
											"Field of type SSLSocketFactory not found on HttpsURLConnection class");
								}

								lazyInitialization = true;

							} catch (final Exception e) {
								// Caught by the outer catch below, so the result stays false.
								throw new RuntimeException(e);
							}

						}

					} catch (final Exception e) {
						// do nothing
					}

				}

				return lazyInitialization;

			}

			@Override
			OpenConnection onOpenConnection(final OpenConnection openConnection) {

				return new OpenConnection() {

					@Override
					public HdivURLConnection openConnection(final URL url, final ConnectionSettings settings)
							throws IOException {

						// All calls through this hook take turns, because each may replace a
						// JVM-wide static field until its finally block runs.
						synchronized (UNINITIALIZED) {
							Object defaultSocketFactory = UNINITIALIZED;

							try {

								// Non-https URLs, or a runtime that failed lazy initialization, go
								// straight to the next opener and nothing is changed or restored.
								if (HTTPS.equalsIgnoreCase(url.getProtocol()) && lazyInitialization()) {

									// The current value is saved for the finally block to write
									// back.
									defaultSocketFactory = getDefaultSocketFactory();

									final SSLEnvironment environment = (settings.getEnvironment() == null) ? INSTANCE
											: settings.getEnvironment();

									// An untrusted host with an HTTP proxy URL is refused here;
									// SSLManager.openConnection catches this and, for https with a
									// proxy URL, retries with the proxy URL, which as http skips
									// this branch.
									if (!environment.getHostConfiguration(SSLAddress.fromUrl(url)).isTrustedHost()
											&& (settings.getHttpProxyUrl() != null)) {

										throw new RuntimeException("Using HTTP proxy in IBM for non trusted host "
												+ url.getHost());

									}

									// Replaced only when null or the class named in
									// isInvalidFactory.
									if (isInvalidFactory((SSLSocketFactory) defaultSocketFactory)) {
										setDefaultSocketFactory(getWebsphereSocketFactory());
									}

								}

								return openConnection.openConnection(url, settings);

							} finally {
								// Runs even if the inner opener throws, so the static field is
								// restored once the connection has been created.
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

				// Checked each time createSSLSocketFactory builds a chain; with no match the chain
				// is left unchanged.
				if (!lazyInitialization()) {
					return createSSLContext;
				}

				return new CreateSSLContext() {

					@Override
					public SSLContext createSSLContext(final String protocol, final TrustManager manager) {

						try {

							// The provider is named explicitly; a missing provider is not
							// NoSuchAlgorithmException, so it ends in the RuntimeException below
							// instead of null.
							final SSLContext context = SSLContext.getInstance(protocol, "IBMJSSE2");

							try {

								final TrustManager[] trustManagers;

								if (manager != null) {
									trustManagers = new TrustManager[] { manager };
								} else {
									// With no explicit manager, the platform trust managers are
									// fetched directly instead of passing null.
									trustManagers = tryToFetchDefaultTrustManagers();
								}

								context.init(null, trustManagers, null);

							} catch (final Throwable e) {

								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug(
											"Impossible to fetch the default trust manager in IBM,"
													+ " certificates will be checked by the platform default", e);

								}

								// Second attempt on the same context: the explicit manager, or
								// null so the platform defaults apply.
								final TrustManager[] trustManagers = (manager != null) ? new TrustManager[] { manager }
										: null;
								context.init(null, trustManagers, null);

							}

							return context;

						} catch (final NoSuchAlgorithmException e) {
							// Null lets createSSLSocketFactory try the next protocol.
							return null;
						} catch (final Exception e) {
							throw new RuntimeException("Can't initialize the SSLContext", e);
						}

					}

				};

			}

			private boolean isInvalidFactory(final SSLSocketFactory factory) {
				// Compares the class name as a string, so the class is never referenced directly.
				return (factory == null)
						|| factory.getClass().getName().equals("javax.net.ssl.DefaultSSLSocketFactory");
			}

			private SSLSocketFactory getWebsphereSocketFactory() {

				// The Security property is tried first, then the default SSLContext; if both are
				// null or the named class, a RuntimeException is thrown.
				SSLSocketFactory factory = getSocketFactoryFromProvider();

				if (isInvalidFactory(factory)) {

					factory = getSocketFactoryFromSSLContext();

					if (isInvalidFactory(factory)) {
						throw new RuntimeException("Cannot fetch default SSL socket factory in Websphere " + factory);
					}

				}

				return factory;

			}

			private SSLSocketFactory getSocketFactoryFromProvider() {

				// Reads the Security property, not the system property of the same name that
				// install sets.
				final String factoryClass = Security.getProperty("ssl.SocketFactory.provider");

				if (factoryClass != null) {

					try {

						// Loaded and initialized through the thread's context class loader.
						final ClassLoader loader = Thread.currentThread().getContextClassLoader();

						@SuppressWarnings("unchecked")
						final Class<? extends SSLSocketFactory> clazz = (Class<? extends SSLSocketFactory>) Class
								.forName(factoryClass, true, loader);

						return clazz.newInstance();

					} catch (final ClassNotFoundException cnf) {

						// If the class cannot be found, the default context's factory is accepted
						// only when its class has exactly that name; otherwise null.
						final SSLSocketFactory factory = getSocketFactoryFromSSLContext();

						if ((factory != null) && factory.getClass().getName().equals(factoryClass)) {
							return factory;
						} else {
							return null;
						}

					} catch (final Exception e) {

						LOGGER.debug("Error creating socket factory from Security property, factory class: '"
								+ factoryClass + "'", e);

						// Instantiation or cast failures give null, which the caller treats as an
						// invalid factory.
						return null;

					}

				} else {
					return null;
				}

			}

			private SSLSocketFactory getSocketFactoryFromSSLContext() {

				try {

					final SSLContext context = SSLContext.getDefault();

					return context.getSocketFactory();

				} catch (final Exception e) {
					LOGGER.debug("Error creating socket factory SSLContext", e);
					return null;
				}

			}

			private TrustManager[] tryToFetchDefaultTrustManagers() throws NoSuchAlgorithmException,
					KeyStoreException, IOException, CertificateException {

				// Uses the JVM's default trust manager algorithm.
				final String defaultTrustManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();

				final TrustManagerFactory trustManagerFactory = TrustManagerFactory
						.getInstance(defaultTrustManagerAlgorithm);

				try {

					// we try to see if the default trust managers are enough

					trustManagerFactory.init((KeyStore) null);
					return trustManagerFactory.getTrustManagers();

				} catch (final Throwable e) {

					// fall back to the cacerts file of the running JVM
					final File certs = new File(System.getProperty("java.home"), String.format(
							"%1$slib%1$ssecurity%1$scacerts", File.separator));

					final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

					// Loads that keystore with the default keystore type and the given password,
					// then initializes the factory from it.
					keyStore.load(new FileInputStream(certs), "changeit".toCharArray());
					trustManagerFactory.init(keyStore);

					return trustManagerFactory.getTrustManagers();

				}

			}

			private SSLSocketFactory getDefaultSocketFactory() {

				try {
					// socketFactoryField is static, so Field.get ignores its argument; this needs
					// a successful lazyInitialization first.
					return (SSLSocketFactory) socketFactoryField.get(HttpsURLConnection.class);
				} catch (final Exception e) {
					throw new RuntimeException(e);
				}

			}

			private void setDefaultSocketFactory(final SSLSocketFactory socketFactory) {

				try {
					// Writes the JVM-wide static field; callers hold the UNINITIALIZED lock and
					// restore the old value afterwards.
					socketFactoryField.set(HttpsURLConnection.class, socketFactory);
				} catch (final Exception e) {
					throw new RuntimeException(e);
				}
			}

		};

		/**
		 * Checks that the hook applies in this application
		 *
		 * @return {@code true} if it applies
		 */
		abstract boolean applies();

		/**
		 * Initializes the hook
		 */
		abstract void initialize();

		/**
		 * Hooks the opening connection process
		 */
		OpenConnection onOpenConnection(final OpenConnection configureSocket) {
			return configureSocket;
		}

		/**
		 * Hooks the creation of SSL Context
		 */
		CreateSSLContext onCreateSSLContext(final CreateSSLContext createSSLContext) {
			return createSSLContext;
		}

		/**
		 * Hooks the creation of listener for SSL sockets
		 */
		SSLSocketListener onSocketListener(final SSLSocketListener configureSocket) {
			return configureSocket;
		}

		private static boolean hasClass(final String className) {

			try {
				// Class.forName(String) also initializes the class; it never returns null, and
				// only Exceptions are caught, so Errors during loading propagate.
				return Class.forName(className) != null;
			} catch (final Exception e) {
				return false;
			}
		}

	}

}
