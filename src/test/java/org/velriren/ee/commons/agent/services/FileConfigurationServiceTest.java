/*
 * Round-trips configuration through FileConfigurationService. A classifier set on the registered
 * SensitiveDataService is saved to the LOCAL file, then loaded back into a freshly registered
 * service. System properties are merged into the SYSTEM file and removed by mapping their keys to
 * null. The registry is shared by the whole process, so finally restores the previous service and
 * the files.
 */
package org.velriren.ee.commons.agent.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.agent.services.sensitive.Classifier;
import org.velriren.ee.commons.agent.services.sensitive.InMemorySensitiveDataService;
import org.velriren.ee.commons.agent.services.sensitive.utils.RegexPredicate;
import org.velriren.ee.commons.app.ServiceRegistry;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.config.ConfigProperty;

class FileConfigurationServiceTest {

    @Test
    void savedClassifiersAndSystemPropertiesComeBack() throws Exception {
        ServiceRegistry registry = ServiceRegistryFactory.get();
        // Kept so that finally can put back whatever service other tests rely on.
        SensitiveDataService previous = registry.getService(SensitiveDataService.class);
        File local = ConfigProperty.fileOnConfigDir(FileConfigurationService.LOCAL);
        File system = ConfigProperty.fileOnRootConfigDir(FileConfigurationService.SYSTEM);
        // The SYSTEM file may already exist under the root config dir; it is deleted afterwards
        // only if this test created it.
        boolean systemExisted = system.exists();
        try {
            SensitiveDataService sds = registry.registerService(SensitiveDataService.class, new InMemorySensitiveDataService());
            Map<String, Object> checker = new HashMap<String, Object>();
            checker.put("name", "Regex");
            // Uses the "name"/"properties" shape of a classifier's value checker; the pattern
            // matches exactly four digits.
            checker.put("properties", Collections.singletonMap("pattern", "\\d{4}"));
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("valueChecker", checker);
            // Roles are given as one string here and come back below as a list.
            properties.put("roles", "admin");
            sds.updateClassifier("pin", properties);
            FileConfigurationService cs = new FileConfigurationService();
            // The saved classifiers are those of the service registered when saveConfig is called,
            // which at this point is sds.
            cs.saveConfig();

            SensitiveDataService fresh = registry.registerService(SensitiveDataService.class, new InMemorySensitiveDataService());
            // apply puts the saved classifiers into the service registered now, fresh, which
            // started empty, so pin can only come from the file.
            cs.loadConfig().apply();
            Classifier pin = fresh.getClassifier("pin");
            assertTrue(pin.getValueParser() instanceof RegexPredicate && pin.getValueParser().test("1234"));
            assertEquals(Collections.singletonList("admin"), pin.getRoles());

            cs.saveSystemConfig(Collections.singletonMap("hdiv.test.a", "1"));
            // The second save keeps the key written by the first, so saving merges into the file
            // rather than replacing it.
            cs.saveSystemConfig(Collections.singletonMap("hdiv.test.b", "2"));
            // Decoded as ISO-8859-1 so each byte of the file maps to one character.
            String saved = new String(Files.readAllBytes(system.toPath()), "ISO-8859-1");
            assertTrue(saved.contains("hdiv.test.a=1") && saved.contains("hdiv.test.b=2"), saved);
            Map<String, String> removal = new HashMap<String, String>();
            removal.put("hdiv.test.a", null);
            removal.put("hdiv.test.b", null);
            // A null value removes its key; both keys go in one call, leaving no "hdiv.test"
            // entry.
            cs.saveSystemConfig(removal);
            assertFalse(new String(Files.readAllBytes(system.toPath()), "ISO-8859-1").contains("hdiv.test"));
        } finally {
            registry.registerService(SensitiveDataService.class, previous);
            local.delete();
            if (!systemExisted) {
                system.delete();
            }
        }
    }
}
