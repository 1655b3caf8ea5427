/*
 * Holds one classifier record (id, user, application name, detail text and time) and exposes it as
 * SecurityInfo through plain getters. Jackson builds it through the annotated constructor, which
 * maps each JSON property to the argument of the same name.
 */
package org.velriren.ee.commons.agent.services.sensitive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import org.velriren.ee.commons.app.SecurityInfo;

public class ClassifierRecord implements SecurityInfo {
    String appName;
    String user;
    String id;
    String detailedRecord;
    Date dateTime;

    /**
     * The argument order (id, user, appName, detailedRecord, dateTime) differs from the field
     * order, so callers that pass arguments by position must follow this order. The Date is stored
     * as given.
     */
    @JsonCreator
    public ClassifierRecord(
            @JsonProperty("id") String id,
            @JsonProperty("user") String user,
            @JsonProperty("appName") String appName,
            @JsonProperty("detailedRecord") String detailedRecord,
            @JsonProperty("dateTime") Date dateTime) {
        this.id = id;
        this.appName = appName;
        this.user = user;
        this.detailedRecord = detailedRecord;
        this.dateTime = dateTime;
    }

    public String getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    public String getAppName() {
        return appName;
    }

    public String getDetailedRecord() {
        return detailedRecord;
    }

    public Date getDateTime() {
        return dateTime;
    }
}
