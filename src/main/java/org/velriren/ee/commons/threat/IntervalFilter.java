/*
 * Info pipeline stage that can also be told when a reporting interval ends.
 */
package org.velriren.ee.commons.threat;

import org.velriren.ee.commons.app.services.InfoPipeline;

/**
 * IntervalFilter.
 * 
 * 
 */
public interface IntervalFilter extends InfoPipeline {

    void intervalEnded();
}
