/*
 * Hands each subscribed application a SecurityThreats collector, sends what the collectors
 * gathered on report, and runs the registered callback after each submission. It also queries the
 * console for an artifact's known vulnerabilities and lets the consumer of the JSON output be
 * replaced. Subscribing comes before collecting; unsubscribing by name or by Application stops it.
 */
package org.velriren.ee.commons.app.services;

import java.io.IOException;
import java.util.List;

import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.function.Consumer;
import org.velriren.ee.commons.threat.Artifact;
import org.velriren.ee.commons.threat.SecurityThreats;
import org.velriren.ee.commons.vulnerabilities.VulnerableDependency;

/**
 * Collects each application's threats and reports them to the console.
 */
public interface SecurityThreatsFacade {

    /**
     * Sends what was collected since the last report.
     */
    void report();

    /**
     * Asks the console for the known vulnerabilities of a library used by an application.
     */
    List<VulnerableDependency> findVulnerableDependencies(Artifact artifact, String application) throws IOException;

    @Deprecated
    SecurityThreats subscribe(String application);

    /**
     * Returns the collector the application adds its threats to, which the facade later reports.
     */
    SecurityThreats subscribe(Application application);

    @Deprecated
    void unsubscribe(String application);

    void unsubscribe(Application application);

    /**
     * The callback runs after each submission.
     */
    void registerSubmissionCallback(Runnable callback);

    /**
     * Replaces the consumer of the reported JSON messages.
     */
    Consumer<String> andThen(Consumer<String> accept);

}
