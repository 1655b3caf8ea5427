/*
 * Read-only view of an instrumented spot. Its run count and status come through the SpotInfo
 * returned by getUsageDetail.
 */
package org.velriren.ee.commons.agent.services.instr;

/**
 * One instrumented spot: the class and caller method it sits in, the aspect woven there and how
 * often it has run. The instrumentation engine creates these.
 */
public interface InstrumentationSpotDefinition {

    String getClassName();

    String getCallerClassMethodDetail();

    String getAspectDetail();

    AspectInfo getAspectInfo();

    SpotInfo getUsageDetail();
}
