/*
 * Holds rule information subscribed per application and vulnerability type, with a value of any
 * type, and sends it on report; either unsubscribe form drops an application's entries.
 */
package org.velriren.ee.commons.app.services;

import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Buffers rule information per application and vulnerability type and reports it to the console.
 */
public interface RuleInfoFacade {

    void report();

    <T> void subscribe(String application, VulnerabilityType type, T info);

    @Deprecated
    void unsubscribe(String application);

    void unsubscribe(Application application);
}
