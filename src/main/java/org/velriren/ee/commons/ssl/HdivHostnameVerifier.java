/*
 * Decides per host whether TLS hostname checks run. Each verify call looks up the host's
 * configuration in the environment. When isVerifyHostname is true it forwards to the wrapped
 * verifier; otherwise it uses a verifier that accepts any name. The wrapped verifier defaults to
 * the one HttpsURLConnection held when this object was constructed.
 */
package org.velriren.ee.commons.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdivHostnameVerifier implements HostnameVerifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(HdivHostnameVerifier.class);
    private final HostnameVerifier defaultVerifier;
    private final HostnameVerifier ignoredVerifier;
    private final SSLEnvironment environment;

    public HdivHostnameVerifier(SSLEnvironment environment) {
        this(HttpsURLConnection.getDefaultHostnameVerifier(), environment);
    }

    public HdivHostnameVerifier(HostnameVerifier defaultVerifier, SSLEnvironment environment) {
        this.defaultVerifier = defaultVerifier;
        this.ignoredVerifier = new IgnoredVerifier();
        this.environment = environment;
    }

    @Override
    public boolean verify(String domain, SSLSession sslSession) {
        return getVerifier(domain).verify(domain, sslSession);
    }

    private HostnameVerifier getVerifier(String host) {
        // Only reported in the debug log; it does not affect which verifier is chosen.
        boolean isSNISupported = SSLManager.INSTANCE.hasAnyHook(SSLManager.Hook.SNI_JDK_SUPPORT, SSLManager.Hook.SNI_JDK_6);
        boolean verify = environment.getHostConfiguration(SSLAddress.fromString(host)).isVerifyHostname();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Should we verify {}? {} (SNI = {})", host, verify, isSNISupported);
        }
        return verify ? defaultVerifier : ignoredVerifier;
    }

    /**
     * Accepts every host name and session without inspecting them.
     */
    private static class IgnoredVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return true;
        }
    }
}
