/*
 * Static factories for SSLEnvironment. The fixed environment returns the same configuration for
 * every address. The console-aware environment gives the host named by the hdiv.console.url system
 * property its own certificate check and passes every other address to a delegate. The private
 * constructor keeps the class from being instantiated.
 */
package org.velriren.ee.license.ssl;

public abstract class SSLEnvironments {
    private SSLEnvironments() {
    }

    /**
     * The argument is unboxed into the constructor's boolean parameter, so passing null throws a
     * NullPointerException.
     */
    public static SSLEnvironment fixed(Boolean validate) {
        return new FixedSSLEnvironment(validate);
    }

    public static SSLEnvironment consoleAware() {
        return consoleAware(null);
    }

    public static SSLEnvironment consoleAware(SSLEnvironment environment) {
        // A null delegate falls back to SSLManager.INSTANCE.
        return new ConsoleAwareSSLEnvironment(environment == null ? SSLManager.INSTANCE : environment);
    }

    private static class FixedSSLEnvironment implements SSLEnvironment {

        private final SSLConfiguration configuration;

        private FixedSSLEnvironment(boolean validateCertificate) {
            configuration = SSLConfigurations.validate(validateCertificate);
        }

        /* (non-Javadoc)
         * @see org.velriren.ee.license.ssl.SSLEnvironment#getHostConfiguration(org.velriren.ee.license.ssl.SSLAddress)
         */
        @Override
        public SSLConfiguration getHostConfiguration(SSLAddress address) {
            return configuration;
        }
    }

    private static class ConsoleAwareSSLEnvironment implements SSLEnvironment {
        private final SSLEnvironment delegate;

        public ConsoleAwareSSLEnvironment(SSLEnvironment delegate) {
            this.delegate = delegate;
        }

        @Override
        public SSLConfiguration getHostConfiguration(SSLAddress address) {
            // System properties are read on every call, so a changed console URL or validate flag
            // applies to the next lookup without building a new environment.
            String property = System.getProperty("hdiv.console.url");
            if (property != null && property.length() > 0) {
                SSLAddress baseURL = SSLAddress.fromString(property);
                if (!baseURL.matches(address))
                    return delegate.getHostConfiguration(address);
                // Boolean.valueOf gives true only for "true" in any letter case, so an unset
                // property keeps validation on, while a value such as "no" or "0" turns it off.
                return SSLConfigurations.validate(Boolean.valueOf(System.getProperty("hdiv.console.validate.certificate", "true")));
            } else {
                return delegate.getHostConfiguration(address);
            }
        }
    }
}
