package com.calvodex.servicedesk.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON helpers of the service desk: an object's fields as JSON, comparing, merging and diffing JSON
 * objects, and the complete JSON (new and old entity data) that a scheduled job or an external action
 * is given.
 */
public class JSONUtil {

    private static final JSONUtil INSTANCE = new JSONUtil();

    /** Writes one field of an object into the output JSON; the object's own hook. */
    @FunctionalInterface
    public interface FieldConverter {
        void convert(JSONObject outputJSON, Class objectClass, Field field);
    }

    public static JSONUtil getInstance() {
        return INSTANCE;
    }

    /** The object's non-static fields, of its class and its super classes, as JSON. */
    public JSONObject toJSONObject(Object object) {
        return toJSONObject(object, (outputJSON, objectClass, field) -> convertClassFieldToJSON(outputJSON, objectClass, field, object));
    }

    public JSONObject toJSONObject(Object object, FieldConverter converter) {
        JSONObject output = new JSONObject();
        for (Class<?> cls = object.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    converter.convert(output, cls, field);
                }
            }
        }
        return output;
    }

    /** Puts the field's value of the instance under the field's name; a null value is left out. */
    public void convertClassFieldToJSON(JSONObject outputJSON, Class objectClass, Field field, Object instance) {
        try {
            field.setAccessible(true);
            Object value = field.get(instance);
            if (value == null || outputJSON.has(field.getName())) {
                return;
            }
            outputJSON.put(field.getName(), toJSONValue(value));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read field " + field.getName() + " of " + objectClass.getName(), e);
        }
    }

    /**
     * A value as JSON holds it: JSON, text, numbers and booleans as they are; an enum or a class by its name
     * (the name that Class.forName reads back); collections, arrays and maps by their elements; an object with its own toJSONObject() by that;
     * any other by its text.
     */
    private Object toJSONValue(Object value) throws Exception {
        if (value == null || value instanceof JSONObject || value instanceof JSONArray || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value == null ? JSONObject.NULL : value;
        }
        if (value instanceof Enum) {
            return ((Enum) value).name();
        }
        if (value instanceof Class) {
            return ((Class) value).getName();
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (Object element : value instanceof Collection ? ((Collection<?>) value).toArray() : toObjectArray(value)) {
                array.put(toJSONValue(element));
            }
            return array;
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(entry.getKey()), toJSONValue(entry.getValue()));
            }
            return json;
        }
        try {
            return value.getClass().getMethod("toJSONObject").invoke(value);
        } catch (NoSuchMethodException e) {
            return String.valueOf(value);
        }
    }

    private static Object[] toObjectArray(Object array) {
        Object[] elements = new Object[java.lang.reflect.Array.getLength(array)];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = java.lang.reflect.Array.get(array, i);
        }
        return elements;
    }

    public static boolean isJSONObjectString(String value) {
        if (value == null || !value.trim().startsWith("{")) {
            return false;
        }
        try {
            new JSONObject(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isJSONArrayString(String value) {
        if (value == null || !value.trim().startsWith("[")) {
            return false;
        }
        try {
            new JSONArray(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Empties the array in place, for callers that refill it. */
    public static void clearJSONArray(JSONArray array) {
        array.clear();
    }

    public static JSONArray deepCloneJSONArray(JSONArray array) {
        return array == null ? null : new JSONArray(array.toString());
    }

    public static void removeKeysFromJSONObject(JSONObject json, List<String> keys) {
        if (json != null && keys != null) {
            for (String key : keys) {
                json.remove(key);
            }
        }
    }

    /** Equal when both hold the same keys with equal values; keysToSkip are not compared. */
    public boolean jsonObjectEquals(JSONObject first, JSONObject second, List<String> keysToSkip) {
        if (first == null || second == null) {
            return first == second;
        }
        JSONObject a = new JSONObject(first.toString());
        JSONObject b = new JSONObject(second.toString());
        removeKeysFromJSONObject(a, keysToSkip);
        removeKeysFromJSONObject(b, keysToSkip);
        return a.similar(b);
    }

    public boolean jsonArrayEquals(JSONArray first, JSONArray second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.similar(second);
    }

    /** The second object's keys written over the first's; objects are merged key by key. */
    public JSONObject overWriteJSONObject(JSONObject target, JSONObject source) {
        if (target == null) {
            return source;
        }
        if (source != null) {
            for (String key : source.keySet()) {
                Object value = source.get(key);
                Object current = target.opt(key);
                if (value instanceof JSONObject && current instanceof JSONObject) {
                    overWriteJSONObject((JSONObject) current, (JSONObject) value);
                } else {
                    target.put(key, value);
                }
            }
        }
        return target;
    }

    /** A copy of the first with each later object written over it, in order. */
    public JSONObject mergeJSONs(JSONObject... jsons) {
        JSONObject merged = new JSONObject();
        for (JSONObject json : jsons) {
            if (json != null) {
                overWriteJSONObject(merged, new JSONObject(json.toString()));
            }
        }
        return merged;
    }

    /** The keys of the new object whose values differ from the old one's, with the new values; objects compared key by key. */
    public JSONObject findDiffJSONObject(JSONObject oldJSON, JSONObject newJSON) {
        return findDiffJSONObject(oldJSON, newJSON, (String) null);
    }

    /** The keys of the new object whose values differ from the old one's, with the new values. */
    public JSONObject findDiffJSONObject(JSONObject oldJSON, JSONObject newJSON, String comparisonField) {
        return findDiffJSONObject(oldJSON, newJSON, comparisonField, new LinkedList<Object>());
    }

    /**
     * The keys whose values differ; comparisonField names the key that identifies an object (e.g.
     * "id"), objects that hold it are compared by it alone. path collects the keys walked.
     */
    public JSONObject findDiffJSONObject(JSONObject oldJSON, JSONObject newJSON, String comparisonField, LinkedList<Object> path) {
        JSONObject diff = new JSONObject();
        if (newJSON == null) {
            return diff;
        }
        for (String key : newJSON.keySet()) {
            Object newValue = newJSON.get(key);
            Object oldValue = oldJSON == null ? null : oldJSON.opt(key);
            if (oldValue == null) {
                diff.put(key, newValue);
            } else if (newValue instanceof JSONObject && oldValue instanceof JSONObject) {
                JSONObject n = (JSONObject) newValue, o = (JSONObject) oldValue;
                if (comparisonField != null && n.has(comparisonField) && o.has(comparisonField)) {
                    if (!String.valueOf(n.get(comparisonField)).equals(String.valueOf(o.get(comparisonField)))) {
                        diff.put(key, n);
                    }
                } else {
                    path.addLast(key);
                    JSONObject inner = findDiffJSONObject(o, n, comparisonField, path);
                    path.removeLast();
                    if (!inner.isEmpty()) {
                        diff.put(key, inner);
                    }
                }
            } else if (newValue instanceof JSONArray && oldValue instanceof JSONArray) {
                if (!((JSONArray) newValue).similar(oldValue)) {
                    diff.put(key, newValue);
                }
            } else if (!String.valueOf(newValue).equals(String.valueOf(oldValue))) {
                diff.put(key, newValue);
            }
        }
        return diff;
    }

    /** The diff of the old and new objects; with a first flag set, keys only the old one has come as null. */
    public JSONObject findDiffJSONObject(JSONObject oldJSON, JSONObject newJSON, LinkedList<Boolean> options) {
        JSONObject diff = findDiffJSONObject(oldJSON, newJSON, (String) null);
        if (oldJSON != null && options != null && !options.isEmpty() && Boolean.TRUE.equals(options.getFirst())) {
            for (String key : oldJSON.keySet()) {
                if (newJSON == null || !newJSON.has(key)) {
                    diff.put(key, JSONObject.NULL);
                }
            }
        }
        return diff;
    }

    /**
     * The data a job or an external action is given: the new entity data under the module's name,
     * the old under "old_data", the diff under "diff_data", the additional info (the keys of its
     * ADDITIONAL_INFO_JSON object at the top level, where the jobs read them), the operation and
     * the id of what triggered it, over the given base object.
     */
    public JSONObject getCompleteJSONObject(JSONObject newJSON, JSONObject diffJSON, JSONObject oldJSON, HashMap additionalInfo, JSONObject baseJSON, String module, String operation, Long triggerId) {
        JSONObject complete = baseJSON == null ? new JSONObject() : baseJSON;
        if (newJSON != null) {
            complete.put(module, newJSON);
        }
        if (oldJSON != null) {
            complete.put("old_data", oldJSON);
        }
        if (diffJSON != null) {
            complete.put("diff_data", diffJSON);
        }
        if (additionalInfo != null) {
            for (Object key : additionalInfo.keySet()) {
                Object value = additionalInfo.get(key);
                if ("ADDITIONAL_INFO_JSON".equals(key) && value instanceof JSONObject) {
                    // the action's own information (e.g. its WORKFLOW_OPERATION_INFO), read back from the top level
                    for (String infoKey : ((JSONObject) value).keySet()) {
                        complete.put(infoKey, ((JSONObject) value).get(infoKey));
                    }
                } else {
                    complete.put(String.valueOf(key), value);
                }
            }
        }
        complete.put("MODULE", module);
        complete.put("OPERATION", operation);
        if (triggerId != null) {
            complete.put("TRIGGER_ID", triggerId);
        }
        return complete;
    }

    /**
     * Writes the complete JSON of an external action (see getCompleteJSONObject) into a new file of the
     * temp folder and returns its path.
     */
    public String createJSONFileForExternalIntegration(String entityId, JSONObject newJSON, JSONObject diffJSON, JSONObject oldJSON, HashMap additionalInfo, JSONObject baseJSON, String module, String operation, Long triggerId, String fileName) throws Exception {
        JSONObject complete = getCompleteJSONObject(newJSON, diffJSON, oldJSON, additionalInfo, baseJSON, module, operation, triggerId);
        if (entityId != null) {
            complete.put("ENTITY_ID", entityId);
        }
        File file = fileName != null ? new File(System.getProperty("java.io.tmpdir"), fileName) : File.createTempFile(module + "_" + entityId + "_", ".json");
        try (Writer writer = new FileWriter(file)) {
            writer.write(complete.toString());
        }
        return file.getAbsolutePath();
    }
}
