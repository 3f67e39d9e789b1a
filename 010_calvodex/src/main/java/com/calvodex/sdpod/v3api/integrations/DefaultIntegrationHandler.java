package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Default Integrations Handler with no-op hooks that service specific handlers can override.
 */

public abstract class DefaultIntegrationHandler {

    /**
     * Null until setServiceName is called.
     */
    private String serviceName;

    public void setServiceName(String serviceName){
        this.serviceName = serviceName;
    }

    /**
     * Tests the connection for the integration; the default implementation always succeeds.
     * @param apiRequest - request object
     * @param ebo - bean object
     * @param diff - field differences
     * @return true, If Connection Test is successful
     * @throws Exception - Exception is thrown if the connection is not successful
     */
    public boolean testConnection(APIRequest apiRequest, EntityBeanObject ebo, Map<String, FieldDiff> diff) throws Exception{
        return true;
    }

    /**
     * Common Method for Validations; the default implementation accepts everything.
     */
    public boolean commonValidation(APIRequest apiRequest, EntityBeanObject ebo, Map<String, FieldDiff> diff) throws Exception{
        return true;
    }

    /**
     * This method will return the required Variable object
     */
    public JSONObject getVariableMap(JSONArray variables, String getKeys) throws Exception{
        // Delegates to the shared IntegrationUtil instance.
        return IntegrationUtil.getInstance().getVariableMap(variables,getKeys);
    }

    public void Callback(APIRequest apiRequest, EntityOperation operationName, JSONObject callBackData, EntityBeanObject actionsDataMap ){

    }

    public boolean HistoryforVariablesBulkDelete(){
        return true;
    }

    /**
     * Hook invoked before the operation; no-op by default.
     * @param apiRequest - request object
     * @param operationName - operationName in APIRequest
     * @param eboMap - bean object
     */
    public void preFunction(APIRequest apiRequest, EntityOperation operationName, JSONObject eboMap) {

    }

    /**
     * Uses the stored serviceName, so setServiceName must be called before this check.
     */
    public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) throws Exception {
        return IntegrationUtil.getInstance().isJsonDataAllowedForCurrentLicense(serviceName,apiRequest);
    }

    /**
     * Returns null by default; service handlers override this to produce a response.
     */
    public JSONObject handleRequest(HttpServletRequest request, String service_name, String action_name) throws Exception{
        return null;
    }

    public void handleVariablesBulkDelete(String serviceName, boolean isBulk){

    }

    /**
     * Collects the ids of all given variables under the key "ids".
     */
    public HashMap<String, JSONArray> variablesForBulkDelete(JSONObject actionsdata,String serviceName){
        // Every value in actionsdata must be an object with a numeric "id", otherwise a
        // JSONException is thrown. Empty input yields an empty map with no "ids" key. For example,
        // {"a":{"id":5},"b":{"id":7}} gives {"ids":[5,7]}, in key iteration order.
        HashMap<String, JSONArray> uniquevariables = new HashMap<>();
        Iterator keys = actionsdata.keys();
        while (keys.hasNext()) {
            String key =(String) keys.next();
            if (!uniquevariables.containsKey("ids")) {
                uniquevariables.put("ids", new JSONArray());
            }
            uniquevariables.get("ids").put(actionsdata.getJSONObject(key).getLong("id"));
        }
        return uniquevariables;
    }

    /**
     *  This will be used modify the givven Variable JSON
     */
    public void handleVariableUpdate(JSONObject variableBean){}

    /**
     * Hook to adjust the field diff entries; returns them unchanged by default.
     */
    public List<FieldDiff> transFromDiff(EntityBeanObject variables,List<FieldDiff> fieldDiffs,DataObject olddo, DataObject newdo, String entityName){
        return fieldDiffs;
    }

    /**
     * Hook to adjust the actions data; returns it unchanged by default.
     */
    public HashMap transformActionsData(HashMap actionDetails){
        return actionDetails;
    }

    /**
     * Hook to add history entries for an operation; returns the given entries unchanged by default.
     */
    public List<FieldDiff> addHistoryForOperation(Object entityId, String operationName, String returnmessage, DataObject activeStateDO, DataObject oldStateDO, NavigationInfo navigationInfo, EntityBeanObject requestInputBO,EntityBeanObject oldState,String serviceName,List<FieldDiff> diffEntries) throws Exception {
        return diffEntries;
    }

    public JSONObject modifyHistory(JSONObject params) throws Exception {
        return params;
    }

}
