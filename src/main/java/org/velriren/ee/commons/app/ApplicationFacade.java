/*
 * Receives applications to be registered with a facade.
 */
package org.velriren.ee.commons.app;

/**
 * Application facade
 *
 */
public interface ApplicationFacade {

    void subscribe(Application application);
    
}
