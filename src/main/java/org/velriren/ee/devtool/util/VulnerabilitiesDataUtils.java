/*
 * Builds the data that the devtool page and the HTML report render: license-driven flags, counts
 * from the current application, and a JSON summary of vulnerabilities, attacks and vulnerable
 * dependencies. getSummaryVulnerabilitiesJson returns a JSON string it is given unchanged;
 * otherwise it gets DevtoolData once, either from the configuration or by parsing the agent log
 * file, and passes it to getVulnerabilities, getAttacks and getDependencies. Each of these merges
 * the entries and hands them to a prepare method that turns every item, or every CVE group, into a
 * map of template fields. Each prepare result holds a count under "num", a status ("green" when
 * empty, otherwise the severity of the highest score) and, when not empty, a "list". The assembled
 * map is serialized with Jackson.
 */
package org.velriren.ee.devtool.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import org.velriren.ee.commons.HtmlUtils;
import org.velriren.ee.commons.IDEUtils;
import org.velriren.ee.commons.VulnerabilityUtils;
import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.HdivLogReader;
import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.app.model.AttackLogSource;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.client.Vulnerabilities;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.config.main.MainConfig;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.commons.threat.VulnerabilitySource;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.commons.threat.VulnerableDependency;
import org.velriren.ee.devtool.DevtoolUtils;
import org.velriren.ee.license.LicensedFeatures;
import org.velriren.ee.license.ProductLicense;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VulnerabilitiesDataUtils {

    private static final String GREEN = "green";
    private static final String STATUS = "status";
    private static final String SUMMARY_VULNERABILITIES = "summaryVulnerabilities";
    private static final String VALUE = "value";
    private static final String SEVERITY = "severity";
    private static final String LABEL = "label";

    /**
     * Public alias holding the same string as SUMMARY_VULNERABILITIES, the key under which the
     * summary JSON is read and stored.
     */
    public static final String SUMMARY_VULNERABILITIES_JSON_TEST = SUMMARY_VULNERABILITIES;

    // General Logger
    static final Logger logger = LoggerFactory.getLogger("VulnerabilitiesDataUtils");

    /**
     * @param configuration DevTool's configuration
     * @param json map that may hold the Summary Vulnerabilities JSON string
     * @return a Map with all data needed to display devtool's vulnerabilities
     */
    public static Map<String, Object> getVulnerabilitiesMap(final DevTool.Configuration configuration, Map<String,String> json, final IDEUtils.IDE ide) {
        Map<String, Object> root = new HashMap<>();

        ProductLicense.LicenseStatus detectionStatus = configuration.getDetectionStatus();
        ProductLicense.LicenseStatus protectionStatus = configuration.getProtectionStatus();
        // Passed down to prepareAttacks, where it decides from the start whether rule names are
        // shown.
        boolean hasAdvancedInfo = MainConfig.getProductLicense().hasFeature(LicensedFeatures.ADVANCED_AGENT_CONFIG);

        // Detection counts only when ENABLED, while protection counts for any status other than
        // DISABLED; dependencies also need the configuration flag. getSummaryVulnerabilitiesJson
        // gates its sections with the same three conditions.
        root.put("detection", detectionStatus == ProductLicense.LicenseStatus.ENABLED);
        root.put("protection", protectionStatus != ProductLicense.LicenseStatus.DISABLED);
        root.put("dependenciesAvailable", configuration.dependencies && detectionStatus == ProductLicense.LicenseStatus.ENABLED);
        Application app=ContextHolder.getApplication();
        // Without an application the vulnerability and attack counts fall back to 0, but the
        // vulnerable library count falls back to null.
        root.put("numVulnerabilities", app!=null?app.getNumTotalVulnerabilities():0);
        root.put("numAttacks", app!=null?app.getNumTotalAttacks():0);
        root.put("numVulnerableLibraries", app!=null?app.getNumTotalVulnerableLibraries():null);
        root.put("areVulnerabilitiesTraceables", areVulnerabilitiesTraceables());
        root.put("devtool_url", "/"+configuration.appName+"/hdiv-devtool");
        // The summary is added only when the map holds the key. Because the value passed on is
        // non-null, getSummaryVulnerabilitiesJson returns it unchanged, so this path never reads
        // the log.
        if(json!=null && json.get(SUMMARY_VULNERABILITIES)!=null){
            root.put(SUMMARY_VULNERABILITIES, getSummaryVulnerabilitiesJson(configuration, ide, json.get(SUMMARY_VULNERABILITIES), hasAdvancedInfo));
        }

        return root;
    }




    /**
     * Prepare dependencies to send info to the html template
     */
    private static Map<String, Object> prepareDependencies(Map<String, List<VulnerableDependency>> dependencies, final DevTool.Configuration configuration) {

        Map<String, Object> map = new HashMap<>();
        // This counts CVE groups, not dependency entries: three libraries that share one CVE give
        // 1.
        map.put("num", dependencies.size());

        if (dependencies.size() == 0) {
            map.put(STATUS, GREEN);
        } else {

            double maxSeverity = 0.0;

            List<Map<String, Object>> vulnerabilities = new ArrayList<>();
            for (List<VulnerableDependency> v : dependencies.values()) {

                Map<String, Object> vulnerabilityDetail = new HashMap<>();

                // getDependencies creates a group only when it adds the group's first entry, so
                // every list has at least one element. The first entry's score, hash, description
                // and CVE stand for the whole group.
                VulnerableDependency vulnerability = v.get(0);
                maxSeverity = Math.max(maxSeverity, vulnerability.getCvssScore());

                // For example, a score of 7.5 gives the dependency display name followed by
                // ":7.5".
                vulnerabilityDetail.put("type", VulnerabilityType.DEPENDENCY.getDisplayName() + ":"
                        + vulnerability.getCvssScore());
                vulnerabilityDetail.put("hash", vulnerability.getHash());
                vulnerabilityDetail.put(SEVERITY, DevtoolUtils.getSeverity(vulnerability.getCvssScore()));
                // "Value: " is added before wrapping, so the first line's 80-column limit includes
                // it. The 7 characters are then cut off, leaving the escaped, <br>-broken
                // description.
                vulnerabilityDetail.put(VALUE, WordUtils.wrap("Value: " + HtmlUtils.htmlEscape(vulnerability.getDescription()), 80, "<br>", false)
                        .substring("Value: ".length()));
                vulnerabilityDetail.put("cve", vulnerability.getCveNumber());
                vulnerabilityDetail.put("score", vulnerability.getCvssScore());
                // When the group holds several dependencies, the TreeSet removes duplicates and
                // sorts the names before they are joined; for example "b", "a", "a" becomes "a,
                // b".
                if (v.size() == 1) {
                    vulnerabilityDetail.put("dependency", v.get(0).getDependency());
                } else {
                    Set<String> depNames = new TreeSet<>();
                    for (VulnerableDependency vulnerableDependency : v) {
                        depNames.add(vulnerableDependency.getDependency());
                    }
                    StringBuilder sb = new StringBuilder();
                    for (String depName : depNames) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(depName);
                    }
                    vulnerabilityDetail.put("dependency", sb.toString());
                }

                // Exactly one of the two flags is set, so the template can test for the key's
                // presence.
                if (configuration.hideHashPopup) {
                    vulnerabilityDetail.put("hashPopup", true);
                } else {
                    vulnerabilityDetail.put("hashInline", true);
                }

                vulnerabilities.add(vulnerabilityDetail);
            }

            map.put("list", vulnerabilities);
            // The status is the severity of the highest CVSS score over all groups.
            map.put(STATUS, DevtoolUtils.getSeverity(maxSeverity));
        }

        return map;
    }

    /**
     * Prepare vulnerability log to send info to the html template
     */
    private static Map<String, Object> prepareVulnerabilities(List<SourceCodeVulnerability> vulnerabilities, final DevTool.Configuration configuration, final IDEUtils.IDE ide) {

        Map<String, Object> map = new HashMap<>();
        map.put("num", vulnerabilities.size());

        if (vulnerabilities.isEmpty()) {
            map.put(STATUS, GREEN);
        } else {

            double maxSeverity = 0.0;
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = 0; i < vulnerabilities.size(); i++) {

                Map<String, Object> vulnerabilityDetail = new HashMap<>();
                SourceCodeVulnerability vulnerability = vulnerabilities.get(i);
                // Tracks the highest score so that the section status reflects the worst finding.
                maxSeverity = Math.max(maxSeverity, vulnerability.getScore());

                vulnerabilityDetail.put("id", vulnerability.getId().toString());
                vulnerabilityDetail.put("hash", Long.toString(vulnerability.getHash()));
                vulnerabilityDetail.put("name", vulnerability.getType().getDisplayName());
                vulnerabilityDetail.put("type", vulnerability.getType().toString());
                vulnerabilityDetail.put("score", Double.toString(vulnerability.getScore()));
                vulnerabilityDetail.put(SEVERITY, DevtoolUtils.getSeverity(vulnerability.getScore()));
                // The "value" key is omitted when no tainted value exists; otherwise the value is
                // wrapped by DevtoolUtils.strong.
                String tainted = vulnerability.getTaintedValue();
                if (tainted != null) {
                    vulnerabilityDetail.put(VALUE, DevtoolUtils.strong(tainted));
                }
                if (vulnerability.getUrl() != null) {
                    vulnerabilityDetail.put("uri", HtmlUtils.htmlEscape(vulnerability.getUrl()));
                } else { // If uri is null it should be included anyway in order to print the info properly in the html
                    // page
                    vulnerabilityDetail.put("uri", "-");
                }

                // Sources
                List<Map<String, Object>> sources = new ArrayList<>(vulnerability.getSources().size());
                // The list is put into the detail map before it is filled; later additions still
                // show because the map holds the same list instance.
                vulnerabilityDetail.put("sources", sources);
                for(VulnerabilitySource source:vulnerability.getSources()) {
                    Map<String, Object> vulSrc = new HashMap<>();
                    sources.add(vulSrc);
                    vulSrc.put("origin", source.getOrigin().name());
                    // "param" and "label" appear only when a parameter name exists. The DATABASE
                    // origin always gets the fixed "Column Label"; other origins get the label
                    // derived from the parameter type.
                    if(source.getHttpParameterName()!=null) {
                        vulSrc.put("param", HtmlUtils.htmlEscape(source.getHttpParameterName()));
                        if(source.getOrigin() == VulnerabilityOrigin.DATABASE){
                            vulSrc.put(LABEL, "Column Label");
                        }else{
                            String label= VulnerabilityOriginType.toString(source.getParamType());
                            vulSrc.put(LABEL, label);
                        }
                    }
                    String originalValue = source.getHttpOriginalValue();
                    if (originalValue != null) {
                        vulSrc.put("ovalue", HtmlUtils.htmlEscape(originalValue));
                    }
                }

                if (configuration.hideHashPopup) {
                    vulnerabilityDetail.put("hashPopup", true);
                } else {
                    vulnerabilityDetail.put("hashInline", true);
                }

                // A negative line number shows with "~" in place of the minus sign, so -1 appears
                // as "~1".
                vulnerabilityDetail.put("line", Integer.toString(vulnerability.getLineNumber()).replace("-", "~"));

                // Class, origin and IDE flags appear only when the class is known. At most one IDE
                // flag is true, and none is when the IDE is NONE.
                if (vulnerability.getClassName() != null) {

                    vulnerabilityDetail.put("class", vulnerability.getClassName());

                    vulnerabilityDetail.put("where", VulnerabilityUtils.getVunerabilityOriginType(vulnerability.getClassName(),
                            VulnerabilityType.Platform.getPlatform().name()));

                    vulnerabilityDetail.put("eclipse", ide.equals(IDEUtils.IDE.ECLIPSE));
                    vulnerabilityDetail.put("idea", ide.equals(IDEUtils.IDE.IDEA));
                    vulnerabilityDetail.put("visualstudio", ide.equals(IDEUtils.IDE.VISUALSTUDIO));
                }

                // A non-null details list sets "details". An empty one also sets
                // "details_disabled". A null list sets neither key; the HTTP details below follow
                // the same rule.
                if (vulnerability.getDetails() != null) {
                    if(vulnerability.getDetails().isEmpty()){
                        vulnerabilityDetail.put("details_disabled", true);
                    }
                    vulnerabilityDetail.put("details", true);
                }
                if (vulnerability.getHttpDetails() != null) {
                    if(vulnerability.getHttpDetails().isEmpty()){
                        vulnerabilityDetail.put("httpdetails_disabled", true);
                    }
                    vulnerabilityDetail.put("httpdetails", true);
                }

                list.add(vulnerabilityDetail);
            }

            map.put("list", list);
            map.put(STATUS, DevtoolUtils.getSeverity(maxSeverity));
        }

        return map;
    }

    /**
     * Prepare attack log to send info to the html template
     */
    private static Map<String, Object> prepareAttacks(List<AttackLog> attacks, boolean hasAdvancedInfo) {

        Map<String, Object> map = new HashMap<>();
        map.put("num", attacks.size());

        if (attacks.isEmpty()) {
            map.put(STATUS, GREEN);
        } else {

            double maxSeverity = 0.0;

            // It starts as the license flag and is declared outside the loop, so once any attack
            // sets it to true it stays true for every attack after it.
            boolean showAttacks = false || hasAdvancedInfo;

            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = 0; i < attacks.size(); i++) {

                AttackLog attack = attacks.get(i);

                Map<String, Object> vulnerabilityDetail = new HashMap<>();
                String ruleName = attack.getValidationRuleName();
                // A single rule, or no rule at all, scores the default 10.0; only multi-rule names
                // are scored from their parts.
                double score = 10.0;
                List<String> parsedRules = new ArrayList<>();
                // Each part separated by "@@@" has the form "name [score]". The number between the
                // last '[' and the last ']' is added to the total, and the character just before
                // '[' is dropped from the name. For example, "a [3.0]@@@__b [5.5]" gives a score
                // of 8.5 and the rules [a, b]. A part without brackets is skipped, and a score
                // that cannot be parsed is printed and left out while its name is still kept.
                if (ruleName != null && ruleName.contains("@@@")) {
                    // Multiple rules. The final score = sumatory of each rule score
                    String[] rules = ruleName.split("@@@");
                    score = 0.0;
                    for (String string : rules) {
                        int start = string.lastIndexOf('[');
                        int end = string.lastIndexOf(']');
                        if (start != -1 && end != -1) {
                            try {
                                score += Double.parseDouble(string.substring(start + 1, end));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String singleRuleName = string.substring(0, start - 1);
                            // Names marked with "__" have every "__" removed and do not turn on
                            // rule display; any unmarked name does.
                            if (singleRuleName.startsWith("__")) {
                                parsedRules.add(singleRuleName.replace("__", ""));
                            } else {
                                parsedRules.add(singleRuleName);
                                showAttacks = true;
                            }
                        }
                    }
                } else if (ruleName != null) {
                    parsedRules.add(ruleName);
                }

                maxSeverity = Math.max(maxSeverity, score);

                vulnerabilityDetail.put("id", attack.getId());
                // The displayed score is capped: 8.5 + 4.0 = 12.5 shows as ":10.0+", while
                // maxSeverity keeps the real 12.5.
                String scoreData = ":" + (score > 10.0 ? "10.0+" : Double.toString(score));
                try {
                    // If the attack type names a known VulnerabilityType, its display name is used
                    // and "fix" is set. Any exception, including one from a null type, falls back
                    // to the raw type text without "fix".
                    VulnerabilityType type = VulnerabilityType.valueOf(attack.getAttackType());
                    vulnerabilityDetail.put("type", type.toString() + scoreData);
                    vulnerabilityDetail.put("name", type.getDisplayName() + scoreData);
                    vulnerabilityDetail.put("fix", true);
                } catch (Exception e) {
                    vulnerabilityDetail.put("type", attack.getAttackType() + scoreData);
                    vulnerabilityDetail.put("name", attack.getAttackType() + scoreData);
                }

                vulnerabilityDetail.put(SEVERITY, DevtoolUtils.getAttackSeverity(score));
                // Scores below 7.0 are recommended for NOTIFY, others for BLOCK. Any taken action
                // other than NOTIFY shows as BLOCK.
                vulnerabilityDetail.put("recommendedAction", score < 7.0 ? "NOTIFY" : "BLOCK");
                vulnerabilityDetail.put("takenAction", attack.getActionTaken() == AttackLog.ActionTaken.NOTIFY ? "NOTIFY" : "BLOCK");

                if (attack.getParamValue() != null) {
                    vulnerabilityDetail.put(VALUE, DevtoolUtils.strong(attack.getParamValue()));
                }

                if (showAttacks && !parsedRules.isEmpty()) {
                    // List.toString renders the names as "[a, b]".
                    vulnerabilityDetail.put("rules", parsedRules.toString());
                }

                if (attack.getHttpDetails() != null) {
                        if(attack.getHttpDetails().isEmpty()){
                            vulnerabilityDetail.put("httpdetails_disabled", true);
                        }
                        vulnerabilityDetail.put("httpdetails", true);
                 }

                if (attack.getUrl() != null) {
                    vulnerabilityDetail.put("uri", HtmlUtils.htmlEscape(attack.getUrl()));
                } else { // If uri is null it should be included anyway in order to
                         // print the info properly in the html page
                    vulnerabilityDetail.put("uri", "-");
                }

                // Sources
                List<Map<String, Object>> sources = new ArrayList<>(attack.getSources().size());
                vulnerabilityDetail.put("sources", sources);
                for(AttackLogSource source: attack.getSources()){
                    Map<String, Object> attSource = new HashMap<>();
                    sources.add(attSource);
                    // An empty parameter name is treated like a missing one, so no "param" or
                    // "label" is added.
                    if(source.getParamName() != null && source.getParamName().length()>0){
                        attSource.put("param", HtmlUtils.htmlEscape(source.getParamName()));
                        attSource.put(LABEL, VulnerabilityOriginType.toString(source.getParamType()));
                    }
                    if (source.getOriginalParamValue() != null) {
                        attSource.put("originalValue", HtmlUtils.htmlEscape(source.getOriginalParamValue()));
                    }
                }

                list.add(vulnerabilityDetail);
            }

            map.put("list", list);
            // Attacks use getAttackSeverity for both item and section status, unlike the other two
            // sections.
            map.put(STATUS, DevtoolUtils.getAttackSeverity(maxSeverity));
        }

        return map;
    }

    /**
     * Lower Level values are more verbose, so this is true for FINE, FINER, FINEST and ALL. An
     * unrecognized level name makes Level.parse throw IllegalArgumentException.
     */
    public static boolean areVulnerabilitiesTraceables() {
        Level level = Level.parse(ConfigProperty.TRACE_FILE_LEVEL.getValue());
        return level.intValue() <= Level.FINE.intValue();
    }

    /**
     * A non-null json is returned untouched. Otherwise the summary is built, and null is returned
     * only when serialization fails.
     */
    public static String getSummaryVulnerabilitiesJson(final DevTool.Configuration configuration, final IDEUtils.IDE ide, final String json,
                                                       final boolean hasAdvancedInfo) {

        if(json!=null){
            return json;

        }else {
            Map<String, Object> map = new HashMap<>();
            ProductLicense.LicenseStatus detectionStatus = configuration.getDetectionStatus();
            ProductLicense.LicenseStatus protectionStatus = configuration.getProtectionStatus();

            // The log is parsed once, and the same list feeds all three sections.
            List<DevtoolData> devToolData = parseVulnerabilitiesLog(configuration);

            if (detectionStatus == ProductLicense.LicenseStatus.ENABLED) {
                map.put("vulnerabilities", getVulnerabilities(configuration, devToolData, ide));
            }
            if (protectionStatus != ProductLicense.LicenseStatus.DISABLED) {
                map.put("attacks", getAttacks(devToolData, hasAdvancedInfo));
            }
            if (configuration.dependencies && detectionStatus == ProductLicense.LicenseStatus.ENABLED) {
                map.put("dependencies", getDependencies(configuration, devToolData));
            }

            // Each section value is a nested map of strings, numbers, booleans and lists, which
            // Jackson serializes as plain JSON objects.
            ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper.writeValueAsString(map);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * The loop guard makes a null devToolData yield an empty section with the green status.
     */
    private static Object getDependencies(final DevTool.Configuration configuration, List<DevtoolData> devToolData) {

        List<VulnerableDependency> dependencies = new ArrayList<>();
        for( int i=0; devToolData!=null && i <devToolData.size(); i++ ){
            dependencies.addAll(devToolData.get(i).getVulnerableDependencies());
        }
        // Entries are sorted before grouping; the LinkedHashMap then keeps the CVE groups in the
        // order of each CVE's first sorted entry.
        DevtoolUtils.sortVulnerableDependencies(dependencies);
        Map<String, List<VulnerableDependency>> list = new LinkedHashMap<>();
        for (VulnerableDependency d : dependencies) {
            List<VulnerableDependency> dep = list.get(d.getCveNumber());
            if (dep == null) {
                dep = new ArrayList<>();
                list.put(d.getCveNumber(), dep);
            }
            dep.add(d);
        }
        return prepareDependencies(list, configuration);
    }

    /**
     * Unlike the other two sections, attacks are not sorted and keep the order in which they
     * appear in the data.
     */
    private static Object getAttacks(List<DevtoolData> devToolData, boolean hasAdvancedInfo) {
        List<AttackLog> attacks = new ArrayList<>();
        for( int i=0; devToolData!=null && i <devToolData.size(); i++ ){
            attacks.addAll(devToolData.get(i).getAttackLogs());
        }
        return prepareAttacks(attacks, hasAdvancedInfo);
    }

    private static Object getVulnerabilities(final DevTool.Configuration configuration, List<DevtoolData> devToolData, final IDEUtils.IDE ide ) {

            List<SourceCodeVulnerability> vulnerabilityList = new ArrayList<>();
        for (DevtoolData anAggregatedLog : devToolData) {
            vulnerabilityList.addAll(anAggregatedLog.getVulnerabilities());
        }
        // Sorting happens on the merged list, so the order holds across all DevtoolData entries.
        DevtoolUtils.sortSourceCodeVulnerabilities(vulnerabilityList);
        return prepareVulnerabilities(vulnerabilityList, configuration, ide);

    }

    /**
     * Data already in the configuration takes precedence. Otherwise hdivAgentLog.hlg in the config
     * directory is parsed and converted for the configured application name. An IOException is
     * logged and yields an empty list, which gives empty sections.
     */
    public static List<DevtoolData> parseVulnerabilitiesLog(final DevTool.Configuration configuration) {
        if(configuration.devToolData==null){
            HdivLogReader reader = new HdivLogReader();
            // Try-with-resources closes the file reader whether parsing succeeds or fails.
            try (FileReader freader = new FileReader(ConfigProperty.fileOnConfigDir("hdivAgentLog.hlg"))) {
                Vulnerabilities vulnerabilities = reader.parse(new BufferedReader(freader));
                return DevtoolUtils.getTraceFileDevtoolData(vulnerabilities, configuration.appName);
            } catch (IOException e) {
                logger.error("Error processing hdivAgentLog", e);
                return Collections.emptyList();
            }
        }else{
            return configuration.devToolData;
        }
    }


    /**
     * Every flag is fixed to true regardless of license. Passing a null json forces the summary to
     * be rebuilt with IDE NONE, so no IDE flag is set, and with advanced info on, so rule names
     * show.
     */
    public static Map<String, Object> getVulnerabilitiesMapForHtmlReport(final DevTool.Configuration configuration) {
        Map<String, Object> root = new HashMap<>();


        root.put("detection", true);
        root.put("protection", true);
        root.put("dependenciesAvailable", true);
        root.put("areVulnerabilitiesTraceables", true);
        root.put(SUMMARY_VULNERABILITIES, getSummaryVulnerabilitiesJson(configuration, IDEUtils.IDE.NONE, null, true));
        // The counts come only from the first DevtoolData entry, so configuration.devToolData must
        // be non-null and non-empty here.
        root.put("numVulnerabilities", configuration.devToolData.get(0).getVulnerabilities().size());
        root.put("numAttacks", configuration.devToolData.get(0).getAttackLogs().size());
        root.put("numVulnerableLibraries", configuration.devToolData.get(0).getVulnerableDependencies().size());


        return root;
    }

}
