/*
 * Checks that health reports are written as zip files whose report.txt holds the detail text, the
 * exception and configuration values. It also checks that create(2) keeps only the two newest
 * reports sharing the description prefix, so the first of three is deleted.
 */
package org.velriren.ee.commons.app.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.IOUtils;

class HealthReportBuilderTest {

    @Test
    void reportsAreZippedAndOnlyTheNewestKept() throws Exception {
        File first = HealthReportBuilder.create(2).description("hrbtest").dumpAndGet();
        // The pauses keep the three dumps from being created in the same millisecond.
        Thread.sleep(5);
        HealthReportBuilder.create(2).description("hrbtest").dumpAndGet();
        Thread.sleep(5);
        File last = HealthReportBuilder.create(2).description("hrbtest").detail("range 3-9")
                .exception(new IllegalStateException("boom")).dumpAndGet();
        try (ZipFile zip = new ZipFile(last)) {
            List<String> names = new ArrayList<String>();
            for (ZipEntry entry : Collections.list(zip.entries())) {
                names.add(entry.getName());
            }
            assertTrue(names.contains("report.txt"), names.toString());
            String report = IOUtils.toString(zip.getInputStream(zip.getEntry("report.txt")));
            assertTrue(report.contains("Detail: range 3-9"), report);
            assertTrue(report.contains("IllegalStateException: boom"), report);
            assertTrue(report.contains("hdiv.config.dir="), report);
        } finally {
            // The count and cleanup run in finally, so leftover files are removed even when an
            // assertion above fails; only names starting with the description and a dash are
            // counted.
            String[] left = last.getParentFile().list((d, n) -> n.startsWith("hrbtest-"));
            assertEquals(2, left.length);
            assertTrue(!first.exists());
            for (String name : left) {
                new File(last.getParentFile(), name).delete();
            }
        }
    }
}
