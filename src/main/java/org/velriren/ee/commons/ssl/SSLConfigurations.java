/*
 * Provides the two SSLConfiguration values as shared immutable instances, chosen by one boolean.
 * Host name checking and isTrustedHost always take opposite values, so no configuration reports
 * both or neither.
 */
package org.velriren.ee.commons.ssl;

/**
 * The two SSL configurations: certificates and host names validated, or a trusted host
 */
public final class SSLConfigurations {

    /**
     * Arguments are (trustedHost, verifyHostname), so VALIDATED reports isTrustedHost false and
     * verifies host names; TRUSTED is the reverse.
     */
    private static final SSLConfiguration VALIDATED = new Configuration(false, true);

    private static final SSLConfiguration TRUSTED = new Configuration(true, false);

    private SSLConfigurations() {
    }

    /**
     * @param validate <tt>true</tt> to validate the certificate and the host name, <tt>false</tt>
     *                 to trust the host
     */
    public static SSLConfiguration validate(boolean validate) {
        return validate ? VALIDATED : TRUSTED;
    }

    /**
     * The default configuration validates
     */
    public static SSLConfiguration byDefault() {
        return validate(true);
    }

    private static final class Configuration implements SSLConfiguration {

        private final boolean trustedHost;

        private final boolean verifyHostname;

        private Configuration(boolean trustedHost, boolean verifyHostname) {
            this.trustedHost = trustedHost;
            this.verifyHostname = verifyHostname;
        }

        @Override
        public boolean isVerifyHostname() {
            return verifyHostname;
        }

        @Override
        public boolean isTrustedHost() {
            return trustedHost;
        }
    }
}
