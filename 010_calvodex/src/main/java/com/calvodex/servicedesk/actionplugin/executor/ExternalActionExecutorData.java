package com.calvodex.servicedesk.actionplugin.executor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * What an external action (a script, an executor class, a custom function or a webhook) is run with:
 * the entity's new data, its old data and their diff, the action's details and the user who triggered
 * it. It is kept as JSON (toJSONObject) while the action waits in the job queue, and read back from it
 * (getExecutorDataFromJSON) when the job runs.
 */
public class ExternalActionExecutorData {

    public boolean useScriptTimeout = false;

    public Long externalActionID;
    public String actionName;
    public String externalActionType;
    public String externalActionEntityName;
    public String scriptName;
    public String executorClass;
    public Long customFunctionID;
    public Long webhookID;
    public JSONObject returnOperationToActionDispatcherClassJSON;

    public String module;
    public String entityOperationType;

    public String loginName;
    public String loginID;
    public String loggedInUserName;
    public String loggedInUserType;

    /** The file that holds the action's complete input JSON, once it is written. */
    public String completeJSONFilePath;

    private HashMap additionalProps;
    private JSONObject dataJSON;
    private JSONObject diffJSON;
    private JSONObject oldJSON;

    public ExternalActionExecutorData(HashMap additionalProps, JSONObject dataJSON, JSONObject diffJSON, JSONObject oldJSON, String completeJSONFilePath) {
        this.additionalProps = additionalProps != null ? additionalProps : new HashMap();
        this.dataJSON = dataJSON;
        this.diffJSON = diffJSON;
        this.oldJSON = oldJSON;
        this.completeJSONFilePath = completeJSONFilePath;
    }

    public HashMap getAdditionalProps() {
        return additionalProps;
    }

    /** The entity's data after the operation. */
    public JSONObject getDataJSON() {
        return dataJSON;
    }

    /** The fields that the operation changed; null when there is no old data. */
    public JSONObject getDiffJSON() {
        return diffJSON;
    }

    /** The entity's data before the operation; null for an add or a delete. */
    public JSONObject getOldJSON() {
        return oldJSON;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("use_script_timeout", useScriptTimeout);
        json.putOpt("external_action_id", externalActionID);
        json.putOpt("action_name", actionName);
        json.putOpt("external_action_type", externalActionType);
        json.putOpt("external_action_entity_name", externalActionEntityName);
        json.putOpt("script_name", scriptName);
        json.putOpt("executor_class", executorClass);
        json.putOpt("custom_function_id", customFunctionID);
        json.putOpt("webhook_id", webhookID);
        json.putOpt("return_operation_dispatchers", returnOperationToActionDispatcherClassJSON);
        json.putOpt("module", module);
        json.putOpt("entity_operation_type", entityOperationType);
        json.putOpt("login_name", loginName);
        json.putOpt("login_id", loginID);
        json.putOpt("logged_in_user_name", loggedInUserName);
        json.putOpt("logged_in_user_type", loggedInUserType);
        json.putOpt("complete_json_file_path", completeJSONFilePath);
        json.put("additional_props", new JSONObject((Map) additionalProps));
        json.putOpt("data", dataJSON);
        json.putOpt("diff", diffJSON);
        json.putOpt("old_data", oldJSON);
        return json;
    }

    /** The executor data that toJSONObject wrote; null for null JSON. */
    public static ExternalActionExecutorData getExecutorDataFromJSON(JSONObject json) {
        if (json == null) {
            return null;
        }
        JSONObject propsJSON = json.optJSONObject("additional_props");
        HashMap additionalProps = propsJSON != null ? new HashMap(propsJSON.toMap()) : new HashMap();
        ExternalActionExecutorData executorData = new ExternalActionExecutorData(additionalProps, json.optJSONObject("data"), json.optJSONObject("diff"),
                json.optJSONObject("old_data"), optString(json, "complete_json_file_path"));
        executorData.useScriptTimeout = json.optBoolean("use_script_timeout");
        executorData.externalActionID = optLong(json, "external_action_id");
        executorData.actionName = optString(json, "action_name");
        executorData.externalActionType = optString(json, "external_action_type");
        executorData.externalActionEntityName = optString(json, "external_action_entity_name");
        executorData.scriptName = optString(json, "script_name");
        executorData.executorClass = optString(json, "executor_class");
        executorData.customFunctionID = optLong(json, "custom_function_id");
        executorData.webhookID = optLong(json, "webhook_id");
        executorData.returnOperationToActionDispatcherClassJSON = json.optJSONObject("return_operation_dispatchers");
        executorData.module = optString(json, "module");
        executorData.entityOperationType = optString(json, "entity_operation_type");
        executorData.loginName = optString(json, "login_name");
        executorData.loginID = optString(json, "login_id");
        executorData.loggedInUserName = optString(json, "logged_in_user_name");
        executorData.loggedInUserType = optString(json, "logged_in_user_type");
        return executorData;
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.getString(key);
    }

    private static Long optLong(JSONObject json, String key) {
        return json.isNull(key) ? null : json.getLong(key);
    }
}
