/*
 * Three modes for XSS sanitization: automatic, always, or never.
 */
package org.velriren.ee.commons.config;

public enum XSSSanitizationConfig {
    AUTO, ALWAYS, NEVER
}
