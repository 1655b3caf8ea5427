/*
 * Kinds of protection action: block, patch, none or captcha.
 */
package org.velriren.ee.commons.analyzers;

public enum ProtectionType {
    BLOCK, PATCH, NONE, CAPTCHA
}
