package org.velriren.ee.commons.threat;

import org.velriren.ee.commons.app.SecurityInfo;

/**
 * An artifact or dependency representation.
 * 
 * 
 */
public interface Artifact extends SecurityInfo {

    /**
     * @return library group id
     */
    String getGroupId();

    /**
     * @return library artifact id
     */
    String getArtifactId();

    /**
     * @return library version
     */
    String getVersion();

    /**
     * Sets the library group id.
     * 
     * @param groupId
     *            group id
     */
    void setGroupId(String groupId);

    /**
     * Sets the artifact id.
     * 
     * @param artifactId
     *            id
     */
    void setArtifactId(String artifactId);

    /**
     * Sets the version.
     * 
     * @param version
     *            version
     */
    void setVersion(String version);

    /**
     * Unlike the coordinates above, the interface offers no setter for this.
     */
    ClassLoader getClassLoader();

}
