/*
 * Immutable description of one input that taints data: its name, value, origin and type. Every
 * TaintedRange copied from the same input points at this one object, and TaintedRange reads the
 * four fields through the getters below.
 */
package org.velriren.ee.commons.agent.services.dataflow;

import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;

/**
 * One input of the request (or another origin): its name, its value and where it came from.
 */
public class InputInfo {

    private final String name;

    private final String value;

    private final VulnerabilityOrigin origin;

    private final VulnerabilityOriginType type;

    public InputInfo(final String name, final String value, final VulnerabilityOriginType type) {
        // Defaults the origin to VulnerabilityOrigin.REQUEST; inputs from any other origin use the
        // four-argument constructor.
        this(name, value, VulnerabilityOrigin.REQUEST, type);
    }

    public InputInfo(final String name, final String value, final VulnerabilityOrigin origin, final VulnerabilityOriginType type) {
        this.name = name;
        this.value = value;
        this.origin = origin;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public VulnerabilityOrigin getOrigin() {
        return origin;
    }

    public VulnerabilityOriginType getType() {
        return type;
    }

    @Override
    public String toString() {
        // The value is left out of the text, so the string names the input without showing its
        // contents.
        return origin + ":" + type + ":" + name;
    }

}
