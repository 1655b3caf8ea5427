package org.velriren.ee.commons.app.services;

import org.velriren.ee.commons.app.SecurityInfo;

/**
 * Receives the security information an application produces.
 */
public interface InfoPipeline {

    /**
     * @return whether the information was taken
     */
    boolean addInfo(SecurityInfo info);

}
