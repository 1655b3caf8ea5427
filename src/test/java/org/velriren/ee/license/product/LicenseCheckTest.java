package org.velriren.ee.license.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velriren.ee.license.LicenseCheckContext;
import org.velriren.ee.license.LicenseContextHolder;
import org.velriren.ee.license.ProductLicense;
import org.velriren.ee.license.product.impl.SignedLicense;
import org.velriren.ee.license.source.LicenseLoader;

class LicenseCheckTest {

    private static final String[] PROPERTIES = { "java.io.tmpdir", "hdiv.config.dir", "hdiv.license.data",
            "trace.license.information", "hdiv.license.remote.check.disabled" };

    @TempDir
    Path dir;

    private final Map<String, String> saved = new LinkedHashMap<>();

    private final Map<String, Path> files = new LinkedHashMap<>();

    private final List<String> logged = new ArrayList<>();

    private final Logger log = Logger.getLogger("org.velriren.ee.license");

    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logged.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private int serverNameCalls;

    private final LicenseCheckContext context = new LicenseCheckContext("00000000000000000000000000000000") {
        @Override
        public void setServerName(String serverName) {
            serverNameCalls++;
            super.setServerName(serverName);
        }
    };

    @BeforeEach
    void setUp() throws Exception {
        for (String property : PROPERTIES) {
            saved.put(property, System.getProperty(property));
        }
        Files.createDirectories(dir.resolve("tmp"));
        System.setProperty("java.io.tmpdir", dir.resolve("tmp").toString());
        System.setProperty("trace.license.information", "true");
        System.setProperty("hdiv.license.remote.check.disabled", "true");
        log.addHandler(handler);
    }

    @AfterEach
    void tearDown() throws Exception {
        log.removeHandler(handler);
        for (Path file : files.values()) {
            Files.deleteIfExists(file);
        }
        for (Map.Entry<String, String> property : saved.entrySet()) {
            if (property.getValue() == null) {
                System.clearProperty(property.getKey());
            } else {
                System.setProperty(property.getKey(), property.getValue());
            }
        }
    }

    private static String encode(String license) {
        return Base64.getEncoder().encodeToString(license.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void localSourcesAreTriedInOrderAndEveryLicenceIsRefused() throws Exception {
        Path conf = Files.createDirectories(dir.resolve("conf"));
        System.setProperty("hdiv.config.dir", conf.toString());
        files.put("CONFIG_DIR", conf.resolve("license.hdiv"));
        files.put("PARENT_CONFIG_DIR", dir.resolve("license.hdiv"));
        files.put("CLASSPATH", Paths.get(LicenseCheckTest.class.getResource("/").toURI()).resolve("license.hdiv"));
        files.put("CURRENT_DIR", Paths.get("license.hdiv"));
        files.put("CURRENT_DIR_LIB", Paths.get("lib", "license.hdiv"));
        boolean libCreated = !Files.isDirectory(Paths.get("lib"));
        Files.createDirectories(Paths.get("lib"));
        try {
            for (Map.Entry<String, Path> file : files.entrySet()) {
                Files.write(file.getValue(), ("holder=" + file.getKey() + "\ntoken=t\nsignature=AAAA\n").getBytes(StandardCharsets.UTF_8));
            }
            context.setLicenseData(encode("holder=THREAD_LOCAL"));
            System.setProperty("hdiv.license.data", encode("holder=SYSTEM_PROPERTY"));

            ProductLicense license = LicenseCheck.check(context);
            assertFalse(license.isLicenseLoaded());
            assertEquals(ProductLicense.LicenseStatus.UNLICENSED, license.getDetectionStatus("app"));
            assertTrue(license.getFeatures().isEmpty());
            assertTrue(logged.contains("Returning licensing from:THREAD_LOCAL"));
            assertTrue(logged.contains("Refusing the local license: no trusted public key is built in"));
            assertEquals(1, serverNameCalls);
            assertEquals("00000000000000000000000000000000", context.getToken());

            // Each source in turn, as the first that still holds a licence
            List<String> order = new ArrayList<>();
            LicenseContextHolder.setContext(context);
            try {
                for (SignedLicense found; (found = new LicenseLoader().load()) != null;) {
                    String source = found.get("holder");
                    order.add(source);
                    if (files.containsKey(source)) {
                        Files.delete(files.get(source));
                    } else if (source.equals("THREAD_LOCAL")) {
                        context.setLicenseData(null);
                    } else {
                        System.clearProperty("hdiv.license.data");
                    }
                }
            } finally {
                LicenseContextHolder.clearContext();
            }
            assertEquals(Arrays.asList("THREAD_LOCAL", "CONFIG_DIR", "PARENT_CONFIG_DIR", "CLASSPATH", "CURRENT_DIR",
                    "CURRENT_DIR_LIB", "SYSTEM_PROPERTY"), order);
        } finally {
            if (libCreated) {
                Files.deleteIfExists(files.get("CURRENT_DIR_LIB"));
                Files.deleteIfExists(Paths.get("lib"));
            }
        }
    }

    @Test
    void storedServerAnswerIsRefused() throws Exception {
        Files.write(dir.resolve("tmp").resolve("hdivLicenseCentralData.json"),
                ("{\"license\":\"" + encode("holder=STORED\nsignature=AAAA") + "\"}").getBytes(StandardCharsets.UTF_8));

        assertFalse(LicenseCheck.check(context).isLicenseLoaded());
        assertTrue(logged.contains("Refusing the remote license: no trusted public key is built in"));
    }
}
