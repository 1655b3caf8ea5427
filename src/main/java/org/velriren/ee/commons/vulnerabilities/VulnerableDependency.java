/*
 * Holds one known vulnerability found in a dependency: its CVE number, description, dates,
 * dependency name, CVSS score and matching artifact. The constructor derives a CRC32 hash from the
 * dependency vulnerability type name and the CVE number. Equality and hashCode rest on the CVE
 * number alone, so two records for the same CVE are equal whatever their other fields hold. The
 * artifact is transient, so it is not serialized and is null after deserialization.
 */
package org.velriren.ee.commons.vulnerabilities;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.zip.CRC32;

import org.velriren.ee.commons.threat.Artifact;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class VulnerableDependency implements Serializable {

    private static final long  serialVersionUID = 4398773612511888390L;
    private final String       cveNumber;
    private final String       description;
    private final Date         publishedDate;
    private final Date         lastModifiedDate;
    private final String       dependency;
    private final double       cvssScore;
    /**
     * This is the unsigned 32-bit CRC value kept in a long, so it lies between 0 and 2^32 - 1 and
     * is never negative.
     */
    private final long         hash;
    /**
     * Not serialized, so getArtifact returns null on a deserialized copy.
     */
    private final transient Artifact artifact;

    /**
     * Creates a new instance of the vulnerability
     */

    public VulnerableDependency(String cveNumber, String description, Date lastModifiedDate, Date publishedDate,
        String dependency, double cvssScore, Artifact artifact) {
        super();
        this.cveNumber = cveNumber;
        this.description = description;
        this.lastModifiedDate = lastModifiedDate;
        this.publishedDate = publishedDate;
        this.dependency = dependency;
        this.cvssScore = cvssScore;
        this.artifact = artifact;
        // Only the type name and CVE number feed the hash, so records that differ in other fields
        // share it. A null cveNumber throws NullPointerException inside createHash.
        hash = this.createHash(VulnerabilityType.DEPENDENCY.name(), cveNumber);
    }

    public String getCveNumber() {
        return cveNumber;
    }

    public String getDescription() {
        return description;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public Date getPublishedDate() {
        return publishedDate;
    }


    public String getDependency() {
        return dependency;
    }

    public double getCvssScore() {
        return cvssScore;
    }

    public long getHash() {
        return hash;
    }

    public Artifact getArtifact() {
        return artifact;
    }

    /**
     * Feeds each value's bytes into one CRC32 in order, so only the concatenated bytes matter:
     * ("AB", "C") and ("A", "BC") give the same value.
     */
    private long createHash(final String... values) {
        final CRC32 crc = new CRC32();
        for (int i = 0; i < values.length; ++i) {
            try {
                crc.update(values[i].getBytes("UTF-8"));
            } catch (final UnsupportedEncodingException e) {
                crc.update(values[i].getBytes());
            }
        }

        return crc.getValue();

    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the CVE number only, to stay consistent with equals; a null CVE gives 31 * 1 + 0 =
        // 31.
        result = prime * result + (this.cveNumber == null ? 0 : this.cveNumber.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a base-class
        // instance.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final VulnerableDependency other = (VulnerableDependency) obj;
        // Two records whose CVE numbers are both null are equal.
        if (this.cveNumber == null) {
            if (other.cveNumber != null) {
                return false;
            }
        } else if (!this.cveNumber.equals(other.cveNumber)) {
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Leaves out the hash and the artifact.
        return "VulnerableDependency [cveNumber=" + this.cveNumber + ", description=" + this.description + ", publishedDate=" + this.publishedDate
            + ", lastModifiedDate=" + this.lastModifiedDate + ", dependency=" + this.dependency + ", cvssScore=" + this.cvssScore + "]";
    }
}
