package org.velriren.services;

/**
 * Marks a class that holds entity ids.
 */
public interface SecureIdContainer {

    /**
     * Stands for "no class given", the default of TrustAssertion.idFor.
     */
    class VoidSecureIdContainer implements SecureIdContainer {
    }
}
