/*
 * Holds one CVE match for a library as seven final values set once in the constructor. Only some
 * of them have getters; the two dates can be read only through toString.
 */
package org.velriren.ee.commons.threat;

import java.util.Date;

/**
 * A library with a known vulnerability (CVE) found in the application, identified by its hash.
 */
public class VulnerableDependency implements Vulnerability {

    private final String cveNumber;

    private final String description;

    private final Date lastModifiedDate;

    private final Date publishedDate;

    private final String dependency;

    private final double cvssScore;

    /**
     * getHash returns this value for the Vulnerability contract; it is stored as passed and not
     * derived from the other fields.
     */
    private final long hash;

    public VulnerableDependency(String cveNumber, String description, Date lastModifiedDate, Date publishedDate, String dependency,
            double cvssScore, long hash) {
        this.cveNumber = cveNumber;
        this.description = description;
        this.lastModifiedDate = lastModifiedDate;
        this.publishedDate = publishedDate;
        this.dependency = dependency;
        this.cvssScore = cvssScore;
        this.hash = hash;
    }

    public String getCveNumber() {
        return cveNumber;
    }

    public String getDescription() {
        return description;
    }

    public String getDependency() {
        return dependency;
    }

    public double getCvssScore() {
        return cvssScore;
    }

    @Override
    public long getHash() {
        return hash;
    }

    /**
     * The layout the agent writes to its log and the log reader reads back.
     */
    @Override
    public String toString() {
        // The field order and labels here make up the log layout, so any change must be matched in
        // the log reader. The dates print through Date.toString, which uses the JVM's default time
        // zone.
        return "VulnerableDependency [cveNumber=" + cveNumber + ", description=" + description + ", publishedDate=" + publishedDate
                + ", lastModifiedDate=" + lastModifiedDate + ", dependency=" + dependency + ", cvssScore=" + cvssScore + ", hash=" + hash + "]";
    }
}
