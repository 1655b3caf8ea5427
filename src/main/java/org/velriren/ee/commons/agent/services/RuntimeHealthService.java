package org.velriren.ee.commons.agent.services;

import java.util.Map;

/**
 * Reports the health checkup as plain string key/value pairs.
 */
public interface RuntimeHealthService {

    /**
     * Returns the status report for agent, in other words a configuration checkup.
     *
     * @return Status report.
     */
    Map<String, String> getStatus();

}
