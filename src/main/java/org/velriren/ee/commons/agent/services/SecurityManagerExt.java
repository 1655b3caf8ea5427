package org.velriren.ee.commons.agent.services;

/**
 * Holds a java.lang.SecurityManager, not a type from this project.
 */
public interface SecurityManagerExt {

    /**
     * Sets the {@link java.lang.SecurityManager}.
     */
    void setSecurityManager(SecurityManager sm);

    /**
     * @return the {@link java.lang.SecurityManager}.
     */
    SecurityManager getSecurityManager();

}
