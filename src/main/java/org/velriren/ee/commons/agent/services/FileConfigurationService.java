/*
 * loadConfig merges the local and remote files into one map and returns a Config whose apply()
 * hands each entry to its owner: the input origins, the sensitive-data service or the analyzers.
 * The save methods write the other way; the local file is written from a fresh getConfig()
 * snapshot. Each save records when it ran in one of two in-memory timestamps, which getLastUpdate
 * compares. Missing files read as empty, and I/O errors are logged, never thrown.
 */
package org.velriren.ee.commons.agent.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.velriren.ee.commons.LoggingUtils;
import org.velriren.ee.commons.agent.services.sensitive.Classifier;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.analyzers.DetectionPolicy;
import org.velriren.ee.commons.analyzers.InputStatus;
import org.velriren.ee.commons.analyzers.Inputs;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.config.ConfigProperty;

/**
 * Keeps the agent's configuration in files of the config dir: the local one (analyzer settings,
 * request input switches and sensitive-data classifiers) in {config.dir}/localConfig.properties,
 * the console's in remoteConfig.properties, and system properties set at runtime in the root
 * config dir's hdiv.properties, which the agent reads again at its next start.
 */
public class FileConfigurationService implements ConfigurationService {

    static final String LOCAL = "localConfig.properties";

    static final String REMOTE = "remoteConfig.properties";

    static final String SYSTEM = "hdiv.properties";

    static final String CLASSIFIERS = "sensitive.classifiers";

    /**
     * One key per request input origin, e.g. inputs.PARAMETER=OFF
     */
    static final String INPUTS = "inputs.";

    private static final Logger logger = LoggingUtils.getLogger("ConfigurationService");

    /**
     * Only saves in this instance set these; they are not read back from the files, so both stay
     * null after a restart until the next save.
     */
    private Date lastLocalUpdate;

    private Date lastRemoteUpdate;

    @Override
    public Config loadConfig() {
        final Map<String, String> config = read(ConfigProperty.fileOnConfigDir(LOCAL));
        // Because putAll runs after the local read, a key present in both files takes the remote
        // value.
        config.putAll(read(ConfigProperty.fileOnConfigDir(REMOTE)));
        return new Config() {
            @Override
            public void apply() {
                for (VulnerabilityOriginType origin : VulnerabilityOriginType.values()) {
                    // Entries are removed as they are consumed, so what is left after the input
                    // and classifier keys goes to the analyzers. A second apply() on the same
                    // Config finds only those leftover keys.
                    String policy = config.remove(INPUTS + origin.name());
                    if (policy != null) {
                        // A policy name that is not a DetectionPolicy constant throws
                        // IllegalArgumentException and stops apply() before the remaining keys are
                        // handled.
                        Inputs.get(origin).setAppDetectionPolicy(DetectionPolicy.valueOf(policy));
                    }
                }
                String classifiers = config.remove(CLASSIFIERS);
                SensitiveDataService sds = ServiceRegistryFactory.get(SensitiveDataService.class);
                // Without a SensitiveDataService the classifier entry is still removed, so it
                // never reaches the analyzers.
                if (classifiers != null && sds != null) {
                    try {
                        for (Classifier classifier : Serializers.readValue(classifiers, new Serializers.JacksonTypeReference<List<Classifier>>() {})) {
                            sds.setClassifier(classifier);
                        }
                    } catch (Exception e) {
                        logger.warn("Error reading sensitive data classifiers", e);
                    }
                }
                if (!config.isEmpty()) {
                    Analyzers.get().setProperties(config);
                }
            }
        };
    }

    @Override
    public void saveConfig() {
        // This write does not merge: the file is replaced by the current state, so keys that no
        // longer exist disappear from it.
        write(ConfigProperty.fileOnConfigDir(LOCAL), getConfig(), false);
        // write logs a failed save instead of throwing, so the timestamp is set either way.
        lastLocalUpdate = new Date();
    }

    @Override
    public void saveRemoteConfig(Date lastRemoteUpdate, Map<String, String> newRemoteConfiguration) {
        write(ConfigProperty.fileOnConfigDir(REMOTE), newRemoteConfiguration, false);
        this.lastRemoteUpdate = lastRemoteUpdate;
    }

    @Override
    public void saveSystemConfig(Map<String, String> newSystemConfiguration) {
        // This write merges, so keys not named in the map keep their values in that file.
        write(ConfigProperty.fileOnRootConfigDir(SYSTEM), newSystemConfiguration, true);
        lastLocalUpdate = new Date();
    }

    @Override
    public Map<String, String> getConfig() {
        // Starting from a copy of the analyzer properties means the input and classifier keys
        // added next never change the analyzers' own map.
        Map<String, String> config = new HashMap<String, String>(Analyzers.get().getProperties());
        for (Map.Entry<VulnerabilityOriginType, InputStatus> input : Inputs.getInputs().entrySet()) {
            config.put(INPUTS + input.getKey().name(), input.getValue().getAppDetectionPolicy().name());
        }
        SensitiveDataService sds = ServiceRegistryFactory.get(SensitiveDataService.class);
        if (sds != null) {
            try {
                // A serialization failure is logged, and only the classifier key is left out of
                // the result.
                config.put(CLASSIFIERS, Serializers.writeValueAsString(sds.getClassifications(null)));
            } catch (Exception e) {
                logger.warn("Error writing sensitive data classifiers", e);
            }
        }
        return config;
    }

    @Override
    public Date getLastLocalUpdate() {
        return lastLocalUpdate;
    }

    @Override
    public Date getLastRemoteUpdate() {
        return lastRemoteUpdate;
    }

    @Override
    public Date getLastUpdate() {
        // Returns the later of the two timestamps. Remote wins if local was never set or remote is
        // strictly later, so equal times return local; the result is null only when neither is
        // set.
        if (lastLocalUpdate == null || lastRemoteUpdate != null && lastRemoteUpdate.after(lastLocalUpdate)) {
            return lastRemoteUpdate;
        }
        return lastLocalUpdate;
    }

    private static Map<String, String> read(File file) {
        Map<String, String> map = new HashMap<String, String>();
        // A missing path or a directory gives an empty map.
        if (file.isFile()) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                logger.warn("Error reading " + file, e);
            }
            // After a read error, whatever load took in before it is still returned.
            for (String key : properties.stringPropertyNames()) {
                map.put(key, properties.getProperty(key));
            }
        }
        return map;
    }

    /**
     * A null value removes its key; merge keeps the keys already in the file.
     */
    private static void write(File file, Map<String, String> values, boolean merge) {
        Properties properties = new Properties();
        if (merge) {
            properties.putAll(read(file));
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getValue() == null) {
                properties.remove(entry.getKey());
            } else {
                properties.setProperty(entry.getKey(), entry.getValue());
            }
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            logger.warn("Error saving " + file, e);
        }
    }
}
