package com.adventnet.servicedesk.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;

/**
 * The service desk's caches over the data layer's cache repository: a value is kept until a write to
 * one of the tables it was read from drops it. Named caches hold one value; keyed caches a value per
 * key; the LRU caches a bounded number of keys per name, the least recently used dropped first. The
 * "common" LRU caches are the ones shared by every portal.
 */
public class CacheUtil {

    /** Keys an LRU cache keeps before it drops its least recently used. */
    static final int LRU_MAX_SIZE = Integer.getInteger("servicedesk.cache.lru.size", 1000);

    private static final Map<String, Map<Object, Boolean>> LRU_KEYS = new LinkedHashMap<>();

    private static CacheRepository repository() {
        return CacheManager.getCacheRepository();
    }

    /** A value read from no table goes under its name too: the repository's two-argument add keeps it under the help desk's suffix, which a read adds to help desk keys only. */
    private static void put(Object refId, Object value, List tables) {
        if (value == null) {
            repository().removeCachedData(refId);
        } else {
            repository().addToCache(refId, value, tables);
        }
    }

    public static Object addToCache(String cacheName, Object value, List tables) {
        Object old = repository().getFromCache(cacheName);
        put(cacheName, value, tables);
        return old;
    }

    /**
     * A keyed cache's entry is named by a string, as the repository drops an entry read from a changed table by its
     * name's string (SDPCacheRepositoryImpl.removeCachedData).
     */
    private static String keyed(String cacheName, Object key) {
        return cacheName + "_" + key;
    }

    /** A value of a keyed cache. */
    public static void addToCache(String cacheName, Object key, Object value, List tables) {
        put(keyed(cacheName, key), value, tables);
    }

    public static Object getFromCache(String cacheName) {
        return repository().getFromCache(cacheName);
    }

    /** The cached value; a DataObject comes as a copy when cloneData is set. */
    public static Object getFromCache(String cacheName, List tables, boolean cloneData) {
        return repository().getFromCache(cacheName, tables, cloneData);
    }

    public static Object getFromCache(String cacheName, Object key) {
        return repository().getFromCache(keyed(cacheName, key));
    }

    /** A value of a keyed cache; a DataObject comes as a copy when cloneData is set. */
    public static Object getFromCache(String cacheName, Object key, List tables, boolean cloneData) {
        return repository().getFromCache(keyed(cacheName, key), tables, cloneData);
    }

    // ---- LRU caches ----

    private static String lruName(String cacheName, boolean common) {
        return (common ? "LRU_COMMON:" : "LRU:") + cacheName;
    }

    private static void lruPut(String name, Object key, Object value, List tables) {
        List<Object> dropped = new ArrayList<>();
        synchronized (LRU_KEYS) {
            Map<Object, Boolean> keys = LRU_KEYS.computeIfAbsent(name, n -> new LinkedHashMap<>(16, 0.75f, true));
            keys.put(key, Boolean.TRUE);
            while (keys.size() > LRU_MAX_SIZE) {
                Object eldest = keys.keySet().iterator().next();
                keys.remove(eldest);
                dropped.add(eldest);
            }
        }
        for (Object eldest : dropped) {
            repository().removeCachedData(keyed(name, eldest));
        }
        put(keyed(name, key), value, tables);
    }

    private static Object lruGet(String name, Object key) {
        Object value = repository().getFromCache(keyed(name, key));
        synchronized (LRU_KEYS) {
            Map<Object, Boolean> keys = LRU_KEYS.get(name);
            if (keys != null) {
                if (value == null) {
                    keys.remove(key);
                } else {
                    keys.get(key);
                }
            }
        }
        return value;
    }

    private static void lruRemove(String name, Object key) {
        synchronized (LRU_KEYS) {
            Map<Object, Boolean> keys = LRU_KEYS.get(name);
            if (keys != null) {
                keys.remove(key);
            }
        }
        repository().removeCachedData(keyed(name, key));
    }

    public static void addToLRUCache(String cacheName, Object key, Object value, List tables) throws DataAccessException {
        lruPut(lruName(cacheName, false), key, value, tables);
    }

    /** Replaces the value of a key of an LRU cache. */
    public static void updateToLRUCache(String cacheName, Object key, Object value, List tables) {
        lruPut(lruName(cacheName, false), key, value, tables);
    }

    public static Object getFromLRUCache(String cacheName, Object key) {
        return lruGet(lruName(cacheName, false), key);
    }

    public static void removeFromLRUCache(String cacheName, Object key) throws DataAccessException {
        lruRemove(lruName(cacheName, false), key);
    }

    public static void addToLRUCommonCache(String cacheName, Object key, Object value, List tables) {
        lruPut(lruName(cacheName, true), key, value, tables);
    }

    /** Replaces the value of a key of a common LRU cache. */
    public static void updateToLRUCommonCache(String cacheName, Object key, Object value, List tables) {
        lruPut(lruName(cacheName, true), key, value, tables);
    }

    public static Object getFromLRUCommonCache(String cacheName, Object key) {
        return lruGet(lruName(cacheName, true), key);
    }

    public static void removeFromLRUCommonCache(String cacheName, Object key) {
        lruRemove(lruName(cacheName, true), key);
    }

    /** The keys and values a common LRU cache holds, least recently used first; null when it holds none. */
    public static LinkedHashMap<Object, Object> getLRUCommonCacheAsLinkedHashMap(String cacheName) {
        String name = lruName(cacheName, true);
        List<Object> keys;
        synchronized (LRU_KEYS) {
            Map<Object, Boolean> held = LRU_KEYS.get(name);
            keys = held == null ? Collections.emptyList() : new ArrayList<>(held.keySet());
        }
        LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
        for (Object key : keys) {
            Object value = repository().getFromCache(keyed(name, key));
            if (value != null) {
                map.put(key, value);
            }
        }
        return map.isEmpty() ? null : map;
    }
}
