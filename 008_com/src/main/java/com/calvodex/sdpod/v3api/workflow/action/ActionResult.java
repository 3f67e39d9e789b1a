/*
 * Holds the outcome of one action (failure flag, message, result JSON and extra info) and converts
 * it to and from JSON. The private key constants spell the same names as the public fields.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.servicedesk.utils.JSONUtil;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public final class ActionResult {
    public boolean isActionFailed = false;
    private static final String IS_ACTION_FAILED = "isActionFailed";
    public String actionResultMessage = "";
    private static final String ACTION_MESSAGE = "actionResultMessage";
    public JSONObject actionResultJSON = new JSONObject();
    private static final String ACTION_RESULT_JSON = "actionResultJSON";
    public HashMap additionalInfo = new HashMap();
    private static final String ADDITIONAL_INFO = "additionalInfo";

    public JSONObject toJSONObject(){
        return JSONUtil.getInstance().toJSONObject(this);
    }

    @Override
    public String toString(){
        return toJSONObject().toString();
    }

    public ActionResult() {
    }
    /**
     * Every key is optional, and a missing key keeps the field's default: false, an empty string,
     * empty JSON or an empty map. With org.json, getString and getJSONObject throw if a present
     * key holds another type.
     */
    public ActionResult( JSONObject inputJSON ) {
        if ( inputJSON.has( IS_ACTION_FAILED ) ){
            // Parsing the value's text accepts both a JSON boolean and a string such as "true";
            // any other text yields false.
            this.isActionFailed = Boolean.parseBoolean( inputJSON.get( IS_ACTION_FAILED ).toString() );
        }
        if ( inputJSON.has( ACTION_MESSAGE ) ){
            this.actionResultMessage = inputJSON.getString( ACTION_MESSAGE );
        }
        if ( inputJSON.has( ACTION_RESULT_JSON ) ){
            this.actionResultJSON = inputJSON.getJSONObject( ACTION_RESULT_JSON );
        }
        if ( inputJSON.has( ADDITIONAL_INFO ) ){
            // Entries are copied one by one into this object's own HashMap rather than keeping the
            // JSON object.
            JSONObject additionalInfoJSON = ( JSONObject) inputJSON.getJSONObject( ADDITIONAL_INFO );
            Set<String> keySet = additionalInfoJSON.keySet();
            for ( String key : keySet ){
                this.additionalInfo.put(key, additionalInfoJSON.get( key ));
            }
        }
    }

}
