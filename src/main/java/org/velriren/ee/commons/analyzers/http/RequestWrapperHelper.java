/*
 * Registers request-derived strings in a TaintedObjects store and returns the same values, so a
 * request wrapper can pass its results through. Each method tags values with the REQUEST origin
 * and a type: parameter, header or path variable. Per-instance state limits repeats. The request
 * URI and path info are recorded only on the first non-null call, and each header name is
 * registered for getHeaders only once. setAttribute intercepts the Spring map of URI template
 * variables when the path-variable option is enabled.
 */
package org.velriren.ee.commons.analyzers.http;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.velriren.ee.commons.Packages;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;

public class RequestWrapperHelper {

    /**
     * Read once when the class loads, so a later change to the property has no effect here.
     */
    private final static boolean HDIV_PATH_VARIABLES_ENABLED = ConfigProperty.PATH_VARIABLES_ENABLED.isEnabled();
    /**
     * The request attribute under which Spring stores the URI template variables, built from the
     * Spring package prefix.
     */
    private final static String SPRING_PATH_VARIABLES = Packages.ORG_SPRINGFRAMEWORK.dotFormat(".web.servlet.HandlerMapping.uriTemplateVariables");

    private final TaintedObjects taintedObjects;
    /**
     * Flags that stay true after the first registration, so each request-wide value is added at
     * most once per helper.
     */
    private boolean requestedUri = false;
    private boolean pathInfo = false;

    /**
     * Header names already handled by getHeaders.
     */
    private final Set<String> taintedHeaders = new HashSet<>(2);


    public RequestWrapperHelper(final TaintedObjects taintedObjects) {
        this.taintedObjects = taintedObjects;
    }


    public Enumeration<String> getParameterNames(List<String> names) {
        return taint(names, VulnerabilityOriginType.PARAMETER);
    }

    /**
     * Returns true only when the attribute was the path-variable map and the option is enabled;
     * other attributes are ignored and yield false.
     */
    public boolean setAttribute(String name, Object o) {
        if (o instanceof Map && HDIV_PATH_VARIABLES_ENABLED && SPRING_PATH_VARIABLES.equals(name)) {
            setPathVariables((Map) o);
            return true;
        }
        return false;
    }

    private void setPathVariables(Map o) {
        Set<Map.Entry> values = o.entrySet();
        for (Map.Entry e : values) {
            // Entries whose key or value is not a String are skipped, so the map may hold mixed
            // types.
            if (e.getKey() instanceof String && e.getValue() instanceof String) {
                taintedObjects.addCharSequence(e.getKey().toString(),
                        e.getValue().toString(), VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.PATH_VARIABLE);
            }
        }
    }

    public String getPathInfo(String value) {
        // Only the first non-null value is recorded; a later, different path info is returned but
        // not registered.
        if(value != null && ! pathInfo) {
            pathInfo = true;
            taintedObjects.addCharSequence("PathInfo",
                    value, VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.PATH_VARIABLE);
        }
        return value;
    }

    public String getRequestURI(String value){
        if(value != null && ! requestedUri){
            requestedUri = true;
            taintedObjects.addCharSequence("RequestURI",
                    value, VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.PATH_VARIABLE);
        }
        return value;
    }

    /**
     * Registers on every non-null call. The value is cut at the first "&Hd_St=", so "a=1&Hd_St=x"
     * becomes "a=1". The marker must follow an '&', so it is not stripped when it starts the
     * string. The truncated string is also what is returned.
     */
    public String getQueryString(String value) {
        if (value != null) {
            final int pos = value.indexOf("&Hd_St=");
            if(pos != -1) {
                value = value.substring(0, pos);
            }
            taintedObjects.addCharSequence("QueryString",
                    value, VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.PARAMETER);
        }
        return value;
    }


    public String getHeader(String name, String value) {
        taintedObjects.addCharSequence(name, value, VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.HEADER);
        return value;
    }

    /**
     * On a repeated name, Set.add returns false and the caller's enumeration is returned
     * untouched. On the first call, Collections.list consumes the enumeration, so a fresh one over
     * the copied list is returned.
     */
    public Enumeration<String> getHeaders(String name, Enumeration<String> headers) {
        if (!this.taintedHeaders.add(name)) return headers;

        List<String> values = Collections.list(headers);
        for (int i = 0; i < values.size(); i++) {
            taintedObjects.addCharSequence(name, values.get(i), VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.HEADER);
        }
        return Collections.enumeration(values);
    }


    public Enumeration<String> getHeaderNames(Enumeration<String> values) {
        return taint(values, VulnerabilityOriginType.HEADER);
    }

    private Enumeration<String> taint(Enumeration<String> values, VulnerabilityOriginType type) {
        return taint(Collections.list(values), type);
    }

    /**
     * The key is a new String object equal to the value; the original string is the one registered
     * as tainted and returned.
     */
    private Enumeration<String> taint(List<String> list, VulnerabilityOriginType type) {
        for (String string : list) {
            taintedObjects.addCharSequence(new String(string), string, VulnerabilityOrigin.REQUEST, type);
        }
        return Collections.enumeration(list);
    }

}
