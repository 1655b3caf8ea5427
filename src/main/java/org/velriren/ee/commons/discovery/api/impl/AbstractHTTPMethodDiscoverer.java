/*
 * Lets subclasses supply a handler's HTTP methods through doGetMethods, falling back to
 * BaseHttpMethodDiscoverer's getMethods when that returns null or an empty list.
 */
package org.velriren.ee.commons.discovery.api.impl;

import java.lang.reflect.Method;
import java.util.List;

import org.velriren.ee.commons.web.RequestMethod;

public abstract class AbstractHTTPMethodDiscoverer extends BaseHttpMethodDiscoverer {

    @Override
    public List<RequestMethod> getMethods(Method m) {
       List<RequestMethod> methods = doGetMethods(m);
       if(methods !=null && !methods.isEmpty()) {
           return methods;
       }
        return super.getMethods(m);
    }

    protected abstract List<RequestMethod> doGetMethods(Method m) ;
}
