/*
 * Exposes a dashboard item's protection and editable values, validity, required flag and backing
 * Entity.
 */
package org.velriren.ee.commons.discovery.dashboard.model;

import org.velriren.ee.commons.discovery.entity.Entity;

public interface DashboardEntity {

    String getProtection();

    String getEditable();

    boolean isValidEntity();

    Entity getEntity();

    public boolean isRequired();
}
