/*
 * Checks that the detection policy of an input origin controls both tainting and instrumentation
 * for that origin. The policy is held on the object Inputs.get returns, and getInputs exposes the
 * same object. The policy is shared state, so finally sets it back to ON.
 */
package org.velriren.ee.commons.analyzers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;

class InputsTest {

    @Test
    void switchingAnInputOffIsKept() {
        VulnerabilityOriginType origin = VulnerabilityOriginType.HEADER;
        assertTrue(Inputs.shouldTaint(origin));
        Inputs.get(origin).setAppDetectionPolicy(DetectionPolicy.OFF);
        try {
            assertFalse(Inputs.shouldTaint(origin));
            assertFalse(Inputs.shouldInstrument(origin));
            // Both lookups return the same instance, so a policy set through one is seen through
            // the other.
            assertSame(Inputs.get(origin), Inputs.getInputs().get(origin));
        } finally {
            Inputs.get(origin).setAppDetectionPolicy(DetectionPolicy.ON);
        }
        // Once ON is restored, tainting of headers resumes.
        assertTrue(Inputs.shouldTaint(origin));
    }
}
