/*
 * Factory for SSLEnvironment implementations. One returns the same configuration for every
 * address. The other overrides a delegate's answer for the console address named in system
 * properties.
 */
package org.velriren.ee.commons.ssl;

public abstract class SSLEnvironments {

    private SSLEnvironments() {
    }

    public static SSLEnvironment fixed(Boolean validate) {
        return new FixedSSLEnvironment(validate);
    }

    public static SSLEnvironment consoleAware() {
        return consoleAware(null);
    }

    public static SSLEnvironment consoleAware(SSLEnvironment delegate) {
        return new ConsoleAwareSSLEnvironment(delegate == null ? SSLManager.INSTANCE : delegate);
    }

    private static class ConsoleAwareSSLEnvironment implements SSLEnvironment {

        private final SSLEnvironment delegate;

        public ConsoleAwareSSLEnvironment(SSLEnvironment delegate) {
            this.delegate = delegate;
        }

        @Override
        public SSLConfiguration getHostConfiguration(SSLAddress address) {
            // System properties are read on every lookup, so changing them at runtime affects
            // later calls; an unset or empty URL leaves every host to the delegate.
            String consoleUrl = System.getProperty("hdiv.console.url");
            if (consoleUrl == null || consoleUrl.length() <= 0) {
                return delegate.getHostConfiguration(address);
            }
            SSLAddress consoleAddress = SSLAddress.fromString(consoleUrl);
            if (!consoleAddress.matches(address)) {
                return delegate.getHostConfiguration(address);
            }
            // Defaults to validating; Boolean.valueOf is true only for "true" in any letter case,
            // so a value such as "yes" turns validation off.
            boolean validate = Boolean.valueOf(System.getProperty("hdiv.console.validate.certificate", "true"));
            return SSLConfigurations.validate(validate);
        }
    }

    private static class FixedSSLEnvironment implements SSLEnvironment {

        private final SSLConfiguration configuration;

        /**
         * The configuration is built once and shared by every address.
         */
        private FixedSSLEnvironment(boolean validate) {
            this.configuration = SSLConfigurations.validate(validate);
        }

        @Override
        public SSLConfiguration getHostConfiguration(SSLAddress address) {
            return configuration;
        }
    }
}
