package com.calvodex.servicedesk.v3api.entity;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.operation.Operation;

/**
 * An operation of a service desk module, as its definition gives it: one of the default operations,
 * or one of the module's own with the field values it sets and the custom function it runs.
 */
public class SDOperation extends Operation {

    private final JSONObject operationJSON;

    public SDOperation(JSONObject operationJSON) {
        super(operationJSON);
        this.operationJSON = operationJSON;
    }

    public JSONObject getOperationJSON() {
        return operationJSON;
    }

    /** Whether it is one of the operations every module has (add, edit, delete, get, get_list). */
    public boolean isDefault() {
        return DEFAULT_OPERATIONS.contains(getName());
    }

    /** The fields the operation sets, with their values; null when it sets none. */
    public JSONArray getFieldAttributes() {
        return operationJSON.optJSONArray("field_attributes");
    }

    /** The custom function the operation runs; null when it runs none. */
    public JSONObject getCustomFunction() {
        return operationJSON.optJSONObject("custom_function");
    }
}
