/*
 * Registers the default implementations of five facade interfaces in the registry returned by
 * ServiceRegistryFactory.get(), keyed by interface class. Every implementation is constructed from
 * the same url, so all five facades talk to one base address.
 */
package org.velriren.ee.commons;

import org.velriren.ee.commons.agent.services.Clock;
import org.velriren.ee.commons.analyzers.info.DefaultRuleInfoFacade;
import org.velriren.ee.commons.app.ApplicationFacade;
import org.velriren.ee.commons.app.DefaultApplicationFacade;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.services.HdivConfigFacade;
import org.velriren.ee.commons.app.services.MetricsFacade;
import org.velriren.ee.commons.app.services.RuleInfoFacade;
import org.velriren.ee.commons.app.services.SecurityThreatsFacade;
import org.velriren.ee.commons.config.DefaultHdivConfigFacade;
import org.velriren.ee.commons.metrics.DefaultMetricsFacade;
import org.velriren.ee.commons.threat.DefaultSecurityThreatsFacade;

public class FacadeFactory {

  public static void initFacades(String url, boolean devModeEnabled) {
    ServiceRegistryFactory.get().registerService(HdivConfigFacade.class, new DefaultHdivConfigFacade(url));
    ServiceRegistryFactory.get().registerService(MetricsFacade.class, new DefaultMetricsFacade(url));
    // Only the security-threats facade also receives the dev-mode flag and Clock.SYSTEM; the other
    // four facades get the url alone.
    ServiceRegistryFactory.get().registerService(SecurityThreatsFacade.class,
        new DefaultSecurityThreatsFacade(url, devModeEnabled, Clock.SYSTEM));
    ServiceRegistryFactory.get().registerService(ApplicationFacade.class, new DefaultApplicationFacade(url));
    ServiceRegistryFactory.get().registerService(RuleInfoFacade.class, new DefaultRuleInfoFacade(url));
  }
}
