// Stand-in for the security layer (com.adventnet.iam.security): named templates of the keys a JSON
// input may carry. A key maps to the template of its nested object (or of each object in its
// array), or to null for a plain value; any other key is refused. A nested template that no
// security file defines leaves its value unchecked.
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONTemplateRule {

    public enum JSON_EXCEPTION_TRACE { TYPE, VALUE }

    public enum JSON_ELEMENT_TYPE_INDICATOR { KEY, INDEX }

    private static final Map<String, Map<String, String>> TEMPLATES = new ConcurrentHashMap<>();

    public JSONTemplateRule(String name, Map<String, String> keys) {
        TEMPLATES.put(name, keys);
    }

    public static boolean isDefined(String templateName) {
        return templateName != null && TEMPLATES.containsKey(templateName);
    }

    /** Gives a copy of the object holding only what its template allows, or throws at the first key it refuses. */
    public static JSONObject validateJSONObject(String paramName, JSONObject object, String templateName) {
        return validate(paramName, object, templateName, new ArrayList<>());
    }

    /** The same, for the object's JSON text. */
    public static JSONObject validateJSONObject(String paramName, String json, String templateName) {
        return validateJSONObject(paramName, new JSONObject(json), templateName);
    }

    /** The same, for a parameter whose rule names its template. */
    public static JSONObject validateJSONObject(JSONObject object, ParameterRule rule) {
        return validate(rule.getParamName(), object, rule.getJSONTemplate(), new ArrayList<>());
    }

    private static JSONObject validate(String paramName, JSONObject object, String templateName, List<JSONObject> trace) {
        Map<String, String> template = TEMPLATES.get(templateName);
        if (template == null) {
            throw new IAMSecurityException("JSON_TEMPLATE_NOT_FOUND");
        }
        JSONObject validated = new JSONObject();
        for (String key : object.keySet()) {
            trace.add(traceEntry(JSON_ELEMENT_TYPE_INDICATOR.KEY, key));
            if (!template.containsKey(key)) {
                throw IAMSecurityException.forField("EXTRA_KEY_FOUND_IN_JSON", paramName, null, key);
            }
            Object value = object.get(key);
            String nested = isDefined(template.get(key)) ? template.get(key) : null;
            if (nested != null && value instanceof JSONObject) {
                value = validate(paramName, (JSONObject) value, nested, trace);
            } else if (nested != null && value instanceof JSONArray) {
                JSONArray array = (JSONArray) value, copy = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    trace.add(traceEntry(JSON_ELEMENT_TYPE_INDICATOR.INDEX, i));
                    Object element = array.get(i);
                    copy.put(element instanceof JSONObject ? validate(paramName, (JSONObject) element, nested, trace) : element);
                    trace.remove(trace.size() - 1);
                }
                value = copy;
            }
            validated.put(key, value);
            trace.remove(trace.size() - 1);
        }
        return validated;
    }

    private static JSONObject traceEntry(JSON_ELEMENT_TYPE_INDICATOR type, Object value) {
        return new JSONObject().put(JSON_EXCEPTION_TRACE.TYPE.name(), type.name()).put(JSON_EXCEPTION_TRACE.VALUE.name(), value);
    }
}
