/*
 * Builds one finding of each kind (a code vulnerability, an attack and a vulnerable dependency)
 * and renders them with ReportUtils.getVulnerabilityReport. It then inspects the HTML that comes
 * back. The checks require that the report loaded every resource it needs. The three findings must
 * sit in the embedded JSON block, with markup in values escaped. The colour style sheet must be
 * inlined in a style element rather than a script element.
 */
package com.prirarex.vulnchecker.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.client.Dependency;
import org.velriren.ee.commons.client.Vulnerabilities;
import org.velriren.ee.commons.client.Vulnerability;
import org.velriren.ee.commons.client.VulnerabilitySource;

import com.prirarex.vulnchecker.beans.VulnerabilityInfoPack;

class ReportUtilsTest {

    @Test
    void reportIsSelfContainedAndHoldsEveryKind() {
        Vulnerabilities v = new Vulnerabilities();
        // The getters expose lists that accept add, so findings are put in place rather than
        // passed to a constructor; all three use the application name "shop".
        v.getVulnerabilities().add(new Vulnerability("shop", 1, 11L, "SQL_INJECTION", 9.0, "/shop/find", "x' or 1=1",
                "com.shop.Find", 7, Collections.singletonList(new VulnerabilitySource("REQUEST", "PARAMETER", "q", "x"))));
        v.getAttacks().add(new Vulnerabilities.Attack("shop", "XSS", "/shop/echo", "<script>", "rule", "BLOCK", 10.0, 12L,
                Collections.singletonList(new Vulnerabilities.AttackSource("msg", "<script>"))));
        v.getDependencies().add(new Dependency("shop", "CVE-2021-44228", "log4j-core-2.14.jar", "JNDI lookup", 10.0, 13L));

        String report = ReportUtils.getVulnerabilityReport(new VulnerabilityInfoPack(v));

        // The failure message shows at most the first 300 characters; Math.min keeps substring
        // from throwing when the report is shorter than that.
        assertFalse(report.contains("Cannot read file"), report.substring(0, Math.min(300, report.length())));
        // The lazy group with DOTALL stops at the first closing script tag and lets the JSON span
        // several lines; group 1 is the JSON text alone.
        Matcher data = Pattern.compile("<script type=\"application/json\" id=\"hdiv-summary-data\">(.*?)</script>",
                Pattern.DOTALL).matcher(report);
        assertTrue(data.find());
        // The attack value "<script>" must appear as &lt;script&gt; inside the JSON, so raw markup
        // in a finding cannot end the surrounding script element early.
        assertTrue(data.group(1).contains("\"type\":\"SQL_INJECTION\"") && data.group(1).contains("CVE-2021-44228")
                && data.group(1).contains("\"value\":\"&lt;script&gt;\""), data.group(1));
        assertTrue(report.contains("<style>/* Status and severity colours"));
        // no style sheet inlined as a script
        assertFalse(report.contains("<script>/* Status and severity colours"));
    }
}
