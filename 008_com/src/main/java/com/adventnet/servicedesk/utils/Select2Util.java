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

    /** The choices by id with their texts; a single choice selected already is the object itself, else the array of them. */
    public String constructJSONData(Map data, boolean isSelected) {
        JSONArray choices = new JSONArray();
        for (Iterator<?> it = data.entrySet().iterator(); it.hasNext();) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
            choices.put(new JSONObject().put("id", entry.getKey()).put("text", String.valueOf(entry.getValue())));
        }
        return isSelected && choices.length() == 1 ? choices.getJSONObject(0).toString() : choices.toString();
    }
}
