/*
 * Keeps devtool data in memory as per-key lists. Each saved item is filed under both its session
 * id and its remote host ip, so it can be found by either key. Lookups by id prefer the session
 * list and fall back to the ip list.
 */
package org.velriren.ee.commons.app.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.velriren.ee.commons.agent.services.DevtoolDataRepository;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.app.model.DevtoolDataId;

/**
 * Devtool data repository for non distributable setups.
 * <p>
 * public visibility.
 */
public class MemoryDevtoolDataRepository implements DevtoolDataRepository {

    /**
     * The same DevtoolData object is stored under both the session id and the remote host ip. The
     * map is synchronized, and the individual lists are locked when they are changed.
     */
    private final Map<String, List<DevtoolData>> map = Collections.synchronizedMap(new HashMap<String, List<DevtoolData>>());

    @Override
    public void saveDevtoolData(DevtoolData devtoolData, DevtoolDataId devtoolDataId) {
        saveDevtoolData(devtoolData, devtoolDataId.getSessionId());
        saveDevtoolData(devtoolData, devtoolDataId.getRemoteHostIp());
    }

    public void saveDevtoolData(DevtoolData devtoolData, String key) {
        List<DevtoolData> devtoolDataList;
        // Get-or-create runs under the map lock, so two threads saving under a new key end up
        // sharing one list rather than one overwriting the other's.
        synchronized (map) {
            devtoolDataList = map.get(key);
            if (devtoolDataList == null) {
                devtoolDataList = new ArrayList<DevtoolData>();
                map.put(key, devtoolDataList);
            }
        }
        // The add holds the list's own lock, the same lock removeOldData takes while it iterates.
        synchronized (devtoolDataList) {
            devtoolDataList.add(devtoolData);
        }
    }

    @Override
    public void remove(DevtoolDataId id) {
        map.remove(id.getSessionId());
        map.remove(id.getRemoteHostIp());
    }

    @Override
    public List<DevtoolData> get(DevtoolDataId id) {
        List<DevtoolData> data = map.get(id.getSessionId());
        // The remote host ip list is returned only when no list exists under the session id.
        return data == null ? map.get(id.getRemoteHostIp()) : data;
    }

    @Override
    public List<DevtoolData> get(String keyId) {
        return map.get(keyId);
    }

    @Override
    public void removeOldData(DevtoolDataId id) {
        // Only the list returned by get(id) is pruned; the same items stored under the other key
        // stay as they are.
        List<DevtoolData> list = get(id);
        if (list != null) {
            synchronized (list) {
                Iterator<DevtoolData> iterator = list.iterator();
                while (iterator.hasNext()) {
                    DevtoolData devtoolData = iterator.next();
                    // Items flagged showLater survive one pass with the flag cleared, so a second
                    // call removes them; for example, [a(showLater), b] becomes [a] and then [].
                    if (!devtoolData.isShowLater()) {
                        iterator.remove();
                    } else {
                        devtoolData.setShowLater(false);
                    }
                }
            }
        }
    }

    @Override
    public Set<String> getIds() {
        // The key set is a view backed by the map, so it reflects later saves and removals.
        return map.keySet();
    }
}
