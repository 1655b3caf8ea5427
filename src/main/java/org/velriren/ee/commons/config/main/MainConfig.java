/*
 * Static holder of the agent's license state and startup mode. checkLicense builds a
 * LicenseCheckContext with application, request count, version, email and first-run properties,
 * resets the request counter, and stores the result of LicenseCheck.check in validLicense. The
 * expiry checks then read validLicense's loaded flag and validity window. After a successful
 * check, startup copies "hdiv." key/value license features into configuration and fixes the agent
 * as DEV or EE. The nested ServerUuidConfig, registered by setup as the ServerUUIDHandler,
 * supplies the server UUID that goes into the license context.
 */
package org.velriren.ee.commons.config.main;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.velriren.ee.commons.NetIfInfo;
import org.velriren.ee.commons.ThrowableUtils;
import org.velriren.ee.commons.agent.services.ConfigurableService;
import org.velriren.ee.commons.agent.services.ServerUUIDHandler;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.config.AgentType;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.config.Configurable;
import org.velriren.ee.license.LicenseCheckContext;
import org.velriren.ee.license.LicensedFeatures;
import org.velriren.ee.license.ProductLicense;
import org.velriren.ee.license.product.LicenseCheck;

public class MainConfig {

    /**
     * Cached license status
     */
    private static ProductLicense validLicense = null;

    private static final String ID = "00000000000000000000000000000000";

    /**
     * Cached
     */
    private static String EMAIL = ConfigProperty.LICENSE_EMAIL.getValue();

    /**
     * Result of the last hasLicenseExpired() call, negated, so fastLicenseCheck can answer without
     * recomputing.
     */
    private static boolean ok = false;

    /**
     * Sent as "true" in the first license context only; checkLicense flips it to "false" before
     * calling LicenseCheck.
     */
    private static String first = "true";

    /**
     * Single shared instance: setup registers it, and the license context initializes it and reads
     * its id.
     */
    private static ServerUuidConfig serverUuidConfigManager = new ServerUuidConfig();

    public static void setup() {
        ServiceRegistryFactory.get().registerService(ServerUUIDHandler.class, createUUIDHandler());
    }

    public static ServerUUIDHandler createUUIDHandler() {
        return serverUuidConfigManager;
    }

    private MainConfig() {

    }

    public static boolean checkLicense() {
        // Sends the requests counted since the previous check. Returns true only when the stored
        // license is non-null, loaded and inside its validity window, so callers can dereference
        // validLicense after a true result.
        checkLicense(ID, "AGENT", Applications.numRequests, ConfigProperty.APPLICATION_VERSION.getValue());
        if (hasLicenseExpired()) {
            System.err.println("");
            System.err.println("Your license has expired. " + "Contact with Hdiv Security team if you are interested in an Enterprise license.");
            System.err.println("");
            return false;
        }
        return true;
    }

    /**
     * Returns false if the license cannot be checked
     */
    public static boolean checkLicense(String id, String app, long requestsNum, String version) {
        try {
            LicenseCheckContext context = new LicenseCheckContext(id) {
                @Override
                public void setServerName(String serverName) {
                    if (serverName != null) {
                        ConfigProperty.setLicenseProperty(ConfigProperty.HDIV_SERVER_NAME.getPropertyName(), serverName);
                    }

                    serverUuidConfigManager.init();
                    addProperty(LicenseCheckContext.PropertyName.SERVER.getPropertyName(), ConfigProperty.HDIV_SERVER_NAME.getValue());
                    addProperty(LicenseCheckContext.PropertyName.SERVER_UUID.getPropertyName(), serverUuidConfigManager.getId());
                }
            };

            context.setNumInstances(Applications.getApplications().size());
            context.addProperty(LicenseCheckContext.PropertyName.APP, app);
            context.addProperty(LicenseCheckContext.PropertyName.REQUEST, Long.toString(requestsNum));
            context.addProperty(LicenseCheckContext.PropertyName.VERSION, version);
            context.addProperty(LicenseCheckContext.PropertyName.EMAIL, EMAIL);
            context.addProperty(LicenseCheckContext.PropertyName.FIRST, first);
            first = "false";

            // The counter is reset before the check runs, even if the check then throws, so those
            // requests are not reported again.
            Applications.numRequests = 0;

            validLicense = LicenseCheck.check(context);
            return true;
        } catch (Exception r) {
            // A failure caused by a NullPointerException is printed and keeps the previous
            // license. Any other failure clears it, so checkExpired then reports expired.
            NullPointerException npe = (NullPointerException) ThrowableUtils.is(r, NullPointerException.class);
            if (npe != null) {
                npe.printStackTrace();
            } else {
                validLicense = null;
            }
            return false;
        }
    }

    public static boolean startup() {
        if (!checkLicense()) {
            return false;
        }

        setupLicenseFeatures();

        // Without both a console URL and a server name, the agent always runs in DEV mode.
        if (!isConsoleConfigured()) {
            setDevAgent(true);
        } else {
            // validLicense is non-null here because checkLicense() returned true.
            if (!validLicense.hasFeature(LicensedFeatures.CONSOLE_COMMS)) {
                System.err.println("Console comms are configured BUT");
                System.err.println("Your license does not allow it. Contact with HDIV team if you are interested in an upgrade of your Enterprise license.");
                System.err.println("Falling back to DEV Mode");
                setDevAgent(true);
            } else {
                setDevAgent(false);
            }
        }

        System.out.println("HDIV_" + ConfigProperty.AGENT_AVAILABLE.getValue() + " Running.");
        return true;
    }

    public static boolean checkLicenseAndSetupFeatures() {
        if (checkLicense()) {
            setupLicenseFeatures();
            return true;
        } else {
            return false;
        }
    }

    private static void setupLicenseFeatures() {
        for (ProductLicense.ProductFeature feature : validLicense.getFeatures()) {
            // Only key/value features whose key starts with "hdiv." are copied. For example
            // "hdiv.x" is copied and "other.x" is skipped.
            if (feature.isKeyValue() && feature.getKey().startsWith("hdiv.")) {
                ConfigProperty.setLicenseProperty(feature.getKey(), feature.getValue());
            }
        }

        // An explicitly configured offline setting wins. Otherwise the agent is offline exactly
        // when the license lacks the ONLINE feature.
        if (ConfigProperty.DEPENDENCIES_OFFLINE.isConfigured() == false) {
            setFixedProperty(ConfigProperty.DEPENDENCIES_OFFLINE, !validLicense.hasFeature(LicensedFeatures.ONLINE));
        }
    }

    private static void setFixedProperty(ConfigProperty property, Object value) {
        property.setValue(value, ConfigProperty.From.FIXED);
    }

    public static boolean hasLicenseExpired() {
        // Also refreshes the cached flag returned by fastLicenseCheck.
        ok = !checkExpired();
        return !ok;
    }

    public static boolean fastLicenseCheck() {
        return ok;
    }

    /**
     * Re-runs the license check only when the current license counts as expired, then returns the
     * expiry state after that check. The cached ok flag is not updated here.
     */
    public static boolean hasLicenseExpired(String id, String app, long requestsNum, String version) {
        if (checkExpired()) {
            checkLicense(id, app, requestsNum, version);

            return checkExpired();
        } else {
            return false;
        }
    }

    public static long getLicenseCheckPeriod(long defaultCheckPeriod) {
        // Falls back to the caller's default when there is no license or it isn't loaded.
        return validLicense != null && validLicense.isLicenseLoaded() ? validLicense.getCheckPeriod() : defaultCheckPeriod;
    }

    private static boolean checkExpired() {
        long time = System.currentTimeMillis();
        // Expired when there is no license, it isn't loaded, or the current time lies outside the
        // good-after and good-before bounds; times equal to either bound still count as valid.
        return validLicense == null || !validLicense.isLicenseLoaded() || validLicense.getGoodAfterDate() > time || validLicense.getGoodBeforeDate() < time;
    }

    public static ProductLicense getProductLicense() {
        if (validLicense == null) {
            // Creates and caches a license built from three nulls, so callers always get a
            // non-null object.
            validLicense = new ProductLicense(null, null, null);
        }
        return validLicense;
    }

    private static void setDevAgent(boolean isDevAgent) {
        if (isDevAgent) {
            // The toolbar is enabled unless the system property is set to exactly "false".
            if (!"false".equals(System.getProperty(ConfigProperty.TOOLBAR_ENABLED.getPropertyName()))) {
                setFixedProperty(ConfigProperty.TOOLBAR_ENABLED, true);
            }
            setFixedProperty(ConfigProperty.HDIV_REMOTE_CONFIG_ENABLED, false); // No loads/saves in remote configuration
            setFixedProperty(ConfigProperty.AGENT_AVAILABLE, AgentType.DEV_AGENT);
        } else {
            setFixedProperty(ConfigProperty.AGENT_AVAILABLE, AgentType.EE_AGENT);
        }
        // The agent version is set in both modes.
        setFixedProperty(ConfigProperty.AGENT_VERSION, ConfigProperty.APPLICATION_VERSION.getValue());
    }

    public static boolean isConsoleConfigured() {
        return ConfigProperty.HDIV_CONSOLE_URL.getValue() != null && ConfigProperty.HDIV_SERVER_NAME.getValue() != null;
    }

    public static boolean isSaveNeeded() {
        return serverUuidConfigManager.isSaveNeeded();
    }

    static class ServerUuidConfig implements ConfigurableService, Configurable, ServerUUIDHandler {

        private String serverUuid;
        private String serverUUIDConfigKey;
        private boolean saveNeeded;

        Map<String, String> serverProperties;

        private ServerUuidConfig() {
        }

        /**
         * Consumes properties passed to setProperties only once: a stored UUID for this server's
         * key is reused, otherwise one is generated. Later calls do nothing until setProperties is
         * called again.
         */
        void init() {
            Map<String, String> properties = serverProperties;
            if (serverProperties != null) {
                String key = getServerUUIDConfigKey();
                String value = properties.get(key);

                if (value == null) {
                    generateUUID();
                } else {
                    setServerUuid(value);
                }
                serverProperties = null;
            }
        }

        private String getServerUUIDConfigKey() {
            if (serverUUIDConfigKey == null) {
                // Cached after the first call. With MAC "M" and server name "s", the key is "M.s";
                // a null MAC becomes the text "null" through string concatenation.
                serverUUIDConfigKey = getServerMac() + '.' + ConfigProperty.HDIV_SERVER_NAME.getValue();
            }
            return serverUUIDConfigKey;
        }

        private String getServerMac() {
            try {
                return NetIfInfo.getMacAddress();
            } catch (Exception e) {
                System.err.println("Hdiv Agent can not get Mac Address");
                return null;
            }
        }

        public String getId() {
            return concatEmailIfNeeded(serverUuid);
        }

        private void setServerNewUuid() {
            // When an email is configured, a random UUID is followed by "-.-" and the email, for
            // example "<uuid>-.-a@b".
            serverUuid = EMAIL != null ? UUID.randomUUID().toString() + EMAIL_CONCAT_TOKEN + EMAIL : UUID.randomUUID().toString();
        }

        private void setServerUuid(String serverUuidToSet) {
            serverUuid = serverUuidToSet;
        }

        public boolean isSaveNeeded() {
            return saveNeeded;
        }

        private void generateUUID() {
            // An existing UUID is kept. Either way the flag asks the caller to persist it.
            if (serverUuid == null) {
                setServerNewUuid();
            }
            saveNeeded = true;
        }

        public void setProperties(Map<String, String> properties) {
            serverProperties = properties;
        }

        public Map<String, String> getProperties() {
            // Returns nothing to persist until a UUID exists; otherwise returns the single
            // key-to-UUID entry.
            if (serverUuid == null) {
                return Collections.emptyMap();
            }
            return Collections.singletonMap(getServerUUIDConfigKey(), serverUuid);
        }

        public List<Configurable> getConfigurables() {
            return Collections.<Configurable> singletonList(this);
        }

        private static final String EMAIL_CONCAT_TOKEN = "-.-";

        private String concatEmailIfNeeded(String serverUUID) {
            String finalServerUUID = serverUUID;
            // With EMAIL "new": "u-.-old" becomes "u-.-new" (cut at the first token), and "u"
            // becomes "u-.-new". A UUID that already ends with the email is returned unchanged, as
            // is any UUID when EMAIL is null.
            if (EMAIL != null && !serverUUID.endsWith(EMAIL)) {
                int index = serverUUID.indexOf(EMAIL_CONCAT_TOKEN);
                if (index > -1) {
                    finalServerUUID = finalServerUUID.substring(0, serverUUID.indexOf(EMAIL_CONCAT_TOKEN));
                }
                finalServerUUID += EMAIL_CONCAT_TOKEN + EMAIL;
            }
            return finalServerUUID;
        }
    }
}
