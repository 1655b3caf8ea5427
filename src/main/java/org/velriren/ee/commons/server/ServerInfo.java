/*
 * Adds the running application names and a timestamp to the subscription fields, with plain
 * getters and setters for JSON mapping.
 */
package org.velriren.ee.commons.server;

import java.util.ArrayList;
import java.util.List;

/**
 * A server's state as sent to the console on update: its subscription data, the applications it
 * runs and when this was taken; sent as JSON.
 */
public class ServerInfo extends SubscriptionInfo {

    /**
     * Starts empty rather than null, though the setter stores whatever list it is given, null
     * included.
     */
    private List<String> applications = new ArrayList<>();

    private long timestamp;

    public List<String> getApplications() {
        return applications;
    }

    public void setApplications(List<String> applications) {
        this.applications = applications;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
