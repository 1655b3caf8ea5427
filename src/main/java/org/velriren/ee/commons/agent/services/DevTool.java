/*
 * Declares the developer tool: its methods turn vulnerabilities, request details and configuration
 * into String output, and getDevToolData lists DevtoolData for a vulnerability set and a context
 * path. Every route shares the DEVTOOLURI prefix, which DevtoolRoute joins to each base path when
 * the constant is built. Configuration holds toolbar options as public fields with defaults. It is
 * filled through DevtoolConfigurationBuilder, which writes one instance and hands out that same
 * instance from build.
 */
package org.velriren.ee.commons.agent.services;

import java.util.List;
import java.util.UUID;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.HttpDetails;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.client.Vulnerabilities;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.license.ProductLicense;

public interface DevTool {

    // Action parameters
    String DEVTOOLURI = "/hdiv-devtool";


    // Actions
    String RELOAD_TOOLBAR = "reloadToolbar";


    /**
     * Routes for different Devtool actions
     */
    enum DevtoolRoute {
        CONFIG("/configuration/"),
        HEALTH("/configuration/health");

        private final String basePath;

        /**
         * The prefix is joined here, so getPath returns the full path; for example CONFIG yields
         * /hdiv-devtool/configuration/.
         */
        DevtoolRoute(String basePath) {
            this.basePath = DevTool.DEVTOOLURI + basePath;
        }

        public String getPath() {
            return basePath;
        }
    }


    String generateDetails(SourceCodeVulnerability sourceCodeVuln, UUID editorId);

    /**
     * Takes the builder rather than a built Configuration; build on it returns the same instance
     * the setters filled.
     */
    String generateToolbar(Configuration.DevtoolConfigurationBuilder config);

    String getDevToolInfo(String path);

    String generateAttackPage(String details);

    String generateAttackCaptchaPage(final HttpRequest httpRequest);

    List<DevtoolData> getDevToolData(Vulnerabilities vuln, String contextPath);

    String generateHttpDetails(HttpDetails httpDetails, UUID editorId);

    class Configuration {

        /**
         * Public mutable fields read directly; those without an initializer, such as fullBar and
         * hideHashPopup, default to false.
         */
        public String contextPath;
        public boolean fullBar;
        public boolean deleteVulnerabilities = true;
        public boolean controls = true;
        public boolean alerts = true;
        public boolean hideHashPopup;
        public ProductLicense productLicense;
        public String appName;
        /**
         * Defaults to the tool's base URI unless the builder's link overrides it.
         */
        public String link = DevTool.DEVTOOLURI;
        public boolean invalidData = false;
        public boolean queries = true;
        public boolean dependencies = true;
        public List<DevtoolData> devToolData;

        /**
         * Only the builder's externalTool() sets this; it decides the status fallback when no
         * license is present.
         */
        public boolean externalTool = false;

        /**
         * Package-private, so code outside this package gets instances through builder().
         */
        Configuration() {
        }

        /**
         * Resolution order: a present license decides; otherwise externalTool gives ENABLED;
         * otherwise UNLICENSED. Example: with no license and externalTool true, the result is
         * ENABLED.
         */
        public ProductLicense.LicenseStatus getProtectionStatus() {
            if (productLicense != null) {
                return productLicense.getProtectionStatus();
            } else if (externalTool) {
                return ProductLicense.LicenseStatus.ENABLED;
            }else{
                return ProductLicense.LicenseStatus.UNLICENSED;
            }
        }

        /**
         * Same fallback as getProtectionStatus, but a present license is asked for the status of
         * appName, which stays null if the builder never set it.
         */
        public ProductLicense.LicenseStatus getDetectionStatus() {
            if (productLicense != null) {
                return productLicense.getDetectionStatus(appName);
            } else if (externalTool) {
                return ProductLicense.LicenseStatus.ENABLED;
            }else{
                return ProductLicense.LicenseStatus.UNLICENSED;
            }
        }

        /**
         * Swaps the license after build, changing what both status methods return.
         */
        public void updateProductLicense(ProductLicense productLicenseUpdated) {
            productLicense = productLicenseUpdated;
        }

        public static DevtoolConfigurationBuilder builder() {
            return new DevtoolConfigurationBuilder();
        }

        public static class DevtoolConfigurationBuilder {

            /**
             * The single instance every setter writes to; build returns it without copying, so
             * setters called after build still change the built object.
             */
            Configuration config = new Configuration();

            public DevtoolConfigurationBuilder contextPath(final String contextPath) {
                this.config.contextPath = contextPath;
                return this;
            }

            public DevtoolConfigurationBuilder fullBar(final boolean fullBar) {
                this.config.fullBar = fullBar;
                return this;
            }

            public DevtoolConfigurationBuilder deleteVulnerabilities(final boolean deleteVulnerabilities) {
                this.config.deleteVulnerabilities = deleteVulnerabilities;
                return this;
            }

            public DevtoolConfigurationBuilder alerts(final boolean alerts) {
                this.config.alerts = alerts;
                return this;
            }

            public DevtoolConfigurationBuilder productLicense(final ProductLicense productLicense) {
                this.config.productLicense = productLicense;
                return this;
            }

            public DevtoolConfigurationBuilder controls(final boolean controls) {
                this.config.controls = controls;
                return this;
            }

            public DevtoolConfigurationBuilder hideHashPopup(final boolean hideHashPopup) {
                this.config.hideHashPopup = hideHashPopup;
                return this;
            }

            public DevtoolConfigurationBuilder appName(final String appName) {
                this.config.appName = appName;
                return this;
            }

            public DevtoolConfigurationBuilder link(final String link) {
                this.config.link = link;
                return this;
            }

            public DevtoolConfigurationBuilder invalidData(final boolean invalidData) {
                this.config.invalidData = invalidData;
                return this;
            }

            public DevtoolConfigurationBuilder devtoolData(final List<DevtoolData> devToolData){
                this.config.devToolData = devToolData;
                return this;
            }

            public DevtoolConfigurationBuilder dependencies(boolean dependencies){
                this.config.dependencies = dependencies;
                return this;
            }

            public DevtoolConfigurationBuilder queries(boolean queries){
                this.config.queries = queries;
                return this;
            }

            /**
             * Takes no argument, so it can only switch externalTool on.
             */
            public DevtoolConfigurationBuilder externalTool() {
                this.config.externalTool = true;
                return this;
            }

            /**
             * Returns the same object on every call.
             */
            public Configuration build() {
                return this.config;
            }
        }
    }
}
