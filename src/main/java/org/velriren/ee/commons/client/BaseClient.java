/*
 * Sends one HTTP request synchronously over a connection opened by SSLManager with proxy and
 * console settings, and turns the result into an HttpResponse or an IOException. processRequest
 * wraps send, send calls connect, and connect calls createConnection to set the method, headers
 * and timeouts and to write any payload. send then reads the status and body and disconnects on
 * every path. processRequest also updates the shared Applications.consoleComms flag and date, so
 * the flag reflects the last call made by any caller. Logging on the request path goes through the
 * protected debug and trace hooks, so subclasses can redirect it.
 */
package org.velriren.ee.commons.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.ssl.ConnectionSettings;
import org.velriren.ee.commons.ssl.HdivHttpConnection;
import org.velriren.ee.commons.ssl.SSLManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic http std client, synchronous calls
 *
 *
 */
public class BaseClient implements SyncHttpClient {

    /**
     * The logger has a fixed name instead of a class-based one, so subclasses log under the same
     * name.
     */
    private final static Logger LOG = LoggerFactory.getLogger("HttpClient");

    /**
     * Send the request that produces the response synchronously
     *
     * @param request the request
     * @return the response
     * @throws IOException if a problem happens
     */
    @Override
    public HttpResponse processRequest(HttpRequest request) throws IOException {
        // The async client retries cached requests on failure; this path sends a request once, so
        // the flag has no effect here.
        if(LOG.isDebugEnabled() && request.isCached()) {
            debug("Only use cached requests with the async client, otherwise it has no use");
        }
        try {
            HttpResponse response = send(request);
            // A success marks the console as reachable and records the time; the failure branch
            // reads this flag to decide how loudly to log.
            Applications.consoleComms = true;
            Applications.consoleCommsDate = new Date();
            return response;
        } catch (IOException e) {
            // Reading the old flag before clearing it makes the error log fire once per
            // transition. The first failure after a success logs at error level and rethrows the
            // original exception, while later failures in a row log only at debug level.
            boolean wasConnected = Applications.consoleComms;
            Applications.consoleComms = false;
            // check if it is a connection exception or a some http exception
            if (!wasConnected) {
                if(!request.isDisableTraces()) {
                    debug("Error connecting to the console on url: " + request.getAddress() + " Msg: " + e.getMessage());
                }
                // While the console is already marked unreachable, the original exception is
                // replaced. It becomes a ConnectException when HttpClientUtils recognises a
                // connection error and a plain IOException otherwise; both carry only the address,
                // so callers can tell an unreachable console from other failures by type.
                Exception ex = HttpClientUtils.connectionError(e);
                if(ex != null) {
                    throw new ConnectException("Error processing request: " + request.getAddress());
                } else {
                    throw new IOException("Error processing request: " + request.getAddress());
                }
            } else {
                // When the console had been reachable, a recognised connection error is logged by
                // its message only, any other failure with its full stack trace, and the original
                // exception is rethrown unchanged.
                Exception ex = HttpClientUtils.connectionError(e);
                if(!request.isDisableTraces()) {
                    if(ex != null) {
                        LOG.error("Error connecting to the console on url: " + request.getAddress() + " Msg:" + ex.getMessage());
                    } else {
                        LOG.error("Error connecting to the console on url: " + request.getAddress(), e);
                    }
                }
                throw e;
            }
        }

    }

    private HdivHttpConnection createConnection(HttpRequest request) throws IOException {
        HdivHttpConnection con = SSLManager
                .INSTANCE
                .openHttpConnection(request.getAddress(),
                        ConnectionSettings.builder()
                                .proxyAware()
                                .consoleAware()
                                .build());

        con.setRequestMethod(request.getMethod().name());

        // The first value of each header replaces anything already set under that name and later
        // values are appended, so a header with values [a, b] is sent with both; a header with an
        // empty list is skipped.
        for (Map.Entry<String, List<String>> header : request.getHeaders().entrySet()) {
            boolean added = false;
            for (String value : header.getValue()) {
                if (!added) {
                    con.setRequestProperty(header.getKey(), value);
                    added = true;
                } else {
                    con.addRequestProperty(header.getKey(), value);
                }
            }
        }

        // Console connection timeout 1/3 of result one to be reactive whenever is not reachable
        con.setConnectTimeout((int) (request.getTimeout() / 3d));
        // With a 10000 ms timeout the connect timeout above is 3333 ms, because the cast
        // truncates, while reads may take the full 10000 ms.
        con.setReadTimeout(request.getTimeout());

        // A body is written only when the method accepts one and the payload is non-null; a POST
        // with a null payload is sent with output disabled and no body.
        boolean hasPayload = request.getMethod().supportsPayload() && request.getPayload() != null;

        if (hasPayload) {
            con.setDoOutput(true);
            // Writing the body here, before send asks for the response code, transmits the
            // request. The stream is closed once the payload, encoded in the request charset, is
            // flushed.
            try (OutputStream os = con.getOutputStream()) {
                IOUtils.write(request.getPayload(), os, request.getCharset());
                os.flush();
            }
        } else {
            con.setDoOutput(false);
        }

        return con;
    }

    /**
     * This overridable hook around createConnection logs the final URL and the method at debug
     * level.
     */
    protected HdivHttpConnection connect(HttpRequest request) throws IOException {
        HdivHttpConnection connection = createConnection(request);
        if(isDebugEnabled()) {
            debug("Req Ad:" + connection.getURL() + '/' + request.getMethod());
        }
        return connection;
    }

    /**
     * It accepts null so that send's finally block can call it even when connect failed. Errors
     * while disconnecting are logged and swallowed so they never replace the request's own
     * exception.
     */
    protected void disconnect(HdivHttpConnection connection) {
        if(connection != null) {
            try {
                connection.disconnect();
            } catch(Exception e) {
                LOG.warn("Error closing http client", e);
            }
        }
    }

    /**
     * A status of 400 or above becomes an IOException carrying the status, address, host details,
     * request payload and error body. Other statuses read the body as UTF-8 and return it with the
     * code and message; the finally block disconnects even when an exception is thrown.
     */
    protected HttpResponse send(HttpRequest request) throws IOException {
        HdivHttpConnection connection = null;
        try {
            // The start time gives the elapsed milliseconds printed in the debug log.
            long time = System.currentTimeMillis();
            connection = connect(request);
            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            if(responseCode >= 400) {
                String errorText = connection.getErrorStream() != null?
                        IOUtils.toString(connection.getErrorStream(), "UTF-8"):"No Error Stream";
                throw new IOException("Error -"+responseCode+":"+ responseMessage +"- while sending to:" +
                        request.getAddress() + getAdditionalInfo(connection) + " content:" + request.getPayload() +  ".Response is: "+errorText);
            }
            if(responseCode == 202) {
                // not implemented until required
                throw new UnsupportedOperationException("not ready");
            } else {
                try(InputStream is = connection.getInputStream();) {
                    String response = IOUtils.toString(is, "UTF-8");
                    if(isDebugEnabled()) {
                        String payload = request.getPayload();
                        // Trace level logs the full request payload; debug level logs only its
                        // length, which is 0 when there is no payload.
                        if(isTraceEnabled()) {
                            trace(payload);
                        } else {
                            debug("Msg Len:" + (payload != null? payload.length():0));
                        }
                        debug("  Response: " + response + " Time:" + (System.currentTimeMillis() - time));
                    }
                    return new HttpResponse.HttpResponseBuilder().payload(response).responseCode(responseCode).responseMessage(responseMessage).build();
                }
            }
        } finally {
            disconnect(connection);
        }
    }

    /**
     * Builds the diagnostic suffix for error messages: the resolved IP of the target host and,
     * when a network interface of this machine holds that address, its hardware address as hex
     * pairs such as 0A-1B-2C. If a lookup fails, the failure is logged at debug level and whatever
     * was built so far is returned, possibly empty.
     */
    private String getAdditionalInfo(HdivHttpConnection connection) {
        StringBuilder sb = new StringBuilder();
        try{
            InetAddress ip = InetAddress.getByName(connection.getURL().getHost());
            sb.append(" ip: ").append(ip);
            NetworkInterface network = NetworkInterface.getByInetAddress(ip);
            byte[] mac = network != null? network.getHardwareAddress() : null;
            if(mac != null) {
                sb.append(" MAC: ");
                for (int i = 0; i < mac.length; i++) {
                    sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
                }
            } else {
                sb.append(" MAC: Not available");
            }
        } catch(Exception e){
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            debug("Error getting additional info: " + writer.toString());
        }
        return sb.toString();
    }

    /**
     * Overridable logging hooks used by connect, send, getAdditionalInfo and the debug branch of
     * processRequest.
     */
    protected boolean isDebugEnabled() {
        return LOG.isDebugEnabled();
    }

    protected void debug(String data) {
        LOG.debug(data);
    }

    protected boolean isTraceEnabled() {
        return LOG.isTraceEnabled();
    }

    protected void trace(String data) {
        LOG.trace(data);
    }

}
