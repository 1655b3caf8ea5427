/*
 * Builds classifiers from configuration maps with SensitiveUtils.updateClassifier. It checks the
 * parsed flags, permission, target, roles, value checker and transformation, plus the table
 * listing from getInfo. In each map a "name" selects an implementation and "properties" holds its
 * settings. Unknown names and missing entries fall back to no-op implementations.
 */
package org.velriren.ee.commons.agent.services.sensitive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.agent.services.ClassifierAdapter;
import org.velriren.ee.commons.agent.services.sensitive.utils.BlockingTransformation;
import org.velriren.ee.commons.agent.services.sensitive.utils.NoPredicate;
import org.velriren.ee.commons.agent.services.sensitive.utils.NoTransformation;
import org.velriren.ee.commons.analyzers.AttackBlockedException;

class SensitiveUtilsTest {

    /**
     * Builds the name and properties pair used for both the value checker and the transformation.
     */
    private static Map<String, Object> named(String name, Map<String, String> properties) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("properties", properties);
        return map;
    }

    /**
     * Settings shared by every classifier here; a permission key is "P_" plus the enum constant's
     * name.
     */
    private static Map<String, Object> config(Map<String, Object> checker, Map<String, Object> transformation) {
        Map<String, Object> map = new HashMap<>();
        map.put("enabled", "true");
        map.put("P_" + Permission.values()[0].name(), "true");
        map.put("valueChecker", checker);
        map.put("transformation", transformation);
        map.put("target", "Names");
        // Padded items and an empty middle item: parsing trims each role and drops blanks, giving
        // admin and user.
        map.put("roles", " admin, ,user");
        return map;
    }

    @Test
    void classifierFromConfigurationClassifiesAndTransforms() {
        Map<String, String> regex = new HashMap<>();
        regex.put("pattern", "\\d{3}-\\d{2}-\\d{4}");
        Map<String, String> obfuscation = new HashMap<>();
        obfuscation.put("numCharacters", "7");
        obfuscation.put("filler", "#");
        Classifier ssn = SensitiveUtils.updateClassifier(new ClassifierAdapter("SSN"),
                config(named("Regex", regex), named("Obfuscation", obfuscation)));

        assertTrue(ssn.isEnabled());
        assertTrue(ssn.hasPermission(Permission.values()[0]));
        // The target is given as "Names" and read back as NAMES.
        assertEquals(Classifier.Target.NAMES, ssn.getTarget());
        assertEquals(Arrays.asList("admin", "user"), ssn.getRoles());
        assertTrue(ssn.getValueParser().test("123-45-6789"));
        // The pattern must match the whole value, so leading text makes it fail.
        assertFalse(ssn.getValueParser().test("id 123-45-6789"));
        // numCharacters 7 with filler "#" replaces the first seven characters, "123-45-", by seven
        // "#", leaving "6789".
        assertEquals("#######6789", ssn.getTransformation().apply("123-45-6789"));
        // A three-character value, shorter than the seven to hide, comes back unchanged.
        assertEquals("123", ssn.getTransformation().apply("123"));

        Classifier card = SensitiveUtils.updateClassifier(new ClassifierAdapter("CARD"),
                config(named("CreditCard", Collections.<String, String>emptyMap()), named("Blocking", Collections.<String, String>emptyMap())));
        assertTrue(card.getValueParser().test("4111 1111 1111 1111"));
        // Changing the last digit breaks the Luhn check, so the card checker rejects it.
        assertFalse(card.getValueParser().test("4111 1111 1111 1112"));
        assertTrue(card.getTransformation() instanceof BlockingTransformation);
        // The blocking transformation throws AttackBlockedException instead of returning a value.
        assertThrows(AttackBlockedException.class, () -> card.getTransformation().apply("4111111111111111"));

        // One table is named with two classifiers, one of which matches no classifier passed in.
        List<SensitivityInfoDTO> info = SensitiveUtils.getInfo(Arrays.asList(ssn, card),
                Collections.singleton(new SensitivityInfo("app", "shop.users.ssn", new LinkedHashSet<>(Arrays.asList("SSN", "NO_CLASSIFIER")))));
        // Three entries with the table row last; the table name comes back upper-cased, and only
        // the known classifier SSN is listed, with a trailing separator.
        assertEquals(3, info.size());
        assertEquals("SHOP.USERS.SSN", info.get(2).getTableInfo());
        assertEquals("SSN, ", info.get(2).getClassifiers());
    }

    @Test
    void unknownOrMissingTypesFallBackToNoOp() {
        Map<String, Object> map = config(named("Bogus", Collections.<String, String>emptyMap()), null);
        // "no" does not switch the classifier off; it still reports enabled below.
        map.put("enabled", "no");
        Classifier classifier = SensitiveUtils.updateClassifier(new ClassifierAdapter("X"), map);
        assertTrue(classifier.isEnabled());
        // The unknown checker name gives NoPredicate and the missing transformation gives
        // NoTransformation.
        assertSame(NoPredicate.class, classifier.getValueParser().getClass());
        assertSame(NoTransformation.class, classifier.getTransformation().getClass());
        // With no application set the classifier reports "All applications".
        assertEquals("All applications", classifier.getApplicationName());
        assertEquals(Arrays.asList("No", "Regex", "CreditCard"), SensitiveUtils.VALUE_PARSER_TYPES);
    }

}
