package org.velriren.ee.commons.app.model;

import java.util.UUID;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.Session;

/**
 * Identifier using the devtool data (IP, sesion ID). It extracts the data to identify the
 * request
 *
 */
public class DevtoolDataId {

    private static final Session.SessionAttribute SESSION_ID_NAME = Session.TOOLBAR.toAttribute();

    /**
     * Generated once per class load and returned for every request whose session cannot be read or
     * written, so all such requests share one id.
     */
    private static final String DEFAULT_SESSION_VALUE = UUID.randomUUID().toString();

    private final String remoteHostIp;

    private final String sessionId;

    public DevtoolDataId(String remoteHostIp, String sessionId) {
        this.remoteHostIp = remoteHostIp;
        this.sessionId = sessionId;
    }

    private DevtoolDataId(HttpRequest httpServletRequest) {
        this.sessionId = getSessionId(httpServletRequest);
        // Null when the request carries no request info.
        this.remoteHostIp = httpServletRequest.getRequestInfo() != null ?
            httpServletRequest.getRequestInfo().remoteIp : null;
    }

    /**
     * Obtains the session id for this request
     *
     * @param httpServletRequest http request
     * @return session ID if it existed or was just created, or a default value if the
     * session attribute cannot be read or written
     */
    private String getSessionId(HttpRequest httpServletRequest) {
        // Stores a new random id on first sight so later requests in the same session get the same
        // value.
        try {
            String sessionIdent = httpServletRequest
                    .getSessionAttribute(SESSION_ID_NAME);
            if (sessionIdent == null) {
                sessionIdent = UUID.randomUUID().toString();
                httpServletRequest.setSessionAttribute(SESSION_ID_NAME, sessionIdent);
            }
            return sessionIdent;
        } catch (Exception e) {
            return DEFAULT_SESSION_VALUE;
        }
    }

    public String getRemoteHostIp() {
        return remoteHostIp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public static DevtoolDataId createFromRequest(HttpRequest httpServletRequest) {
        return new DevtoolDataId(httpServletRequest);
    }
}
