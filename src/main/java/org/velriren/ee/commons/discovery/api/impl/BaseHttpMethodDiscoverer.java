/*
 * Default HTTP method discovery that reports GET for every method. Subclasses override getMethods,
 * and getMethod then returns whichever entry comes first.
 */
package org.velriren.ee.commons.discovery.api.impl;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.velriren.ee.commons.discovery.api.HTTPMethodDiscoverer;
import org.velriren.ee.commons.web.RequestMethod;

public abstract class BaseHttpMethodDiscoverer implements HTTPMethodDiscoverer {
    /**
     * One fixed-size list, shared by every caller.
     */
    private static final List<RequestMethod> GET = Arrays.asList(RequestMethod.GET);

    @Override
    public RequestMethod getMethod(Method m) {
        return getMethods(m).get(0);
    }

    @Override
    public List<RequestMethod> getMethods(Method m) {
        return GET;
    }

}
