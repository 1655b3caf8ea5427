/*
 * Exposes the list of Configurable items a service offers.
 */
package org.velriren.ee.commons.agent.services;

import java.util.List;

import org.velriren.ee.commons.config.Configurable;

public interface ConfigurableService {

    List<Configurable> getConfigurables();
}
