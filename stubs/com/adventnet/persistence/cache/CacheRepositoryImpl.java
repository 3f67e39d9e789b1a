/*
 * Stand-in for the maker's data platform (cache): the cache repository over a DataObjectCache.
 */
package com.adventnet.persistence.cache;

import com.adventnet.persistence.DataObject;

import java.util.List;

public class CacheRepositoryImpl implements CacheRepository {
    private static final int DEFAULT_SIZE = 10000;
    private DataObjectCache dataObjectCache;

    @Override
    public void initialize(int maxSize, boolean useSoftReference) {
        dataObjectCache = new DataObjectCache(maxSize);
    }

    private DataObjectCache cache() {
        if (dataObjectCache == null) {
            initialize(DEFAULT_SIZE, false);
        }
        return dataObjectCache;
    }

    /** Whether reads hand out copies of cached DataObjects. */
    protected boolean getCloningStatus() {
        return true;
    }

    @Override
    public Object addToCache(Object refId, Object cachedData) {
        return addToCache(refId, cachedData, null);
    }

    @Override
    public Object addToCache(Object refId, Object cachedData, List tablesList) {
        return cache().put(refId, cachedData, tablesList);
    }

    @Override
    public Object getFromCache(Object refId) {
        return getFromCache(refId, null, getCloningStatus());
    }

    @Override
    public Object getFromCache(Object refId, List tablesList, boolean cloneData) {
        Object v = cache().get(refId);
        return cloneData && v instanceof DataObject ? ((DataObject) v).clone() : v;
    }

    @Override
    public void removeCachedData(Object refId) {
        cache().remove(refId);
    }

    @Override
    public List removeCachedData(List tablesList) {
        return tablesList == null ? new java.util.ArrayList<>() : cache().removeForTables(tablesList);
    }
}
