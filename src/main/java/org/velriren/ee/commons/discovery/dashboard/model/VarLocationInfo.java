/*
 * Variable info tied to the method where the variable was found, plus an optional warning.
 */
package org.velriren.ee.commons.discovery.dashboard.model;

import org.velriren.ee.commons.discovery.api.model.VarInfo;

public class VarLocationInfo extends VarInfo {
    MethodInfo info;

    public VarLocationInfo(String name, Class<?> type, MethodInfo info, Warning warning) {
        super(name, type);
        this.info = info;
        this.warning = warning;
    }

    public MethodInfo getMethodInfo() {
        return info;
    }

    /**
     * EditableVarInfo overrides this to report the required flag of its entity variable.
     */
    public boolean isRequired() {
        return false;
    }

    public boolean isClientClass() {
        String className = getTypeClassName();
        // Any type name starting with "java" counts as non-client, including "javax…" names; so
        // does an empty name.
        return className.length() > 0 && !className.startsWith("java") && !className.startsWith("org.spring");
    }
}
