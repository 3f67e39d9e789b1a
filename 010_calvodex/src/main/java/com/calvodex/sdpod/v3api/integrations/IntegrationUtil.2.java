package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saves service action definitions, their request and response configs, fields and scripts. The
 * config rows being built live in the configArray field, so one instance should serve only one
 * save at a time.
 */
public class IntegrationUtil {

    private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());

    private JSONArray configArray;
    
    /**
     * Adds a data row for the action outside any transaction. A failure is logged at INFO and not
     * rethrown.
     */
    public void addServiceRequestDataDetails(Long actionID, String data) {
        try {
            DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
            Row row = new Row("ServiceRequestData");
            row.set("SERVICEACTIONID", actionID);
            row.set("DATA", data);
            dObj.addRow(row);
            ResourcesUtil.getInstance().add(dObj);
        } catch (Exception exp) {
            logger.log(Level.INFO, "Exception while adding request data for action with ID {0}.", new Object[]{actionID});
            exp.printStackTrace();
        }
    }


    /**
     * Builds config entries for actionID from request_configs and appends them to configArray.
     * configArray must already be set. saveServiceActionReqConfigDetails does this.
     */
    public JSONArray getRequestConfigArray(Long actionID, JSONObject request_configs) throws Exception {
        JSONArray encryptMe = new JSONArray();
        // Without encrypt_me the lists stay empty and no key is marked for encryption.
        if (request_configs.has("encrypt_me")) {
            encryptMe = request_configs.getJSONArray("encrypt_me");
        }
        List requestParamsEncryptMe = new ArrayList();
        List urlAdditionalParamsEncryptMe = new ArrayList();
        List reqHeadersEncryptMe = new ArrayList();
        List authDetailsEncryptMe = new ArrayList();
        List response_fromat = new ArrayList();
        String keyMap = null;
        int len = encryptMe.length();
        try {
            // Each entry is "<param type>.<key>"; sort the keys to encrypt by param type
            for (int i = 0; i < len; i++) {
                keyMap = encryptMe.getString(i);
                // The regex dot splits on a literal '.'. "request_headers.Authorization" gives
                // ["request_headers", "Authorization"]. "auth_details.a.b" keeps only "a".
                String[] split = keyMap.split("\\.");
                // An entry with no dot throws at split[1]. The error is printed and the loop moves
                // to the next entry. Unknown prefixes are skipped.
                try {
                    if (split[0].equals("request_params")) {
                        requestParamsEncryptMe.add(split[1]);
                    } else if (split[0].equals("url_params")) {
                        urlAdditionalParamsEncryptMe.add(split[1]);
                    } else if (split[0].equals("request_headers")) {
                        reqHeadersEncryptMe.add(split[1]);
                    } else if (split[0].equals("auth_details")) {
                        authDetailsEncryptMe.add(split[1]);
                    }else if (split[0].equals("response_format")) {
                        response_fromat.add(split[1]);
                    }          
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The parsing loop runs first so every key list is complete before its section is
        // expanded.
        if (request_configs.has("request_params")) {
            JSONObject request_params = request_configs.getJSONObject("request_params");
            jsonObjectExpander(request_params, "request_params", requestParamsEncryptMe, actionID);//No I18N
        }
        if (request_configs.has("url_params")) {
            JSONObject url_params = request_configs.getJSONObject("url_params");
            jsonObjectExpander(url_params, "url_params", urlAdditionalParamsEncryptMe, actionID);//No I18N
        }
        if (request_configs.has("request_headers")) {
            JSONObject request_headers = request_configs.getJSONObject("request_headers");
            jsonObjectExpander(request_headers, "request_headers", reqHeadersEncryptMe, actionID);//No I18N
        }        
        if(request_configs.has("auth_details")) {
        	JSONObject auth_details = request_configs.getJSONObject("auth_details");
        	getServiceID(actionID);
        	jsonObjectExpander(auth_details, "auth_details", authDetailsEncryptMe, actionID);
        }
		if (request_configs.has("response_format")) {
			JSONObject error_details = request_configs.getJSONObject("response_format");
			jsonObjectExpander(error_details, "response_format", response_fromat, actionID);
		}
        if(request_configs.has("request_payload")) {        	
            // This runs whenever request_payload is present, before the "{}" check. An empty
            // payload object therefore adds nothing after the delete.
            deleteServiceRequestDataDetails(actionID);
            String request_payload_string = request_configs.get("request_payload").toString();
            if(!request_payload_string.equals("{}")){
            	JSONObject request_payload = new JSONObject(request_payload_string);        	
            	// A missing type or data is stored as an empty string.
            	String payLoadType = request_payload.has("type") ? request_payload.get("type").toString() : "";
            	String payLoadData = request_payload.has("data") ? request_payload.get("data").toString(): "";
            	addServiceRequestDataDetails(actionID, payLoadData);
            	JSONObject payload_data_type_json = new JSONObject();
                payload_data_type_json.put("param_key", "payload_data_type");
                // Both branches store the type. Only this one changes its case, e.g.
                // "FORM_URL_ENCODED" becomes "form_url_encoded".
                if(payLoadType.equalsIgnoreCase("form_url_encoded")){
                	payload_data_type_json.put("param_value", "form_url_encoded");
                }else{
                	payload_data_type_json.put("param_value", payLoadType);
                }                        
                // Marks the payload type as a plain payload_params entry, so the save loop stores
                // it like any other config row.
                payload_data_type_json.put("param_type", "payload_params");
                payload_data_type_json.put("is_encrypted", Boolean.FALSE);
                configArray.put(payload_data_type_json);
				
            }
        }
        return configArray;
    }

    /**
     * Replaces the config rows for each (param type, key) pair in requestConfigs. Exceptions from
     * building the array propagate. Exceptions while storing rows are only logged.
     */
    public void saveServiceActionReqConfigDetails(Long actionID, JSONObject requestConfigs) throws Exception {
        // Reset first, because getRequestConfigArray appends to this field instead of starting its
        // own array.
        configArray = new JSONArray();
        configArray = getRequestConfigArray(actionID, requestConfigs);
        DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
        try {
            int len = configArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject configObject = configArray.getJSONObject(i);
                // Matching on action, type and key keeps at most one row per pair for this action.
                Criteria crit = new Criteria(Column.getColumn("ServiceActionConfig", "SERVICEACTIONID"), actionID, 0);
                crit = crit.and(new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), configObject.getString("param_type"), 0));
                crit = crit.and(new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_KEY"), configObject.getString("param_key"), 0));
                //Checking if already exists, if then delete
                ResourcesUtil.getInstance().delete(crit);
                Row row = new Row("ServiceActionConfig");
                row.set("SERVICEACTIONID", actionID);
                row.set("PARAM_KEY", configObject.getString("param_key")); //No I18N
                row.set("PARAM_TYPE", configObject.getString("param_type")); //No I18N
                row.set("PARAM_VALUE", configObject.getString("param_value")); //No I18N
                row.set("IS_ENCRYPTED", configObject.getBoolean("is_encrypted")); //No I18N
                dObj.addRow(row);
            }
            try {
                // All new rows are added together in one transaction at the end.
                SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                    @Override
                    public void execute() throws Exception {
                        ResourcesUtil.getInstance().add(dObj); 
                    }
                });
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception at while saving request config details for action with ID {0}.", new Object[]{actionID});
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception at while saving request config details for action with ID {0}.", new Object[]{actionID});
            ex.printStackTrace();
        }
    }



    /**
     * Each field with an id updates that row. Each field without one inserts a new row. Every
     * field is saved in its own transaction, so fields saved earlier stay saved if a later one
     * fails.
     */
    public void saveServiceActionFieldsDetails(Long actionID, JSONArray fieldDetails, Boolean isResponseField) throws Exception {
        int len = fieldDetails.length();
        for (int i = 0; i < len; i++) {
            JSONObject fieldObject = fieldDetails.getJSONObject(i);
            if (fieldObject.has("id") == true) {
                // The id must refer to an existing ServiceActionFields row, because the row
                // fetched here is changed directly.
                Long id = fieldObject.getLong("id");
                Criteria crit = new Criteria(Column.getColumn("ServiceActionFields", "SERVICEACTIONFIELDID"), id, 0);
                DataObject dObj = DBUtilities.getInstance().getRows("ServiceActionFields", crit);
                Row row = dObj.getRow("ServiceActionFields", crit);
                // Only the keys present are changed. ISRESPONSEFIELD is never changed on update.
                if (fieldObject.has("label")) {
                    row.set("FIELDLABEL", fieldObject.getString("label"));
                }
                if (fieldObject.has("default_value")) {
                    row.set("DEFAULTVALUE", fieldObject.getString("default_value"));
                }
                if (fieldObject.has("type")) {
                    row.set("FIELDTYPE", fieldObject.getString("type"));
                }
                dObj.updateRow(row);
                try {
                    SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                        @Override
                        public void execute() throws Exception {
                            ResourcesUtil.getInstance().update(dObj); 
                        }
                    });    
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception at saveServiceActionFieldsDetails() for actionID {0} ", new Object[]{actionID});
                    ex.printStackTrace();
                }
            } else {
                DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
                Row integrationFieldRow = new Row("ServiceActionFields");
                // New fields need label and default_value. A missing one throws from getString,
                // outside the try, and stops the remaining fields.
                integrationFieldRow.set("FIELDLABEL", fieldObject.getString("label"));
                integrationFieldRow.set("DEFAULTVALUE", fieldObject.getString("default_value"));
                // Type defaults to "String" when absent.
                integrationFieldRow.set("FIELDTYPE", fieldObject.has("type") ? fieldObject.getString("type") : "String"); //No I18N
                integrationFieldRow.set("SERVICEACTIONID", actionID);
                integrationFieldRow.set("ISRESPONSEFIELD", isResponseField);
                dObj.addRow(integrationFieldRow);
                try {
                    /* save for each field */
                    SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                        @Override
                        public void execute() throws Exception {
                            ResourcesUtil.getInstance().add(dObj); 
                        }
                    });  
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void deleteResponseScript(Long actionID) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceResponseScript", "SERVICEACTIONID"), actionID, 0);
            ResourcesUtil.getInstance().delete(crit);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while deleting response script for action with ID {0} ", new Object[]{actionID});
            ex.printStackTrace();
        }
    }

    public void addResponsScript(Long actionID, String script) {
        try {
            DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
            Row row = new Row("ServiceResponseScript");
            row.set("SERVICEACTIONID", actionID);
            row.set("SCRIPT", script);
            dObj.addRow(row);
            ResourcesUtil.getInstance().add(dObj);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while adding response script for action with ID {0} ", new Object[]{actionID});
            ex.printStackTrace();
        }
    }

    /**
     * Delete and add are separate steps. An add that fails after the delete leaves the action with
     * no script.
     */
    public void saveResponseScript(Long actionID, String script) {
        deleteResponseScript(actionID);
        addResponsScript(actionID, script);
    }

    /**
     * Creates an action when actionID is null, otherwise updates it. Returns the action's ID.
     * Creation only goes ahead when the name is not yet used under serviceID.
     */
    public Long saveServiceActionDetails(JSONObject action, Long serviceID, Long actionID) throws Exception {
        logger.log(Level.FINE, "saveServiceActionDetails()");
        if (actionID == null) {
            //Save service action
            String actionName = action.getString("name");
            if (getActionID(actionName, serviceID) == null) {
                String actionDescription = action.has("description") ? action.getString("description") : "";
                DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("ServiceAction");
                row.set("SERVICEID", serviceID);
                row.set("ACTIONNAME", actionName);
                row.set("DESCRIPTION", actionDescription);
                dObj.addRow(row);
                try {
                    SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                        @Override
                        public void execute() throws Exception {
                            ResourcesUtil.getInstance().add(dObj); 
                        }
                    });
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while adding an action");
                    ex.printStackTrace();
                }

                // The add failure above is only logged, so this line and the config saves after it
                // run even when no row was stored.
                actionID = (Long) row.get("SERVICEACTIONID");

                //Save request configs
                if (action.has("request_configs")) {
                    JSONObject requestConfig = action.getJSONObject("request_configs");
                    // Request configs are saved before request fields. Both are keyed by the new
                    // actionID.
                    saveServiceActionReqConfigDetails(actionID, requestConfig);
                    //Save request fields
                    if (requestConfig.has("request_fields")) {
                        saveServiceActionFieldsDetails(actionID, requestConfig.getJSONArray("request_fields"), false);
                    }
                }

                if (action.has("response_configs")) {
                    JSONObject responseConfig = action.getJSONObject("response_configs");
                    //Save response fields
                    if (responseConfig.has("response_fields")) {
                        saveServiceActionFieldsDetails(actionID, responseConfig.getJSONArray("response_fields"), true);
                    }
                    //Save response script
                    if (responseConfig.has("response_script")) {
                        saveResponseScript(actionID, responseConfig.getString("response_script"));
                    }
                }
            } else {
                handleDuplicateActionNameException(actionName, serviceID);
            }

        } else {
            //Update action
            //Check duplicate name before update
            if (action.has("name")) {
                String actionName = action.getString("name");
                // The action's own ID is excluded, so an update that keeps its current name passes
                // this check.
                if (getActionID(actionName, serviceID) != null && (getActionID(actionName, serviceID).compareTo(actionID) != 0)) {
                    handleDuplicateActionNameException(actionName, serviceID);
                }

            }
            // The ServiceAction row is fetched and written only when name or description is given.
            if (action.has("name") || action.has("description")) {
                Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, 0);
                DataObject dObj = DBUtilities.getInstance().getRows("ServiceAction", crit);
                Row row = dObj.getRow("ServiceAction", crit);
                if (action.has("name")) {
                    row.set("ACTIONNAME", action.getString("name"));
                }
                if (action.has("description")) {
                    row.set("DESCRIPTION", action.getString("description"));
                }
                dObj.updateRow(row);
                try {
                    SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                        @Override
                        public void execute() throws Exception {
                            ResourcesUtil.getInstance().update(dObj); 
                        }
                    });
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while updating an action");
                    e.printStackTrace();
                }
            }

            // These blocks run on update as on create. A config key or field left out of the
            // request keeps its stored value.
            if (action.has("request_configs")) {
                JSONObject requestConfig = action.getJSONObject("request_configs");
                saveServiceActionReqConfigDetails(actionID, requestConfig);
                //Save request fields

                if (requestConfig.has("request_fields")) {
                    saveServiceActionFieldsDetails(actionID, requestConfig.getJSONArray("request_fields"), false);
                }

            }

            if (action.has("response_configs")) {
                JSONObject responseConfig = action.getJSONObject("response_configs");
                //Save response fields
                if (responseConfig.has("response_fields")) {
                    saveServiceActionFieldsDetails(actionID, responseConfig.getJSONArray("response_fields"), true);
                }
                //Save response script
                if (responseConfig.has("response_script")) {
                    saveResponseScript(actionID, responseConfig.getString("response_script"));
                }
            }
        }
        return actionID;
    }
}
