package org.velriren.ee.commons.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class UriTemplateTest {

    @Test
    void variableNames() {
        assertEquals(Arrays.asList("id", "x", "y"), new UriTemplate("/a/{id}{?x,y}").getVariableNames());
        assertEquals(Arrays.asList("id", "n"), new UriTemplate("/a/{id:\\d{1,3}}/{n}").getVariableNames());
        assertEquals(Arrays.asList("a", "b", "list"), new UriTemplate("/q{&a}{/b}{?list*}").getVariableNames());
        assertEquals(Arrays.asList("x", "y"), new UriTemplate("/m/{x,y}").getVariableNames());
        assertThrows(IllegalArgumentException.class, () -> new UriTemplate("/a/{id"));
    }

    @Test
    void queryVariablesRemoved() {
        assertEquals("/a/{id}", URIUtils.removeUriTemplateVariables("/a/{id}{?x,y}"));
        assertEquals("/a", URIUtils.removeUriTemplateVariables("/a{&x}"));
        assertEquals("/a/{id}", URIUtils.removeUriTemplateVariables("/a/{id}"));
    }

    @Test
    void pathVariablesExtracted() {
        assertEquals("{id=5, orderId=9}", new TreeMap<String, String>(
                new AntPathMatcher().extractUriTemplateVariables("/users/{id}/orders/{orderId}", "/users/5/orders/9")).toString());
    }
}
