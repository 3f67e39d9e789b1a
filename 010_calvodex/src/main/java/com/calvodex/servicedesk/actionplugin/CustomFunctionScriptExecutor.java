package com.calvodex.servicedesk.actionplugin;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;

/**
 * Runs the custom function of an external action (or a criteria) on the record's data: the record
 * under the module's parameter name, with its old data, the changed fields and the user as context.
 */
public class CustomFunctionScriptExecutor {

    public JSONObject execute(ExternalActionExecutorData data) throws Exception {
        JSONObject params = new JSONObject();
        params.put(CustomFunctionUtil.getParamNameForModule(data.module), data.getDataJSON());
        JSONArray changedFields = data.getDiffJSON() == null ? new JSONArray() : new JSONArray(data.getDiffJSON().keySet());
        Long userId = data.loginID == null || !data.loginID.matches("\\d+") ? null : Long.valueOf(data.loginID);
        return CustomFunctionUtil.executeScript(data.customFunctionID, params, data.getOldJSON(), changedFields, userId);
    }
}
