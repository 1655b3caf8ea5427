/*
 * Collects rule information per application and per vulnerability type and posts it as JSON to a
 * console endpoint. subscribe files each value under its application and type in a nested map.
 * report sends each application's batches and then drops them, and unsubscribe discards an
 * application's pending data. All three lock the same outer map, so a report in progress,
 * including its network calls, blocks subscribe and unsubscribe.
 */
package org.velriren.ee.commons.analyzers.info;

import com.codahale.metrics.json.MetricsModule;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import org.velriren.ee.commons.Assert;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.services.RuleInfoFacade;
import org.velriren.ee.commons.client.ConsoleConnectionManager;
import org.velriren.ee.commons.client.HttpMethod;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultRuleInfoFacade implements RuleInfoFacade {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleInfoFacade.class.getSimpleName());
    private final ObjectMapper objectMapper;
    /**
     * Application name, then vulnerability type, then a map that serves as a set of infos, each
     * keyed by itself.
     */
    private final Map<String, Map<VulnerabilityType, Map<Object, Object>>> applicationInfo = new HashMap<>();

    private final String address;

    public DefaultRuleInfoFacade(final String url) {
        this(url, new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false));
    }

    protected DefaultRuleInfoFacade(final String url, final MetricsModule metricsModule) {
        Assert.notNull(url);
        Assert.notNull(metricsModule);

        this.objectMapper = new ObjectMapper();
        this.address = createaddress(url);
    }

    @Override
    public void report() {
        synchronized(applicationInfo) {
            Iterator<Entry<String, Map<VulnerabilityType, Map<Object, Object>>>> iterator =
                    applicationInfo.entrySet().iterator();
            // Each application's info is sent and then removed
            while (iterator.hasNext()) {
                Entry<String, Map<VulnerabilityType, Map<Object, Object>>> entry = iterator.next();
                for(Entry<VulnerabilityType, Map<Object, Object>> ruleInfo: entry.getValue().entrySet()) {
                    doSend(iterator, entry.getKey(), ruleInfo.getKey(), ruleInfo.getValue().values());
                }
                // The entry is removed after its sends whether or not they succeeded, so failed
                // data is not sent again.
                iterator.remove();
            }
        }
    }

    protected void doSend(Iterator<Entry<String, Map<VulnerabilityType, Map<Object, Object>>>> it, String application, VulnerabilityType type, Collection<?> data) {
        // Ignore error on trying to send.
        try {
            // Posts to the base address plus the application and the type's string form:
            // application "shop" with type XSS gives ".../api/vulnerability-config/shop/XSS", and
            // the body is the collected infos as a JSON array.
            ConsoleConnectionManager.processRequest(ConsoleConnectionManager.request()
                    .address(this.address + application + "/" + type).method(HttpMethod.POST).json(this.objectMapper, data).build());
        } catch (JsonProcessingException e) {
            // Serialization errors are logged and I/O errors are silently dropped; in both cases
            // report still removes the data afterwards.
            LOGGER.error("Error generating rule info on Json", e);
        } catch (IOException e) {
            // ignore
        }
    }

    protected String createaddress(final String url) {
        // Appends a fixed path, so a base of "B" yields "B/api/vulnerability-config/".
        return url + "/api/vulnerability-config/";
    }

    @Override
    public <T> void subscribe(String application, VulnerabilityType type, T info) {
        synchronized(applicationInfo) {
            Map<VulnerabilityType, Map<Object, Object>> data = applicationInfo.get(application);
            if(data == null) {
                data = new HashMap<>();
                applicationInfo.put(application, data);
            }
            Map<Object, Object> vinfo = data.get(type);
            if (vinfo == null) {
                vinfo = new HashMap<>();
                data.put(type, vinfo);
            }
            // Keying each info by itself keeps one entry per equal info; a later equal info
            // replaces the stored value but not the key.
            vinfo.put(info, info);
        }
    }

    @Override
    @Deprecated
    public void unsubscribe(String application) {
        // Resolves the name to an application, then removes the data stored under that
        // application's name.
        unsubscribe(Applications.getApplication(application));
    }

    @Override
    public void unsubscribe(Application app) {
        String application = app.getName();
        LOGGER.info("Unsubscribing application {} to rule info.", application);

        synchronized(applicationInfo) {
            // Discards only the unsent data; nothing is posted for the removed application.
            applicationInfo.remove(application);
        }
    }
}
