package org.velriren.ee.commons.discovery.api;

import java.lang.reflect.Method;

/**
 * Main interface for scanning the application resources
 */
public interface MappingDiscoverer {

    /**
     * No-op discoverer: every overload returns null, so a caller must treat a null mapping as "no
     * mapping found", not as an empty path segment.
     */
    MappingDiscoverer EMPTY = new MappingDiscoverer() {
        @Override
        public String getMapping(Class<?> controller, Method method) {
            return null;
        }

        @Override
        public String getMapping(Method method) {
            return null;
        }

        @Override
        public String getMapping(Class<?> controller) {
            return null;
        }
    };

    /**
     * Builds the partal (last) endpoint mapping for an element (e.g.: a REST
     * controller), its mapping need to be prefixed with the full path of the application context path.
     *
     * @param controller
     *            the controller
     * @return the partial mapping
     */
    String getMapping(Class<?> controller);

    /**
     * Builds the partial (initial) endpoint mapping for a method (e.g.: a REST
     * controller method)
     * @param method the method (not always available for extraction)
     * @return the partial mapping
     */
     String getMapping(Method method);

    /**
     * Return the full endpoint mapping for the element and its method
     * @param controller the controller
     * @param method the method (not always available for extraction)
     * @return the full mapping
     */
    String getMapping(Class<?> controller, Method method);

}
