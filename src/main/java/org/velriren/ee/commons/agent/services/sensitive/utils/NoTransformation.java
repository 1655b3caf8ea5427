package org.velriren.ee.commons.agent.services.sensitive.utils;

import org.velriren.ee.commons.agent.services.sensitive.Transformation;

/**
 * Returns the input unchanged.
 */
public class NoTransformation implements Transformation {

    @Override
    public String apply(String t) {
        return t;
    }

}
