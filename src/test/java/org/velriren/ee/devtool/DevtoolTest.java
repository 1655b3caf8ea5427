/*
 * Checks the HTML the devtool produces: the toolbar built from recorded request data,
 * vulnerability detail pages, the attack-blocked page and the captcha page. requestData builds one
 * request with a known mix of findings, so each toolbar variant can be compared against exact
 * counts, durations, escaping and links. The full bar, the partial bar and data without a URI each
 * include or leave out different sections. The captcha check feeds a fake request through a
 * dynamic proxy and decodes the embedded images.
 */
package org.velriren.ee.devtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.app.model.ValidationInfo;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.SQLQuery;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.commons.threat.VulnerabilitySource;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.commons.threat.VulnerableDependency;

import com.prirarex.vulnchecker.report.ReportProductLicense;

class DevtoolTest {

    static SourceCodeVulnerability sqlInjection() {
        // An SQL injection finding with the tainted span "x" in its value, id 77, one request
        // source (parameter q, value "<x>") and one database source, plus a JSON trace that
        // contains an escaped quote.
        return new SourceCodeVulnerability(VulnerabilityType.SQL_INJECTION, "/app/find", "select :+-x-+:",
                "com.shop.Find", 42, 9.1, 77L, Arrays.asList(
                        new VulnerabilitySource(VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.PARAMETER, "q", "<x>"),
                        new VulnerabilitySource(VulnerabilityOrigin.DATABASE, null, "NAME", null)),
                "{\"step\":\"a\\\"b\"}");
    }

    static DevtoolData requestData(String uri) {
        // One POST that lasted 250 ms (dates 1000 to 1250) with status 500, two vulnerabilities,
        // one attack, one 1500 ms query, partial validation on parameter q and one vulnerable
        // dependency.
        DevtoolData data = new DevtoolData();
        data.setUri(uri);
        data.setMethod("POST");
        data.setInitialRequestDate(new Date(1000));
        data.setEndRequestDate(new Date(1250));
        data.setStatusCode(500);
        data.addVulnerability(sqlInjection());
        data.addVulnerability(new SourceCodeVulnerability(VulnerabilityType.XSS, "/app/find", "<b>", null, 0, 5.0, 78L,
                Collections.<VulnerabilitySource>emptyList(), null));
        data.addAttackLog(new AttackLog(new Date(), "CMD_INJECTION", "/app/run", "p", "ls;id", "ls;id",
                VulnerabilityOriginType.PARAMETER, "127.0.0.1", null, null, "rule", 5L));
        SQLQuery query = new SQLQuery("select * from users where id = ?", "SELECT", 1500, false);
        query.setClassName("com.shop.Dao");
        query.setLineNumber(12);
        data.addQueries(query);
        ValidationInfo params = new ValidationInfo(ValidationInfo.InfoType.PARAMS);
        params.getDetails().put("q", new ValidationInfo.FieldDetails("q", new String[] { "<x>" }, false, true,
                ValidationInfo.ValidationType.PARTIAL, "[a, b]"));
        data.addValidationInfo(params);
        data.addVulnerableDependency(new VulnerableDependency("CVE-2020-1", "Remote code <execution>", null, null,
                "lib-a.jar", 9.8, 99L));
        return data;
    }

    private static DevTool.Configuration.DevtoolConfigurationBuilder builder(DevtoolData... data) {
        // The data is copied into a modifiable ArrayList, and the context path /app prefixes every
        // generated link.
        return DevTool.Configuration.builder().devtoolData(new ArrayList<>(Arrays.asList(data))).contextPath("/app")
                .productLicense(new ReportProductLicense());
    }

    @Test
    void toolbarShowsTheRequestDataInEveryForm() {
        String full = new Devtool(builder(requestData("/app/find")).fullBar(true).build()).generateToolbar();
        // Any template that failed to load would show up as "Cannot read file" in the output.
        assertFalse(full.contains("Cannot read file"), full);
        assertTrue(full.contains("/app/hdiv-devtool/static/js/hdiv-toolbar.js"), full);
        assertTrue(full.contains("SQL Injection") && full.contains("Cross-site Scripting"), full);
        // The tainted span is shown highlighted in bold, while the source value "<x>" is
        // HTML-escaped.
        assertTrue(full.contains("Value: select <b>x</b>") && full.contains("value: &lt;x&gt;"), full);
        assertTrue(full.contains("Vulnerabilities (2)") && full.contains("Attacks (1)"), full);
        // The hide link is built from the vulnerability type and its id, 77.
        assertTrue(full.contains("control/analyzers/hide/SQL_INJECTION/77"), full);
        assertTrue(full.contains("CVE-2020-1") && full.contains("Remote code &lt;execution&gt;"), full);
        // "1500 ms" is the query time; "250 ms" is the gap between the request's start and end
        // dates.
        assertTrue(full.contains("SQL queries (1, 1500 ms)") && full.contains("HTTP calls (1, 250 ms)"), full);
        assertTrue(full.contains("hdiv-toolbar-status-red\">500"), full);
        // A partial validation result marks parameter q in orange.
        assertTrue(full.contains("Parameters:") && full.contains("<span class=\"hdiv-toolbar-status hdiv-toolbar-status-orange\"><u>q</u>"),
                full);

        // Without fullBar the script link is left out, but the counts are still shown.
        String partial = new Devtool(builder(requestData("/app/find")).build()).generateToolbar();
        assertFalse(partial.contains("hdiv-toolbar.js"), partial);
        assertTrue(partial.contains("Vulnerabilities (2)"), partial);

        // data read from the agent log has no URI: no HTTP call and no query section
        String page = new Devtool(builder(requestData(null)).fullBar(true).build()).generateToolbar();
        assertTrue(page.contains("Data from the agent log"), page);
        // With a null URI, the request line, the HTTP calls section and the SQL queries section
        // are all omitted.
        assertFalse(page.contains("HTTP calls (") || page.contains("SQL queries ("), page);
    }

    @Test
    void detailPagesShowTheRecordedJson() {
        DevToolImpl devTool = new DevToolImpl();
        SourceCodeVulnerability vulnerability = sqlInjection();
        // The JSON trace is embedded as a JavaScript string literal, so each quote and backslash
        // gets one more level of escaping.
        String details = devTool.generateDetails(vulnerability, vulnerability.getId());
        assertTrue(details.contains("var s = \"{\\\"step\\\":\\\"a\\\\\\\"b\\\"}\""), details);
        // When HTTP call logging is off, the HTTP details page holds only the hint to turn it on.
        assertTrue(devTool.generateHttpDetails(vulnerability, vulnerability.getId()).startsWith("Activate LOG_HTTP_CALLS"));
    }

    @Test
    void attackAndCaptchaPages() {
        DevToolImpl devTool = new DevToolImpl();
        // The blocked page offers both a history-back link and a link to the context root.
        String attack = devTool.generateAttackPage("/app");
        assertTrue(attack.contains("<h1>Attack Blocked</h1>") && attack.contains("history.go(-1)")
                && attack.contains("href=\"/app/\""), attack);

        // The current try counter is sent Base64-encoded as "2"; the page must carry the next
        // value, "3", in its form.
        final Map<String, String[]> params = Collections.singletonMap(DevToolImpl.CAPTCHA_TRY_PARAM,
                new String[] { Base64.getEncoder().encodeToString("2".getBytes(StandardCharsets.UTF_8)) });
        // The proxy answers only getParameterMap, and every other request method returns null.
        HttpRequest request = (HttpRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpRequest.class },
                (proxy, method, args) -> method.getName().equals("getParameterMap") ? params : null);
        String captcha = devTool.generateAttackCaptchaPage(request);
        Matcher images = Pattern.compile("src=\"data:image/png;base64,([A-Za-z0-9+/=]+)\"").matcher(captcha);
        int count = 0;
        while (images.find()) {
            // Each embedded image must decode to more than 100 bytes, so an empty or placeholder
            // image fails.
            assertTrue(Base64.getDecoder().decode(images.group(1)).length > 100);
            count++;
        }
        // Exactly two captcha images must be present.
        assertEquals(2, count, captcha);
        assertTrue(captcha.contains("name=\"hdivCaptcha\""), captcha);
        assertTrue(captcha.contains("value=\"" + Base64.getEncoder().encodeToString("3".getBytes(StandardCharsets.UTF_8)) + "\""),
                captcha);
    }
}
