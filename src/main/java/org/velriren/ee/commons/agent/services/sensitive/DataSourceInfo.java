/*
 * Read-only view of a data source: its application name, its id and the set of classifier strings
 * linked to it.
 */
package org.velriren.ee.commons.agent.services.sensitive;

import java.util.Set;

public interface DataSourceInfo {
    String getApplicationName();
    String getId();
    Set<String> getClassifiers();
}
