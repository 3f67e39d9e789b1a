/*
 * Holds everything one external action run needs and carries it between the code that queues a job
 * and the executors that run it. toJSONObject writes the object into a job's input, and
 * getExecutorDataFromJSON rebuilds it on the other side. The entity data, diff, old data and
 * additional properties are set once, in the constructor. The action's details are public fields
 * that callers set afterwards.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * What an external action (a script, a class, a custom function or a webhook) is run with: the
 * entity's data, its diff and old data, the additional properties, the action's details and the user
 * it runs for. It goes into a job's input as JSON and comes back from it.
 */
public class ExternalActionExecutorData {

    /**
     * The map and the three entity JSONs are final references; only the public fields below change
     * after construction.
     */
    private final HashMap additionalProps;
    private final JSONObject dataJSON;
    private final JSONObject diffJSON;
    private final JSONObject oldJSON;

    /**
     * SDPScriptExecutor puts this path in place of $COMPLETE_V3_JSON_FILE; a null path becomes an
     * empty string there.
     */
    public String completeJSONFilePath;
    /**
     * When true, SDPScriptExecutor stops the script after 300 seconds; when false, it waits for
     * the script without limit.
     */
    public boolean useScriptTimeout;
    public Long externalActionID;
    public String actionName;
    public String scriptName;
    public String executorClass;
    public Long customFunctionID;
    public Long webhookID;
    public String externalActionType;
    public String entityOperationType;
    public String module;
    public JSONObject returnOperationToActionDispatcherClassJSON;
    public String externalActionEntityName;
    public String loginName;
    /**
     * Kept as text: CustomFunctionScriptExecutor uses it as the user id only when it is all
     * digits, e.g. "42" gives 42 and "admin" gives null.
     */
    public String loginID;
    public String loggedInUserName;
    public String loggedInUserType;

    public ExternalActionExecutorData(HashMap additionalProps, JSONObject dataJSON, JSONObject diffJSON, JSONObject oldJSON, String completeJSONFilePath) {
        this.additionalProps = additionalProps;
        this.dataJSON = dataJSON;
        this.diffJSON = diffJSON;
        this.oldJSON = oldJSON;
        this.completeJSONFilePath = completeJSONFilePath;
    }

    public HashMap getAdditionalProps() {
        return additionalProps;
    }

    public JSONObject getDataJSON() {
        return dataJSON;
    }

    /**
     * CustomFunctionScriptExecutor passes this object's keys on as the changed fields; null gives
     * an empty list.
     */
    public JSONObject getDiffJSON() {
        return diffJSON;
    }

    public JSONObject getOldJSON() {
        return oldJSON;
    }

    /**
     * org.json's put drops a key whose value is null, so unset fields are left out of the JSON
     * rather than stored as null, and getExecutorDataFromJSON reads them back as null.
     */
    public JSONObject toJSONObject() {
        return new JSONObject()
                .put("additional_props", additionalProps == null ? null : new JSONObject(additionalProps))
                .put("data", dataJSON).put("diff", diffJSON).put("old", oldJSON)
                .put("complete_json_file_path", completeJSONFilePath).put("use_script_timeout", useScriptTimeout)
                .put("external_action_id", externalActionID).put("action_name", actionName)
                .put("script_name", scriptName).put("executor_class", executorClass)
                .put("custom_function_id", customFunctionID).put("webhook_id", webhookID)
                .put("external_action_type", externalActionType).put("entity_operation_type", entityOperationType)
                .put("module", module).put("return_operation_json", returnOperationToActionDispatcherClassJSON)
                .put("external_action_entity_name", externalActionEntityName)
                .put("login_name", loginName).put("login_id", loginID)
                .put("logged_in_user_name", loggedInUserName).put("logged_in_user_type", loggedInUserType);
    }

    /**
     * A missing key gives null rather than 0; a present value that is not numeric makes getLong
     * throw a JSONException.
     */
    private static Long optLong(JSONObject json, String key) {
        return json.has(key) ? json.getLong(key) : null;
    }

    /** The data that toJSONObject wrote. */
    public static ExternalActionExecutorData getExecutorDataFromJSON(JSONObject json) {
        JSONObject props = json.optJSONObject("additional_props");
        // Missing additional_props come back as an empty map, so a null map turns into an empty
        // one after a round trip.
        ExternalActionExecutorData data = new ExternalActionExecutorData(props == null ? new HashMap() : new HashMap(props.toMap()),
                json.optJSONObject("data"), json.optJSONObject("diff"), json.optJSONObject("old"), json.optString("complete_json_file_path", null));
        // A missing use_script_timeout reads as false, so the script runs without a limit.
        data.useScriptTimeout = json.optBoolean("use_script_timeout");
        data.externalActionID = optLong(json, "external_action_id");
        data.actionName = json.optString("action_name", null);
        data.scriptName = json.optString("script_name", null);
        data.executorClass = json.optString("executor_class", null);
        data.customFunctionID = optLong(json, "custom_function_id");
        data.webhookID = optLong(json, "webhook_id");
        data.externalActionType = json.optString("external_action_type", null);
        data.entityOperationType = json.optString("entity_operation_type", null);
        data.module = json.optString("module", null);
        data.returnOperationToActionDispatcherClassJSON = json.optJSONObject("return_operation_json");
        data.externalActionEntityName = json.optString("external_action_entity_name", null);
        data.loginName = json.optString("login_name", null);
        data.loginID = json.optString("login_id", null);
        data.loggedInUserName = json.optString("logged_in_user_name", null);
        data.loggedInUserType = json.optString("logged_in_user_type", null);
        return data;
    }
}
