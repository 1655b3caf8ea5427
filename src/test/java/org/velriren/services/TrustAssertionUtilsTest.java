package org.velriren.services;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.discovery.resolve.NoEntity;

class TrustAssertionUtilsTest {

    static class Holder {
        @TrustAssertion(plainIdFor = "Thing") Long plain;
        @TrustAssertion(idFor = NoEntity.class) Long none;
        @TrustAssertion(idFor = Holder.class) Long typed;
    }

    private static TrustAssertion on(String field) throws Exception {
        return Holder.class.getDeclaredField(field).getAnnotation(TrustAssertion.class);
    }

    @Test
    void emptyMarksUnsetStrings() {
        assertFalse(TrustAssertionUtils.isNotEmpty(null));
        assertFalse(TrustAssertionUtils.isNotEmpty(""));
        assertFalse(TrustAssertionUtils.isNotEmpty("EMPTY"));
        assertTrue(TrustAssertionUtils.isNotEmpty("x"));
    }

    @Test
    void entityNeedsAnIdForOrAPlainName() throws Exception {
        assertFalse(TrustAssertionUtils.isEntity(null));
        assertFalse(TrustAssertionUtils.isEntity(TrustAssertionUtils.EMPTY));
        assertFalse(TrustAssertionUtils.isEntity(on("none")));
        assertTrue(TrustAssertionUtils.isEntity(on("plain")));
        assertTrue(TrustAssertionUtils.isEntity(on("typed")));
    }
}
