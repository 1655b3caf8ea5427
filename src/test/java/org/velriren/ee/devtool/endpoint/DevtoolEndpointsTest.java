package org.velriren.ee.devtool.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.analyzers.Analyzer;
import org.velriren.ee.commons.analyzers.AnalyzerStatus;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.analyzers.DetectionPolicy;
import org.velriren.ee.commons.analyzers.Exclusion;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.Transaction;
import org.velriren.ee.commons.app.TransactionManager;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.servlet.AgentBootstrap;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.commons.threat.VulnerabilitySource;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.resources.util.ResourcesUtils;
import org.velriren.ee.resources.util.VulnerabilityFile;

/**
 * The devtool endpoints through the registered DevTool service, the way the toolbar handler calls
 * it: inside the application's transaction, with the request's toolbar data in the context.
 */
class DevtoolEndpointsTest {

    /** Host analyzer stand-in for one type; its status keeps what the endpoints set. */
    static final Map<String, Object> status = new HashMap<>();
    static final List<Exclusion> exclusions = new ArrayList<>();
    static Analyzer analyzer;
    static DevtoolData data;

    @BeforeAll
    static void start() {
        AgentBootstrap.start();
        status.put("properties", new HashMap<String, String>());
        AnalyzerStatus analyzerStatus = (AnalyzerStatus) Proxy.newProxyInstance(DevtoolEndpointsTest.class.getClassLoader(),
                new Class<?>[] { AnalyzerStatus.class }, (p, m, a) -> {
                    String name = m.getName();
                    if (name.startsWith("set") && a.length == 1) {
                        status.put(name.substring(3, 4).toLowerCase() + name.substring(4), a[0]);
                        return null;
                    } else if (name.equals("addExclusionRule")) {
                        exclusions.add((Exclusion) a[0]);
                        return null;
                    } else if (name.equals("toString")) {
                        return "regex status";
                    } else if (name.startsWith("get") && (a == null || a.length == 0)) {
                        return status.get(name.substring(3, 4).toLowerCase() + name.substring(4));
                    }
                    return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        analyzer = (Analyzer) Proxy.newProxyInstance(DevtoolEndpointsTest.class.getClassLoader(), new Class<?>[] { Analyzer.class },
                (p, m, a) -> {
                    switch (m.getName()) {
                    case "getId":
                        return VulnerabilityType.REGEX_DOS;
                    case "canBlock":
                        return ProtectionType.BLOCK;
                    case "canDetect":
                        return true;
                    case "getStatus":
                        return analyzerStatus;
                    case "equals":
                        return p == a[0];
                    case "hashCode":
                        return System.identityHashCode(p);
                    default:
                        return null;
                    }
                });
        Analyzers.get().addAll(Collections.singletonList(analyzer));
        data = new DevtoolData();
        data.setUri("/devtool-app/find");
        data.addVulnerability(new SourceCodeVulnerability(VulnerabilityType.REGEX_DOS, "/devtool-app/find", "<b>",
                "com.shop.Find", 3, 8.0, 5L, Collections.<VulnerabilitySource>emptyList(), null));
    }

    @AfterAll
    static void stop() {
        Analyzers.get().removeAll(Collections.singletonList(analyzer));
    }

    private static String get(String path) {
        ContextHolder.setDevtoolData(data);
        try (Transaction t = TransactionManager.transaction(Applications.getApplication("devtool-app"))) {
            return ServiceRegistryFactory.get(DevTool.class).getDevToolInfo("/hdiv-devtool/" + path);
        } finally {
            ContextHolder.setDevtoolData(null);
        }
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
    void configurationPageAndItsJsonTabs() {
        String page = get("configuration/");
        assertTrue(page.contains("<b>Devtool configuration</b>") && page.trim().endsWith("</html>"), page);
        assertTrue(page.contains("data-hdiv-control=\"../control/analyzers/status/REGEX_DOS/\""), page);
        assertTrue(page.contains("href=\"../static/help/regex-dos.html\""), page);
        assertTrue(get("configuration/REGEX_DOS").contains("\"analyzerStatus\":\"regex status\""));
        // the input exclusions are listed under their new name with their value
        ((Map<String, String>) status.get("properties")).put("regex_dos.inputBlackList", "q,page");
        assertTrue(get("configuration/REGEX_DOS").contains("\"regex_dos.inputExclusions\":\"q,page\""));
        // without a current application the page still renders
        assertTrue(ServiceRegistryFactory.get(DevTool.class).getDevToolInfo("/hdiv-devtool/configuration/").trim().endsWith("</html>"));
        assertTrue(get("configuration/advanced").contains("\"propertyName\":\"hdiv.config.dir\""));
        // no licence key exists: the summary holds only what an unlicensed agent shows
        assertEquals("{\"attacks\":{\"num\":0,\"status\":\"green\"}}", get("configuration/vulnerabilities"));
        // no analyzer page for this type, and no other endpoint takes the path
        assertNull(get("configuration/VULNERABILITIES"));
    }

    @Test
    void controlActionsChangeTheAnalyzerAndSaveTheConfig() throws IOException {
        assertEquals("REGEX_DOS disabled", get("control/analyzers/status/REGEX_DOS/disable"));
        assertEquals(DetectionPolicy.OFF, status.get("detectionPolicy"));
        assertEquals("REGEX_DOS protection:BLOCK", get("control/analyzers/blocking/REGEX_DOS/BLOCK"));
        assertEquals(ProtectionPolicy.BLOCK, status.get("protectionPolicy"));
        assertTrue(ConfigProperty.fileOnConfigDir("localConfig.properties").isFile());

        assertEquals("reloadToolbar", get("control/analyzers/hide/REGEX_DOS/5"));
        assertEquals(5L, exclusions.get(0).getHash());
        assertTrue(data.getVulnerabilities().isEmpty());

        assertEquals("OK", get("control/cmd/log/hello%20devtool"));
        File note = ConfigProperty.fileOnConfigDir("devtool-note.txt");
        Files.write(note.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        assertEquals("kept", get("control/cmd/configDir/devtool-note.txt"));
        assertEquals("KO", get("control/cmd/configDir/../devtool-note.txt"));
        assertEquals("KO", get("control/cmd/configDir/" + note.getAbsolutePath()));
    }

    @Test
    void sensitiveDataClassifiers() {
        String json = "{\"Classifier\":\"email\",\"enabled\":\"true\",\"roles\":\"admin, ,user\"}";
        assertEquals("OK.", get("sensitive/updateClassifiers/"
                + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8))));
        assertEquals("[{ \"id\":\"email\",\"enabled\":true }]", get("sensitive/classifications/x"));
        assertTrue(get("sensitive/getEditInfo/email").contains("\"roles\": \"admin, user\""));
        assertEquals("OK. email disabled", get("sensitive/toggle/email"));
        assertEquals("OK. Deleted email", get("sensitive/delete/email"));
        assertEquals("[]", get("sensitive/classifications/x"));
        // the value checker lookups need a classifier and a type
        assertNull(get("sensitive/getValueCheckerTargets/email"));
    }
}
