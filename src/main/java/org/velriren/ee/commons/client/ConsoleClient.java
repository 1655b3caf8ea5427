/*
 * Talks to the console's public REST API: it pings the console, lists application names, downloads
 * vulnerabilities and vulnerable libraries for one application, filters them for builds and
 * uploads local findings. Every call goes through the static clients shared in
 * ConsoleConnectionManager. fillRequested parses downloaded JSON arrays into the requested field,
 * which findAll and getTraceFilter return or filter. One call's result can therefore be extended
 * by the next, and setApplication clears it. sendAll groups findings by application and posts each
 * group asynchronously.
 */
package org.velriren.ee.commons.client;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.DefaultSecurityThreatsFacade;
import org.velriren.ee.commons.threat.SecurityThreats;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Client used to get data from Console.
 *
 *
 */
public class ConsoleClient {
 
    /**
     * Both constructors remove a single trailing slash, so request paths that begin with a slash
     * can be appended directly.
     */
    private final String url;
    private final String token;
    /**
     * Sent as the application query parameter on every download; String.valueOf turns a null value
     * into the text null.
     */
    private String application;
    /**
     * Set only by the deprecated constructor; when present, sendAll sends the token as
     * token:server.
     */
    private final String server;
    /**
     * Holds the last downloaded result across calls: library downloads add to it and
     * setApplication resets it to null.
     */
    private Vulnerabilities requested;
 
    /**
     *
     * @param url
     * @param token
     */
    @Deprecated
    public ConsoleClient(String url, String token, String server, String application) {
        this.url = url.endsWith("/")?url.substring(0, url.length() -1):url;
        this.token = token;
        this.server = server;
        this.application = application;
    }
 
    /**
     * 
     * @param url
     * @param token
     * @param application the application that will be used at requests
     */
    public ConsoleClient(String url, String token, String application) {
        this.url = url.endsWith("/")?url.substring(0, url.length() -1):url;
        this.token = token;
        this.server = null;
        this.application = application;
    }
 
    /**
     * Defines the application used at maven plugin, it limits the application
     * that will retrieve or submit information on the console side
     * @param application
     */
    public void setApplication(String application) {
        // Clearing requested stops library results of the previous application from being merged
        // into the next download.
        this.application = application;
        requested = null;
    }
 
    /**
     * Returns true only when the applications endpoint answers with a non-empty body; an
     * IOException is printed and reported as false. With the 10000 ms timeout, BaseClient allows
     * 3333 ms to connect.
     */
    public boolean ping() {
        try {
            HttpResponse response = ConsoleConnectionManager.processRequest(ConsoleConnectionManager
                    .request()
                    .securityToken(token)
                    .timeout(10000)
                    .address(url + "/public/api/applications")
                    .method(HttpMethod.GET)
                    .build());
            return response.getPayload() != null && response.getPayload().length() > 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
 
    /**
     * Returns the name field of each object in the JSON array from the applications endpoint. An
     * empty array gives an empty list, and null is returned when the request or the parsing fails
     * with an IOException.
     */
    public List<String> getApplications() {
        List<String> appNames = null;
        try {
            HttpResponse response = ConsoleConnectionManager.processRequest(ConsoleConnectionManager
                    .request()
                    .securityToken(token)
                    .timeout(10000)
                    .address(url + "/public/api/applications")
                    .method(HttpMethod.GET)
                    .build());
            Map<String, Object> values[] = new ObjectMapper().readValue(response.getPayload(), new TypeReference<Map<String, Object>[]>(){});
            appNames = new ArrayList<>();
            for (Map<String, Object> map : values) {
                appNames.add((String)map.get("name"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return appNames;
    }
 
 
 
    /**
     * A vulnerabilities request starts a new object in requested, and a library request adds to the
     * object already held there. findAll with a filter loads source vulnerabilities, then
     * libraries, into the same object.
     */
    private void fillRequested(ConsoleVulnerabilityFilter filter, RequestType requestType) throws IOException{
        // A null request type does nothing and leaves requested unchanged.
        if(requestType != null) {
            // For example, a base url ending in /services with application APP-37 and a filter
            // giving startDate=1000 builds
            // /services/public/api/vulnerabilities?application=APP-37&startDate=1000&state=UNRESOLVED.
            StringBuilder builder = new StringBuilder();
            builder.append(url)
                    .append(requestType.getUrl())
                    .append("?")
                    .append("application=").append(URLEncoder.encode(String.valueOf(application), "UTF-8"));
            // The state parameter is added only together with filter parameters; with no filter,
            // or a filter that yields no parameters, no state is sent.
            if(filter != null && !filter.toURLParams().isEmpty()) {
                builder.append("&")
                        .append(filter.toURLParams())
                        .append("&")
                        .append("state=").append(VulnerabilityStateValues.UNRESOLVED.name());
            }
            HttpResponse response = ConsoleConnectionManager.processRequest(ConsoleConnectionManager
                    .request()
                    .securityToken(token)
                    .timeout(10000)
                    .address(builder.toString())
                    .method(HttpMethod.GET)
                    .build());
            try {
                // A JSON syntax error is rethrown as a RuntimeException that names the url; other
                // IOExceptions from the request or the mapping reach the caller.
                Map<String, Object> values[] = new ObjectMapper().readValue(response.getPayload(), new TypeReference<Map<String, Object>[]>(){});
                // Because of this choice, findAll(filter) returns both kinds of entry in one
                // object, while findAll() and getTraceFilter(filterForm) query only the
                // vulnerabilities endpoint.
                Vulnerabilities t = requested != null && requestType != RequestType.vulnerabilities? requested : new Vulnerabilities();
                for (Map<String, Object> map : values) {
                    // id and hash must be present as numbers, and a missing one fails with a
                    // NullPointerException. A missing lineNumber becomes -1 and a missing score
                    // becomes 0.
                    long id = ((Number)map.get("id")).longValue();
                    long hash = ((Number)map.get("hash")).longValue();
                    int line = map.get("lineNumber") != null? ((Number)map.get("lineNumber")).intValue() : -1;
                    double score = map.get("score") != null? ((Number)map.get("score")).doubleValue() : 0d;
                    String type = (String) map.get("type");
                    // Entries typed as libraries with known vulnerabilities become Dependency
                    // objects; every other type becomes a Vulnerability.
                    if("LIBRARY_WITH_KNOWN_VULNERABILITY".equals(type)) {
                        t.dependencies.add(new Dependency(application,
                                (String)map.get("cveNumber"),
                                (String)map.get("dependency"),
                                (String)map.get("description"),
                                score,
                                hash));
                    } else {
                        String rtype = type;
                        List<VulnerabilitySource> sources = new ArrayList<>(2);
                        // An entry with a sources list builds one source per element; an entry
                        // without one is read as a single source from its own fields.
                        if(map.containsKey("sources")) {
                            for (Map<String, Object> sourceMap : (List<Map<String, Object>>)map.get("sources")) {
                                sources.add(Vulnerability.buildVulnerabilitySource(sourceMap));
                            }
                        } else {
                            // backward compatible
                            sources.add(Vulnerability.buildVulnerabilitySource(map));
                        }
                        t.vulnerabilities.add(new Vulnerability(application,
                                id,
                                hash,
                                rtype,
                                score,
                                (String)map.get("url"),
                                (String)map.get("taintedValue"),
                                (String)map.get("className"),
                                line,
                                sources));
                    }
                }
                // For a vulnerabilities download the result is published only after the whole
                // array is read, so a failure keeps the previous result. A library download writes
                // into the held object directly, so entries read before a failure stay in it.
                requested = t;
            } catch(JsonParseException e) {
                throw new RuntimeException("Error in url:" + builder.toString() + " parsing:" + response, e);
            }
        }
    }
    /**
     * Groups source vulnerabilities, attacks and dependencies into one SecurityThreats per
     * application name, then posts each non-empty group to the address built from url. The posts
     * are only queued on the async client and the method returns false on every path, so the
     * caller learns nothing about delivery.
     */
    public boolean sendAll(Vulnerabilities v) throws IOException{
        Map<String,SecurityThreats> threats = new HashMap<>();
        for (Vulnerability vul : v.getVulnerabilities()) {
            SourceCodeVulnerability vul2 = SourceCodeVulnerability.create(vul);
            get(threats, vul.getAppName()).addInfo(vul2);
        }
        for (Vulnerabilities.Attack at : v.getAttacks()) {
            // Each attack becomes an AttackLog stamped with the current time, with parameter as
            // the origin of its sources.
            AttackLog at2 = new AttackLog(new Date(),
                    at.getType(),
                    at.getUrl(),
                    at.getParamValue(),
                    null,
                    null,
                    null,
                    at.getValidationRule(),
                    at.getVulnerabilityHash(),
                    AttackLog.mapAttackSources(VulnerabilityOriginType.PARAMETER, at.getSources()));
            get(threats, at.getAppName()).addInfo(at2);
        }
        for (Map.Entry<String, List<org.velriren.ee.commons.threat.Dependency>> d : v.getODependencies().entrySet()) {
            List<org.velriren.ee.commons.threat.Dependency> dependencies = d.getValue();
            for (org.velriren.ee.commons.threat.Dependency dependency : dependencies) {
                get(threats, d.getKey()).addInfo(dependency);
            }
        }
        ObjectMapper mapper = new ObjectMapper();
        // This overwrites the token shared by every later ConsoleConnectionManager.request() call,
        // for all callers and not only this client.
        ConsoleConnectionManager.setToken(server != null ? token + ":" + server : token);
        String address = DefaultSecurityThreatsFacade.createaddress(url);
        for (Map.Entry<String, SecurityThreats> entry : threats.entrySet()) {
            SecurityThreats t = entry.getValue();
            if(t != null && t.hasThreats()) {
                Map<String, Object> data = DefaultSecurityThreatsFacade.prepareDataToSubmit(entry.getKey(), t, System.currentTimeMillis(), "0.0.0", false, new HashSet<>());
                // Marked cached, so the default BaseAsyncClient retries a failed post up to 50
                // times, 200 ms apart. The one-argument call gives it a callback that ignores both
                // result and error.
                ConsoleConnectionManager.processAsyncRequest(ConsoleConnectionManager.request()
                        .cached()
                        .expanded()
                        .address(address)
                        .method(HttpMethod.POST)
                        .json(mapper, data)
                        .build());
            }
        }
        return false;
    }
 
    /**
     * Returns the group for an application, creating and storing an empty one on first use so that
     * each name maps to a single SecurityThreats; a null name is a valid HashMap key.
     */
    private SecurityThreats get(Map<String,SecurityThreats> threats, String app) {
        SecurityThreats s = threats.get(app);
        if(s == null) {
            s = new SecurityThreats();
            threats.put(app, s);
        }
        return s;
    }
 
    /**
     * Both downloads use the same filter, and the second adds library entries to the object the
     * first one created.
     */
    public Vulnerabilities findAll(ConsoleVulnerabilityFilter consoleVulnerabilityFilter) throws IOException{
        fillRequested(consoleVulnerabilityFilter, RequestType.vulnerabilities);
        fillRequested(consoleVulnerabilityFilter, RequestType.libraryWithKnowVulnerability);
        return requested;
    }
 
    /**
     * Get all vulnerabilities without any filter
     * @return the vulnerabilities vulnerabilities or attacks
     * @throws IOException if an error happens
     */
    public Vulnerabilities findAll() throws JsonParseException, JsonMappingException, IOException{
        // Only the vulnerabilities endpoint is queried here, so the result holds no library
        // entries.
        fillRequested(null, RequestType.vulnerabilities);
        return requested;
    }
 
    /**
     * Use this method to filter the vulnerabilities requested at the builds
     * @return the filtered vulnerabilities in order to fail at builds
     * @throws IOException whenever an error occurs
     */
    public Vulnerabilities getTraceFilter(VulnerabilityFilter filterForm) throws IOException {
        // Get all known vulnerabilities to build
        fillRequested(null, RequestType.vulnerabilities);
        // prepare an object to store the vulnerabilities meeting the restrictions
        return getTraceFilter(requested, filterForm);
    }
 
    /**
     * Filters an already known vulnerability list
     * @param requested the vulnerabilities.
     * @param filterForm the filters to apply over the vulnerability list
     * @return the vulnerabilities which meets the criterias
     */
    public static Vulnerabilities getTraceFilter(Vulnerabilities requested, VulnerabilityFilter filterForm) {
        // Builds a new result. A vulnerability is kept when its score is at least the severity,
        // its type matches any given type and its hash is not ignored; with severity 5, a score of
        // 4.9 is dropped and 5.0 is kept. A dependency matches the type only when the type names
        // DEPENDENCY, and attacks are copied without filtering.
        Vulnerabilities t = new Vulnerabilities();
        boolean ok;
        for (Vulnerability v : requested.vulnerabilities) {
            // Ignored hashes are compared as decimal text, so the hash 123 must appear as the
            // string 123.
            ok = v.getScore() >= filterForm.severity &&
                    (filterForm.type == null || filterForm.type.equals(v.getType())) &&
                    !filterForm.getIgnoredHashes().contains(Long.toString(v.getHash()));
            if(ok) {
                t.vulnerabilities.add(v);
            }
        }
        for (Dependency d : requested.getDependencies()) {
            ok = d.getScore() >= filterForm.severity &&
                    (filterForm.type == null || filterForm.type.equals(VulnerabilityType.DEPENDENCY.toString())) &&
                    !filterForm.getIgnoredHashes().contains(Long.toString(d.getHash()));
            if(ok) {
                t.dependencies.add(d);
            }
        }
        t.getAttacks().addAll(requested.getAttacks());
        return t;
    }
 
    /**
     * Optional date range and application version for downloads; any field may be null, and only
     * the fields that are set appear in the query.
     */
    static public class ConsoleVulnerabilityFilter{
        final Date dateFrom;
        final Date dateTo;
        final String appVersion;
 
        private ConsoleVulnerabilityFilter(Date dateFrom, Date dateTo, String appVersion) {
            this.dateFrom = dateFrom;
            this.dateTo = dateTo;
            this.appVersion = appVersion;
        }
 
        public static ConsoleVulnerabilityFilter createFilter(Date dateFrom, Date dateTo, String appVersion) {
            return new ConsoleVulnerabilityFilter(dateFrom, dateTo, appVersion);
        }
 
        /**
         * Joins the set parameters with &, writing dates as epoch milliseconds and URL-encoding
         * the version: from 1000, to 2000 and version 1.0 give
         * startDate=1000&endDate=2000&applicationVersion=1.0. When nothing is set the result is an
         * empty string, which fillRequested treats as no filter.
         */
        protected String toURLParams() throws UnsupportedEncodingException {
            StringBuilder builder = new StringBuilder();
            if(dateFrom != null) {
                builder.append("startDate=").append(dateFrom.getTime());
            }
            if(dateTo != null) {
                builder.append(builder.length() > 0? "&":"")
                        .append("endDate=").append(dateTo.getTime());
            }
            if(appVersion != null && !appVersion.isEmpty()) {
                builder.append(builder.length() > 0? "&":"")
                        .append("applicationVersion=").append(URLEncoder.encode(appVersion, "UTF-8"));
            }
            return builder.toString();
        }
    }
 
    /**
     * The endpoint path for each download kind, appended to the base url; fillRequested starts a
     * fresh result only for vulnerabilities.
     */
    enum RequestType {
        vulnerabilities("/public/api/vulnerabilities"),
        libraryWithKnowVulnerability("/public/api/vulnerableLibraries");
 
        String url;
 
        private RequestType(String url) {
            this.url = url;
        }
 
        String getUrl() {
            return url;
        }
    }
 
    /**
     * Vulnerability states used as query values; fillRequested sends UNRESOLVED by its constant
     * name.
     */
    enum VulnerabilityStateValues {
        RESOLVED,
        UNRESOLVED,
        IGNORED,
        IGNORED_ATTACK
    }
 
    /**
     * A manual run: it reads the console address from the hdiv.console.url system property, with a
     * local fallback, pings, then downloads with a filter dated now; the results are not printed.
     */
    public static void main(String[] args) throws IOException {
        ConsoleClient client = new ConsoleClient(System.getProperty("hdiv.console.url", "http://127.0.0.1:8888/hdiv-console-services"), "YOUR_CONSOLE_TOKEN", "Tomcat", "APP-37");
        client.ping();
        client.findAll(ConsoleClient.ConsoleVulnerabilityFilter.createFilter(new Date(), new Date(), ""));
    }
}
