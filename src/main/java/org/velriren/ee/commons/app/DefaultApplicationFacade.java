/*
 * Registers an application with the console by sending a JSON POST to the given URL plus
 * "/api/application" through ConsoleConnectionManager's async request processing. The payload
 * starts from the application's local config, parsed as a JSON object. Fixed keys for platform,
 * name and versions are then written over it. Only JSON serialization errors are handled here, and
 * they are logged.
 */
package org.velriren.ee.commons.app;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.velriren.ee.commons.client.ConsoleConnectionManager;
import org.velriren.ee.commons.client.HttpMethod;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.server.SubscriptionInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultApplicationFacade implements ApplicationFacade {

    /**
     * Logger is named after SubscriptionInfo's simple name, so these messages appear under that
     * name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SubscriptionInfo.class.getSimpleName());

    private final String address;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public DefaultApplicationFacade(final String url) {
        this.address = createaddress(url);
    }

    @Override
    public void subscribe(final Application application) {
        LOGGER.debug("Adding application {} to the console.", application);

        Map<String, Object> data = prepareDataToSubmit(application);

        try {
            // Processed asynchronously, so subscribe returns without a result; only a
            // JsonProcessingException from building the body is caught.
            ConsoleConnectionManager.processAsyncRequest(
                    ConsoleConnectionManager.request()
                            .cached()
                            .expanded()
                            .address(this.address)
                            .method(HttpMethod.POST)
                            .json(this.objectMapper, data)
                            .build()
            );
        } catch (JsonProcessingException e) {
            LOGGER.error("Error generating application on Json", e);
        }
    }

    protected Map<String, Object> prepareDataToSubmit(final Application application) {
        Map<String, Object> data = new LinkedHashMap<>();

        // Local config values come first in key order; if parsing fails, the exception is ignored
        // and the empty map is kept.
        if (application.getLocalConfig() != null) { // Override or add new key-values.
            try {
                data = this.objectMapper.readValue(
                        application.getLocalConfig(),
                        new TypeReference<Map<String, Object>>() {
                        }
                );
            } catch (Exception ignored) {
            }
        }

        // These puts overwrite same-named config keys: config {"appName":"x","team":"y"} with an
        // application named "shop" submits appName "shop" and team "y".
        data.put("platform", ConfigProperty.DEFAULT_PLATFORM.getValue());
        data.put("appName", application.getName());
        data.put("version", ConfigProperty.APPLICATION_VERSION.getValue());

        // When the application value is null the key is not written, so any contextPath from the
        // local config survives.
        if (application.getContextPath() != null) {
            data.put("contextPath", application.getContextPath());
        }

        if (application.getArtifact() != null) {
            data.put("appVersion", application.getArtifact().getVersion());
        }

        return data;
    }

    private String createaddress(final String url) {
        // Plain concatenation, so "base" becomes "base/api/application", and a trailing slash in
        // the URL gives a double slash.
        return url + "/api/application";
    }

}
