/*
 * Static helpers that replace a present key's null or empty-string value with a default, "-"
 * unless one is given; absent keys stay absent.
 */
package com.calvodex.sdpod.v3api.utils;

import org.json.JSONObject;

public class AssetBeanUtil {

    public static void checkAndFillDefaultValue(JSONObject json, String key) {
        checkAndFillDefaultValue(json, key, "-");
    }

    public static void checkAndFillDefaultValue(JSONObject json, String key, Object obj) {
        if (json.has(key) && (json.isNull(key) || json.get(key).equals(""))) {
            json.put(key, obj);
        }
    }

    /**
     * A call like (json, "a", "b") binds to the fixed-arity overload, so "b" is the fill value,
     * not a second key.
     */
    public static void checkAndFillDefaultValue(JSONObject json, String... keys) {
        for (String obj : keys) {
            checkAndFillDefaultValue(json, obj);
        }
    }

    public static void checkAndFillDefaultValue(JSONObject json, String keys[], Object value) {
        for (String obj : keys) {
            checkAndFillDefaultValue(json, obj, value);
        }
    }
}
