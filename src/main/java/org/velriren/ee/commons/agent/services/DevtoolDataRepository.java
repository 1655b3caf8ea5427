/*
 * Declares storage of DevtoolData keyed by DevtoolDataId, with lookup by id or by plain string id,
 * removal, cleanup of old data and a listing of stored ids.
 */
package org.velriren.ee.commons.agent.services;

import java.util.List;
import java.util.Set;

import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.app.model.DevtoolDataId;

public interface DevtoolDataRepository {

    void saveDevtoolData(DevtoolData devtoolData, DevtoolDataId id);

    void remove(DevtoolDataId id);

    List<DevtoolData> get(DevtoolDataId id);

    List<DevtoolData> get(String devtoolId);

    void removeOldData(DevtoolDataId oldId);

    Set<String> getIds();
}
