package org.velriren.ee.commons.agent.services.sensitive.utils;

import org.velriren.ee.commons.function.Function;

public class PseudomizationTransformation extends BidirectionalTransformation {
    /**
     * Shared by all instances and separate from CryptoTransformation's. It stays the identity
     * function until setTransform is called.
     */
    private static Function<String, String> transform = defaultTransform;

    public static void setTransform(Function<String, String> transform) {
        PseudomizationTransformation.transform = transform;
    }

    @Override
    public String apply(String t) {
        return getCompleteId(transform.apply(t));        
    }

}
