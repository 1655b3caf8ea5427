package org.velriren.ee.devtool.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.commons.threat.VulnerabilitySource;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.devtool.Devtool;
import org.velriren.ee.resources.util.ResourcesUtils;
import org.velriren.ee.resources.util.VulnerabilityFile;

import com.prirarex.vulnchecker.report.ReportProductLicense;

class DevtoolEndpointsTest {

    private static DevTool.Configuration cfg;

    @BeforeAll
    static void setUp() {
        DevtoolData data = new DevtoolData();
        data.setUri("/app/find");
        data.addVulnerability(new SourceCodeVulnerability(VulnerabilityType.XSS, "/app/find", "<b>", "com.shop.Find", 3,
                8.0, 5L, Collections.<VulnerabilitySource>emptyList(), null));
        cfg = DevTool.Configuration.builder().devtoolData(Collections.singletonList(data)).contextPath("/app")
                .productLicense(new ReportProductLicense()).build();
    }

    private static String get(String path) {
        return Devtool.getDevToolData("/hdiv-devtool/" + path, cfg);
    }

    @Test
    void staticFilesAndOneHelpPagePerType() {
        assertTrue(get("static/css/toolbar.css").contains(".hdiv-toolbar"));
        assertTrue(get("static/js/hdiv-toolbar.js").contains("DELETETOOLBARDATA"));
        assertTrue(get("static/libs/handlebars/handlebars.runtime.min-v4.7.6.js").contains("Handlebars"));
        assertTrue(get("static/help/sql-injection.html").contains("<h1>SQL Injection</h1>"));
        for (VulnerabilityType type : VulnerabilityType.valid()) {
            assertNotNull(ResourcesUtils.getVulnerabilitiesHelp(VulnerabilityFile.getFileName(type.name())), type.name());
        }
        // a help name that is not a plain page name is refused and no other endpoint takes it
        assertNull(get("static/help/../hdivError.html"));
        assertTrue(get("static/css/missing.css").startsWith("Cannot read file:"));
    }

    @Test
    void configurationJsonTabs() {
        String advanced = get("configuration/advanced");
        assertTrue(advanced.startsWith("{\"list\":[") && advanced.contains("\"propertyName\":\"hdiv.config.dir\""), advanced);
        String summary = get("configuration/vulnerabilities");
        assertTrue(summary.contains("\"vulnerabilities\":{") && summary.contains("\"type\":\"XSS\"")
                && summary.contains("\"value\":\"&lt;b&gt;\""), summary);
    }

    @Test
    void controlCommands() throws IOException {
        assertEquals("OK", get("control/cmd/log/hello%20devtool"));
        File dir = new File("target/devtool-config");
        dir.mkdirs();
        ConfigProperty.HDIV_CONFIG_DIR.setValue(dir.getAbsolutePath(), ConfigProperty.From.RUNTIME);
        Files.write(new File(dir, "note.txt").toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        assertEquals("kept", get("control/cmd/configDir/note.txt"));
        assertEquals("KO", get("control/cmd/configDir/../pom.xml"));
        assertEquals("KO", get("control/cmd/configDir/" + dir.getAbsolutePath() + "/note.txt"));
    }

    @Test
    void sensitiveDataWithoutClassifiers() {
        assertEquals("[]", get("sensitive/classifications/x"));
        assertEquals("KO", get("sensitive/toggle/email"));
    }
}
