/*
 * A LinkedHashMap whose String-key lookups fall back to a case-insensitive scan; the typed getters
 * convert whatever that lookup finds.
 */
package com.calvodex.servicedesk.utils;

import java.util.LinkedHashMap;

/** One row of a query's result, its values by column name (a name is found whatever its case). */
public class RowMap<K, V> extends LinkedHashMap<K, V> {

    @Override
    public V get(Object key) {
        V value = super.get(key);
        // The scan runs only when no exact key exists, so a key mapped to null stays null; among
        // keys differing only by case, the first inserted wins.
        if (value == null && key instanceof String && !containsKey(key)) {
            for (java.util.Map.Entry<K, V> entry : entrySet()) {
                if (entry.getKey() instanceof String && ((String) entry.getKey()).equalsIgnoreCase((String) key)) {
                    return entry.getValue();
                }
            }
        }
        return value;
    }

    public Long getLong(K key) {
        Object value = get(key);
        // Text is parsed: "42" gives 42, "x" throws NumberFormatException.
        return value == null ? null : (value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString()));
    }

    public String getString(K key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public Boolean getBoolean(K key) {
        Object value = get(key);
        return value == null ? null : (value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString()));
    }
}
