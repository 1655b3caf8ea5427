package org.velriren.ee.commons.app.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class AbstractRuleCheckerTest {

    private final RuleChecker checker = new AbstractRuleChecker();

    @Test
    void cidrRules() {
        assertTrue(checker.checkRule("=/10.0.0.0/8", "10.1.2.3"));
        assertFalse(checker.checkRule("=/10.0.0.0/8", "11.1.2.3"));
        assertTrue(checker.checkRule("!/10.0.0.0/8", "11.1.2.3"));
        assertTrue(checker.checkRule("=/2001:db8::/32", "2001:db8:0:1::5"));
        assertFalse(checker.checkRule("=/2001:db8::/32", "10.1.2.3"));
        // a host name is not an address and is never looked up
        assertFalse(checker.checkRule("=/127.0.0.0/8", "localhost"));
        // a malformed range matches nothing in either polarity
        assertFalse(checker.checkRule("=/10.0.0.0/33", "10.1.2.3"));
        assertFalse(checker.checkRule("!/10.0.0.0/33", "10.1.2.3"));
    }

    @Test
    void prefixContainsAndRegexRules() {
        assertFalse(checker.checkRule("!^/admin", "/admin/x"));
        assertTrue(checker.checkRule("!^/admin", "/public"));
        assertTrue(checker.checkRule("=_<script", "a<script>"));
        assertFalse(checker.checkRule("=.a+", "baa"));
        assertTrue(checker.checkRule("=:a+", "baa"));
        // java.util.regex rejects the named group, so jregex compiles it
        assertTrue(checker.checkRule("=:({n}\\d+)", "ab12"));
        assertFalse(checker.checkRule("=:({n}\\d+)", "abc"));
    }

    @Test
    void whiteAndBlackLists() {
        List<String> black = Collections.singletonList("=_<script");
        assertEquals(Arrays.asList(0), checker.matches(Collections.<String>emptyList(), black, "a<script"));
        assertEquals(Arrays.asList(0), checker.matches(Collections.<String>emptyList(), black, "a<scr\u0000ipt"));
        assertTrue(checker.matches(Collections.singletonList("=^a"), black, "a<script").isEmpty());
        assertEquals(Arrays.asList(Integer.MAX_VALUE), checker.matches(Collections.<String>emptyList(),
                Collections.<String>emptyList(), "a<script"));
    }
}
