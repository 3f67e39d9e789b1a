/*
 * Stand-in for the maker's data platform (cache): the cache of values read from the database, by
 * key, each tied to the tables it was read from.
 */
package com.adventnet.persistence.cache;

import java.util.List;

public interface CacheRepository {
    void initialize(int maxSize, boolean useSoftReference);

    Object addToCache(Object refId, Object cachedData);

    /** Caches the value until one of the tables changes; returns the value it replaces. */
    Object addToCache(Object refId, Object cachedData, List tablesList);

    Object getFromCache(Object refId);

    /** The cached value or null; a DataObject comes as a copy when cloneData is set. */
    Object getFromCache(Object refId, List tablesList, boolean cloneData);

    void removeCachedData(Object refId);

    /** Drops what was read from the tables; returns the keys dropped. */
    List removeCachedData(List tablesList);

    /** A committed write (its OperationInfo from the messenger's CommitTopic): what was cached from its tables is dropped. */
    default void changeCacheForChangeInTables(com.adventnet.persistence.OperationInfo info) {
        removeCachedData(new java.util.ArrayList<Object>(info.getTableNames()));
    }
}
