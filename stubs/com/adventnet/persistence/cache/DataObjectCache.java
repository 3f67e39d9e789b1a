/*
 * Stand-in for the maker's data platform (cache): the cached values by key, each with the tables
 * it was read from, so that a change in a table drops what depends on it.
 */
package com.adventnet.persistence.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObjectCache {
    private final int maxSize;
    private final Map<Object, Object> values;
    private final Map<Object, List<String>> tables = new LinkedHashMap<>();

    public DataObjectCache(int maxSize) {
        this.maxSize = maxSize;
        // least recently used entries go first when the cache is full
        this.values = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                boolean full = DataObjectCache.this.maxSize > 0 && size() > DataObjectCache.this.maxSize;
                if (full) {
                    tables.remove(eldest.getKey());
                }
                return full;
            }
        };
    }

    public synchronized Object put(Object key, Object value, Collection<?> tableNames) {
        List<String> l = new ArrayList<>();
        if (tableNames != null) {
            for (Object t : tableNames) {
                if (t != null) {
                    l.add(t.toString().toUpperCase());
                }
            }
        }
        tables.put(key, l);
        return values.put(key, value);
    }

    public synchronized Object get(Object key) {
        return values.get(key);
    }

    public synchronized Object remove(Object key) {
        tables.remove(key);
        return values.remove(key);
    }

    /** Drops the entries read from any of the tables; returns their keys. */
    public synchronized List<Object> removeForTables(Collection<?> tableNames) {
        List<Object> removed = new ArrayList<>();
        for (Object t : tableNames) {
            if (t == null) {
                continue;
            }
            String name = t.toString().toUpperCase();
            for (Map.Entry<Object, List<String>> e : new ArrayList<>(tables.entrySet())) {
                if (e.getValue().contains(name) && !removed.contains(e.getKey())) {
                    removed.add(e.getKey());
                }
            }
        }
        for (Object k : removed) {
            remove(k);
        }
        return removed;
    }
}
