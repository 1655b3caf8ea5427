/*
 * Describes one exclusion rule and decides, through shouldFilter, whether a piece of evidence
 * falls under it. The setters record the criteria and raise the sticky taintedRequired and
 * urlRequired flags, so the taint-source and request checks run only when a related criterion was
 * set. shouldFilter combines the tainted-source, application, URL and method, and evidence-value
 * checks, then the hash and class name against the vulnerability. It compares that result with the
 * matches flag, so a rule can also be inverted. ActionType carries the rule's action with a
 * priority, and the nested Evidence interface is everything the rule reads.
 */
package org.velriren.ee.commons.analyzers;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.velriren.ee.commons.agent.services.dataflow.VulnerabilitySource;
import org.velriren.ee.commons.agent.services.dataflow.VulnerabilitySourceInfo;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.commons.threat.Vulnerability;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;

public class Exclusion {

    private String ruleName;
    private Set<String> methods;
    private VulnerabilityOrigin origin;
    private String appName;
    private String className;
    private Pattern url;
    private String multiUrlString;
    private MultiURL[] multiUrl;
    private Pattern inputName;
    private VulnerabilityOriginType inputType;
    private Pattern inputValue;
    private Pattern value;
    private Long hash;
    private ActionType actionType;
    private String httpMethod;
    /**
     * Compared with the combined result in shouldFilter: true means the rule applies when all
     * criteria hold, false means it applies when any of them fails.
     */
    private boolean matches = true;
    /**
     * Set once the HTTP method, url or multiUrl setter receives a value, and never cleared, so a
     * later null argument does not switch the request checks off.
     */
    private boolean urlRequired;
    /**
     * Set by the origin, input name, input type and input value setters, and likewise never
     * cleared.
     */
    private boolean taintedRequired;

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRuleName() {
        return ruleName;
    }

    /**
     * Splits on commas and upper-cases each entry without trimming, keeping the raw string for
     * getHttpMethod; a null argument throws at split, and an empty one leaves urlRequired
     * unchanged.
     */
    public void setHttpMethod(String method) {
        this.httpMethod = method;
        this.methods = new HashSet<String>();
        String[] methods = method.split(",");
        for (int i = 0; i < methods.length; i++) {
            this.methods.add(methods[i].toUpperCase());
        }
        urlRequired |= !method.isEmpty();
    }

    public void setOrigin(VulnerabilityOrigin origin) {
        this.origin = origin;
        taintedRequired |= origin != null;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setUrl(Pattern url) {
        this.url = url;
        urlRequired |= url != null;
    }

    /**
     * Parses a comma-separated list in which each trimmed entry may start with GET: or POST:, in
     * any case, to restrict it to that method; the rest is compiled as a full-match regex. For
     * example "get:/a/.*, /b" gives one entry for GET on /a/.* and one for any method on /b.
     */
    public void setMultiUrl(String multiUrl) {
        this.multiUrlString = multiUrl;
        String[] urls = multiUrl.split(",");
        this.multiUrl = new MultiURL[urls.length];
        for (int i = 0; i < urls.length; i++) {
            String data = urls[i].trim();
            String upper = data.toUpperCase();
            this.multiUrl[i] = new MultiURL();
            if (upper.startsWith("GET:") || upper.startsWith("POST:")) {
                this.multiUrl[i].methods = upper.startsWith("GET:")
                        ? Arrays.asList("GET")
                        : Arrays.asList("POST");

                data = data.substring(data.indexOf(':') + 1);
            }

            this.multiUrl[i].pattern = Pattern.compile(data);
        }
        // Always true here, since a null argument has already failed at split.
        urlRequired |= multiUrl != null;
    }

    public void setInputName(Pattern inputName) {
        this.inputName = inputName;
        taintedRequired |= this.inputName != null;
    }

    public void setInputType(VulnerabilityOriginType inputType) {
        this.inputType = inputType;
        taintedRequired |= inputType != null;
    }

    public void setInputValue(Pattern inputValue) {
        this.inputValue = inputValue;
        taintedRequired |= this.inputValue != null;
    }

    public void setValue(Pattern value) {
        this.value = value;
    }

    public void setMatches(boolean matches) {
        this.matches = matches;
    }

    public void setHash(Long hash) {
        this.hash = hash;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    /**
     * Every check is folded in with &=, so each one still runs after an earlier one has failed.
     * For example, with matches=false and only url=/admin/.* set, a request to /admin/x makes
     * match true and the method returns false, while /home returns true.
     */
    public boolean shouldFilter(Evidence evidence) {
        boolean match = !taintedRequired || shouldFilterByTainted(evidence);
        match &= appName == null || evidence.getApplication().getName().equals(appName);
        match &= !urlRequired || shouldFilterByUrl(evidence);
        match &= value == null || value.matcher(evidence.getEvidence()).matches();

        if (match) {
            // The vulnerability is fetched only when a hash or class name criterion needs it; if
            // it is missing, those criteria fail.
            Vulnerability vulnerability = null;
            if (className != null || hash != null) {
                vulnerability = evidence.getVulnerability();
            }
            match &= hash == null || (vulnerability != null && hash.longValue() == vulnerability.getHash());
            // The class name can only match source-code vulnerabilities; any other vulnerability
            // type fails this criterion.
            match &= className == null || (vulnerability instanceof SourceCodeVulnerability
                    && className.equals(((SourceCodeVulnerability) vulnerability).getClassName()));
        }

        return matches == match;
    }

    /**
     * Without an HTTP request the URL criteria cannot hold, so evidence with no request fails
     * whenever urlRequired is set.
     */
    private boolean shouldFilterByUrl(Evidence evidence) {
        HttpRequest request = evidence.getHttpRequest();
        if (request != null) {
            String uri = request.getUri();
            String uriWithoutContextPath = request.getUriWithoutContextPath();
            return matchPattern(url, uri, uriWithoutContextPath)
                    && matchesMultiUrl(uri, uriWithoutContextPath, request)
                    && matchMethod(methods, request);
        }
        return false;
    }

    /**
     * Every source must meet every configured criterion; an empty source list passes, and missing
     * source info fails.
     */
    private boolean shouldFilterByTainted(Evidence evidence) {
        VulnerabilitySourceInfo tainted = evidence.getVulnerabilitySource();
        if (tainted != null) {
            List<? extends VulnerabilitySource> sources = tainted.getSources();
            for (int i = 0; i < sources.size(); i++) {
                VulnerabilitySource source = sources.get(i);
                if (!matchesEnumeration(inputType, source.getParameterType())
                        || !matchesEnumeration(origin, source.getVulnerabilityOrigin())
                        || !matchesRegularExpresion(inputName, source.getParameterName())
                        || !matchesRegularExpresion(inputValue, source.getParameterValue())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * An unset criterion matches anything; otherwise the two constants are compared by identity.
     */
    private <E extends Enum<E>> boolean matchesEnumeration(E expected, E value) {
        if (expected == null) {
            return true;
        }
        return expected == value;
    }

    /**
     * Uses matches(), so the pattern must cover the whole value; a null value fails a configured
     * pattern.
     */
    private boolean matchesRegularExpresion(Pattern inputPattern, String value) {
        if (inputPattern == null) {
            return true;
        }
        return value != null && inputPattern.matcher(value).matches();
    }

    /**
     * Tries the full URI first; the URI without context path is tried only when the rule is bound
     * to an application name.
     */
    private boolean matchPattern(Pattern pattern, String uri, String uriWithoutContextPath) {
        return pattern == null
                || (uri != null && pattern.matcher(uri).matches())
                || (appName != null && uriWithoutContextPath != null && pattern.matcher(uriWithoutContextPath).matches());
    }

    /**
     * The request method is upper-cased to meet the upper-cased entries stored by the setters; a
     * null collection means any method.
     */
    private boolean matchMethod(Collection<String> methods, HttpRequestBase request) {
        return methods == null || methods.contains(request.getMethod().toUpperCase());
    }

    /**
     * Passes if any entry matches both its pattern and its optional method, or if no multi-URL
     * list was set.
     */
    private boolean matchesMultiUrl(String uri, String uriWithoutContextPath, HttpRequestBase request) {
        if (multiUrl != null) {
            for (MultiURL url : multiUrl) {
                if (matchPattern(url.pattern, uri, uriWithoutContextPath) && matchMethod(url.methods, request)) {
                    return true;
                }
            }
        }
        return multiUrl == null;
    }

    public ActionType getActionType() {
        return actionType;
    }


    public String getHttpMethod() {
        return httpMethod;
    }

    public @JsonIgnore Set<String> getHttpMethods() {
        return methods;
    }

    public VulnerabilityOrigin getOrigin() {
        return origin;
    }

    public String getAppName() {
        return appName;
    }

    public String getClassName() {
        return className;
    }

    public Pattern getUrl() {
        return url;
    }

    public Pattern getInputName() {
        return inputName;
    }

    public Pattern getInputValue() {
        return inputValue;
    }

    public Pattern getValue() {
        return value;
    }

    public boolean isMatches() {
        return matches;
    }

    public String getMultiUrl() {
        return multiUrlString;
    }

    public VulnerabilityOriginType getInputType() {
        return inputType;
    }

    public Long getHash() {
        return hash;
    }

    /**
     * Each constant pairs a numeric priority with a display description; FULL_DETAIL and
     * DO_NOT_INSTRUMENT share priority 0, so priority alone cannot tell them apart.
     */
    public enum ActionType {
        FULL_DETAIL(0, "Full Detail"),
        DO_NOT_INSTRUMENT(0, "Do not instrument"),
        IGNORE(4, "Vulnerability detection and Attack protection: OFF"),
        IGNORE_ATTACK(3, "Attack protection: OFF"),
        NOT_BLOCK(1, "Attack protection: MONITOR"),
        SANITIZE(2, "Sanitize payload");

        private final int priority;
        private final String desc;

        ActionType(int priority, String desc) {
            this.priority = priority;
            this.desc = desc;
        }

        public int getPriority() {
            return priority;
        }

        public String getDesc() {
            return desc;
        }

        /**
         * The id is the constant name, such as "IGNORE_ATTACK", not the description.
         */
        public String getId() {
            return name();
        }
    }

    /**
     * Keys for optional extra data read through Evidence.getAdditional.
     */
    public enum AdditionalEvidences {
        SOURCE, HASH, REQUESTID, CALLER
    }

    /**
     * One parsed multiUrl entry; methods stays null when the entry had no GET: or POST: prefix,
     * which means any method.
     */
    class MultiURL {
        Collection<String> methods;
        Pattern pattern;
    }

    /**
     * The view of a detected issue that shouldFilter reads: evidence text, application, taint
     * sources, vulnerability and HTTP request.
     */
    public interface Evidence {

        String getEvidence();

        Application getApplication();

        VulnerabilitySourceInfo getVulnerabilitySource();

        Vulnerability getVulnerability();

        HttpRequest getHttpRequest();

        <T> T getAdditional(AdditionalEvidences key, T defaultValue);

    }

}
