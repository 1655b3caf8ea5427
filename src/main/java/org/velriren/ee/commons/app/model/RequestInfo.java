/*
 * Immutable, serializable snapshot of a request's URL, local and remote IP, and user name. Its
 * public final fields are read directly.
 */
package org.velriren.ee.commons.app.model;

import java.io.Serializable;

/**
 * The request's URL, addresses and user, as recorded with an attack.
 */
public class RequestInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String url;

    public final String localIp;

    public final String remoteIp;

    public final String userName;

    public RequestInfo(String url, String localIp, String remoteIp, String userName) {
        this.url = url;
        this.localIp = localIp;
        this.remoteIp = remoteIp;
        this.userName = userName;
    }
}
