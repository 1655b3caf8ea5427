/*
 * Wraps a spot definition and forwards every getter to it unchanged. It can stand in wherever an
 * InstrumentationSpotDefinition is expected for a given platform.
 */
package org.velriren.ee.commons.agent.services.instr;

import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * A spot seen from one platform. No platform rewrites a spot's values, so it answers with the
 * spot's own.
 */
public class PlatformInstrumentationSpotDetailDecorator implements InstrumentationSpotDefinition {

    /**
     * Every answer comes from this wrapped spot; the decorator keeps no data of its own.
     */
    private final InstrumentationSpotDefinition delegate;

    public PlatformInstrumentationSpotDetailDecorator(InstrumentationSpotDefinition delegate, VulnerabilityType.Platform platform) {
        this.delegate = delegate;
    }

    @Override
    public String getClassName() {
        return delegate.getClassName();
    }

    @Override
    public String getCallerClassMethodDetail() {
        return delegate.getCallerClassMethodDetail();
    }

    @Override
    public String getAspectDetail() {
        return delegate.getAspectDetail();
    }

    @Override
    public AspectInfo getAspectInfo() {
        return delegate.getAspectInfo();
    }

    @Override
    public SpotInfo getUsageDetail() {
        return delegate.getUsageDetail();
    }
}
