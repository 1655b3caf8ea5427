/*
 * Checks that, without a valid licence, agent startup returns false and prints the expiry message
 * to System.err, and that the product licence then reports UNLICENSED and grants no feature. The
 * temp directory and the error stream are swapped for the run and restored in finally, so other
 * tests see the JVM as it was.
 */
package org.velriren.ee.commons.config.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velriren.ee.license.LicensedFeatures;
import org.velriren.ee.license.ProductLicense;

class MainConfigLicenseTest {

    @Test
    void agentStartRefusesTheLicence(@TempDir Path dir) {
        String tmp = System.getProperty("java.io.tmpdir");
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // java.io.tmpdir points at the test's empty folder while startup runs.
        System.setProperty("java.io.tmpdir", dir.toString());
        // Autoflush pushes each printed line into the buffer, so the message can be checked once
        // startup returns.
        System.setErr(new PrintStream(printed, true));
        try {
            assertFalse(MainConfig.startup());
        } finally {
            System.setErr(err);
            System.setProperty("java.io.tmpdir", tmp);
        }
        assertTrue(printed.toString().contains("Your license has expired."), printed.toString());
        assertFalse(MainConfig.fastLicenseCheck());

        ProductLicense license = MainConfig.getProductLicense();
        assertEquals(ProductLicense.LicenseStatus.UNLICENSED, license.getDetectionStatus("app"));
        assertEquals(ProductLicense.LicenseStatus.UNLICENSED, license.getProtectionStatus());
        // Every value of the enum is checked, so a feature added later is covered without changing
        // this test.
        for (LicensedFeatures feature : LicensedFeatures.values()) {
            assertFalse(license.hasFeature(feature));
        }
    }
}
