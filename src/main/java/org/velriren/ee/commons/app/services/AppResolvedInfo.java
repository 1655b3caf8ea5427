/*
 * Holds what was resolved for an application: a name and context path that can be changed
 * afterwards, and an artifact that can only be read.
 */
package org.velriren.ee.commons.app.services;

import org.velriren.ee.commons.threat.Artifact;

/**
 * The name, artifact and context path found for an application.
 */
public interface AppResolvedInfo {

    String getName();

    void setName(String name);

    Artifact getArtifact();

    String getContextPath();

    void setContextPath(String contextPath);
}
