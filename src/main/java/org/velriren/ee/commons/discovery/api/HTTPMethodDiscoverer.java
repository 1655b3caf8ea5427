package org.velriren.ee.commons.discovery.api;

import java.lang.reflect.Method;
import java.util.List;

import org.velriren.ee.commons.web.RequestMethod;

/**
 * HTTP method scanner
 */
public interface HTTPMethodDiscoverer {

    /**
     * Retrieves the allowed request methods for the passed method
     * @param m the method
     * @return the HTTP method or {@code null}
     */
    List<RequestMethod> getMethods(Method m);

    /**
     * Retrieves the loaded request method (single method) for the passed method
     * @param m the method
     * @return the HTTP method or {@code null}
     */
    RequestMethod getMethod(Method m);

}
