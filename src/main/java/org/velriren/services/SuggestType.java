/*
 * Tells where a value's suggestions come from; TrustAssertion defaults to INTERNAL.
 */
package org.velriren.services;

/**
 * Where suggested values come from: fixed in the code, or provided outside it.
 */
public enum SuggestType {
    INTERNAL, EXTERNAL, REMOTE
}
