/*
 * String-keyed map of model values, with an empty prepareData hook that subclasses may override.
 */
package org.velriren.ee.commons.discovery.dashboard.model;

import java.util.HashMap;

public class ModelBase extends HashMap<String, Object> {

    private static final long serialVersionUID = -7211072425784797306L;

    public void prepareData() {
    }
}
