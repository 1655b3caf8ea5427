package org.velriren.ee.commons.annotation;

/**
 * Marker interface for synthesized annotations.
 */
public interface SynthesizedAnnotation {

}
