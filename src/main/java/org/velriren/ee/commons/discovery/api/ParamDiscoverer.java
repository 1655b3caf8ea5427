package org.velriren.ee.commons.discovery.api;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.List;

import org.velriren.ee.commons.discovery.affordance.descriptor.parameter.ActionParameterType;
import org.velriren.ee.commons.discovery.api.model.HttpParameterInfo;
import org.velriren.ee.commons.discovery.api.model.HttpParameterType;
import org.velriren.ee.commons.discovery.api.model.MethodParameter;

/**
 * Main interface for scanning the application resources
 */
public interface ParamDiscoverer {

    /**
     * No-op discoverer that finds nothing. Info and names are null, but getParameters returns an
     * immutable empty list, so loops over its result need no null check.
     */
    ParamDiscoverer EMPTY = new ParamDiscoverer() {
        @Override
        public HttpParameterInfo getParameterInfo(Annotation[] annotations) {
            return null;
        }

        @Override
        public List<ActionParameterType> getParameters(MethodParameter parameter, HttpParameterType httpParameterType) {
            return Collections.emptyList();
        }

        // A null name makes extractEntities skip the parameter, so with this instance no parameter
        // is ever recorded.
        @Override
        public String getParameterName(HttpParameterType type, MethodParameter parameter) {
            return null;
        }
    };
    /**
     * Extracts the annotation as a parameter of the passed methods
     * @param annotations the annotations
     * @return the parameter (null if no parameter)
     */
    HttpParameterInfo getParameterInfo(Annotation[] annotations);

    /**
     * Visits the parameter passed in the search of a defined Http Parameter
     * @param  param the method parameter
     * @param type the http parameter type to search
     * @return the parameter (may be absent)
     */
    List<ActionParameterType> getParameters(MethodParameter param, HttpParameterType type);

    /**
     * Delivers the http parameter name passed in its complex format (i.e.: in {@link Parameter }, may be not found),
     * all parameters of REST endpoint methods must be named
     * @param type the parameter type
     * @param parameter the method parameter
     * @return the parameter name (null if not present)
     */
    String getParameterName(HttpParameterType type, MethodParameter parameter);

}
