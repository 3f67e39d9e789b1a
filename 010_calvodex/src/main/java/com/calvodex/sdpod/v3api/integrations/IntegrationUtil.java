package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class IntegrationUtil {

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

    private static IntegrationUtil integUtil;
    private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());
    public static SDResourceBundle bnd = null;
    protected MessageUtil messageUtil = MessageUtil.getInstance();
    /**
     * Shared by all instances and filled once from the XML files. Handler instances are later
     * added to its entries.
     */
    private static final JSONObject INTEGRATION_CONFIG = new JSONObject();
    public static final String ENDPOINT_CENTRAL = "Endpoint Central";
    public static final String ENDPOINT_DLP_PLUS = "Endpoint DLP Plus";
    public static final String BROWSER_SECURITY_PLUS = "Browser Security Plus";
    /**
     * Filled by jsonObjectExpander and kept across calls on the same instance.
     */
    private JSONArray configArray;

    private void readConfigurationXML() throws Exception
    {
        String fileName = "AppIntegrations_Handler.xml";
        readFrom(fileName);
        try
        {
            // The custom file is read after the base file, so an entry with the same name replaces
            // the base entry. Failures here are only printed, while a failure on the base file
            // propagates.
            fileName = "AppIntegrations_Handler_Custom.xml";
            readFrom(fileName);
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
    }

    public void decrypteBean(EntityBeanObject currentBean,APIRequest apiRequest, Map<String, FieldDiff> diff) throws Exception{
        if (apiRequest.operation.equals(EntityOperation.UPDATE) && !currentBean.has("value") && (diff.containsValue("is_encrypted") && diff.get("is_encrypted").getNewValue().equals(true) && diff.get("is_encrypted").getOldValue().equals(false))) {
            throw new SDPAPIException(4001);
        }
        // Only web client values marked as encrypted are decrypted. AES is used when both "iv" and
        // "enc_key" are present, RSA otherwise. The plaintext replaces "value" in the bean.
        if(apiRequest.isFromWebClient() && currentBean.has("value")) {
            if(currentBean.has("is_encrypted")){
                Boolean isEncrypted = currentBean.getBoolean("is_encrypted");
                if(isEncrypted) {
                    SecurityUtil securityUtil = SecurityUtil.getInstance();
                    String decryptedVal = currentBean.getString("value");
                    if (currentBean.has("iv") && currentBean.has("enc_key")) {
                        decryptedVal = securityUtil.decryptAES(currentBean.getString("value"), currentBean.getString("enc_key"), currentBean.getString("iv"));
                    } else {
                        decryptedVal = securityUtil.decryptDataWithRSA(currentBean.getString("value"));
                    }
                    currentBean.put("value", decryptedVal);
                }
            }
        }
    }
    
    
    
    public JSONObject getIntegrationConfig() throws Exception
    {
        // Loading happens only while the shared map is empty. If both files yield no integrations,
        // every call reads them again.
        if(INTEGRATION_CONFIG.isEmpty()) {
            readConfigurationXML();
        }
        return INTEGRATION_CONFIG;
    }
    
    public JSONObject getIntegrationConfig(String serviceName) throws Exception {
    	JSONObject config=getIntegrationConfig();
    	if(config.has(serviceName)) {
    		return config.getJSONObject(serviceName);
    	}
		return null;
    }
    
    public boolean defaultVariablesNeeded(String serviceName) throws Exception{
    	boolean variableNeeded = false;
    	if(getIntegrationConfig(serviceName) == null) {
    		return variableNeeded;
    	}
    	JSONObject jsonData=getIntegrationConfig(serviceName).optJSONObject("jsondata");
    	if(jsonData != null) {
    		// True only when "defaultvars" is present and true. A value that is not a boolean
    		// throws.
    		variableNeeded=jsonData.has("defaultvars") && jsonData.getBoolean("defaultvars");
    	}
    	return variableNeeded;
    }

    public boolean isApiAllowedForCurrentLicense(String serviceName, APIRequest apiRequest) throws Exception {
        if(apiRequest != null && apiRequest.isInternalCall()){
            return true;
        }
        // A named service with no config entry is refused. Internal calls were allowed above
        // before any config lookup.
        if (serviceName != null && getIntegrationConfig(serviceName) == null) {
            return false;
        }
        DefaultIntegrationHandler handler = getHandler(serviceName);
        if (handler != null) {
            return handler.isApiAllowedForCurrentLicense(apiRequest);
        }
        return isJsonDataAllowedForCurrentLicense(serviceName, apiRequest);
    }

    public boolean isJsonDataAllowedForCurrentLicense(String serviceName, APIRequest apiRequest) throws Exception {
        JSONObject config = serviceName != null ? getIntegrationConfig(serviceName) : null;
        JSONObject jsonData = config != null ? config.optJSONObject("jsondata") : null;
        // Without jsondata there is no restriction.
        if (jsonData == null) {
            return true;
        }
        // "ae" defaults to true, so only an explicit false blocks the service in an asset build.
        if (ServiceDeskUtil.getInstance().isAssetBuild() && !jsonData.optBoolean("ae", true)) {
            return false;
        }
        // The "license" value may be one module name or an array of names.
        return !jsonData.has("license") || isLicensed(jsonData.get("license"));
    }

    private boolean isLicensed(Object license) throws Exception {
        // Every listed module must be enabled, and an empty array passes.
        if (license instanceof JSONArray) {
            JSONArray licenseArray = (JSONArray) license;
            for (int i = 0; i < licenseArray.length(); i++) {
                if (!ServiceDeskUtil.getInstance().isModuleEnabled(licenseArray.getString(i))) {
                    return false;
                }
            }
            return true;
        }
        return ServiceDeskUtil.getInstance().isModuleEnabled(license.toString());
    }

    public DefaultIntegrationHandler getHandler(String serviceName) throws Exception {
        JSONObject config = getIntegrationConfig();
        if (config != null && config.has(serviceName)) {
            JSONObject integ_obj = config.getJSONObject(serviceName);
            // The handler built below is stored back into the shared config under "Instance", so
            // later calls return the same object without calling setServiceName again.
            if(integ_obj.has("Instance") && integ_obj.get("Instance")!=null) {
                return (DefaultIntegrationHandler) integ_obj.get("Instance");
            }
            else
            {
                String className = integ_obj.optString("handler", null);
                
                if (className == null) {
                    return null;
                }
                Class execClass = Class.forName(className);
                DefaultIntegrationHandler handler = null;
                try {
                    Constructor classConstructor = execClass.getConstructor();
                    handler = (DefaultIntegrationHandler) classConstructor.newInstance();
                    integ_obj.put("Instance", handler);
                } catch (Exception e) {
                    // Fall back to a singleton accessor when there is no public no-arg constructor
                    Method getInstance = execClass.getMethod("getInstance");
                    try {    
                        handler = (DefaultIntegrationHandler) getInstance.invoke(null);
                    } catch (Exception f) {
                    }
                }
                if (handler != null) {
                    handler.setServiceName(serviceName);
                }
                return handler;
            }
        }
        return null;
    }
    
    private void readFrom(String fileName) throws Exception {
        // Config files are read from <user.dir>/../integration/conf/<fileName>, so the result
        // depends on the process working directory.
        String xmlPath=System.getProperty("user.dir") + File.separator + ".." + File.separator + "integration" + File.separator + "conf" + File.separator + fileName;

        Document xmlFile = CommonUtil.getInstance().getXmlDocument(xmlPath);
        String query = "integrations";
        Node node = CommonUtil.getInstance().findElement(xmlFile, query);
        
        JSONObject integrations = CommonUtil.getInstance().convertXmlNodeToJsonObject(node).getJSONObject("integrations");
        Object integration = integrations.get("integration");
        // The XML conversion can give one integration element as an object and several as an
        // array, so both shapes are handled.
        if (integration instanceof JSONObject) {
            JSONObject integrationObject = (JSONObject) integration;
            // The "name" attribute is taken out of the entry and becomes its key, so the stored
            // object no longer holds it. An entry without a name fails here.
            INTEGRATION_CONFIG.put(integrationObject.remove("name").toString(), integrationObject);
        } else if (integration instanceof JSONArray) {
            JSONArray integrationArray = (JSONArray) integration;
            int integrationArrayLength = integrationArray.length();
            for(int i=0;i<integrationArrayLength;i++) {
                JSONObject integrationObject = integrationArray.getJSONObject(i);
                INTEGRATION_CONFIG.put(integrationObject.remove("name").toString(), integrationObject);
            }
        }
        
    }
    
    
    
    public static IntegrationUtil getInstance() throws Exception {
        if(integUtil==null) {
            integUtil=new IntegrationUtil();
        }
        // The bundle is rebuilt on every call from the current default locale, even when the
        // singleton already exists.
        Locale locale = Locale.getDefault();
        bnd = new SDResourceBundle(locale);
        return integUtil;
    }
    
    /**
     * Only keys at the top level of the action are checked here, and each must be an object if
     * present.
     */
    private void checkActionKeyTypes(JSONObject perAction) throws Exception {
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
    
    private void checkExistence(JSONObject input, String key) throws Exception {
        List paramsList = new LinkedList<>();
        paramsList.add(key);
        if (!input.has(key)) {
            throw messageUtil.constructSDException("sdp.api.validation.mandatory.notfound", paramsList);
        }
    }
    
    private void checkEmpty(JSONObject input, String key) throws Exception {
        List paramsList = new LinkedList<>();
        // get throws for a missing key, so callers check existence first. A whitespace-only value
        // counts as empty. The message is built without the key name.
        if (input.get(key) == null || input.get(key).toString().trim().length() == 0) {
            throw messageUtil.constructSDException("sdp.api.validation.mandatory.update.empty", paramsList);
        }
    }
    
    private void checkType(JSONObject input, String key, Class type) throws Exception {
        List paramsList = new LinkedList<>();
        paramsList.add(key);
        if (!type.isInstance(input.get(key))) {
            throw messageUtil.constructSDException("sdp.api.validation.invalid", paramsList);
        }
    }
    
    private void validateDataType(JSONObject input, String key, Class type) throws Exception {
        checkExistence(input, key);
        checkType(input, key, type);
    }
    
    /**
     * Existence is checked before emptiness because checkEmpty reads the key directly.
     */
    private void validateData(JSONObject input, String key) throws Exception {
        checkExistence(input, key);
        checkEmpty(input, key);
    }
    
    /**
     * Required in this order: a non-empty name, a request_configs object whose request_params
     * holds http_method and url, and auth_details with auth_mechanism.
     */
    public void parseActionJsonForAdd(JSONObject perAction) throws Exception {
        validateData(perAction, "name");
        validateDataType(perAction, "request_configs", JSONObject.class);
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
    
    /**
     * Only the id is required on update. A name may be left out but not sent blank.
     */
    public void parseActionJsonForUpdate(JSONObject perAction) throws Exception {
        validateData(perAction, "id");
        if (perAction.has("name")) {
            checkEmpty(perAction, "name");
        }
        checkActionKeyTypes(perAction);
    }
    
    
    public void parseInputJson(JSONArray inputArray, String operation) throws Exception {
        // Only this exact serialized form is rejected. An empty array passes on to the operation
        // checks.
        if(inputArray.toString().equals("[{}]")) {
            throw messageUtil.constructSDException("sdp.api.errormessage.inputdata.entitykeynotfound");
        }
        // Operations are matched case-insensitively, and an unknown operation validates nothing.
        // Only the first element is checked for a service.
        if (operation.equalsIgnoreCase("addservice")) {
            JSONObject inputJson = inputArray.getJSONObject(0);
            if(inputJson.has("actions")) {
                // Actions arrive as a JSON string here and are parsed into an array. getString
                // rejects a value that is not a string.
                inputJson.put("actions",new JSONArray(inputJson.getString("actions")));
            }
            validateData(inputJson, "name");
            validateDataType(inputJson, "actions", JSONArray.class);
            JSONArray allActions = inputJson.getJSONArray("actions");
            int allActionsLength=allActions.length();
            for(int j=0;j<allActionsLength;j++) {
                JSONObject perAction = allActions.getJSONObject(j);
                parseActionJsonForAdd(perAction);
            }
        } 
        if (operation.equalsIgnoreCase("addaction")) {
            int inputArrayLength=inputArray.length();
            for(int j=0;j<inputArrayLength;j++) {
                JSONObject perAction = inputArray.getJSONObject(j);
                parseActionJsonForAdd(perAction);
            }
        } 
        if (operation.equalsIgnoreCase("updateservice")) {
            JSONObject inputJson = inputArray.getJSONObject(0);
            if(inputJson.has("actions")) {
                // Unlike add, this accepts actions given as either an array or its string form.
                inputJson.put("actions",new JSONArray(inputJson.get("actions").toString()));
            }
            validateData(inputJson, "id");
            if (inputJson.has("name")) {
                checkEmpty(inputJson, "name");
            }
            if (inputJson.has("actions")) {
                checkType(inputJson, "actions", JSONArray.class);
                JSONArray allActions = inputJson.getJSONArray("actions");
                int allActionsLength=allActions.length();
                for(int j=0;j<allActionsLength;j++) {
                    JSONObject perAction = allActions.getJSONObject(j);
                    parseActionJsonForUpdate(perAction);
                }
            }
        } 
        if (operation.equalsIgnoreCase("updateaction")) {
            JSONObject perAction = inputArray.getJSONObject(0);
            parseActionJsonForUpdate(perAction);
        }
    }
    
    /**
     * Always throws. The message parameters are the name and then the existing ID.
     */
    private void handleDuplicateServiceNameException(String serviceName) throws Exception {
        List paramsList = new LinkedList<>();
        Long serviceID = getServiceID(serviceName);
        logger.log(Level.INFO, "DuplicateServiceNameException: Service name [{0}] already exists with ID {1}", new Object[]{serviceName, serviceID});
        paramsList.add(serviceName);
        paramsList.add(serviceID);
        throw MessageUtil.getInstance().constructSDException("api.integ.dupservicename", paramsList);
    }
    
    private void handleDuplicateActionNameException(String actionName, Long serviceID) throws Exception {
        List paramsList = new LinkedList<>();
        Long actionID = getActionID(actionName, serviceID);
        logger.log(Level.INFO, "DuplicateServiceNameException: Service name [{0}] already exists with ID {1}", new Object[]{actionName, actionID});
        paramsList.add(actionName);
        paramsList.add(actionID);
        throw MessageUtil.getInstance().constructSDException("api.integ.dupactionname", paramsList);
    }
    
    public Long getServiceID(Long actionID) throws Exception{
        JSONObject cacheObject = getIntegrationDetailsFromCache();
        Long serviceID = null;
        boolean serviceIDFound = false;
        try {
            // The cache "actionID" array holds objects mapping an action ID string to its service
            // ID. The first match is returned.
            JSONArray actionIDArray = cacheObject.getJSONArray("actionID");
            int arrayLength = actionIDArray.length();
            for (int i = 0; i < arrayLength; i++) {
                JSONObject actionIDObject = actionIDArray.getJSONObject(i);
                Iterator<String> keys = actionIDObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.equals(String.valueOf(actionID))) {
                        serviceID = actionIDObject.getLong(key);
                        serviceIDFound = true;
                        break;
                    }
                }
                if (serviceIDFound) {
                    return serviceID;
                }
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Error occurred while retrieving serviceID for actionID {0}: {1}", new Object[]{actionID, e.getMessage()});
        }
        return serviceID;
    }
    
    private String getServicName(Long serviceId) throws Exception{
        JSONObject cacheObject = getIntegrationDetailsFromCache();
        String serviceName = null;

        try {
            // The cache "serviceName" array holds objects mapping a name to its ID. The first name
            // with a matching ID is returned.
            JSONArray serviceNameArray = cacheObject.getJSONArray("serviceName");
            int arrayLength = serviceNameArray.length();
            for (int i = 0; i < arrayLength; i++) {
                JSONObject serviceNameObject = serviceNameArray.getJSONObject(i);
                Iterator<String> keys = serviceNameObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Long serviceObjectID = serviceNameObject.getLong(key);
                    if (serviceObjectID.equals(serviceId)) {
                        serviceName = key;
                        break;
                    }
                }
                if (serviceName != null) {
                    return serviceName;
                }
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Error occurred while retrieving serviceName for serviceId {0}: {1}", new Object[]{serviceId, e.getMessage()});
        }
        return serviceName;
    }
    
    public Long getServiceID(String serviceName) throws Exception{
        JSONObject cacheObject = getIntegrationDetailsFromCache();
        Long serviceID = null;
        
        try {
            JSONArray serviceNameArray = cacheObject.getJSONArray("serviceName");
            int arrayLength = serviceNameArray.length();
            // The loop does not stop at a match, so the last entry with this name wins.
            for (int i = 0; i < arrayLength; i++) {
                JSONObject serviceNameObject = serviceNameArray.getJSONObject(i);
                if (serviceNameObject.has(serviceName)) {
                    serviceID = serviceNameObject.getLong(serviceName);
                }
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Error occurred while retrieving serviceID for serviceName {0}: {1}", new Object[]{serviceName, e.getMessage()});
        }
        return serviceID;
    }
    
    public Long getActionID(String actionName, Long serviceID) throws Exception{
        Long actionID = null;
        try {
            JSONObject cacheObject = getIntegrationDetailsFromCache();
            JSONArray actionIDArray = cacheObject.getJSONArray("actionID");
            int arrayLength = actionIDArray.length();
            for (int i = 0; i < arrayLength; i++) {
                JSONObject actionIDObject = actionIDArray.getJSONObject(i);
                // Only the first key of each entry is read, as each holds one action.
                String actionIDKey = (String) actionIDObject.keys().next();
                Long serviceIDForAction = actionIDObject.getLong(actionIDKey);
                if (serviceIDForAction.equals(serviceID)) {
                    // Action names for a service live under serviceID.<id>.actions in the cache.
                    JSONObject serviceActions = cacheObject.getJSONObject("serviceID").optJSONObject(String.valueOf(serviceID));
                    if (serviceActions.optJSONObject("actions").has(actionName)) {
                        actionID = serviceActions.optJSONObject("actions").getLong(actionName);
                        return actionID;
                    }
                }
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Error occurred while retrieving actionID for actionName {0} and serviceID {1}: {2}", new Object[]{actionName, serviceID, e.getMessage()});
        }
        return actionID;
    }

    
    
    /**
     * If encryption fails, the input is returned unchanged and the caller cannot tell.
     */
    public String getEncryptedValue(String value) throws Exception {
        try {
            return CryptoUtil.encrypt(value);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when encrypting value: {0}", e.getMessage());
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Null passes through. If decryption fails, the input is returned unchanged.
     */
    public String getDecryptedValue(String value) throws Exception {
        try {
            if(value == null) {
                return value;
            }
            return CryptoUtil.decrypt(value);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when decrypting value: {0}", e.getMessage());
            e.printStackTrace();
        }
        return value;
    }

    public void jsonObjectExpander(JSONObject jsonObject, String paramType, List encryptMe, Long actionID) throws Exception {
        Iterator itr = jsonObject.keys();
        while(itr.hasNext()) {
            String key = (String) itr.next();
            // A JSON null becomes the string "null" here, which is why the check below compares
            // with "null". The null test itself never matches.
            String paramValue = jsonObject.get(key).toString();
            JSONObject template = new JSONObject();
            template.put("param_key", key);
            if (encryptMe.contains(key)) {
                // For a key that must be encrypted but has no value, the value already stored for
                // this action and param type is reused, or "" when there is none.
                if (paramValue == null || "null".equalsIgnoreCase(paramValue)) {
                    // No value supplied: fall back to the stored configuration of the action
                    JSONObject reqConfig = getServiceActionReqConfigDetails(actionID);
                    if (reqConfig != null && !reqConfig.isNull(paramType)) {
                        JSONObject paramObject = reqConfig.getJSONObject(paramType);
                        paramValue = paramObject.getString(key);
                    } else {
                        paramValue = "";
                    }
                } else {
                    // Uses AES when the same object carries "iv" and "key", RSA otherwise. Those
                    // two entries are themselves iterated as keys and added as params. A
                    // decryption failure is only logged and the value is kept as sent.
                    try {
                        if (jsonObject.has("iv") && jsonObject.has("key")) {
                            paramValue = SecurityUtil.getInstance().decryptAES(paramValue, jsonObject.getString("key"), jsonObject.getString("iv"));
                        } else {
                            paramValue = SecurityUtil.getInstance().decryptDataWithRSA(paramValue);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Catching exception if unable to decrypt value (When sent within backend, won't be able to encrypt)", e.getMessage());
                    }
                }

                template.put("param_value", getEncryptedValue(paramValue));
                template.put("is_encrypted", Boolean.TRUE);
                // Removes the key from the caller's list, so after the loop it holds only keys
                // that were not present in this object.
                encryptMe.remove(key);
            } else {
                template.put("param_value", paramValue);
                template.put("is_encrypted", Boolean.FALSE);
            }
            
            template.put("param_type", paramType);
            // Adds one entry per key, for example
            // {"param_key":"token","param_value":<encrypted>,"is_encrypted":true,"param_type":paramType}.
            configArray.put(template);
        }
    }

    
    
    
    public void deleteServiceRequestDataDetails(Long actionID) {
        try {
            // Deletes the ServiceRequestData rows whose SERVICEACTIONID matches the action.
            // Failures are logged and not passed to the caller.
            Criteria crit = new Criteria(Column.getColumn("ServiceRequestData", "SERVICEACTIONID"), actionID, 0);
            ResourcesUtil.getInstance().delete(crit);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting request data for action with ID {0} : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
    }
    
}
