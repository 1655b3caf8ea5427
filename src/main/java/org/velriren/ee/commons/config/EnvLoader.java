/*
 * Loads agent settings once, as a side effect of construction. find picks the properties file from
 * the config dir or else the agent dir. load reads it with java.util.Properties and passes each
 * key that ConfigProperty.isHdivProperty accepts, with its trimmed value, to the sink.
 */
package org.velriren.ee.commons.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.velriren.ee.commons.function.BiConsumer;

/**
 * Reads the agent's config file, hdiv.properties, from the config dir, else from the agent's
 * folder, and hands each "hdiv." entry to the sink.
 */
class EnvLoader {

    static final String FILE_NAME = "hdiv.properties";

    /**
     * Either dir may be null; if no file is found the sink is never called.
     */
    EnvLoader(String configDir, String agentPath, BiConsumer<String, String> sink) {
        File file = find(configDir, agentPath);
        if (file != null) {
            load(file, sink);
        }
    }

    /**
     * The first dir holding a regular file wins and the other file is never read, even if it has
     * keys the first lacks.
     */
    private static File find(String... dirs) {
        for (String dir : dirs) {
            if (dir != null) {
                File candidate = new File(dir, FILE_NAME);
                if (candidate.isFile()) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private static void load(File file, BiConsumer<String, String> sink) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            // Properties.load from a stream reads ISO-8859-1, so other characters need unicode
            // escapes in the file.
            properties.load(in);
        } catch (IOException e) {
            ConfigProperty.out.println("Error reading " + file + ": " + e.getMessage());
            // On a read failure the message is printed and nothing reaches the sink.
            return;
        }
        // stringPropertyNames has no set order, so the sink must not depend on the order of keys.
        for (String key : properties.stringPropertyNames()) {
            if (ConfigProperty.isHdivProperty(key)) {
                // Trimming removes the trailing spaces that Properties keeps: "hdiv.x = on  "
                // gives "on".
                sink.accept(key, properties.getProperty(key).trim());
            }
        }
    }
}
