/*
 * Declares tracking of instrumentation spots: on registers a spot and returns its SpotInfo, open
 * returns a closeable scope for a spot id, and updateUsageDetail records a SpotStatus per spot and
 * slot. Because it extends ClassLoadingAware, it also receives class loading callbacks.
 */
package org.velriren.ee.commons.agent.services;

import java.util.List;

import org.velriren.ee.commons.agent.services.dataflow.CallerInfo;
import org.velriren.ee.commons.agent.services.instr.InstrumentationSpotDefinition;
import org.velriren.ee.commons.agent.services.instr.InstrumentationSpotDetail;
import org.velriren.ee.commons.agent.services.instr.SpotIdSequence;
import org.velriren.ee.commons.agent.services.instr.SpotInfo;
import org.velriren.ee.commons.agent.services.instr.SpotStatus;
import org.velriren.ee.commons.app.Application;

public interface InstrumentationTrackerService extends ClassLoadingAware {

    SpotInfo on(InstrumentationSpotDefinition spotDefinition);

    @Deprecated
    SpotInfo on(InstrumentationSpotDetail details);

    org.velriren.ee.commons.function.AutoCloseable open(long spotId);

    CallerInfo findById(final long signatureId);

    List<InstrumentationSpotDefinition> getDetails();

    List<InstrumentationSpotDefinition> getAppDetails(final Application app, final AppSpotFilter filter);

    void updateUsageDetail(long spotId, int slot, SpotStatus result);

    SpotIdSequence getNextSpotIdSequence();

    /**
     * Passed to getAppDetails to select either the application's spots alone or those of its
     * dependencies as well.
     */
    enum AppSpotFilter {
        APP_ONLY,
        APP_AND_DEPENDENCIES
    }
}
