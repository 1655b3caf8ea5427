/*
 * Checks that the log reader turns agent log text back into the client model: attacks, source code
 * vulnerabilities, vulnerable dependencies and the per-application dependency details. One test
 * reads a classpath log file holding every record kind. One feeds text through a BufferedReader to
 * show how dates and unreadable records are handled. One writes model objects in the agent's own
 * line layout and parses them back, so the reader and the records' toString output must stay in
 * step. Results are looked up by index, so each list keeps the order of the lines in the log.
 */
package org.velriren.ee.commons.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.app.model.AttackLogSource;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.client.Dependency;
import org.velriren.ee.commons.client.Vulnerabilities;
import org.velriren.ee.commons.client.Vulnerability;
import org.velriren.ee.commons.client.VulnerabilitySource;
import org.velriren.ee.commons.threat.Confidence;
import org.velriren.ee.commons.threat.Evidence;
import org.velriren.ee.commons.threat.Identifier;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.commons.threat.VulnerableDependency;

class HdivLogReaderTest {

    /**
     * Builds a local-time date at whole seconds to compare with the event dates the reader
     * produced; a new SimpleDateFormat per call avoids sharing that non-thread-safe class between
     * tests.
     */
    private static Date date(String value) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
    }

    @Test
    void readsEveryKindOfRecordFromTheAgentLog() throws Exception {
        // The log is a test classpath resource turned into a File through its URI, so the File
        // overload of parse is the one exercised here.
        Vulnerabilities v = new HdivLogReader().parse(new File(getClass().getResource("/hdivAgentLog.hlg").toURI()));

        // the CommandConsole line is skipped although it holds an attack
        assertEquals(4, v.getAttacks().size());
        // Attacks are indexed in the order their lines appear in the resource, so reordering those
        // lines breaks these lookups.
        Vulnerabilities.Attack xss = v.getAttacks().get(0);
        assertEquals(Arrays.asList("shop", "XSS", "/shop/comment", "<script>x</script>", "xss-rule", "BLOCK"),
                Arrays.asList(xss.getAppName(), xss.getType(), xss.getUrl(), xss.getParamValue(), xss.getValidationRule(), xss.getActionTaken()));
        // The vulnerability hash is a nullable Long, present on this attack and null on the next,
        // hence the boxed comparison.
        assertEquals(Long.valueOf(987654L), xss.getVulnerabilityHash());
        assertEquals(date("2024-05-10 12:00:02"), xss.getEventDate());
        // The command attack carries two sources: the first keeps its semicolon, spaces and slash
        // in the value, and the second names a header.
        Vulnerabilities.Attack cmd = v.getAttacks().get(1);
        assertNull(cmd.getVulnerabilityHash());
        assertEquals("a;rm -rf /", cmd.getSources().get(0).getParamValue());
        assertEquals("X-Name", cmd.getSources().get(1).getParamName());

        // Five vulnerabilities are read even though one of them spans two lines, checked further
        // down.
        assertEquals(5, v.getVulnerabilities().size());
        Vulnerability sql = v.getVulnerabilities().get(0);
        assertEquals(Arrays.asList("shop", "SQL_INJECTION", "/shop/search", "x' or '1'='1", "com.acme.SearchDao"),
                Arrays.asList(sql.getAppName(), sql.getType(), sql.getUrl(), sql.getTaintedValue(), sql.getClassName()));
        assertEquals(42, sql.getLineNumber());
        // Line number, score and hash come back as numbers, so the reader converts those fields
        // from text.
        assertEquals(9.0, sql.getScore());
        assertEquals(123456789L, sql.getHash());
        // The second source of the SQL finding is a request header, read as four fields: origin,
        // parameter type, name and value.
        VulnerabilitySource header = sql.getSources().get(1);
        assertEquals(Arrays.asList("REQUEST", "HEADER", "Referer", "http://e"),
                Arrays.asList(header.getOrigin(), header.getParamType(), header.getParameterName(), header.getParameterValue()));
        // a record over two lines is joined
        assertEquals("<b>hithere</b>", v.getVulnerabilities().get(2).getTaintedValue());
        // The hash after the joined text still belongs to the same record, so joining keeps the
        // rest of the fields in place.
        assertEquals(555L, v.getVulnerabilities().get(2).getHash());

        // Vulnerable dependencies form a flat list with the application name on each entry,
        // separate from the detailed map read below.
        List<Dependency> dependencies = v.getDependencies();
        assertEquals(3, dependencies.size());
        assertEquals(Arrays.asList("shop", "CVE-2021-44228", "log4j-core-2.14.1.jar", "Log4j JNDI, remote code"),
                Arrays.asList(dependencies.get(0).getAppName(), dependencies.get(0).getCveNumber(), dependencies.get(0).getDependency(),
                        dependencies.get(0).getDescription()));
        assertEquals(10.0, dependencies.get(0).getScore());
        // 3141592653 is above Integer.MAX_VALUE (2147483647), so the reader has to parse this hash
        // as a long.
        assertEquals(3141592653L, dependencies.get(0).getHash());

        // getODependencies groups the detailed dependency records by application name; here both
        // "shop" and "blog" have a list.
        org.velriren.ee.commons.threat.Dependency log4j = v.getODependencies().get("shop").get(0);
        assertEquals(Arrays.asList("log4j-core-2.14.1.jar", "abc", "def", "org.apache.logging.log4j", "log4j-core", "2.14.1", "Log4j core"),
                Arrays.asList(log4j.getFileName(), log4j.getMd5sum(), log4j.getSha1sum(), log4j.getGroupId(), log4j.getArtifactId(),
                        log4j.getVersion(), log4j.getDescription()));
        // Evidence is held in three groups, version, product and vendor. Here the product group is
        // empty, and the vendor group has at least two entries; the second is checked with its
        // confidence, together with the group's weighting words.
        assertEquals("2.14.1", log4j.getVersionEvidence().getEvidence().get(0).getValue());
        assertTrue(log4j.getProductEvidence().getEvidence().isEmpty());
        Evidence vendor = log4j.getVendorEvidence().getEvidence().get(1);
        assertEquals(Arrays.asList("vendor", "manifest", "Apache"), Arrays.asList(vendor.getName(), vendor.getSource(), vendor.getValue()));
        assertEquals(Confidence.LOW, vendor.getConfidence());
        assertEquals(Arrays.asList("apache", "logging"), log4j.getVendorEvidence().getWeighting());
        assertEquals("org.apache.logging.log4j:log4j-core:2.14.1", log4j.getIdentifiers().get(0).getValue());
        assertEquals(Confidence.HIGHEST, log4j.getIdentifiers().get(0).getConfidence());
        // A record for another application that has no description and no identifiers gives a null
        // description and an empty list.
        org.velriren.ee.commons.threat.Dependency spring = v.getODependencies().get("blog").get(0);
        assertNull(spring.getDescription());
        assertTrue(spring.getIdentifiers().isEmpty());
    }

    @Test
    void timeOnlyLinesAreDatedTodayAndBrokenRecordsAreDropped() throws Exception {
        // Three lines: the first has only a time and a vulnerability without a hash, the second
        // has only a time, and the third has a day/month/year date without seconds.
        String log = "12:00:01,123                     SQL_INJECTION [INFO] shop SourceCodeVulnerability [type=SQL_INJECTION, url=/a, score=9.0, sources={}]\n"
                + "12:00:02,000                               XSS [INFO] shop Attack [type=XSS, url=/b, paramValue=x, validation rule=null, actionTaken=BLOCK, sources={paramName=p}]\n"
                + "10/05/2024 12:00                           XSS [INFO] shop Attack [type=XSS, url=/c, paramValue=y, validation rule=null, actionTaken=BLOCK, sources={paramName=p}]\n";
        // The BufferedReader overload of parse lets the log come from an in-memory string.
        Vulnerabilities v = new HdivLogReader().parse(new BufferedReader(new StringReader(log)));

        // the vulnerability without a hash is dropped, the rest is still read
        assertTrue(v.getVulnerabilities().isEmpty());
        // Two attacks remain: the one with only a time and the one with the unrecognised date.
        assertEquals(2, v.getAttacks().size());
        // A line that has only a time is dated on the current day, so the expected value is built
        // from today's date when the test runs.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(date(today + " 12:00:02"), v.getAttacks().get(0).getEventDate());
        // an unknown date layout leaves the date unset
        assertNull(v.getAttacks().get(1).getEventDate());
    }

    /** A line as the agent's log writes it: date, logger name right-aligned to 33, level, app, record. */
    private static String line(String logger, Object record) {
        // %33s right-aligns the logger name in 33 characters, and %n ends each line, so several
        // calls can be joined into one log text.
        return String.format("2024-05-10 12:00:01,123 %33s [INFO] shop %s%n", logger, record);
    }

    @Test
    void readsBackWhatTheAgentRecordsWrite() throws Exception {
        // The URL holds a comma and a space, and there are two sources, so the read-back has to
        // cope with separators inside field values.
        SourceCodeVulnerability vulnerability = new SourceCodeVulnerability(VulnerabilityType.XSS, "/a?q=x, y", "<b>", "com.acme.View", 7,
                6.1, 99L, Arrays.asList(new org.velriren.ee.commons.threat.VulnerabilitySource(VulnerabilityOrigin.REQUEST,
                        VulnerabilityOriginType.PARAMETER, "p", "<b>"), new org.velriren.ee.commons.threat.VulnerabilitySource(
                                VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.HEADER, "Referer", "http://e")), null);
        // Several constructor slots are null, so the round trip also covers fields that were never
        // set.
        AttackLog attack = new AttackLog(new Date(), "XSS", "/a", "<b>", null, null, null, "xss-rule", 99L,
                Collections.singletonList(new AttackLogSource(VulnerabilityOriginType.PARAMETER, "p", "<b>")));
        // The action taken is set after construction and is read back as the text BLOCK.
        attack.setActionTaken(AttackLog.ActionTaken.BLOCK);
        VulnerableDependency vulnerable = new VulnerableDependency("CVE-2022-42889", "Text4Shell, RCE", null, null, "commons-text-1.9.jar", 9.8,
                161803L);
        org.velriren.ee.commons.threat.Dependency library = new org.velriren.ee.commons.threat.Dependency();
        library.setFileName("commons-text-1.9.jar");
        library.setGroupId("org.apache.commons");
        library.setArtifactId("commons-text");
        library.setVersion("1.9");
        library.setDescription("Apache Commons Text");
        Evidence evidence = new Evidence();
        evidence.setName("version");
        evidence.setSource("pom");
        evidence.setValue("1.9");
        evidence.setConfidence(Confidence.HIGH);
        // These additions give the written record one version evidence entry, one weighting word
        // and one identifier, all of which must survive the round trip.
        library.getVersionEvidence().getEvidence().add(evidence);
        library.getVersionEvidence().getWeighting().add("1.9");
        Identifier identifier = new Identifier("maven", "org.apache.commons:commons-text:1.9", "https://e/a");
        identifier.setConfidence(Confidence.HIGHEST);
        library.getIdentifiers().add(identifier);

        // Each record goes on its own line in the agent's layout, and all four lines reach the
        // reader as one string.
        Vulnerabilities v = new HdivLogReader().parse(new BufferedReader(new StringReader(line("XSS", vulnerability) + line("XSS", attack)
                + line("DEPENDENCY", vulnerable) + line("DEPENDENCY", library))));

        // The read vulnerability is turned back into a SourceCodeVulnerability and compared with
        // contentEquals, so every field written has to come back.
        assertTrue(vulnerability.contentEquals(SourceCodeVulnerability.create(v.getVulnerabilities().get(0))));
        Vulnerabilities.Attack readAttack = v.getAttacks().get(0);
        assertEquals(Arrays.asList("XSS", "/a", "<b>", "xss-rule", "BLOCK", "p", "<b>"), Arrays.asList(readAttack.getType(), readAttack.getUrl(),
                readAttack.getParamValue(), readAttack.getValidationRule(), readAttack.getActionTaken(),
                readAttack.getSources().get(0).getParamName(), readAttack.getSources().get(0).getParamValue()));
        assertEquals(Long.valueOf(99L), readAttack.getVulnerabilityHash());
        Dependency dependency = v.getDependencies().get(0);
        // A new VulnerableDependency is built from the fields read, with the same null slots as
        // the original, and its toString text is compared with the original's.
        assertEquals(vulnerable.toString(), new VulnerableDependency(dependency.getCveNumber(), dependency.getDescription(), null, null,
                dependency.getDependency(), dependency.getScore(), dependency.getHash()).toString());
        // The detailed dependency must read back to the same toString text, including its evidence
        // and identifier.
        assertEquals(library.toString(), v.getODependencies().get("shop").get(0).toString());
    }
}
