package com.adventnet.servicedesk.utils;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The choices of a select box (select2): {id, text} pairs as JSON. */
public class Select2Util {

    private static final Select2Util INSTANCE = new Select2Util();

    public static Select2Util getInstance() {
        return INSTANCE;
    }

    /**
     * The choices by id with their texts; a single choice selected already is the object itself, else the array of them.
     * Choices that are not selected ones are the answer to a select box's JSONP call: the array in parentheses, after
     * the call's callback (Select2Servlet).
     */
    public String constructJSONData(Map data, boolean isSelected) {
        return constructJSONData(data, isSelected, false);
    }

    /** As above; the choices of a plain JSON call (isJSON: a custom filter's) are the array itself. */
    public String constructJSONData(Map data, boolean isSelected, boolean isJSON) {
        JSONArray choices = new JSONArray();
        for (Iterator<?> it = data.entrySet().iterator(); it.hasNext();) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
            choices.put(new JSONObject().put("id", entry.getKey()).put("text", String.valueOf(entry.getValue())));
        }
        return isSelected && choices.length() == 1 ? choices.getJSONObject(0).toString() : isSelected || isJSON ? choices.toString() : "(" + choices + ")";
    }

    /** The choices whose ids are texts (a vendor's products or services by name), as constructJSONData gives them. */
    public String constructJSONDataWithStringValue(Map data, boolean isSelected) {
        return constructJSONData(data, isSelected);
    }

    /**
     * The choices by group for a JSONP call: a value that is a map is a group (its key the group's text) of its choices,
     * others are choices.
     */
    public String constructJSONDataForOptionGroup(Map data) {
        JSONArray choices = new JSONArray();
        for (Iterator<?> it = data.entrySet().iterator(); it.hasNext();) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
            if (entry.getValue() instanceof Map) {
                choices.put(new JSONObject().put("text", String.valueOf(entry.getKey())).put("children", new JSONArray(constructJSONData((Map) entry.getValue(), false, true))));
            } else {
                choices.put(new JSONObject().put("id", entry.getKey()).put("text", String.valueOf(entry.getValue())));
            }
        }
        return "(" + choices + ")";
    }
}
