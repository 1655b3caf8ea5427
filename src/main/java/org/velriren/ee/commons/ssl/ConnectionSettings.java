/*
 * Holds an immutable set of proxy and SSL options for an outgoing connection, assembled through
 * the nested Builder and read back through getters. Each Builder setter overwrites one field and
 * returns the same builder, so calls chain and the last call for a field wins. Defaults for host,
 * port and credentials come from system properties read once when the class initializes, and they
 * apply only when proxyAware is called. clone goes the other way, turning a built instance back
 * into a builder so a copy can be changed and rebuilt.
 */
package org.velriren.ee.commons.ssl;

import java.net.Proxy;

public class ConnectionSettings {

    private static final String PROXY_SERVER = "proxy.server";
    private static final String PROXY_PORT = "proxy.port";
    private static final String PROXY_USERNAME = "proxy.username";
    private static final String PROXY_PASSWORD = "proxy.password";
    /**
     * Read once at class initialization, so setting these properties later has no effect on
     * proxyAware.
     */
    private static final String defaultProxyHost = System.getProperty(PROXY_SERVER);
    /**
     * Integer.getInteger yields null when the property is missing or not a decimal number, so the
     * default port may be null.
     */
    private static final Integer defaultProxyPort = Integer.getInteger(PROXY_PORT);
    private static final String defaultUsername = System.getProperty(PROXY_USERNAME);
    private static final String defaultPassword = System.getProperty(PROXY_PASSWORD);
    private final Proxy.Type proxyType;
    private final String proxyHost;
    private final Integer proxyPort;
    private final String proxyUsername;
    private final String proxyPassword;
    private final String httpProxyUrl;
    private final SSLEnvironment environment;

    private ConnectionSettings(Proxy.Type proxyType, String proxyHost, Integer proxyPort, String proxyUsername,
                               String proxyPassword, SSLEnvironment environment, String httpProxyUrl) {
        this.proxyType = proxyType;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
        this.environment = environment;
        this.httpProxyUrl = httpProxyUrl;
    }

    public Proxy.Type getProxyType() {
        return proxyType;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public SSLEnvironment getEnvironment() {
        return environment;
    }

    public String getHttpProxyUrl() {
        return httpProxyUrl;
    }

    /**
     * Returns a new Builder preloaded with every field of this instance rather than a
     * ConnectionSettings; callers adjust it and call build to get a modified copy, and the
     * original stays unchanged.
     */
    @Override
    public Builder clone() {
        return builder().proxyType(proxyType).proxyHost(proxyHost)
                .proxyPort(proxyPort).proxyUsername(proxyUsername)
                .proxyPassword(proxyPassword)
                .httpProxyUrl(httpProxyUrl).environment(environment);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Stays HTTP unless proxyType is set; all other fields start null.
         */
        private Proxy.Type proxyType = Proxy.Type.HTTP;
        private String proxyHost;
        private Integer proxyPort;
        private String proxyUsername;
        private String proxyPassword;
        private SSLEnvironment environment;
        private String httpProxyUrl;

        public Builder proxyType(Proxy.Type proxyType) {
            this.proxyType = proxyType;
            return this;
        }

        public Builder proxyHost(String proxyHost) {
            this.proxyHost = proxyHost;
            return this;
        }

        public Builder proxyPort(Integer proxyPort) {
            this.proxyPort = proxyPort;
            return this;
        }

        public Builder proxyUsername(String proxyUsername) {
            this.proxyUsername = proxyUsername;
            return this;
        }

        public Builder proxyPassword(String proxyPassword) {
            this.proxyPassword = proxyPassword;
            return this;
        }

        public Builder environment(SSLEnvironment environment) {
            this.environment = environment;
            return this;
        }

        /**
         * Replaces any environment set earlier, including a console-aware wrapper, with one that
         * returns the same configuration for every host; call it before consoleAware to keep both.
         */
        public Builder validate(boolean validate) {
            return environment(SSLEnvironments.fixed(validate));
        }

        /**
         * Wraps whatever environment is set at this moment; if none is set yet, SSLEnvironments
         * uses SSLManager.INSTANCE as the delegate.
         */
        public Builder consoleAware() {
            return environment(SSLEnvironments.consoleAware(environment));
        }

        /**
         * Overwrites the type, host, port and both credentials with the system-property defaults,
         * setting each to null where its property was absent, so values given earlier are lost.
         */
        public Builder proxyAware() {
            return proxyType(Proxy.Type.HTTP).proxyHost(defaultProxyHost)
                    .proxyPort(defaultProxyPort)
                    .proxyUsername(defaultUsername)
                    .proxyPassword(defaultPassword);
        }

        public Builder httpProxyUrl(String httpProxyUrl) {
            this.httpProxyUrl = httpProxyUrl;
            return this;
        }

        public ConnectionSettings build() {
            return new ConnectionSettings(proxyType, proxyHost, proxyPort, proxyUsername, proxyPassword, environment, httpProxyUrl);
        }
    }
}
