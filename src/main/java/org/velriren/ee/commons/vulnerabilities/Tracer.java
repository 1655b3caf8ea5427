/*
 * Minimal logging sink with an info method and an error-with-exception method.
 */
package org.velriren.ee.commons.vulnerabilities;

public interface Tracer {

    void info(String message);

    void error(String message, Exception e);
}
