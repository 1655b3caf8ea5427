/*
 * Declares four int getters with no parameters; implementations supply the values.
 */
package org.velriren.ee.commons.app.model;

public interface RequestCheckerStatus {

    int getWindowDurationSeconds();

    int getMaxRequestMapSize();

    int getBatchSizeToRemove();

    int getMaxRequestNumber();

}
