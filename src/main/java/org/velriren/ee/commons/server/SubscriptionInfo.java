/*
 * Plain mutable bean of five strings, all null until set. Each has the getter and setter pair that
 * JSON mappers read and write. ServerInfo extends it with application data and a timestamp.
 * Nothing here checks the format or presence of any value; callers fill whatever they have before
 * sending.
 */
package org.velriren.ee.commons.server;

/**
 * What a server tells the console when it subscribes; sent as JSON.
 */
public class SubscriptionInfo {

    private String serverName;

    private String serverUuid;

    private String serverType;

    private String agentVersion;

    private String platform;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerUuid() {
        return serverUuid;
    }

    public void setServerUuid(String serverUuid) {
        this.serverUuid = serverUuid;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
