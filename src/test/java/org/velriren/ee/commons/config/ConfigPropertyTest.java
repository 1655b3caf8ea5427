/*
 * Checks the order of precedence between configuration sources and the layout of the config
 * directory. A command-line value outranks the env config file, a file value replaces a default,
 * and a runtime change outranks the command line. The config folder is named after the server, or
 * local, and file lookups fall back to its parent folder. setValueForRecover handles undo the
 * test's settings in finally.
 */
package org.velriren.ee.commons.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velriren.ee.commons.config.ConfigProperty.From;
import org.velriren.ee.commons.function.AutoCloseable;

class ConfigPropertyTest {

    @Test
    void configFileValuesYieldToCommandLineAndRuntime(@TempDir Path agentDir) throws IOException {
        // The file sets two known keys and one unknown key; only the two known properties are
        // checked.
        Files.write(agentDir.resolve("hdiv.properties"),
                "hdiv.captcha.level=EASY\nhdiv.toolbar.enabled=true\nother.key=x\n".getBytes("UTF-8"));
        // Before the file is read, the toolbar is pinned to false from the command line and the
        // captcha level is HARD from the default source.
        AutoCloseable toolbar = ConfigProperty.TOOLBAR_ENABLED.setValueForRecover(false, From.COMMAND_LINE);
        AutoCloseable captcha = ConfigProperty.CAPTCHA_LEVEL.setValueForRecover("HARD", From.DEFAULT);
        try {
            // no file in the config dir: the agent's folder is read instead
            new EnvLoader(agentDir.resolve("missing").toString(), agentDir.toString(),
                    (k, v) -> ConfigProperty.setProperty(k, v, From.ENV_CONFIG));
            // EASY from the file has replaced the HARD default.
            assertEquals("EASY", ConfigProperty.CAPTCHA_LEVEL.getValue());
            // The file's true lost to the command-line false.
            assertFalse(ConfigProperty.TOOLBAR_ENABLED.isEnabled());
            ConfigProperty.TOOLBAR_ENABLED.setValue(true, From.RUNTIME);
            assertTrue(ConfigProperty.TOOLBAR_ENABLED.isEnabled());
        } finally {
            toolbar.close();
            captcha.close();
        }
    }

    @Test
    void configDirGetsTheServerFolderOncePerJvm() throws IOException {
        // The configured folder must exist and be named after the server name, or local when none
        // is set.
        File dir = new File(ConfigProperty.HDIV_CONFIG_DIR.getValue());
        String server = ConfigProperty.HDIV_SERVER_NAME.getValue();
        assertEquals(server != null ? server : "local", dir.getName());
        assertTrue(dir.isDirectory());
        assertEquals(new File(dir, "a"), ConfigProperty.fileOnConfigDir("a"));

        // fileOnRootConfigDir resolves a name in the parent of the server folder.
        File root = ConfigProperty.fileOnRootConfigDir("cdm-test.txt");
        assertEquals(new File(dir.getParentFile(), "cdm-test.txt"), root);
        File local = ConfigProperty.fileOnConfigDir("cdm-test.txt");
        // While the server folder has no such file, fileOnAnyConfigDir returns the root location;
        // once the file exists there, the server folder wins.
        assertEquals(root, ConfigProperty.fileOnAnyConfigDir("cdm-test.txt"));
        Files.write(local.toPath(), new byte[0]);
        try {
            assertEquals(local, ConfigProperty.fileOnAnyConfigDir("cdm-test.txt"));
        } finally {
            // The file is deleted in finally so the server folder is left as it was found.
            local.delete();
        }
        // a second load of the configuration in this JVM keeps the folder as it is
        assertFalse(new ConfigDirManager(ConfigProperty.HDIV_CONFIG_DIR::getValue, () -> false).isConfigLoadForFirstTime());
    }
}
