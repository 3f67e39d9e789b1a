package com.calvodex.servicedesk.sdpapi.v2.form;

import org.json.JSONArray;
import org.json.JSONObject;

/** The answer of a request of the older API (v2): the status of each operation it ran. */
public class SDPAPIForm {

    private final JSONArray operationStatus = new JSONArray();

    /** Adds an operation's status (from MessageUtil.constructMSGForm) under its code. */
    public void addOperationStatus(String code, JSONObject status) {
        operationStatus.put(new JSONObject(status.toString()).put("code", code));
    }
}
