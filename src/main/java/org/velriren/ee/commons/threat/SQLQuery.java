/*
 * Records one executed statement as fixed values (SQL, type, duration, proxy flag) plus a code
 * location the caller sets later. As a SecurityInfo that is neither a SourceCodeVulnerability nor
 * an Artifact, it is handed on by UnlicensedAppIntervalFilter rather than dropped.
 */
package org.velriren.ee.commons.threat;

import java.util.UUID;

import org.velriren.ee.commons.app.SecurityInfo;

/**
 * A SQL statement the application ran, with its duration and the code line that ran it.
 */
public class SQLQuery implements SecurityInfo {

    /**
     * Each instance gets a fresh random UUID, so two runs of the same SQL keep distinct ids.
     */
    private final UUID id = UUID.randomUUID();

    private final String sql;

    private final String type;

    private final long time;

    private final boolean fromProxy;

    private String className;

    /**
     * This stays 0, and className stays null, until the setters run after construction.
     */
    private int lineNumber;

    /**
     * @param time duration in milliseconds
     * @param fromProxy whether the statement was seen through a JDBC proxy
     */
    public SQLQuery(String sql, String type, long time, boolean fromProxy) {
        this.sql = sql;
        this.type = type;
        this.time = time;
        this.fromProxy = fromProxy;
    }

    public UUID getId() {
        return id;
    }

    public String getSql() {
        return sql;
    }

    public String getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public boolean isFromProxy() {
        return fromProxy;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }
}
