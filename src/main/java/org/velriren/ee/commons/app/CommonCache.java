package org.velriren.ee.commons.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared cache storage: holds the pages cache and the map of entries to be persisted.
 *
 */
public class CommonCache<K, V> extends ArrayList<Map<K, V>> {

    /**
     * Both maps are static, so every CommonCache instance holds the same two shared maps. Index 0
     * is the pages cache and index 1 is toBePersisted.
     */
    private final static Map pagesCache = new ConcurrentHashMap(128, 0.9f, 8);
    private final static Map toBePersisted = new HashMap();

    public CommonCache() {
        add(pagesCache);
        add(toBePersisted);
    }

}
