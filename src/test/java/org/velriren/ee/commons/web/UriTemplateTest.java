/*
 * Checks URI template parsing in URIUtils: extracting variable names in order of appearance, and
 * removing query-style expressions while path variables stay. An unclosed brace is rejected with
 * IllegalArgumentException.
 */
package org.velriren.ee.commons.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class UriTemplateTest {

    @Test
    void variableNames() {
        // Names come from path and query expressions alike; e.g. "{?x,y}" adds x and y after id.
        assertEquals(Arrays.asList("id", "x", "y"), URIUtils.getVariableNames("/a/{id}{?x,y}"));
        // The regex after the colon, with its own braces, is not part of the name.
        assertEquals(Arrays.asList("id", "n"), URIUtils.getVariableNames("/a/{id:\\d{1,3}}/{n}"));
        // The &, / and ? operators and the * explode modifier are stripped, leaving only the
        // names.
        assertEquals(Arrays.asList("a", "b", "list"), URIUtils.getVariableNames("/q{&a}{/b}{?list*}"));
        assertEquals(Arrays.asList("x", "y"), URIUtils.getVariableNames("/m/{x,y}"));
        assertThrows(IllegalArgumentException.class, () -> URIUtils.getVariableNames("/a/{id"));
    }

    @Test
    void queryVariablesRemoved() {
        // Only expressions starting with ? or & are dropped; "{id}" stays.
        assertEquals("/a/{id}", URIUtils.removeUriTemplateVariables("/a/{id}{?x,y}"));
        assertEquals("/a", URIUtils.removeUriTemplateVariables("/a{&x}"));
        assertEquals("/a/{id}", URIUtils.removeUriTemplateVariables("/a/{id}"));
    }
}
