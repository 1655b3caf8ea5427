package org.velriren.ee.commons.agent.services.sensitive;

import org.velriren.ee.commons.function.Function;

/**
 * Value transformation to apply to sensitive data
 */
public interface Transformation extends Function<String, String> {}
