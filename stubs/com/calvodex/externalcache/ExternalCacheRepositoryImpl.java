/*
 * Stand-in for the maker's external cache (com.calvodex.externalcache, a cache server shared by the
 * product's nodes; not rebuilt): the values are kept in this process's memory by key.
 */
package com.calvodex.externalcache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExternalCacheRepositoryImpl {

    private static final ExternalCacheRepositoryImpl INSTANCE = new ExternalCacheRepositoryImpl();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static ExternalCacheRepositoryImpl getInstance() {
        return INSTANCE;
    }

    public void addToCache(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** The value kept under the key, or null. */
    public Object getFromCache(String key) {
        return values.get(key);
    }
}
