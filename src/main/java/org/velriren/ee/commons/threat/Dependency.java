/*
 * Plain data holder for one library: file name, checksums, group/artifact/version coordinates and
 * description, plus three evidence collections and a list of identifiers. Getters and setters give
 * direct access with no checks. The identifiers list is final and handed out live, so callers add
 * to it rather than replace it. The class loader is always null and left out of JSON output.
 */
package org.velriren.ee.commons.threat;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A library the application uses, with the evidence that identifies it.
 */
public class Dependency implements Artifact {

    private String fileName;

    private String md5sum;

    private String sha1sum;

    private String description;

    private String groupId;

    private String artifactId;

    private String version;

    /**
     * Never reassigned, so a reference taken from getIdentifiers stays the dependency's own list
     * for its whole life.
     */
    private final List<Identifier> identifiers = new ArrayList<>();

    /**
     * Each collection starts empty, so its getter returns non-null unless a setter stores null.
     */
    private EvidenceCollection versionEvidence = new EvidenceCollection();

    private EvidenceCollection productEvidence = new EvidenceCollection();

    private EvidenceCollection vendorEvidence = new EvidenceCollection();

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMd5sum() {
        return md5sum;
    }

    public void setMd5sum(String md5sum) {
        this.md5sum = md5sum;
    }

    public String getSha1sum() {
        return sha1sum;
    }

    public void setSha1sum(String sha1sum) {
        this.sha1sum = sha1sum;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    @Override
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public String getArtifactId() {
        return artifactId;
    }

    @Override
    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public void setVersion(String version) {
        this.version = version;
    }

    public List<Identifier> getIdentifiers() {
        // The live list is returned, not a copy; additions by the caller change this dependency.
        return identifiers;
    }

    public EvidenceCollection getVersionEvidence() {
        return versionEvidence;
    }

    public void setVersionEvidence(EvidenceCollection versionEvidence) {
        // Replaces the whole collection; evidence in the old one is no longer reachable from here.
        this.versionEvidence = versionEvidence;
    }

    public EvidenceCollection getProductEvidence() {
        return productEvidence;
    }

    public void setProductEvidence(EvidenceCollection productEvidence) {
        this.productEvidence = productEvidence;
    }

    public EvidenceCollection getVendorEvidence() {
        return vendorEvidence;
    }

    public void setVendorEvidence(EvidenceCollection vendorEvidence) {
        this.vendorEvidence = vendorEvidence;
    }

    /**
     * A dependency read from a file or a log has no class loader.
     */
    @Override
    @JsonIgnore
    public ClassLoader getClassLoader() {
        // @JsonIgnore keeps this always-null value out of serialized JSON.
        return null;
    }

    /**
     * The layout the agent writes to its log and the log reader reads back: description must stay
     * between vendorEvidence and identifiers.
     */
    @Override
    public String toString() {
        // The "CDependency [" prefix and the field order form the layout readers parse, so
        // renaming or moving a label breaks the reading of written logs. Evidence collections and
        // identifiers print through their own toString.
        return "CDependency [fileName=" + fileName + ", md5sum=" + md5sum + ", sha1sum=" + sha1sum + ", groupId=" + groupId + ", artifactId="
                + artifactId + ", version=" + version + ", versionEvidence=" + versionEvidence + ", productEvidence=" + productEvidence
                + ", vendorEvidence=" + vendorEvidence + ", description=" + description + ", identifiers=" + identifiers + "]";
    }
}
