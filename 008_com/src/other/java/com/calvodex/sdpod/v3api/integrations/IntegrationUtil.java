package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sun.misc.BASE64Encoder;

public class IntegrationUtil {

	private static IntegrationUtil integUtil;
	private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());
	public static SDResourceBundle bnd=null;
	
    protected MessageUtil messageUtil = MessageUtil.getInstance();
    
	private JSONArray configArray;
    
	
	
    public static IntegrationUtil getInstance() throws Exception {
        		
    	if (integUtil == null) {
    		integUtil = new IntegrationUtil();
        }
    	
    	Locale locale = Locale.getDefault();
    	bnd=new SDResourceBundle(locale);
        return integUtil;
    }
    

    
    private void checkActionKeyTypes(JSONObject perAction) throws Exception{
    	if (perAction.has("request_configs")) {
            checkType(perAction, "request_configs", JSONObject.class);
        }
        
        if (perAction.has("request_params")) {
            checkType(perAction, "request_params", JSONObject.class);
        }
        if (perAction.has("auth_details")) {
            checkType(perAction, "auth_details", JSONObject.class);
        }
        if (perAction.has("url_params")) {
            checkType(perAction, "url_params", JSONObject.class);
        }
        if (perAction.has("request_headers")) {
            checkType(perAction, "request_headers", JSONObject.class);
        }
        if (perAction.has("request_payload")) {
            checkType(perAction, "request_payload", JSONObject.class);
        }
        if (perAction.has("request_fields")) {
            checkType(perAction, "request_fields", JSONObject.class);
        }
        if (perAction.has("response_configs")) {
            checkType(perAction, "response_configs", JSONObject.class);
        }

        if (perAction.has("response_fields")) {
            checkType(perAction, "response_fields", JSONObject.class);
        }

        if (perAction.has("response_script")) {
            checkType(perAction, "response_script", JSONObject.class);
        }
    }
    
    
    private void checkExistence(JSONObject input, String key)
            throws Exception {
        List paramsList = new LinkedList();
        paramsList.add(key);
        if (input.has(key) != true) {
            throw messageUtil.constructSDException("sdp.api.validation.mandatory.notfound", paramsList);
        }
    }
    
    
    private void checkEmpty(JSONObject input, String key) throws Exception {
        List paramsList = new LinkedList();
        
        if (input.get(key)!=null && input.get(key).toString().trim().length() != 0) {
            return;
        }
        throw messageUtil.constructSDException("sdp.api.validation.mandatory.update.empty", paramsList);
    }

    
    
    private void checkType(JSONObject input, String key, Class type)
            throws Exception {
        List paramsList = new LinkedList();
        paramsList.add(key);
        if (type.isInstance(input.get(key)) != true) {
            throw messageUtil.constructSDException("sdp.api.validation.invalid", paramsList);
        }
    }

    private void validateDataType(JSONObject input, String key, Class type)
            throws Exception {
        checkExistence(input, key);
        checkType(input, key, type);
    }

    private void validateData(JSONObject input, String key) throws Exception {
        checkExistence(input, key);
        checkEmpty(input, key);

    }
    
    public void parseActionJsonForAdd(JSONObject perAction) throws Exception {
        //validating data
        //service_action details
        validateData(perAction, "name");
        validateDataType(perAction, "request_configs", JSONObject.class);
        //request config
        JSONObject reqConfig = perAction.getJSONObject("request_configs");
        validateDataType(reqConfig, "request_params", JSONObject.class);
        JSONObject reqParams = reqConfig.getJSONObject("request_params");
        validateData(reqParams, "http_method");
        validateData(reqParams, "url");
        validateDataType(reqConfig, "auth_details", JSONObject.class);
        JSONObject authDetails = reqConfig.getJSONObject("auth_details");
        validateData(authDetails, "auth_mechanism");
        checkActionKeyTypes(perAction);
    }
    
    public void parseActionJsonForUpdate(JSONObject perAction) throws Exception {
        //validating data
        //service_action details
        validateData(perAction, "id");
        if (perAction.has("name")) {
            checkEmpty(perAction, "name");
        }
        checkActionKeyTypes(perAction);
    }


    public void parseInputJson(JSONArray inputArray, String operation) throws Exception {
        if (inputArray.toString().equals("[{}]")) {
            throw messageUtil.constructSDException("sdp.api.errormessage.inputdata.entitykeynotfound");
        }

        if (operation.equalsIgnoreCase("addservice")) {
            // validating inputData's keys 
            JSONObject inputJson = inputArray.getJSONObject(0);
            //service details
            validateData(inputJson, "name");// validate if key exists and there's a value for it
            validateDataType(inputJson, "actions", JSONArray.class);

            JSONArray allActions = inputJson.getJSONArray("actions");
            int allActionsLength = allActions.length();
            for (int j = 0; j < allActionsLength; j++) {
                //service_action details
                JSONObject perAction = allActions.getJSONObject(j);
                parseActionJsonForAdd(perAction);
            }
        }
        if (operation.equalsIgnoreCase("addaction")) {
            // validating inputData's keys 
            int inputArrayLength = inputArray.length();
            for (int j = 0; j < inputArrayLength; j++) {
                //service_action details
                JSONObject perAction = inputArray.getJSONObject(j);
                parseActionJsonForAdd(perAction);
            }
        }
        if (operation.equalsIgnoreCase("updateservice")) {
            // validating inputData's keys 
            JSONObject inputJson = inputArray.getJSONObject(0);
            validateData(inputJson, "id");
            if (inputJson.has("name")) {
                checkEmpty(inputJson, "name");
            }
            if (inputJson.has("actions")) {
                checkType(inputJson, "actions", JSONArray.class);

                JSONArray allActions = inputJson.getJSONArray("actions");
                int allActionsLength = allActions.length();
                for (int j = 0; j < allActionsLength; j++) {
                    //service_action details
                    JSONObject perAction = allActions.getJSONObject(j);
                    parseActionJsonForUpdate(perAction);
                }
            }

        }
        if (operation.equalsIgnoreCase("updateaction")) {
            // validating inputData's keys 
            JSONObject perAction = inputArray.getJSONObject(0);
            parseActionJsonForUpdate(perAction);

        }

    }
    
    private void handleDuplicateServiceNameException(String serviceName) throws Exception {
        List paramsList = new LinkedList();
        Long serviceID = IntegrationUtil.getInstance().getServiceID(serviceName);
        logger.log(Level.INFO, "DuplicateServiceNameException: Service name [{0}] already exists with ID {1}", new Object[]{serviceName, serviceID});
        
        paramsList.add(serviceName);
        paramsList.add(serviceID);
        
        throw MessageUtil.getInstance().constructSDException("api.integ.dupservicename", paramsList);
    }
    
    private void handleDuplicateActionNameException(String actionName, Long serviceID) throws Exception {
        List paramsList = new LinkedList();
        Long actionID = IntegrationUtil.getInstance().getActionID(actionName, serviceID);
        logger.log(Level.INFO, "DuplicateServiceNameException: Service name [{0}] already exists with ID {1}", new Object[]{actionName, actionID});
        
        paramsList.add(actionName);
        paramsList.add(actionID);
        
        throw MessageUtil.getInstance().constructSDException("api.integ.dupactionname", paramsList);
    }
    
    
    public Long getServiceID(Long actionID) throws Exception {
        Long serviceID = null;
        try {
            
            Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, 0);
	    serviceID = (Long) DBUtilities.getInstance().getResultObject("ServiceAction", crit, "SERVICEID");
           
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching ID of service for action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
            throw e;
        }
        return serviceID;
    }
     
     public Long getServiceID(String serviceName) {
        Long serviceID = null;
        try {
                
            Criteria crit = new Criteria(Column.getColumn("Services", "SERVICENAME"), serviceName, 0);
	    serviceID = (Long) DBUtilities.getInstance().getResultObject("Services", crit, "SERVICEID");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching ID of service with name [{0}] : {1}", new Object[]{serviceName, e.getMessage()});
            e.printStackTrace();
        }
        return serviceID;
    }
     
    public Long getActionID(String actionName, Long serviceID) {
        Long actionID = null;
        try {
                
                Criteria crit1= new Criteria(Column.getColumn("ServiceAction", "ACTIONNAME"), actionName, 0);
                Criteria crit2 = new Criteria(Column.getColumn("ServiceAction", "SERVICEID"), serviceID, 0);
                actionID =(Long) DBUtilities.getInstance().getResultObject("ServiceAction", crit1.and(crit2), "SERVICEACTIONID");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception at fetching ID of action with name {0}, belonging to service with ID {1} : {2}", new Object[]{actionName, serviceID, e.getMessage()});
            e.printStackTrace();
        }
        return actionID;
    }
     
    public String getEncriptedValue(String str) throws Exception{
    	try{
    		return CryptoUtil.encrypt(str);
    	}catch(Exception e){
    		logger.log(Level.INFO, "Exception when encrypting value: {0}", e.getMessage());
    		 e.printStackTrace();
    	}
    	return str;
    	
    	
    }
    
    
    public String getDecriptedValue(String str) throws Exception{
    	try{
    		  if(str==null)
    			  return str;
    		return CryptoUtil.decrypt(str);
    	}catch(Exception e){
    		logger.log(Level.INFO, "Exception when decrypting value: {0}", e.getMessage());
    		 e.printStackTrace();
    		 
    	}
    	return str;
    	
    }
    
    
    public void jsonObjectExpander(JSONObject jsonObject, String paramType,List encryptMe) throws Exception {
    	Iterator itr = jsonObject.keys();
        while (itr.hasNext()) {
        	String key = (String) itr.next();
        	String paramValue = jsonObject.get(key).toString();
			JSONObject template = new JSONObject();
			template.put("param_key", key);
			if(encryptMe.contains(key)){
				template.put("param_value", getEncriptedValue(paramValue));
				template.put("is_encrypted", Boolean.TRUE);
				encryptMe.remove(key);
			}
			else{
				template.put("param_value", paramValue);
				template.put("is_encrypted", Boolean.FALSE);
			}
        	
			template.put("param_type", paramType);
			configArray.put(template);
        	
        }

    }

    public void deleteServiceRequestDataDetails(Long actionID) {
        try {

            Criteria crit = new Criteria(Column.getColumn("ServiceRequestData", "SERVICEACTIONID"), actionID, 0);
	    ResourcesUtil.getInstance().delete(crit);
           
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting request data for action with ID {0} : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
    }

    public void addServiceRequestDataDetails(Long actionID, String data) {
        try {
            DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
            Row row = new Row("ServiceRequestData");
            row.set("SERVICEACTIONID", actionID);
            row.set("DATA", data);
            dObj.addRow(row);
            ResourcesUtil.getInstance().add(dObj);
           
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while adding request data for action with ID {0}.", new Object[]{actionID});
            e.printStackTrace();
        }
    }
    
    
    
    public JSONArray getRequestConfigArray(Long actionID,JSONObject request_configs) throws Exception {
    	
    	JSONArray encryptMe = new JSONArray();
    	if(request_configs.has("encrypt_me")){

    		encryptMe = request_configs.getJSONArray("encrypt_me");
    	}
    	
    	List reqParmsEncryptMe = new ArrayList();
    	List urlParmsEncryptMe =  new ArrayList();
    	List reqHeadersEncryptMe = new ArrayList();
    	List authDetailsEncryptMe = new ArrayList();
    	List response_fromat = new ArrayList();
    	
    	int encryptMeLength = encryptMe.length();
    	try{
    		 for (int i = 0; i < encryptMeLength; i++) {
    			 String keyMap = encryptMe.getString(i);
    			 
    			 String[] split = keyMap.split("\\.");
    			 try{
	    			 if(split[0].equals("request_params")){
	    				 reqParmsEncryptMe.add(split[1]);
	    			 }
	    			 else if(split[0].equals("url_params")){
	    				 urlParmsEncryptMe.add(split[1]);
	    			 }
	    			 else if(split[0].equals("request_headers")){
	    				 reqHeadersEncryptMe.add(split[1]);
	    			 }
    			 	else if(split[0].equals("auth_details")){
    			 		authDetailsEncryptMe.add(split[1]);
    			 	}
	    			 else if(split[0].equals("response_format")){
	    				 response_fromat.add(split[1]);
	    			 }
    			 }catch(Exception e){
    				 e.printStackTrace();
    			 }
                 
             }
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
        //request params
        if (request_configs.has("request_params")) {
            JSONObject request_params = request_configs.getJSONObject("request_params");
            jsonObjectExpander(request_params, "request_params",reqParmsEncryptMe);
        }
        //url params
        if (request_configs.has("url_params")) {
        	JSONObject url_params = request_configs.getJSONObject("url_params");
            jsonObjectExpander(url_params, "url_params",urlParmsEncryptMe);
        }
        //request headers
        if (request_configs.has("request_headers")) {
            JSONObject request_headers = request_configs.getJSONObject("request_headers");
            jsonObjectExpander(request_headers, "request_headers",reqHeadersEncryptMe);
        }
        //request auth details
        if (request_configs.has("auth_details")) {
            JSONObject auth_details = request_configs.getJSONObject("auth_details");
            
            Long serviceId = getServiceID(actionID);
            
            if(auth_details.has("password")){
            	Long jiraServiceid = getServiceID("JIRA");
            	String password = auth_details.getString("password");
            	if(serviceId.equals(jiraServiceid)){
            		password = SecurityUtil.getInstance().decryptDataWithRSA(password);
            	}
            	
            	auth_details.put("password",password);
            }
            if(auth_details.has("accesstoken")){
            	long kmpServiceid = getServiceID("Key Manager Plus");
            	if(kmpServiceid == serviceId.longValue()){
            		
            		String accesstoken = auth_details.getString("accesstoken");
            		accesstoken = SecurityUtil.getInstance().decryptDataWithRSA(accesstoken);
            		auth_details.put("accesstoken",accesstoken);
            	}
            }
            jsonObjectExpander(auth_details, "auth_details",authDetailsEncryptMe);
        }
        // response format
        if (request_configs.has("response_format")) {
        	JSONObject error_details = request_configs.getJSONObject("response_format");
            jsonObjectExpander(error_details, "response_format",response_fromat);
        }
        
        //request payload
        if (request_configs.has("request_payload")) {
            //deleting previous payload details for this action ID
            deleteServiceRequestDataDetails(actionID);
            String request_payload_string = request_configs.get("request_payload").toString(); 
            
            if(!request_payload_string.equals("{}")){
                JSONObject request_payload = new JSONObject(request_payload_string);
                String payLoadType = request_payload.has("type") ? request_payload.get("type").toString() : "";
                String payLoadData = request_payload.has("data") ? request_payload.get("data").toString() : "";
                //adding/updating payload details for this action ID
                addServiceRequestDataDetails(actionID, payLoadData);
                JSONObject payloadDataObj = new JSONObject();
                payloadDataObj.put("param_key", "payload_data_type");
                if(payLoadType.equalsIgnoreCase("form_url_encoded")) {
                	payloadDataObj.put("param_value", "form_url_encoded");
                }else {
                	payloadDataObj.put("param_value", payLoadType);	
                }
                
                payloadDataObj.put("param_type", "payload_params");
                payloadDataObj.put("is_encrypted", Boolean.FALSE);
                configArray.put(payloadDataObj);
            }
        }
        return configArray;
    	
    }

    public void saveServiceActionReqConfigDetails(Long actionID, JSONObject requestConfigs) throws Exception {
        
    	configArray = new JSONArray();
    	configArray = getRequestConfigArray(actionID,requestConfigs);
    	
        DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
        
        
        try {
            int len = configArray.length();
            
            
            
            for (int i = 0; i < len; i++) {
                JSONObject configObject = configArray.getJSONObject(i);
                Criteria crit = new Criteria(Column.getColumn("ServiceActionConfig", "SERVICEACTIONID"), actionID, 0);
                crit = crit.and(new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), configObject.getString("param_type"), 0));
                crit = crit.and(new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_KEY"), configObject.getString("param_key"), 0));
                ResourcesUtil.getInstance().delete(crit);

                //saving config data
                Row row = new Row("ServiceActionConfig");
                row.set("SERVICEACTIONID", actionID);
                row.set("PARAM_KEY", configObject.getString("param_key"));
                row.set("PARAM_TYPE", configObject.getString("param_type"));
                row.set("PARAM_VALUE", configObject.getString("param_value"));
                row.set("IS_ENCRYPTED", configObject.getBoolean("is_encrypted"));
                dObj.addRow(row);

               
            }
        
            try {
                SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                    @Override
                    public void execute() throws Exception {
                        ResourcesUtil.getInstance().add(dObj);
                    }
                });
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception at while saving request config details for action with ID {0}.", new Object[]{actionID});
                e.printStackTrace();
            }

        } catch (Exception e) {
           logger.log(Level.INFO, "Exception at while saving request config details for action with ID {0}.", new Object[]{actionID});
            e.printStackTrace();
        }
    }

    public void saveServiceActionFieldsDetails(Long actionID, JSONArray fieldDetails, Boolean isResponseField) throws Exception {
        JSONObject fieldObject = null;
        int fieldDetailsLength = fieldDetails.length();
        for (int i = 0; i < fieldDetailsLength; i++) {
            fieldObject = fieldDetails.getJSONObject(i);
            if (fieldObject.has("id")) {
                Long id = fieldObject.getLong("id");
                Criteria crit = new Criteria(Column.getColumn("ServiceActionFields", "SERVICEACTIONFIELDID"), id, 0);
                DataObject dObj = DBUtilities.getInstance().getRows("ServiceActionFields", crit);
                Row row = dObj.getRow("ServiceActionFields", crit);
                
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
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception at saveServiceActionFieldsDetails() for actionID {0} ", new Object[]{actionID});
                	e.printStackTrace();
                }
            } else {
                DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
                Row integrationFieldRow = new Row("ServiceActionFields");
                integrationFieldRow.set("FIELDLABEL", fieldObject.getString("label"));
                integrationFieldRow.set("DEFAULTVALUE", fieldObject.getString("default_value"));
                integrationFieldRow.set("FIELDTYPE", fieldObject.has("type")?fieldObject.getString("type"):"String");
                integrationFieldRow.set("SERVICEACTIONID", actionID);
                integrationFieldRow.set("ISRESPONSEFIELD", isResponseField);
                dObj.addRow(integrationFieldRow);
                try {
                    SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                        @Override
                        public void execute() throws Exception {
                            ResourcesUtil.getInstance().add(dObj);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void deleteResponseScript(Long actionID) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceResponseScript", "SERVICEACTIONID"), actionID, 0);
	    ResourcesUtil.getInstance().delete(crit);
            
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting response script for action with ID {0} ", new Object[]{actionID});
            e.printStackTrace();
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
            
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while adding response script for action with ID {0} ", new Object[]{actionID});
            e.printStackTrace();
        }

    }

    public void saveResponseScript(Long actionID, String script) {
        deleteResponseScript(actionID);
        addResponsScript(actionID, script);

    }

    public Long saveServiceActionDetails(JSONObject action, Long serviceID, Long actionID) throws Exception {
        logger.log(Level.FINE, "saveServiceActionDetails()");
        if (actionID == null) {
            //adding action
            String actionName = action.getString("name");
            
            if(getActionID(actionName, serviceID)==null ){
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
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while adding an action");
                    e.printStackTrace();
                }
                actionID = (Long) row.get("SERVICEACTIONID");

                if (action.has("request_configs")) {
                    JSONObject requestConfig = action.getJSONObject("request_configs");
                    saveServiceActionReqConfigDetails(actionID, requestConfig);
                    if (requestConfig.has("request_fields")) {
                        saveServiceActionFieldsDetails(actionID, requestConfig.getJSONArray("request_fields"), false);
                    }
                }

                if (action.has("response_configs")) {
                    JSONObject responseConfig = action.getJSONObject("response_configs");
                    if (responseConfig.has("response_fields")) {
                        saveServiceActionFieldsDetails(actionID, responseConfig.getJSONArray("response_fields"), true);
                    }

                    if (responseConfig.has("response_script")) {
                        saveResponseScript(actionID, responseConfig.getString("response_script"));
                    }

                }
            }else{
                handleDuplicateActionNameException(actionName, serviceID);
            }
           

        } else {
            if (action.has("name")) {
                String actionName = action.getString("name");
                if(getActionID(actionName, serviceID)!=null && getActionID(actionName, serviceID).compareTo(actionID)!=0 ){
                    handleDuplicateActionNameException(actionName, serviceID);
                }
            }
            //editing action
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
                    logger.log(Level.INFO, "Exception while updating an action");
                    e.printStackTrace();
                }
            }
            //request config
            if (action.has("request_configs")) {
                JSONObject requestConfig = action.getJSONObject("request_configs");
                saveServiceActionReqConfigDetails(actionID, requestConfig);
                if (requestConfig.has("request_fields")) {

                    saveServiceActionFieldsDetails(actionID, requestConfig.getJSONArray("request_fields"), false);
                }
            }

            //response config
            if (action.has("response_configs")) {
                JSONObject responseConfig = action.getJSONObject("response_configs");
                if (responseConfig.has("response_fields")) {
                    saveServiceActionFieldsDetails(actionID, responseConfig.getJSONArray("response_fields"), true);
                }

                if (responseConfig.has("response_script")) {
                    saveResponseScript(actionID, responseConfig.getString("response_script"));
                }
            }
        }
        return actionID;

    }

    public Long saveServiceDetails(JSONObject inputJson, Long serviceID) throws Exception {
        logger.log(Level.FINE, "Saving service details.");
        if (serviceID == null) {
            //adding service
            String serviceName = inputJson.getString("name");
            
            if(getServiceID(serviceName)== null){
                String serviceDescription = inputJson.has("description") ? inputJson.getString("description") : "";
                String serviceConfiguration = inputJson.optString("configuration", null);
                Boolean isEnabled = inputJson.optBoolean("isEnabled", true);

                DataObject dObj = ResourcesUtil.getInstance().constructDataObject();

                Row row = new Row("Services");
                row.set("SERVICENAME", serviceName);
                row.set("DESCRIPTION", serviceDescription);
                if(serviceConfiguration!=null){
                	JSONObject configObject = new JSONObject(serviceConfiguration);
                    if(configObject.has("hostedDomain") && configObject.getString("hostedDomain").equals("")){
                    	configObject.put("appKey", UUID.randomUUID().toString().toUpperCase());
                    	configObject.put("hostedDomain",ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl());
                    }
                    if("outlookOffice".equals(serviceName))
                    {
                    	 configObject        = generatePublicAndPrivateKeysForOutlookOffice(configObject);
                    }
                    serviceConfiguration = configObject.toString();
                	
                
                }
                row.set("CONFIGURATION", serviceConfiguration);
                if(isEnabled!=null){
                    row.set("ISENABLED", isEnabled);
                }
                dObj.addRow(row);
                try {
                    SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                        @Override
                        public void execute() throws Exception {
                            ResourcesUtil.getInstance().add(dObj);
                        }
                    });
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while adding a service.");
                    e.printStackTrace();
                }

                serviceID = row.getLong("SERVICEID");
                if("outlookOffice".equals(serviceName))
                {
                	populateActionableCardNotifications(serviceID);
                }

          
                JSONArray allActions = inputJson.getJSONArray("actions");
                int allActionsLength = allActions.length();
                for (int j = 0; j < allActionsLength; j++) {
                    //service_action details
                    JSONObject perAction = allActions.getJSONObject(j);
                    saveServiceActionDetails(perAction, serviceID, null);
                }
            }
            else{
                handleDuplicateServiceNameException(serviceName);
            }

        } else {
            if (inputJson.has("name")) {
                String serviceName = inputJson.getString("name");
                if(getServiceID(serviceName)!=null && getServiceID(serviceName).compareTo(serviceID)!=0 ){
                    handleDuplicateServiceNameException(serviceName);
                }
            }
            //editing service
            if (inputJson.has("name") || inputJson.has("description")|| inputJson.has("isEnabled")|| inputJson.has("configuration")) {
                Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, 0);
                DataObject dObj = DBUtilities.getInstance().getRows("Services", crit);
                Row row = dObj.getRow("Services", crit);

                if (inputJson.has("name")) {
                    row.set("SERVICENAME", inputJson.getString("name"));
                }
                if (inputJson.has("description")) {
                    row.set("DESCRIPTION", inputJson.getString("description"));
                }
                if (inputJson.has("configuration")) {
                	JSONObject configObject = inputJson.getJSONObject("configuration");
                    if(configObject.has("hostedDomain") && configObject.getString("hostedDomain").equals("")){
                    	configObject.put("hostedDomain",ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl()); 
                    }
                    if(inputJson.has("name") && ("outlookOffice".equals(inputJson.getString("name"))))
                    {
                    	JSONObject serviceConfigObj = getIntegrationServiceConfiguration(serviceID);
                    	configObject.put("exponent", serviceConfigObj.getString("exponent"));
                    	configObject.put("modulus", serviceConfigObj.getString("modulus"));
                    	configObject.put("privateKey", serviceConfigObj.getString("privateKey"));
                    	configObject.put("publicKey", serviceConfigObj.getString("publicKey"));
                    }
                	
                    row.set("CONFIGURATION", configObject.toString());
                }
                if(inputJson.has("isEnabled")){
                    row.set("ISENABLED", inputJson.getBoolean("isEnabled"));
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
                    logger.log(Level.INFO, "Exception while updating a service.");
                    e.printStackTrace();
                }
            }

            if (inputJson.has("actions")) {
                JSONArray allActions = inputJson.getJSONArray("actions");
                int allActionsLength = allActions.length();
                for (int j = 0; j < allActionsLength; j++) {
                    //service_action details
                    JSONObject perAction = allActions.getJSONObject(j);
                    Long actionID = perAction.has("id") ? perAction.getLong("id") : null;
                    saveServiceActionDetails(perAction, serviceID, actionID);
                }
            }

        }
        return serviceID;

    }
    
    public JSONObject getTicketProperties(String module,Long moduleId){
    	JSONObject ticketFieldValues = new JSONObject();
    	try{
    		if(module.equals("Request")){
    			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
    			LinkedHashMap requestDetails = sdpBridge.getRequestDetails(moduleId.toString(),new String[0]);
    			String entityJSONString = SDPAPIJSONUtil.getInstance().getJSONResponseString(requestDetails, "Success");
            	entityJSONString = sdpBridge.getResourceInfoInJSON(moduleId.toString(), entityJSONString);
            	JSONObject requestModuleFIelds = new JSONObject(entityJSONString);
            	
            	Iterator itr = requestModuleFIelds.keys();
    		        while (itr.hasNext()) {
    		        	String title = (String) itr.next();
    		        	String value = requestModuleFIelds.getString(title);
    		        	ticketFieldValues.put(module+"."+title, value);
    		        }
            }
    	}catch(Exception e){
    		
    	}
    	
    	
    	return ticketFieldValues;
    	
    }
    
    public String getActionName(Long actionID){
    	String actionName="";
    	try{
    		Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, 0);
    		actionName = DBUtilities.getInstance().getResultObject("ServiceAction", crit, "ACTIONNAME").toString();
    	}
    	catch(Exception e){
    		
    		e.printStackTrace();
    	}
    	return actionName;
    }
    
    public JSONObject getServiceSpecificFields(Long serviceId,String mode) throws Exception {
        JSONObject field_labels =new JSONObject();
        JSONObject field_values = new JSONObject();
        JSONObject servicePlaceHolderValues = new JSONObject();
        JSONObject servicePlaceHolderLabels = new JSONObject();
		// Join service and service action
	    SelectQueryImpl sq1 = new SelectQueryImpl(new Table("Services"));
	    String[] joinCol1 = {"SERVICEID"};
	    String[] joinCol2 = {"SERVICEID"};
	    Join join1 = new Join("Services", "ServiceAction", joinCol1, joinCol2, 2);
	    sq1.addJoin(join1);
	    Criteria allActionsForThisService = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceId, 0); 
	    sq1.addSelectColumn(Column.getColumn("Services", "*"));
	    sq1.addSelectColumn(Column.getColumn("ServiceAction", "*"));
	    
	    //Join service action with service action fields table
	    String[] joinCol3 = {"SERVICEACTIONID"};
	    String[] joinCol4 = {"SERVICEACTIONID"};
	    Join join2 = new Join("ServiceAction", "ServiceActionFields", joinCol3, joinCol4, 2);
	    new Join("ServiceAction", "ServiceActionFields", joinCol3, joinCol4, 2);
	    sq1.addJoin(join2);
	    Criteria responseFields = new Criteria(Column.getColumn("ServiceActionFields","ISRESPONSEFIELD"), Boolean.TRUE, 0); 
	    sq1.setCriteria(allActionsForThisService.and(responseFields));
		sq1.addSelectColumn(Column.getColumn("ServiceActionFields", "*"));
	    
	    //join service action fields with fields data table
		String[] joinCol5 = {"SERVICEACTIONFIELDID"};
	    String[] joinCol6 = {"SERVICEACTIONFIELDID"};
	    Join join3 = new Join("ServiceActionFields", "ServiceActionFieldsData", joinCol5, joinCol6, 2);
	    sq1.addJoin(join3);
	    sq1.addSelectColumn(Column.getColumn("ServiceActionFields", "*"));
	    sq1.addSelectColumn(Column.getColumn("ServiceActionFieldsData", "*"));
	 
	   

	    
	    DataObject dobj = DataAccessUtil.getInstance().get(sq1);
				
		Iterator iterator = dobj.getRows("ServiceActionFields");
		while(iterator.hasNext()){
			Row row = (Row) iterator.next();
			field_labels.put(row.get("SERVICEACTIONFIELDID").toString(), getActionName((Long)row.get("SERVICEACTIONID"))+"."+row.get("FIELDLABEL").toString());
		}
		
		iterator = dobj.getRows("ServiceActionFieldsData");
		while(iterator.hasNext()){
			Row row = (Row) iterator.next();
			field_values.put(row.get("SERVICEACTIONFIELDID").toString(), row.get("VALUE"));
		}
		
		iterator = field_labels.keys();
		while(iterator.hasNext()){
			String key = iterator.next().toString();
			servicePlaceHolderValues.put(field_labels.getString(key).replaceAll(" ","_"), field_values.getString(key));
			servicePlaceHolderLabels.put(field_labels.getString(key).replaceAll(" ","_"), field_labels.getString(key).replaceAll("\u0000","_"));
		}
		
		logger.log(Level.INFO, "Printing the servicePlaceHolderValues{0}", servicePlaceHolderValues);
		logger.log(Level.INFO, "Printing the servicePlaceHolderLabels{0}", servicePlaceHolderLabels);
		if(mode.equalsIgnoreCase("labels")){
			return servicePlaceHolderLabels;
		}else if(mode.equalsIgnoreCase("values")){
			return servicePlaceHolderValues;
		}
		return null;
    }

    
    public String replacedString(String placeHolderString, JSONObject placeHolderValues,String module) {
        
        try{
            Iterator itr = placeHolderValues.keys();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                if (placeHolderString.contains("${{" + key + "}}")) {
                    placeHolderString = placeHolderString.replace(("${{"+key+"}}"), placeHolderValues.getString(key));
                }
                if(placeHolderString.contains("${{"+module+"."+key+"}}")){
                	placeHolderString = placeHolderString.replace(("${{"+module+"."+key+"}}"), StringEscapeUtils.escapeJava(placeHolderValues.get(key).toString()));
                }
            }
            if(placeHolderString.contains("${{"+module+"}}")){
            	placeHolderString = placeHolderString.replace(("\"${{"+module+"}}\""), StringEscapeUtils.escapeJava(placeHolderValues.toString()));
            }
            placeHolderString = placeHolderString.replaceAll("\\$\\{\\{.*?\\}\\}", "");

        }catch(JSONException e){
            e.printStackTrace();
        }

        return placeHolderString;
    }

    
    public void addServiceIntegrationAuditDetails(JSONObject actionDetails) throws Exception {
        DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("ServiceIntegAudit");

        if (actionDetails.has("module")) {
            row.set("MODULE", actionDetails.getString("module"));
        }
        
        if (actionDetails.has("moduleID")) {
        	row.set("MODULEID", actionDetails.getLong("moduleID"));
        }
        
        row.set("SERVICEACTIONID", actionDetails.getLong("serviceActionId"));
        row.set("USERID", actionDetails.getLong("userId"));
        row.set("TIMESTAMP", actionDetails.getLong("timeStamp"));
        row.set("REQUESTDATA", actionDetails.getString("requestData"));
        row.set("RESPONSEDATA", actionDetails.getString("responseData"));
        dObj.addRow(row);
        ResourcesUtil.getInstance().add(dObj);
        
    }

    
    public JSONObject getServiceAction(Long actionID) throws Exception{
    	JSONObject list_info = new JSONObject();

    	JSONObject search_value = new JSONObject();
    	search_value.put("field","id");
    	search_value.put("condition","=");
    	search_value.put("values",actionID);
    	search_value.put("logical_operator","AND");
      
    	JSONObject search_enabled = new JSONObject();
    	search_enabled.put("field", "is_active");
    	search_enabled.put("condition", "=");
    	search_enabled.put("values", "true");
    	search_enabled.put("logical_operator","AND");
    	
    	list_info.put("search_criteria" , new JSONArray()
    			.put(search_value).put(search_enabled));
      
      
    	JSONArray response = SDPAPIUtil.getJSONArrayForEntity("app_service_action",list_info,null,false, false);
    	if(response.length() == 0){
    		return null;
    	}
    	return response.getJSONObject(0);
    	
    }
     
    public JSONObject executeServiceAction(JSONObject metadata) throws Exception{
    	Long actionID = metadata.getLong("actionID");
    	
    	JSONObject webhook_data = getServiceAction(actionID);
    	if(webhook_data == null){
    		return null;
    	}
    	metadata.getJSONObject("fieldValues");
    	JSONObject resultJson = new JSONObject();
    	String module = webhook_data.optString("module");
    	JSONObject pre_payload = null;
    	try{
    		if(webhook_data.optJSONObject("pre_deluge")!=null){
    			Long customFunctionID = webhook_data.getJSONObject("pre_deluge").getLong("id");
    			pre_payload = CustomFunctionUtil.executeScript(customFunctionID, new JSONObject().put("metadata", new JSONObject().put("fieldValues", metadata.getJSONObject("fieldValues")).toString()));
    			resultJson.put("pre_deluge", pre_payload);
    			
    			if("success".equals(pre_payload.getString("result")) && pre_payload.has("output")){
    				if(pre_payload.getJSONObject("output").optJSONObject("fieldValues")!=null){
    					metadata.put("fieldValues", pre_payload.getJSONObject("output").getJSONObject("fieldValues"));
    				}
    				if(pre_payload.getJSONObject("output").optBoolean("skipWebhook", false)){
    					return new JSONObject().put("pre_deulge", pre_payload);
    				}
    			}
    		}
    		
    		resultJson.put("response", executeAction( actionID,  metadata.getJSONObject("fieldValues"),  module,  null,  null));
    		if(webhook_data.optJSONObject("post_deluge")!=null){
    			Long customFunctionID = webhook_data.getJSONObject("post_deluge").getLong("id");
    			JSONObject post_deluge 		= new JSONObject().put("metadata",new JSONObject().put("response",resultJson.get("response")).put("fieldValues", metadata.getJSONObject("fieldValues")).toString());
    			post_deluge 				= CustomFunctionUtil.executeScript(customFunctionID, post_deluge);
    			resultJson.put("post_deluge",post_deluge);
    			
    			if("success".equals(post_deluge.getString("result")) && post_deluge.has("output") && post_deluge.getJSONObject("output").has("message")){
    				
    				resultJson.getJSONObject("response").put("message", post_deluge.getJSONObject("output").getString("message"));
    			}
    		}
    		
    	} catch(Exception e){
    		e.printStackTrace();
    		if(!resultJson.has("response")){
				resultJson.put("response", new JSONObject().put("message", bnd.getString("sdp.admin.scriptaction.failure")));
			}
    		return resultJson;
    	}finally{
			if(resultJson.has("response") && !resultJson.getJSONObject("response").has("message")){
				resultJson.getJSONObject("response").put("message", bnd.getString("sdp.admin.scriptaction.success"));
			}
		}
    	return resultJson;
    }
    
    
    public JSONObject executeAction(Long actionID, JSONObject fieldValues, String module, Long moduleID, Long userID) throws Exception {
        logger.log(Level.INFO, "Executing action with ID {0}", actionID);
        JSONObject resultJson = new JSONObject();
        JSONObject apiConfig = getServiceActionReqConfigDetails(actionID);
	String requestDetails = null;
        JSONObject ticketProperties = new JSONObject();
        try {
            if (moduleID != null) {
		ticketProperties = getTicketProperties(module, moduleID);
	    	Long serviceID = getServiceID(actionID);
	    	JSONObject serviceSpecificFields = getServiceSpecificFields(serviceID, "values");
			    	
	    	Iterator<String> iterator = serviceSpecificFields.keys();
	    	while(iterator.hasNext()){
				String key = iterator.next();
				String value = serviceSpecificFields.getString(key);
				ticketProperties.put(key.replace(key, "Service."+key), value);
			}
            }
    	    if(fieldValues != null && fieldValues.length()!=0){
    	    	Iterator itr = fieldValues.keys();
    	    	while (itr.hasNext()) {
    	    		String key = (String) itr.next();
    	    		ticketProperties.put(key, fieldValues.get(key).toString());
    	    		if(key.equals("udf_fields") || fieldValues.optJSONObject(key)!=null){
    	    			Iterator itr1 = fieldValues.getJSONObject(key).keys();
    			    	while (itr1.hasNext()) {
    			    		String key1 = (String) itr1.next();
    			    		ticketProperties.put(key+"."+key1, fieldValues.getJSONObject(key).get(key1).toString());
    			    	}
    	    		} 	
    	    	}
    	    }
            
                JSONObject url_params = new JSONObject();

                JSONObject auth_details = new JSONObject();
                JSONObject request_headers = new JSONObject();

                if (apiConfig.get("url_params") instanceof JSONObject) {
                    url_params = new JSONObject(replacedString(apiConfig.getJSONObject("url_params").toString(), ticketProperties,module));
                }

                JSONObject request_params = new JSONObject();
                if (apiConfig.optJSONObject("request_params") instanceof JSONObject) {
                    request_params = new JSONObject(replacedString(apiConfig.getJSONObject("request_params").toString(), ticketProperties,module));
                }

                if (apiConfig.get("request_headers") instanceof JSONObject) {
                    request_headers = new JSONObject(replacedString(apiConfig.getJSONObject("request_headers").toString(), ticketProperties,module));
                }

                if (apiConfig.get("auth_details") instanceof JSONObject) {
                    auth_details = new JSONObject(replacedString(apiConfig.getJSONObject("auth_details").toString(), ticketProperties,module));
                }
		
                int i;
                String url = request_params.getString("url");
                String requestType = request_params.has("http_method") ? request_params.getString("http_method") : "GET";

                Iterator<String> urlParamItr = url_params.keys();
                i = 0;
                while (urlParamItr.hasNext()) {
                    String key = urlParamItr.next();
                    String value = url_params.getString(key);
                    if (i == 0) {
                        url += "?" + key + "=" + URLEncoder.encode(value, "UTF-8");
                        i++;
                    } else {
                        url += "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
                    }
                }

                HashMap connectionDetails = new HashMap();
                connectionDetails.put("url", url);
                connectionDetails.put("requestType", requestType);
                connectionDetails.put("headers", request_headers);
		boolean isHttps = false;
		if(url.toLowerCase().startsWith("https:")){
			isHttps = true;
		}

                if (requestType.equalsIgnoreCase("post") || requestType.equalsIgnoreCase("put") || requestType.equalsIgnoreCase("patch")) {
                    if (apiConfig.has("request_payload") && apiConfig.get("request_payload") instanceof JSONObject) {
                        JSONObject request_payload = new JSONObject(replacedString(apiConfig.getJSONObject("request_payload").toString(), ticketProperties,module));
                        String type = request_payload.has("type") ? request_payload.get("type").toString() : "";
                        String postData = request_payload.has("data") ? request_payload.get("data").toString() : "";
                        if (type.equals("raw_json")) {
                            connectionDetails.put("Content-Type", "application/json;charset=UTF-8");
                        }
                        connectionDetails.put("content", postData);
                        if (type.equals("form_encode")) {
                        	String content = "";
                        	urlParamItr = request_payload.getJSONObject("data").keys();
                            i = 0;
                            while (urlParamItr.hasNext()) {
                                String key = urlParamItr.next();
                                String value = request_payload.getJSONObject("data").get(key).toString();
    			        	    content += "&"+key+"="+URLEncoder.encode(value, "UTF-8");
                            }
                            connectionDetails.put("content",content );
                        }
                    }
                    if(fieldValues.optBoolean("is_override", false)){
                    	connectionDetails.put("content", fieldValues.toString());
                    	connectionDetails.put("Content-Type", "application/json;charset=UTF-8");
                    }
                }

		requestDetails = connectionDetails.toString();

                String authMechanism = auth_details.getString("auth_mechanism");
                if (authMechanism.equalsIgnoreCase("Basic")) {

                    String userName = auth_details.getString("username");
                    String passWord = auth_details.getString("password");
		    
	            String userpassword = userName + ":" + passWord;
                    String encodedAuthorization = new BASE64Encoder().encode(userpassword.getBytes());

                    String authorizationData = "Basic " + encodedAuthorization;
                    connectionDetails.put("authorization", authorizationData);
                } else if (authMechanism.equalsIgnoreCase("Zoho-oauthtoken")) {
                    String accessToken = auth_details.getString("accessToken");
                    String authorizationData = "Zoho-oauthtoken " + accessToken;
                    connectionDetails.put("authorization", authorizationData);
                } else {
                    logger.log(Level.FINE, "Auth mechanism other than 'Basic' and 'Zoho-oauthtoken' yet to be handled");
                }

                if (url.startsWith("/")) {
                    //TODO serverhostname handling
                    logger.log(Level.FINE, "url.startsWith('/') yet to be handled");
                } else {

                    HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails,isHttps);
                    String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);
                    String responseMessage = connection.getResponseMessage();
                    int responseCode = connection.getResponseCode();
                    String contentEncodingType = connection.getContentEncoding();
                    String contentType = connection.getContentType();
                    
                    try{
                        resultJson.put("data", new JSONObject(responseData));
                    }catch(Exception e){
                    	try{
	                        // retry after stripping backslashes, keeping the raw response for the fallback
	                        resultJson.put("data", new JSONObject(responseData.replace("\\", "")));
                    	}catch(Exception je) {
                    		resultJson.put("data", responseData);                    		
                    	}
                    }
                    resultJson.put("message", responseMessage);
                    resultJson.put("code", responseCode);
                    resultJson.put("type", contentType);
                    resultJson.put("encoding", contentEncodingType);
                    
                   //Regenerate access token while executing action again
                    if(((getActionName(actionID).equals("Get Available credits")) || (getActionName(actionID).equals("send_sms"))) && ((getServiceDetails(getServiceID(actionID)).getString("name").equalsIgnoreCase("Site24x7")))){
                    	if((resultJson.getJSONObject("data").has("error_code")) && ((resultJson.getJSONObject("data").getInt("error_code") == 1120) || (resultJson.getJSONObject("data").getInt("error_code") == 1102))){
                    		JSONObject responseJSON = executeAction(getActionID("getAccessToken",getServiceID(actionID)), null, null, null, userID);
                    		if((responseJSON.has("data")) && (responseJSON.getJSONObject("data").has("access_token"))){
                    			Long serviceID = IntegrationUtil.getInstance().getServiceID(actionID);
                				String accessToken = responseJSON.getJSONObject("data").getString("access_token");
                				Long getCreditID = getInstance().getActionID("Get Available credits", serviceID);
                				JSONObject getCredit = getInstance().getServiceActionReqConfigDetails(getCreditID);
                				JSONObject authDetails = getCredit.getJSONObject("auth_details");
                				authDetails.put("accessToken", accessToken);
                				getCredit.put("auth_details", authDetails);
                				getCredit.put("encrypt_me", new JSONArray().put("auth_details.accessToken"));
                				getCredit.remove("url_params");
            					getCredit.remove("request_params");
            					getCredit.remove("request_headers"); 			
            					getCredit.remove("response_format");
            					getCredit.remove("request_payload");
                				getInstance().saveServiceActionReqConfigDetails(getCreditID,getCredit);
                				
                				Long sendSMSID = getInstance().getActionID("send_sms", serviceID);
                				JSONObject sendSMS		= getInstance().getServiceActionReqConfigDetails(sendSMSID);
                				sendSMS.put("auth_details", authDetails);
                				sendSMS.put("encrypt_me", new JSONArray().put("auth_details.accessToken"));
                				sendSMS.remove("url_params");
            					sendSMS.remove("request_params");
            					sendSMS.remove("request_headers");
            					sendSMS.remove("response_format");
            					sendSMS.remove("request_payload");
                				getInstance().saveServiceActionReqConfigDetails(sendSMSID,sendSMS);	
                				
                                resultJson = getInstance().executeAction(actionID, fieldValues, module, moduleID, userID);
                    		}
                    	}
                    }
                }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while executing action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            resultJson.put("message", "InternalServerErrorInSDP");
	    e.printStackTrace();
        }
        try{
            Date date = new Date();
            
            String responseData = resultJson.toString();
            JSONObject historyObject = new JSONObject();
            historyObject.put("moduleID", moduleID);
        	historyObject.put("module", module);
        	historyObject.put("timeStamp", date.getTime());
        	historyObject.put("userId", userID);
        	historyObject.put("serviceActionId", actionID);
        	historyObject.put("requestData", requestDetails);
            historyObject.put("responseData", responseData);
            addServiceIntegrationAuditDetails(historyObject);
        }catch (Exception e) {
        	
            logger.log(Level.INFO, "Exception while adding entries to the table SERVICEINTEGAUDIT for action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
	    if(userID!=null){
		e.printStackTrace();
	    }
        }
        return resultJson;

    }
    
    
    public ArrayList getAllServiceIDs() throws Exception {
        ArrayList allServiceIDs = new ArrayList();
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Services"));
        sq.addSelectColumn(Column.getColumn("Services", "SERVICEID"));
        DataObject dObj = DataAccessUtil.getInstance().get(sq);    
        Iterator iter = dObj.getRows("Services");
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            allServiceIDs.add(row.get("SERVICEID"));
        }

        return allServiceIDs;
    }

    
    
    
    public JSONObject getServiceDetails(Long serviceID) throws Exception {

        JSONObject serviceDetails = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, 0);
            DataObject dObj = DBUtilities.getInstance().getRows("Services", crit);
            if (dObj.containsTable("Services")) {
                Row row = dObj.getRow("Services");
                serviceDetails.put("id", row.get("SERVICEID"));
                serviceDetails.put("name", row.get("SERVICENAME"));
                serviceDetails.put("description", row.get("DESCRIPTION"));
                JSONObject configuration = (row.get("CONFIGURATION")!=null)?new JSONObject(row.get("CONFIGURATION").toString()):null;
                serviceDetails.put("configuration", configuration);
                serviceDetails.put("isEnabled", row.get("ISENABLED"));
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching details for service with ID [{0}] : {1}", new Object[]{serviceID, e.getMessage()});
            e.printStackTrace();
            throw e;
        }
        return serviceDetails;
    }



    public ArrayList getAllActionIDsInAService(Long serviceID)throws Exception  {

        ArrayList allActionIDs = new ArrayList();

           
            
            SelectQueryImpl sq = new SelectQueryImpl(new Table("Services"));
            String[] joinCol1 = {"SERVICEID"};
            String[] joinCol2 = {"SERVICEID"};
            Join join1 = new Join("Services", "ServiceAction", joinCol1, joinCol2, 2);
            sq.addJoin(join1);
            Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, 0);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("ServiceAction", "SERVICEACTIONID"));
            DataObject dObj = DataAccessUtil.getInstance().get(sq);    
            Iterator iter = dObj.getRows("ServiceAction");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                allActionIDs.add((Long) row.get("SERVICEACTIONID"));
            }
            

        return allActionIDs;
    }

    
    
    private Object getJSONForServiceActionReqConfig(Iterator itr) throws Exception {
        JSONObject jsonObject = new JSONObject();
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Boolean isEncrypted = (Boolean)row.get("IS_ENCRYPTED");
			String paramValue = (String) row.get("PARAM_VALUE");
			if(isEncrypted){
				
				paramValue = getDecriptedValue(paramValue);
			}
			jsonObject.put( (String) row.get("PARAM_KEY"),paramValue);

        }
        if (jsonObject.length() == 0) {
            return JSONObject.NULL;
        }
        return jsonObject;
    }
     
    public String getServiceRequestData(Long actionID){
         String data=null;
         try{
             Criteria crit = new Criteria(Column.getColumn("ServiceRequestData", "SERVICEACTIONID"), actionID, 0);
	         data = (String) DBUtilities.getInstance().getResultObject("ServiceRequestData", crit, "DATA");
          
         } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching request data for action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
         return data;
    }

    public JSONArray getServiceActionFields(Long actionID, Boolean isResponseField) {
        JSONArray fieldDetails = new JSONArray();
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceActionFields", "SERVICEACTIONID"), actionID, 0).and(new Criteria(Column.getColumn("ServiceActionFields", "ISRESPONSEFIELD"), isResponseField, 0));
            DataObject dObj = DBUtilities.getInstance().getRows("ServiceActionFields", crit);
            if (dObj.containsTable("ServiceActionFields")) {
                Iterator itr = dObj.getRows("ServiceActionFields");
                while (itr.hasNext()) {
                    JSONObject fieldObject = new JSONObject();
                    Row integrationFieldRow = (Row) itr.next();
                    fieldObject.put("id", integrationFieldRow.get("SERVICEACTIONFIELDID"));
                    fieldObject.put("label", integrationFieldRow.get("FIELDLABEL"));
                    fieldObject.put("default_value", integrationFieldRow.get("DEFAULTVALUE"));
                    fieldObject.put("type", integrationFieldRow.get("FIELDTYPE"));
                    fieldDetails.put(fieldObject);
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching fields for action with ID [{0}], isResponseField - [{1}] : {2}", new Object[]{actionID, isResponseField, e.getMessage()});
            e.printStackTrace();
        }

        return fieldDetails;
    }
    
    
    public JSONObject getServiceActionReqConfigDetails(Long actionID) {
        JSONObject outputJson = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceActionConfig", "SERVICEACTIONID"), actionID, 0);
            DataObject dObj = DBUtilities.getInstance().getRows("ServiceActionConfig", crit);
           //url params
            Criteria urlParams = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "url_params", 0);
            Iterator itr1 = dObj.getRows("ServiceActionConfig", urlParams);
            outputJson.put("url_params", getJSONForServiceActionReqConfig(itr1));
            //request headers
            Criteria requestHeaders = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "request_headers", 0);
            Iterator itr2 = dObj.getRows("ServiceActionConfig", requestHeaders);
            outputJson.put("request_headers", getJSONForServiceActionReqConfig(itr2));
            //request params
            Criteria requestParams = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "request_params", 0);
            Iterator itr3 = dObj.getRows("ServiceActionConfig", requestParams);
            outputJson.put("request_params", getJSONForServiceActionReqConfig(itr3));
            //auth details
            Criteria authDetailsCrit = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "auth_details", 0);
            Criteria authDetails_Encrypt = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "AuthDetails_Encrypt", 0);
            Criteria bindAll = authDetailsCrit.or(authDetails_Encrypt);
            Iterator itr4 = dObj.getRows("ServiceActionConfig", bindAll);
            outputJson.put("auth_details", getJSONForServiceActionReqConfig(itr4));
            //response format
            Criteria response_format = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "response_format", 0);
            if(response_format != null) {
            	Iterator itr5 = dObj.getRows("ServiceActionConfig", response_format);
            	outputJson.put("response_format", getJSONForServiceActionReqConfig(itr5));
            }
            //payload
            Criteria payloadParams = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "payload_params", 0);
            Row row = dObj.getRow("ServiceActionConfig", payloadParams);
            
            JSONObject request_payload = new JSONObject();
            if (row != null) {
                String serviceRequestData = getServiceRequestData(actionID);
                if(serviceRequestData == null){
                   serviceRequestData = "{}";
                }
                JSONObject serviceRequestDataJson = new JSONObject(serviceRequestData);
                request_payload.put("type", row.get("PARAM_VALUE"));
                request_payload.put("data", serviceRequestDataJson);
                outputJson.put("request_payload", request_payload);
            }
            else{
                outputJson.put("request_payload", JSONObject.NULL);
            }
            //request_fields
            JSONArray reqFields = getServiceActionFields(actionID, false);
            
            
            if (reqFields.length() == 0) {
                 outputJson.put("request_fields", JSONObject.NULL);
            }
            else{
                 outputJson.put("request_fields", reqFields);
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching request_configs for action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }

        return outputJson;
    }

    
    
    
    
    public String getResponseScript(Long actionID) {

        String script = "";

        try {
            

            Criteria crit = new Criteria(Column.getColumn("ServiceResponseScript", "SERVICEACTIONID"), actionID, 0);
	    script = (String) DBUtilities.getInstance().getResultObject("ServiceResponseScript", crit, "SCRIPT");
           
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching response_script for action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }

        return script;
    }

    
     
     public JSONObject getServiceActionDetails(Long actionID) throws Exception {
        logger.log(Level.FINE, "Fetch action with ID [{0}]", actionID);
        JSONObject actionDetails = new JSONObject();

         try {
             Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, 0);
             DataObject dObj = DBUtilities.getInstance().getRows("ServiceAction", crit);
             Row row = dObj.getRow("ServiceAction");

             actionDetails.put("id", row.get("SERVICEACTIONID"));
             actionDetails.put("name", row.get("ACTIONNAME"));
             actionDetails.put("isEnabled",row.get("ISENABLED"));
             Object desc = row.get("DESCRIPTION");
             desc = (desc != null && desc.toString().isEmpty()) ? JSONObject.NULL : desc;
             actionDetails.put("description", desc);
             actionDetails.put("request_configs", getServiceActionReqConfigDetails(actionID));

             JSONObject response_configs = new JSONObject();
             JSONArray resFields = getServiceActionFields(actionID, Boolean.TRUE);
             
             
             if (resFields.length() == 0) {
                 response_configs.put("response_fields", JSONObject.NULL);
             }
             
             else{
                 response_configs.put("response_fields", resFields);
             }

             String script = getResponseScript(actionID);
             response_configs.put("response_script", script == null ? JSONObject.NULL : script);

             actionDetails.put("response_configs", response_configs);

         } catch (Exception e) {
             logger.log(Level.INFO, "Exception while fetching action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
             e.printStackTrace();
             throw e;
         }
         return actionDetails;
    }
          
    public JSONObject getFullServiceData(Long serviceID)throws Exception {
        logger.log(Level.FINE, "Fetch service with ID [{0}]", serviceID);
            JSONObject integrations = getServiceDetails(serviceID);
            if(serviceID!=null && integrations.getString("name").equals("Site24x7 Integration")){
                integrations.put("isEnabled", Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SITE24X7_TECH_MENU", "SITE24X7"))); 
            }           
            ArrayList allActionIDs = getAllActionIDsInAService(serviceID);
            Iterator iter = allActionIDs.iterator();
            JSONArray allActions = new JSONArray();
            while (iter.hasNext()) {
                Long actionID = (Long) iter.next();
                JSONObject action_details = getServiceActionDetails(actionID);
                allActions.put(action_details);
            }
            integrations.put("actions", allActions);
        
        return integrations;
    }
     
     
     
    public JSONArray getAllServicesData() throws Exception {
        logger.log(Level.FINE, "Fetch all services");
        JSONArray integrations = new JSONArray();
        
        ArrayList allServiceIDs = getAllServiceIDs();
        Iterator iter = allServiceIDs.iterator();
        while (iter.hasNext()) {
            integrations.put(getFullServiceData((Long)iter.next()));
        }
        
        return integrations;
    }
     
    public Boolean hasService(Long serviceID){
        try {
            Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, 0);
            DataObject dObj = DBUtilities.getInstance().getRows("Services", crit);
            return dObj != null && !dObj.isEmpty();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while checking existence of service with ID [{0}] : {1}", new Object[]{serviceID, e.getMessage()});
            e.printStackTrace();
        }
        return false;
    }  
    public void deleteService(Long serviceID) throws Exception  {
         logger.log(Level.INFO, "Deleting service with ID [{0}]", serviceID);
        try {
            Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, 0);
            ResourcesUtil.getInstance().delete(crit);
            
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting service with ID [{0}] : {1}", new Object[]{serviceID, e.getMessage()});
            e.printStackTrace();
            throw e;
        }
    }
     
    public Boolean hasServiceAction(Long actionID){
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, 0);
            DataObject dObj = DBUtilities.getInstance().getRows("ServiceAction", crit);
            return dObj != null && !dObj.isEmpty(); 
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while checking existence of action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
        return false;
    }  
     
    public void deleteServiceAction(Long actionID) throws Exception{
        logger.log(Level.INFO, "Deleting action with ID [{0}]", actionID);
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, 0);
            ResourcesUtil.getInstance().delete(crit);

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
    }
     
     
    public JSONArray getIntegrationServicesDetails() {
        JSONArray serviceArray = (JSONArray) CacheUtil.getFromCache("INTEGRATION_SERVICES");
        try{
            if (serviceArray == null) {
                JSONArray allServicesData = getAllServicesData();
                serviceArray = new JSONArray();
                for (int i = 0; i < allServicesData.length(); i++) {
                    JSONObject serviceObject = allServicesData.getJSONObject(i);
                    serviceArray.put(serviceObject);
                }
                ArrayList list = new ArrayList();
                list.add("Services");
                list.add("ServiceAction");
                list.add("ServiceActionConfig");
                CacheUtil.addToCache("INTEGRATION_SERVICES", serviceArray, list);
            }
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception while getting service integration details");
            e.printStackTrace();
        }
        return serviceArray;
    }
    
    
    
    public void updateIntegrationServiceConfiguration(JSONObject serviceConfigObject, Long serviceID) {

        JSONObject serviceObject =getIntegrationService(serviceID);
        serviceObject.remove("actions");
        serviceObject.put("configuration", serviceConfigObject);
        try{
            saveServiceDetails(serviceObject, serviceID);
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception while updating service integration details");
            e.printStackTrace();
        } 
    }
    
    public void updateIntegrationServiceConfiguration(JSONObject serviceConfigObject, String serviceName) {
        Long serviceID = getIntegrationServiceID(serviceName);
        if(serviceID!=null){
            updateIntegrationServiceConfiguration(serviceConfigObject, serviceID);//No I18N
        }
    }
    
    
    
    public Long getIntegrationServiceID(String serviceName) {
        JSONArray serviceArray = getIntegrationServicesDetails();
        for(int i=0; serviceArray!=null && i<serviceArray.length(); i++){
            JSONObject serviceObject = serviceArray.getJSONObject(i);
            if (serviceObject.getString("name").equalsIgnoreCase(serviceName)){
                return serviceObject.getLong("id");
            }
        }
        
        
        return null;
    }
    
    public String getIntegrationServiceName(Long serviceID) {
        JSONObject serviceObject = getIntegrationService(serviceID);
        return serviceObject!=null?serviceObject.getString("name"):null;
    }
    
    public String getIntegrationServiceName(String appKey) {
    	JSONArray serviceArray = getIntegrationServicesDetails();
        for(int i=0; i<serviceArray.length(); i++){
            JSONObject serviceObject = serviceArray.getJSONObject(i);
            if (serviceObject.getJSONObject("configuration").getString("appKey").equals(appKey)){
                return serviceObject.getString("name");
            }
        }
        return null;
    }
    
    public JSONObject getIntegrationService(Long serviceID) {
        if (serviceID != null) {
            JSONArray serviceArray = getIntegrationServicesDetails();
            for(int i = 0; i < serviceArray.length(); i++) {
                JSONObject serviceObject = serviceArray.getJSONObject(i);
                if (serviceObject.getLong("id") == serviceID.longValue()) {
                    return serviceObject;
                }
            }
        }
        return null;
    }
    
    public JSONObject getIntegrationService(String serviceName) {
        Long serviceID = getIntegrationServiceID(serviceName);
        return serviceID!=null?getIntegrationService(serviceID):null;
    }
    
    public JSONObject getIntegrationServiceConfiguration(Long serviceID) {
        JSONObject serviceObject =getIntegrationService(serviceID);
        return serviceObject!=null?serviceObject.getJSONObject("configuration"):null;
    }
    
    public JSONObject getIntegrationServiceConfiguration(String serviceName) {
        Long serviceID = getIntegrationServiceID(serviceName);
        return serviceID!=null?getIntegrationServiceConfiguration(serviceID):null;
    }
    
    public String getIntegrationServiceAppID(String serviceName) {
        JSONObject serviceObject =getIntegrationService(serviceName);
        return serviceObject!=null?serviceObject.getJSONObject("configuration").getString("appID"):null;
    }

    
    public void addAlert(String serviceName, String alert){
        JSONObject configObject = getIntegrationServiceConfiguration(serviceName);
        updateIntegrationServiceConfiguration(configObject.put("alert", alert), serviceName);//No I18N
    }
    
    public void removeAlert(String serviceName){
        JSONObject configObject = getIntegrationServiceConfiguration(serviceName);
        if(configObject.has("alert")){//No I18N
            configObject.remove("alert");//No I18N
            updateIntegrationServiceConfiguration(configObject, serviceName);
        }
    }
    public boolean isServiceEnabled(String serviceName){
        JSONObject service = getIntegrationService(serviceName);
        if(service!=null){
            return service.getBoolean("isEnabled");             //No I18N
        }
        return false;
    }
    
    
    public boolean saveFieldsData(Long serviceID, String module, String moduleID, String value) throws Exception {
        if(serviceID!=null){
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("ServiceActionFieldsData");//NO I18N
            row.set("SERVICEID",serviceID);
            row.set("MODULE",module);
            row.set("MODULEID",moduleID);
            row.set("VALUE",value);
            dObj.addRow(row);
            try {
                ResourcesUtil.getInstance().add(dObj);
                return true;
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while adding service action field data.");
                e.printStackTrace();
		return false;
            }
        }

	return false;
    }
    
    public void updateFieldsData(Long fieldsDataID, String value) throws Exception {
    	
    	
    	UpdateQuery updateQuery = new UpdateQueryImpl("ServiceActionFieldsData");
    	updateQuery.setUpdateColumn("VALUE", value);
    	Criteria crit = new Criteria(new Column("ServiceActionFieldsData", "SERVICEACTIONFIELDSDATAID"),fieldsDataID,0);
    	updateQuery.setCriteria(crit);
    	ResourcesUtil.getInstance().update(updateQuery);
   }
    
    
    public void deleteFieldsData(Long fieldsDataID) {
        try {
            Criteria crit = new Criteria(new Column("ServiceActionFieldsData","SERVICEACTIONFIELDSDATAID"), fieldsDataID, 0);
            ResourcesUtil.getInstance().delete(crit);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting service action fields data with fieldsDataID [{0}] : {1}", new Object[]{fieldsDataID, e.getMessage()});
            e.printStackTrace();
        }
    }
    
    
    public void deleteFieldsData(Long serviceID, String module, String moduleID) {
        try {
        	
        	Criteria crit = new Criteria(new Column("ServiceActionFieldsData", "SERVICEID"), serviceID, 0);
        	Criteria crit1 = crit.and(new Criteria(new Column("ServiceActionFieldsData", "MODULE"), module, 0));
        	Criteria crit2= crit1.and(new Criteria(new Column("ServiceActionFieldsData", "MODULEID"), moduleID, 0));
             	 
          ResourcesUtil.getInstance().delete(crit2);  
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting service action fields data with fieldsDataID [{0}] : {1}", new Object[]{moduleID, e.getMessage()});
            e.printStackTrace();
        }
    }
    
    
    public JSONObject getAllFieldsData() {
    	
        
    	JSONObject fieldsData = (JSONObject) CacheUtil.getFromCache("SERVICE_ACTION_FIELDS_DATA");
           if (fieldsData == null || fieldsData.length() == 0) {
            	fieldsData = new JSONObject();
            try{
                JSONArray services = getIntegrationServicesDetails();
                for(int i=0; i<services.length(); i++){
                    JSONObject service = services.getJSONObject(i);
                    Long serviceID = service.getLong("id");
                    JSONObject serviceFieldData = new JSONObject();
                    SelectQuery selectQuery = new SelectQueryImpl(new Table("ServiceActionFieldsData"));
                    	Column column = new Column("ServiceActionFieldsData","*");
                       selectQuery.setCriteria(new Criteria(new Column("ServiceActionFieldsData","SERVICEID"), serviceID, 0));
		   			selectQuery.addSelectColumn(column);
                    DataObject dObj = DBUtilities.getInstance().getRows(selectQuery);
                    Iterator iter = dObj.getRows("ServiceActionFieldsData");
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        String module = row.get("MODULE").toString();
                        String moduleID = row.get("MODULEID").toString();
                        JSONObject value = new JSONObject()
                        	.put("value",new JSONObject(row.get("VALUE").toString()));
                        value.put("fieldsDataID", new Long(row.get("SERVICEACTIONFIELDSDATAID").toString()));
                        if(serviceFieldData.has(module)){
                            JSONObject moduleData = serviceFieldData.getJSONObject(module);
                            moduleData.put(moduleID, value);
                            serviceFieldData.put(module, moduleData);
                        }
                        else{
                            serviceFieldData.put(module, new JSONObject().put(moduleID,value));
                        }

                    }
                    if(serviceFieldData.length()>0){
                        fieldsData.put(service.getString("name"), serviceFieldData);
                    }
                    

                }

                ArrayList list = new ArrayList(1);
                list.add("ServiceActionFieldsData");
                CacheUtil.addToCache("SERVICE_ACTION_FIELDS_DATA", fieldsData, list);//No I18N
            }catch(Exception e){
                logger.log(Level.INFO, "Exception while fetching from SERVICEACTIONFIELDSDATA");
                e.printStackTrace();
            }
        }
        return fieldsData;
    }
    
    public JSONObject getFieldsData(String serviceName) {
        return getAllFieldsData().optJSONObject(serviceName);
    }
    
    public JSONObject getFieldsData(String serviceName, String module) {
        JSONObject serviceObject = getFieldsData(serviceName);
        if(serviceObject!=null){
            return serviceObject.optJSONObject(module);
        }
        return null;
    }
    
    public JSONObject getFieldsData(String serviceName, String module, String moduleID) {
        JSONObject moduleObject = getFieldsData(serviceName,module);
        if(moduleObject!=null){
        	return moduleObject.optJSONObject(moduleID.toString());
        }
        return null;
    }
    
    public JSONObject getFieldsData(String serviceName, String module, String key, String value) {
    	JSONObject moduleObject = getFieldsData(serviceName,module);
        if(moduleObject!=null){
    		Iterator i = moduleObject.keys();
    		while(i.hasNext()){
    			String moduleID = i.next().toString();
    			JSONObject moduleIDObject = moduleObject.getJSONObject(moduleID);
    			JSONObject valueObject = moduleIDObject.getJSONObject("value");
    			if(valueObject.has(key)){
    				if(valueObject.getString(key).equals(value))
    				{
    					return moduleIDObject.put("moduleID", moduleID);
    				}
    			}
    		}
        }
        return null;
    }
    
 
    
     //   Tags : [{ms teams:[{"id":{fieldLabels:fieldData}}, ...]}]
     public JSONObject getReverseFieldData() {
	
			JSONObject fieldsData = (JSONObject) CacheUtil.getFromCache("REVERSE_SERVICE_ACTION_FIELDS_DATA");
			if (fieldsData == null || fieldsData.length() == 0) {
				fieldsData = new JSONObject();
				try {
					JSONArray services = getIntegrationServicesDetails();
					for (int i = 0; i < services.length(); i++) {
						JSONObject service = services.getJSONObject(i);
						Long serviceID = service.getLong("id");
						JSONObject serviceFieldData = new JSONObject();
						SelectQuery selectQuery = new SelectQueryImpl(
								new Table("ServiceActionFieldsData"));
						Column column = new Column("ServiceActionFieldsData", "*");
						selectQuery.setCriteria(new Criteria(new Column("ServiceActionFieldsData", "SERVICEID"),
								serviceID, 0));
						selectQuery.addSelectColumn(column);
						DataObject dObj = DBUtilities.getInstance().getRows(selectQuery);
						Iterator iter = dObj.getRows("ServiceActionFieldsData");
						while (iter.hasNext()) {
							Row row = (Row) iter.next();
							String module = row.get("MODULE").toString();
							String moduleID = row.get("MODULEID").toString();

							JSONObject value = new JSONObject().put("value",
									new JSONObject(row.get("VALUE").toString()));
							value.put("fieldsDataID", new Long(row.get("SERVICEACTIONFIELDSDATAID").toString()));
							value.put("moduleId", moduleID);
							/* Check if the IDs inside array or simple String id */
							Object tempBoo = value.getJSONObject("value").opt("id");
							/* Skip entries without an id */
							if (tempBoo == null) {
								continue;
							}
							JSONObject moduleValues = new JSONObject();
							// If the IDs inside array example - Tags of MSteams
							if (tempBoo  instanceof JSONArray) {
								JSONArray arrayOfIds = value.getJSONObject("value").getJSONArray("id");
								for (int j = 0; j < arrayOfIds.length(); j++) {
									moduleValues.put(arrayOfIds.getString(j), new JSONArray("[" + value.toString() + "]"));
								}
							} else {
								moduleValues.put(tempBoo.toString(), new JSONArray("[" + value.toString() + "]"));
							}
							if (serviceFieldData.has(module)) {
								JSONObject moduleData = serviceFieldData.getJSONObject(module);
								JSONObject mergedJSON = new JSONObject(moduleData, JSONObject.getNames(moduleData));
								for (String key : JSONObject.getNames(moduleValues)) {
									if (mergedJSON.has(key)) {
										mergedJSON.getJSONArray(key).put(moduleValues.getJSONArray(key).get(0));
									} else
										mergedJSON.put(key, moduleValues.get(key));
								}
								serviceFieldData.put(module, mergedJSON);
							} else {
								serviceFieldData.put(module, moduleValues);
							}

						}
						if (serviceFieldData.length() > 0) {
							fieldsData.put(service.getString("name"), serviceFieldData);
						}
					}

					ArrayList list = new ArrayList(1);
					list.add("ServiceActionFieldsData");
					CacheUtil.addToCache("REVERSE_SERVICE_ACTION_FIELDS_DATA", fieldsData, list);
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception while fetching from SERVICEACTIONFIELDSDATA");
					e.printStackTrace();
				}
			}
			return fieldsData;
	}
    
    
    public void handleEntityDelete(String module, String moduleID) {
        try {
            Criteria crit = new Criteria(new Column("ServiceActionFieldsData","MODULE"), module, 0);
            crit = crit.and(new Criteria(new Column("ServiceActionFieldsData","MODULEID"), moduleID, 0));
            ResourcesUtil.getInstance().delete(crit);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting service action fields data with module[{0}] and moduleID [{1}] : {2}", new Object[]{module,moduleID,e.getMessage()});
            e.printStackTrace();
        }
    }
    
    public void handleUserEntity(String action, String userId, JSONObject oldObject, JSONObject newObject) {
    }
    
    public String executeIntegrationServiceAction(String actionName, Long serviceID, JSONObject payload) throws Exception{
        if(serviceID!=null){
            String contentType = null;
            String accessToken = null;
            String urlParams = "";
            String requestType = null;
            String url = "";
            JSONObject request_headers_obj = null;
            Long actionID = getActionID(actionName, serviceID);
            JSONObject actionDetails = getServiceActionDetails(actionID);
            String serviceName =  getIntegrationServiceName(serviceID);
            logger.fine("Executing action: " + actionName + " for service: " + serviceName); //NO I18N
            getIntegrationServiceConfiguration(serviceID);
            if(actionDetails.has("request_configs")){ //NO I18N
                JSONObject requestConfiguration = actionDetails.getJSONObject("request_configs");//NO I18N
                if(requestConfiguration.has("request_headers") && requestConfiguration.get("request_headers") instanceof JSONObject){//NO I18N
                    request_headers_obj = requestConfiguration.getJSONObject("request_headers");//NO I18N
                    if(request_headers_obj.has("contentType")){ //NO I18N
                        contentType = request_headers_obj.getString("contentType");//NO I18N
                }
                }
                if(requestConfiguration.has("auth_details")){ //NO I18N
                    JSONObject authDetails = requestConfiguration.getJSONObject("auth_details");//NO I18N
                    if(authDetails.has("auth_mechanism")&&authDetails.getString("auth_mechanism").equals("Bearer")){//NO I18N
                            accessToken = authDetails.getString("accessToken");//NO I18N
                        
                        }
                }
                
                if (requestConfiguration.has("url_params")&&!requestConfiguration.get("url_params").toString().equals("null")) {
                    JSONObject urlParamObj = requestConfiguration.getJSONObject("url_params"); //NO I18N
                    Iterator keyIterator = urlParamObj.keys();
                    while(keyIterator.hasNext()){
                        String key = keyIterator.next().toString();
                        String value = urlParamObj.getString(key);
                        urlParams += key+"="+value+"&";
                    }
                    urlParams = urlParams.substring(0, urlParams.length()-1);
                }
                
                if(requestConfiguration.has("request_params")){ //NO I18N
                    JSONObject requestParamObject =requestConfiguration.getJSONObject("request_params");//NO I18N
                    requestType=requestParamObject.getString("http_method");//NO I18N
                    url=requestParamObject.getString("url");//NO I18N
                    if(payload!=null && payload.has("request_params") && payload.getJSONObject("request_params").has("http_method")){ //NO I18N
                        requestType = payload.getJSONObject("request_params").getString("http_method");//NO I18N
                    }
                    if(payload!=null && payload.has("request_params") && payload.getJSONObject("request_params").has("url")){ //NO I18N
                        url = payload.getJSONObject("request_params").getString("url");//NO I18N
                    }
                    
                }
                
                if(payload!=null && payload.has("request_configs")){ //NO I18N
                    JSONObject payloadConfig = payload.getJSONObject("request_configs");//NO I18N
                    if(payloadConfig.has("url")){ //NO I18N
                        url = replaceTemplateFields(url,payloadConfig.getJSONObject("url"));//NO I18N
                    }
                }
                
            }
            
            HashMap connectionDetails = new HashMap();
            
            if(payload!=null&&payload.has("content")){
                connectionDetails.put("content",payload.getJSONObject("content").toString());
                if(!urlParams.isEmpty()){
                    url = url + urlParams;
                }
            }
            else if(!urlParams.isEmpty()){
                connectionDetails.put("content",urlParams);
            }
            
            if(request_headers_obj!=null)
                connectionDetails.put("headers", request_headers_obj);//NO I18N
            
            if(requestType!=null)
                connectionDetails.put("requestType", requestType);//NO I18N
            
            if(accessToken!=null)
                connectionDetails.put("accessToken", accessToken);//NO I18N
            
            if(contentType!=null)
                 connectionDetails.put("Content-Type",contentType);//NO I18N
            connectionDetails.put("url", url);//NO I18N
            connectionDetails.put("ishttps", true);
            
            String response = (String)CommonUtil.getInstance().getResponseObject(connectionDetails);
            
            return response;
        }
        return null;
    }

    public void handleEntityForIntegration(String module,String action ,Long  userId,EntityBeanObject oldJSON,EntityBeanObject  newJSON) throws Exception {
        if(module.equals("user"))
        {
            JSONObject jobInputJson = new JSONObject ();
            jobInputJson.put("moduleId", userId);
            jobInputJson.put("EXECUTORTYPE", "external_integration");
            jobInputJson.put("service","mscalendar");
            jobInputJson.put("action", action);
            jobInputJson.put("module","user");
            jobInputJson.put("email_id",(newJSON!=null?newJSON.optString("email_id"):null));
            JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson),new JobInputObjectStore(),JobExecutorEnum.EXTERNAL_ACTION_JOB);
        }
    }
    
    private String replaceTemplateFields(String template, JSONObject fields){
        Iterator placeholders = fields.keys();
        while(placeholders.hasNext()){
            String placeholder = placeholders.next().toString();
            template = template.replace("${" + placeholder + "}", fields.getString(placeholder));
        }
        return template;
    }
    
     public boolean isServiceEnabled(Long serviceID){
        JSONObject service = getIntegrationService(serviceID);
        if(service!=null){
            return service.optBoolean("isEnabled", false);             //No I18N
        }
        return false;
    }
     
     

	private JSONObject generatePublicAndPrivateKeysForOutlookOffice(JSONObject configObject) throws Exception
	{
		try
		{
			
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
	        kpg.initialize(2048);
	        KeyPair keyPair = kpg.generateKeyPair();

	        Key publicKey = keyPair.getPublic();
	        Key privateKey = keyPair.getPrivate();

	        RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
	        String exponent =  new String(Base64.encodeInteger(rsaPublicKey.getPublicExponent()), StandardCharsets.UTF_8);
	        String modulus = new String(Base64.encodeInteger(rsaPublicKey.getModulus()), StandardCharsets.UTF_8);
	        String privateKeyStr=    new String(Base64.encodeBase64(privateKey.getEncoded()), StandardCharsets.UTF_8) ;
	        configObject.put("exponent",exponent);
	        configObject.put("modulus",modulus);
	        configObject.put("privateKey",privateKeyStr);
	        String xmlVal = "<RSAKeyValue><Modulus>"+modulus+"</Modulus><Exponent>"+exponent+"</Exponent></RSAKeyValue>";
	        configObject.put("publicKey", xmlVal);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
        
		return configObject;
		
	}
	
	public String getIntegrationServicePrivateKey(String serviceName) {
       
        JSONObject serviceObject =getIntegrationService(serviceName);
        return serviceObject!=null?serviceObject.getJSONObject("configuration").getString("privateKey"):null;
    }


	public String getIntegrationServiceOriginator(String serviceName) {
	       
        JSONObject serviceObject =getIntegrationService(serviceName);
        return serviceObject!=null?serviceObject.getJSONObject("configuration").getString("originator"):null;
    }
	
	 public String getIntegrationServiceHostedDomain(String serviceName)throws Exception {
	       
	        JSONObject serviceObject =getIntegrationService(serviceName);
	        return serviceObject!=null?serviceObject.getJSONObject("configuration").getString("hostedDomain"):null;
 }
    
    public boolean getIsIntegrationServiceEnabled(String serviceName) {
        
         JSONObject serviceObject =getIntegrationService(serviceName);
         return serviceObject!=null?serviceObject.getBoolean("isEnabled"):false;
    }
    
    private void populateActionableCardNotifications(Long serviceID) throws Exception {
    try{
    DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
	 String[] notify_types = {"RequesterAck_E-Mail","TechIntimation_E-Mail", "Technician_E-Mail", "Approval_Request" };
    int notify_types_len=notify_types.length;
        for(int count=0;count<notify_types_len;count++){
	       	 Row row = new Row("ACTIONABLECARD_NOTIFICATIONS");
		    row.set("SERVICEID", serviceID);
		    row.set("NOTIFY_TYPE", notify_types[count]);
		    dObj.addRow(row);
	        }
    ResourcesUtil.getInstance().add(dObj);
    }
    catch(Exception e){e.printStackTrace();}
}
    
}
