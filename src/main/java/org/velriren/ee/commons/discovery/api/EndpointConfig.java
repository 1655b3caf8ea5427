/*
 * Endpoint discovery settings, with EMPTY as a default that turns sub-entity recursion on and
 * returns an empty base API path.
 */
package org.velriren.ee.commons.discovery.api;

public interface EndpointConfig {

    EndpointConfig EMPTY = new EndpointConfig() {

        @Override
        public boolean isRecurseSubEntities() {
            return true;
        }

        @Override
        public String getBaseAPIPath() {
            return "";
        }
    };

    boolean isRecurseSubEntities();
    String getBaseAPIPath();

}
