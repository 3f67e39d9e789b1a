package com.calvodex.servicedesk.sdpapi.util;

import org.json.JSONArray;

/** The older API's (v2) conversions of its JSON input. */
public class SDPAPIJSONUtil {

    private static final SDPAPIJSONUtil INSTANCE = new SDPAPIJSONUtil();

    public static SDPAPIJSONUtil getInstance() {
        return INSTANCE;
    }

    /** The array's values joined with commas (as a list of mail addresses is kept). */
    public String jsonArrayToString(JSONArray array) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(array.get(i));
        }
        return joined.toString();
    }
}
