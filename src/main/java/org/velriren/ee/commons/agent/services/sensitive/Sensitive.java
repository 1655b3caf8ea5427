/*
 * Mixin for objects that carry a classifier string that can be read and replaced.
 */
package org.velriren.ee.commons.agent.services.sensitive;

public interface Sensitive {
    String getClassifier();
    void setClassifier(String classifier);
}
