package com.prirarex.vulnchecker.report;

import org.velriren.ee.license.ProductLicense;

/**
 * Dummy implementation of ProductLicense for reports
 */
public class ReportProductLicense extends ProductLicense {

    /**
     * Every check reports licensed or enabled, so report rendering never depends on a real
     * license. All parent arguments are null.
     */
    public ReportProductLicense() {
        super(null, null, null);
    }

    @Override
    public boolean isAppLicensed(String appName) {
        return true;
    }

    @Override
    public boolean isServerLicensed(String instanceServerUuid, String[] serversUuid) {
        return true;
    }

    @Override
    public LicenseStatus getDetectionStatus(String appName) {
        return LicenseStatus.ENABLED;
    }

    @Override
    public LicenseStatus getProtectionStatus() {
        return LicenseStatus.ENABLED;
    }
}
