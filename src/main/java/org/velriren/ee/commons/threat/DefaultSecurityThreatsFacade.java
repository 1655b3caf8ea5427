/*
 * Collects security threats per application and posts them to the console's threats endpoint as
 * JSON. subscribe creates one SecurityThreats per application; each is wrapped in a filter chain
 * and shares the counter runnable, which fires the registered callback once enough items have
 * accumulated. report turns each application's pending threats into a map through
 * prepareDataToSubmit and passes the serialized map to the current message consumer. By default
 * that consumer posts asynchronously with caching; andThen installs a given consumer and returns a
 * synchronous poster. findVulnerableDependencies runs a separate GET query against the public
 * vulnerable-libraries API.
 */
package org.velriren.ee.commons.threat;

import com.codahale.metrics.json.MetricsModule;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.velriren.ee.commons.Assert;
import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.agent.services.Clock;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.WorkingMode;
import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.app.services.SecurityThreatsFacade;
import org.velriren.ee.commons.client.ConsoleConnectionManager;
import org.velriren.ee.commons.client.HttpMethod;
import org.velriren.ee.commons.client.HttpResponse;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.config.main.MainConfig;
import org.velriren.ee.commons.function.Consumer;
import org.velriren.ee.commons.vulnerabilities.VulnerableDependency;
import org.velriren.ee.license.ProductLicense;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSecurityThreatsFacade implements SecurityThreatsFacade {

    private static final String VULNERABILITIES = "vulnerabilities";

    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityThreatsFacade.class.getSimpleName());

    private static final String ATTACKS = "attacks";

    /**
     * The literal text that opens the attacks array in serialized JSON. shouldRetry looks for it
     * to tell whether a message carried any attacks.
     */
    private static final String ATTACKS_BLOCK = "\"" + ATTACKS + "\":[";
    final Clock clock;
    private final String address;
    private final String queryAdress;
    private final boolean devModeEnabled;

    private final ObjectMapper objectMapper;
    private final Version version;

    private final Map<Application, SecurityThreats> securityThreats = new HashMap<Application, SecurityThreats>();
    /**
     * Names of applications whose artifacts have been sent at least once. prepareDataToSubmit uses
     * it to set initialArtifact.
     */
    private final Set<String> sentArtifacts = new HashSet<String>();

    /**
     * How many counted items it takes to fire the submission callback. It is read from
     * configuration once, when the class loads.
     */
    static int MAX_VULNERABILITY_BLOCK = ConfigProperty.HDIV_CONSOLE_VULNERABILITY_BLOCK.getIntValue();

    Runnable callback;

    private final Runnable counter;
    private Consumer<String> messageConsumer = new CachedConsumer();

    /**
     * Items counted since the last report. A value of -1 means the callback has already fired, and
     * counting pauses until report sets it back to 0.
     */
    int numToSend;

    public DefaultSecurityThreatsFacade(String url, boolean devModeEnabled, Clock clock) {
        Assert.notNull(url);
        MetricsModule metricsModule = new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false);
        this.clock = clock;
        objectMapper = new ObjectMapper().registerModule(metricsModule);
        this.version = metricsModule.version();
        address = createaddress(url);
        queryAdress = url + "/public/api/vulnerableLibraries?";
        this.devModeEnabled = devModeEnabled;
        // Shared by every SecurityThreats instance. For example, with a block size of 3, the third
        // call raises numToSend to 3, sets it to -1 and runs the callback once. Further calls are
        // ignored until report runs. Nothing is counted while no callback is registered.
        counter = () -> {
            synchronized (this) {
                if (callback != null && numToSend != -1) {
                    numToSend++;
                    if (numToSend >= MAX_VULNERABILITY_BLOCK) {
                        numToSend = -1;
                        callback.run();
                    }
                }
            }
        };
    }

    @Override
    public void report() {
        // Resetting to 0 re-arms the counter, so the callback can fire again after this report.
        synchronized (counter) {
            numToSend = 0;
        }

        // Only applications whose threats report pending items are sent. Each one is sent
        // separately, with its name as appName.
        synchronized (securityThreats) {
            // only for applications with pending threats
            for (Map.Entry<Application, SecurityThreats> entry : securityThreats.entrySet()) {
                SecurityThreats threats = entry.getValue();
                if (threats != null && threats.hasThreats()) {
                    String application = entry.getKey().getName();
                    doSend(application, threats);
                }
            }
        }
    }

    @Override
    public List<VulnerableDependency> findVulnerableDependencies(Artifact artifact, String application) throws IOException {
        // Both the artifact's toString and the application name are URL-encoded. A null
        // application is sent as the text "null" because String.valueOf is used.
        HttpResponse response = ConsoleConnectionManager.processRequest(ConsoleConnectionManager.request().disableTraces().securityToken(ConsoleConnectionManager.getBaseToken())
                .address(queryAdress + "artifact=" + URLEncoder.encode(artifact.toString(), "UTF-8") + "&application="
                        + URLEncoder.encode(String.valueOf(application), "UTF-8"))
                .method(HttpMethod.GET).build());
        String returned = response.getPayload();
        List<Map<String, Object>> data = parseResponse(returned);
        List<VulnerableDependency> dependencies = new ArrayList<VulnerableDependency>();
        for (Map<String, Object> v : data) {
            // Each JSON object is mapped by key. The score must deserialize as a Double for the
            // cast to succeed. Two constructor fields are left null, and the queried artifact is
            // attached to every result.
            VulnerableDependency dep = new VulnerableDependency((String) v.get("cveNumber"), (String) v.get("description"), null, null,
                    (String) v.get("dependency"), (Double) v.get("score"), artifact);
            dependencies.add(dep);
        }
        return dependencies;
    }

    /**
     * Parses the console response.
     * 
     * @param response
     *            response from the console
     * @return list of results
     * @throws IOException
     *             exception parsing Json response
     */
    protected List<Map<String, Object>> parseResponse(String response) throws IOException {
        // A blank or null payload yields an empty list instead of a parse error.
        if (!StringUtils.hasText(response)) {
            return Collections.emptyList();
        }

        return objectMapper.readValue(response, new TypeReference<List<Map<String, Object>>>() { // NOSONAR
                });
    }

    /**
     * Perform sending.
     * 
     * @param appName
     *            applicationName
     * @param threats
     *            threats to send
     */
    protected void doSend(String appName, SecurityThreats threats) {
        Map<String, Object> data = prepareDataToSubmit(appName, threats, clock.now(), version.toString(), devModeEnabled, sentArtifacts);
        // The whole map is sent as one message first. If serializing it runs out of memory, retry
        // splits it into smaller messages.
        try {
            // try to send all the data in a single block
            acceptData(data);

        } catch (OutOfMemoryError e) {
            // try to send vulnerabilities and attacks block by block
            retry(data);
        }

    }

    private void acceptData(Map<String, Object> data) {
        try {
            messageConsumer.accept(objectMapper.writeValueAsString(data));
        } catch (JsonProcessingException e) {
            LOGGER.error("Error generating security data on Json", e);
        }
    }

    /**
     * Sends the data in pieces: first the base fields with no attacks and an empty vulnerability
     * set, then one message per vulnerability, then one per attack. The artifact, dependency and
     * classifier fields appear only in the first message, so repeated messages do not resend them.
     */
    private void retry(Map<String, Object> data) {
        // store attacks
        List<AttackLog> attackLog = (List<AttackLog>) data.remove(ATTACKS);

        // store vulnerabilities
        Set<SourceCodeVulnerability> vulnerabilities = (Set<SourceCodeVulnerability>) data.put(VULNERABILITIES, Collections.emptySet());
        // send data (without vulnerabilities or attacks)
        acceptData(data);

        // remove extra data
        data.remove("initialArtifact");
        data.remove("artifacts");
        data.remove("dependencies");
        data.put("classifierRecords", Collections.emptyList());

        // send vulnerabilities
        for (SourceCodeVulnerability sourceCodeVulnerability : vulnerabilities) {
            // A one-element set is used so that each message keeps the same JSON shape as a full
            // send.
            data.put(VULNERABILITIES, Collections.singletonMap(sourceCodeVulnerability, null).keySet());
            acceptData(data);
        }

        // send attacks
        data.put(VULNERABILITIES, Collections.emptySet());
        // The attacks entry is absent in dev mode, so the loop then runs over an empty list.
        for (AttackLog attack : attackLog != null ? attackLog : Collections.<AttackLog>emptyList()) {
            data.put(ATTACKS, Arrays.asList(attack));
            acceptData(data);
        }

    }

    /**
     * Create the data to submit.
     * 
     * @param application
     *            application name
     * @param threats
     *            threats to report
     * @param timestamp
     *            time
     * @param version
     *            agent version
     * @param devModeEnabled
     *            if devMode enabled
     * @param sentArtifacts
     *            sent application artifacts
     * @return data to submit
     */
    public static final Map<String, Object> prepareDataToSubmit(String application, SecurityThreats threats, long timestamp, String version, boolean devModeEnabled,
            Set<String> sentArtifacts) {
        // Every message carries version, timestamp, appName, devModeEnabled and platform, whatever
        // the threats contain.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("version", version);
        data.put("timestamp", timestamp);
        data.put("appName", application);
        data.put("devModeEnabled", devModeEnabled);
        data.put("platform", ConfigProperty.DEFAULT_PLATFORM.getValue());
        List<AttackLog> attackLog = threats.getAttacksToSend();
        // Attacks are fetched from threats in every mode but are submitted only outside dev mode.
        if (!devModeEnabled) {
            data.put(ATTACKS, attackLog);

        }
        Set<SourceCodeVulnerability> vulnerabilities = threats.getVulnerabilitiesToSend();
        data.put(VULNERABILITIES, vulnerabilities);
        LOGGER.info("Sending {} vulnerabilities and {} attacks", vulnerabilities.size(), attackLog.size());
        Set<String> artifacts = threats.getArtifactsToSend();
        List<Dependency> dependencies = threats.getDependenciesToSend();
        if (!artifacts.isEmpty()) {
            // initialArtifact is true only on an application's first artifact send. For example,
            // the first report for "shop" sends true, records "shop", and later reports send
            // false.
            data.put("initialArtifact", !sentArtifacts.contains(application));
            data.put("artifacts", artifacts);
            data.put("dependencies", dependencies);
            sentArtifacts.add(application);
        }
        data.put("classifierRecords", threats.getClassifierRecords());
        return data;
    }

    @Override
    @Deprecated
    public SecurityThreats subscribe(String application) {
        return subscribe(Applications.getApplication(application));
    }

    @Override
    public SecurityThreats subscribe(Application application) {
        synchronized (securityThreats) {
            // Subscribing twice to the same application returns the same instance, so its threats
            // are never split across two objects.
            if (securityThreats.containsKey(application)) {
                return securityThreats.get(application);
            }

            SecurityThreats threats = doCreateThreats(application, counter);
            securityThreats.put(application, threats);
            return threats;
        }
    }

    SecurityThreats doCreateThreats(Application application, Runnable counter) {
        SecurityThreats threats = new SecurityThreats(counter);
        IntervalFilter filter = threats.internalFilter;
        // Filters are stacked around the internal filter, and the outermost one is applied last.
        // In production-style modes a ProductionIntervalFilter wraps the internal filter, and an
        // unlicensed application gets an UnlicensedAppIntervalFilter on top of that.
        if (WorkingMode.valueOf().filterRepeatedVulnerabilities()) {
            filter = new ProductionIntervalFilter(filter, clock);
        }
        if (MainConfig.getProductLicense().getDetectionStatus(application.getName()) == ProductLicense.LicenseStatus.UNLICENSED) {
            filter = new UnlicensedAppIntervalFilter(filter);
        }

        threats.filter = filter;
        return threats;
    }

    @Override
    @Deprecated
    public void unsubscribe(String application) {
        unsubscribe(Applications.getApplication(application));
    }

    @Override
    public void unsubscribe(Application application) {
        synchronized (securityThreats) {
            securityThreats.remove(application);
        }
    }

    public static String createaddress(String url) {
        return url + "/api/threats";
    }

    @Override
    public void registerSubmissionCallback(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public Consumer<String> andThen(Consumer<String> accept) {
        // Later messages from report go to the given consumer. The returned SyncConsumer is the
        // one that actually posts to the console.
        this.messageConsumer = accept;
        return new SyncConsumer();
    }

    class SyncConsumer implements Consumer<String> {

        @Override
        public void accept(String t) {
            try {
                ConsoleConnectionManager.processRequest(//
                        ConsoleConnectionManager.request()//
                                .expanded()//
                                .address(address)//
                                .method(HttpMethod.POST)//
                                .json(t)//
                                .build()//
                );
            } catch (IOException e) {
                // A failed post is rethrown only when the message held at least one attack.
                // Messages with no attacks are dropped silently.
                if (shouldRetry(t)) {
                    throw new RuntimeException(e);
                }
            }
        }

        private boolean shouldRetry(String message) {

            // For example, a message containing "attacks":[] returns false, while one containing
            // "attacks":[{ returns true.
            int attackPos = message.indexOf(ATTACKS_BLOCK);
            if (attackPos != -1) {
                // there is attacks block

                // if there is at least one attack, fail (to retry)
                return message.charAt(attackPos + ATTACKS_BLOCK.length()) != ']';
            }

            return false;
        }


    }

    class CachedConsumer implements Consumer<String> {

        @Override
        public void accept(String t) {
            // The request is cached and sent asynchronously, so accept returns without waiting for
            // the console.
            ConsoleConnectionManager.processAsyncRequest(//
                    ConsoleConnectionManager.request()//
                            .cached()//
                            .expanded()//
                            .address(address)//
                            .method(HttpMethod.POST)//
                            .json(t)//
                            .build()//
            );
        }

    }
}
