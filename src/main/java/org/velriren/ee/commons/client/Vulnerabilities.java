/*
 * Gathers what one report holds: attacks, vulnerabilities, vulnerable dependencies (CVE records of
 * the client package) and, per application, the libraries the agent found (threat package
 * Dependency). The lists are package-private and mutable, so package code fills them directly and
 * the getters return the live collections. toString renders everything as titled, indented blocks.
 * Attack and AttackSource are immutable except for Attack's event date, which is set after
 * construction.
 */
package org.velriren.ee.commons.client;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.threat.Dependency;

/**
 * Report of an application's attacks, source code vulnerabilities and vulnerable dependencies,
 * as read from the agent log or from the console.
 */
public class Vulnerabilities {

    final List<Attack> attacks = new ArrayList<>();

    final List<Vulnerability> vulnerabilities = new ArrayList<>();

    /**
     * Fully qualified because the threat package Dependency imported above is the type used in
     * odependencies.
     */
    final List<org.velriren.ee.commons.client.Dependency> dependencies = new ArrayList<>();

    /**
     * Artifacts found by the agent (CDependency records), grouped by application name.
     */
    private final Map<String, List<Dependency>> odependencies = new HashMap<>();

    public List<Attack> getAttacks() {
        return attacks;
    }

    public List<Vulnerability> getVulnerabilities() {
        return vulnerabilities;
    }

    public List<org.velriren.ee.commons.client.Dependency> getDependencies() {
        return dependencies;
    }

    /**
     * Returns the live map, so callers can add libraries through it.
     */
    public Map<String, List<Dependency>> getODependencies() {
        return odependencies;
    }

    /**
     * One entry a line, grouped by kind.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        append(sb, "Attacks", attacks);
        append(sb, "Vulnerabilities", vulnerabilities);
        append(sb, "Vulnerable dependencies", dependencies);
        // Order of applications follows the HashMap, so it is not stable between runs.
        for (Map.Entry<String, List<Dependency>> entry : odependencies.entrySet()) {
            append(sb, "Libraries of " + entry.getKey(), entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Writes a title with a count, then one indented line per item: two attacks give "Attacks
     * (2):" followed by two lines starting with two spaces. An empty list gives just "(0):".
     */
    private static void append(StringBuilder sb, String title, List<?> items) {
        sb.append(title).append(" (").append(items.size()).append("):\n");
        for (Object item : items) {
            sb.append("  ").append(item).append('\n');
        }
    }

    /**
     * One input of an attack: its parameter name and original value.
     */
    public static class AttackSource {

        private final String paramName;

        private final String paramValue;

        public AttackSource(String paramName, String paramValue) {
            this.paramName = paramName;
            this.paramValue = paramValue;
        }

        public String getParamName() {
            return paramName;
        }

        public String getParamValue() {
            return paramValue;
        }

        @Override
        public String toString() {
            return "AttackSource [paramName=" + paramName + ", paramValue=" + paramValue + "]";
        }
    }

    /**
     * An attack as logged by the agent.
     */
    public static class Attack {

        private final String appName;

        private final String type;

        private final String url;

        private final String paramValue;

        private final String validationRule;

        private final String actionTaken;

        private final double score;

        /**
         * Boxed, so it may be null when no hash is known.
         */
        private final Long vulnerabilityHash;

        /**
         * Stored as given, not copied.
         */
        private final List<AttackSource> sources;

        /**
         * Null until setEventDate is called; the only field of Attack that can change.
         */
        private Date eventDate;

        public Attack(String appName, String type, String url, String paramValue, String validationRule, String actionTaken, double score,
                Long vulnerabilityHash, List<AttackSource> sources) {
            this.appName = appName;
            this.type = type;
            this.url = url;
            this.paramValue = paramValue;
            this.validationRule = validationRule;
            this.actionTaken = actionTaken;
            this.score = score;
            this.vulnerabilityHash = vulnerabilityHash;
            this.sources = sources;
        }

        public String getAppName() {
            return appName;
        }

        public String getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public String getParamValue() {
            return paramValue;
        }

        public String getValidationRule() {
            return validationRule;
        }

        public String getActionTaken() {
            return actionTaken;
        }

        public double getScore() {
            return score;
        }

        public Long getVulnerabilityHash() {
            return vulnerabilityHash;
        }

        public List<AttackSource> getSources() {
            return sources;
        }

        public Date getEventDate() {
            return eventDate;
        }

        public void setEventDate(Date eventDate) {
            this.eventDate = eventDate;
        }

        @Override
        public String toString() {
            return "Attack [appName=" + appName + ", eventDate=" + eventDate + ", type=" + type + ", url=" + url + ", paramValue=" + paramValue
                    + ", validationRule=" + validationRule + ", actionTaken=" + actionTaken + ", score=" + score + ", vulnerabilityHash="
                    + vulnerabilityHash + ", sources=" + sources + "]";
        }
    }
}
