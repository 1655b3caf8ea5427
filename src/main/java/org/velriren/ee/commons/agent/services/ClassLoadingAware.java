/*
 * Callbacks before class loading and after it, with a boolean result.
 */
package org.velriren.ee.commons.agent.services;

public interface ClassLoadingAware {

    void loading(String className, ClassLoader loader);

    void loaded(String className, ClassLoader loader, boolean loaded);
}
