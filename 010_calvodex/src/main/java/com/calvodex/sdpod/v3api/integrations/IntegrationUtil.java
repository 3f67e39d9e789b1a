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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.utils.SDTxHandler;
import java.util.ArrayList;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.HashSet;
import java.util.UUID;
import java.util.regex.Matcher;
import org.apache.commons.lang3.StringEscapeUtils;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.zoho.dre.onpremise.connection.action.InvokeAction;
import com.zoho.dre.onpremise.util.connection.ConnectionOnpremiseUtil;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.CustomList;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIResult;
import java.net.URL;
import com.adventnet.start.TrayIconInfoParser;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import java.net.InetAddress;
import java.util.Properties;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import javax.net.ssl.SSLHandshakeException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

public class IntegrationUtil {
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
    

    /**
     * Saves service action definitions, their request and response configs, fields and scripts. The
     * config rows being built live in the configArray field, so one instance should serve only one
     * save at a time.
     */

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

	public Long saveServiceDetails(JSONObject inputJson, Long serviceID) throws Exception{
		logger.log(Level.FINE,"Saving service details.");
		String serviceName = null;
		if(serviceID == null){
			serviceName = inputJson.getString("name");
			if(getServiceID(serviceName) == null){
				String serviceDescription = inputJson.has("description") ? inputJson.getString("description") : "";
				String serviceConfiguration = inputJson.optString("configuration", null);
				Boolean isEnabled = inputJson.optBoolean("isEnabled", true);
				DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
				Row row = new Row("Services");
				row.set("SERVICENAME", serviceName);
				row.set("DESCRIPTION", serviceDescription);
				if (serviceConfiguration != null) {
					JSONObject configObject = new JSONObject(serviceConfiguration);
						// An empty hostedDomain gets a fresh upper-case UUID appKey and is filled
						// from this server's scheme and web URL.
						if(configObject.has("hostedDomain") && configObject.getString("hostedDomain").equals("")){
							configObject.put("appKey", UUID.randomUUID().toString().toUpperCase());
								configObject.put("hostedDomain", ServiceDeskUtil.getInstance().getScheme() + "://" +  ServiceDeskUtil.getInstance().getSDWebUrl());
						}
						serviceConfiguration = configObject.toString();
			}
				if(isEnabled != null) {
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
				}
				catch(Exception e) {
					logger.log(Level.SEVERE,"Exception while adding a service.");
					e.printStackTrace();
				}
				// Read after the add so the row holds the SERVICEID; a failed add is only logged,
				// not rethrown.
				serviceID = row.getLong("SERVICEID");
				// Key Manager Plus records a status history entry. UEM Products records no add
				// history.
				if (isEnabled != null && "Key Manager Plus".equals(serviceName)) {
					addHistory("status_"+(isEnabled ? "enabled_":"disabled_")+"edit", serviceName, serviceID);
				}
				else if(!"UEM Products".equals(serviceName)){
					addHistory("add", serviceName, serviceID);
				}
				if("OpManager".equals(serviceName) && inputJson.has("actions")) {
					JSONArray allActions= inputJson.getJSONArray("actions");
					JSONObject curAction = allActions.getJSONObject(0);
					JSONObject requestConfigs = curAction.getJSONObject("request_configs");
					JSONObject requestParams = requestConfigs.getJSONObject("request_params");
					// When the first action carries sync_downtimes, every later action is forced
					// to false, so only the first one keeps it. This needs a non-empty actions
					// array with request_configs.request_params in each action, or a JSONException
					// is thrown.
					if(requestParams.has("sync_downtimes")) {
						for(int j=1; j<allActions.length();j++)
						{
							JSONObject perAction = allActions.getJSONObject(j);
							JSONObject reqConfig = perAction.getJSONObject("request_configs");
							JSONObject reqParams = reqConfig.getJSONObject("request_params");
							reqParams.put("sync_downtimes",false);
						}
					}
				}
				if(inputJson.has("actions")){
					JSONArray allActions = inputJson.getJSONArray("actions");
					int allActionsLength = allActions.length();
					for(int j = 0; j<allActionsLength; j++)
					{
						JSONObject perAction = allActions.getJSONObject(j);
						saveServiceActionDetails(perAction, serviceID, null);
					}
				}
			}else{
				handleDuplicateServiceNameException(serviceName);
			}
		}else{
			boolean skipHistory = false;
			if(inputJson.has("name")) {
				serviceName = inputJson.getString("name");
				// A name already used by a different service is routed to the duplicate handler.
				// Its own current name is allowed.
				if(getServiceID(serviceName) != null && getServiceID(serviceName).compareTo(serviceID) != 0) {
					handleDuplicateServiceNameException(serviceName);
				}
			}

			if (inputJson.has("name") || inputJson.has("description") || inputJson.has("isEnabled") || inputJson.has("configuration")) {
				Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, 0);
				DataObject dObj = DBUtilities.getInstance().getRows("Services", crit);
				Row row = dObj.getRow("Services", crit);
				if (inputJson.has("name")) {
					// The stored name is written back, not the input name, so the input name here
					// does not rename the service.
					row.set("SERVICENAME", getIntegrationServiceName(serviceID));
				}
				if (inputJson.has("description")) {
					row.set("DESCRIPTION", inputJson.getString("description"));
				}
				if (inputJson.has("configuration")) {
					String serviceConfiguration = inputJson.optString("configuration",null);
					JSONObject configObject = new JSONObject(serviceConfiguration);
					if(configObject.has("hostedDomain") && configObject.getString("hostedDomain").equals("")){
						configObject.put("hostedDomain", ServiceDeskUtil.getInstance().getScheme() + "://" +  ServiceDeskUtil.getInstance().getSDWebUrl());
					}
					if(configObject.has("selected_logs")){
						skipHistory = true;
					}
					if(inputJson.has("name")) {
						if ("outlookOffice".equals(inputJson.getString("name"))) {
							// The existing exponent, modulus and key pair are copied from the
							// stored configuration, so an edited configuration keeps them.
							JSONObject serviceConfigObj = getIntegrationServiceConfiguration(serviceID);
							configObject.put("exponent", serviceConfigObj.getString("exponent"));
							configObject.put("modulus", serviceConfigObj.getString("modulus"));
							configObject.put("privateKey", serviceConfigObj.getString("privateKey"));
							configObject.put("publicKey", serviceConfigObj.getString("publicKey"));
						}
					}
				}
				String operation = "edit";
				// The input must contain "id" here, or getLong throws.
				serviceName= getIntegrationServiceName(inputJson.getLong("id"));
				// The status prefix is used only when the flag actually changes, giving
				// "status_enabled_edit" or "status_disabled_edit".
				if (inputJson.has("isEnabled") && inputJson.getBoolean("isEnabled")!=(row.getBoolean("ISENABLED")))
				{
					row.set("ISENABLED", inputJson.getBoolean("isEnabled"));
					operation = (inputJson.getBoolean("isEnabled") ? "status_enabled_" : "status_disabled_" ) + operation;
				}

				// These cases save the row but skip history: a plain UEM Products edit, a
				// solarwinds change with no user in context, ADSelfService Plus globalConfig, and
				// configurations carrying selected_logs.
				if("UEM Products".equals(serviceName) && "edit".equals(operation)){  //No i18n
					skipHistory = true;
				}
				else if(serviceName.equalsIgnoreCase("solarwinds") && ServiceDeskUtil.getInstance().getUserId() == null){  //No i18n
					skipHistory = true;
				}
				if("ADSelfService Plus".equals(serviceName) && inputJson.has("globalConfig")){
					skipHistory = true;
				}
				dObj.updateRow(row);
				try {
					SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
						@Override
						public void execute() throws Exception {
							ResourcesUtil.getInstance().update(dObj);
						}
					});
				}
				catch(Exception e) {
					logger.log(Level.SEVERE,"Exception while updating a service.");
					e.printStackTrace();
				}

				if(!skipHistory) {
					addHistory(operation, serviceName, serviceID); // No I18N
				}

			}

						// serviceName is set only when a name or a service field was given.
						// Otherwise this block is skipped.
						if("OpManager".equals(serviceName) && inputJson.has("actions")) {
							JSONArray allActions= inputJson.getJSONArray("actions");
							JSONObject curAction = allActions.getJSONObject(0);
							JSONObject requestConfigs = curAction.getJSONObject("request_configs");
							JSONObject requestParams = requestConfigs.getJSONObject("request_params");
							if(requestParams.has("sync_downtimes")) {
								for(int j=1; j<allActions.length();j++)
								{
									JSONObject perAction = allActions.getJSONObject(j);
									JSONObject reqConfig = perAction.getJSONObject("request_configs");
									JSONObject reqParams = reqConfig.getJSONObject("request_params");
									reqParams.put("sync_downtimes",false);
								}
							}
							// When sync_downtimes is absent or false, an accesstoken entry with a
							// null key is appended to auth_details.
							if(!requestParams.optBoolean("sync_downtimes"))
							{
								JSONObject authdetails = requestConfigs.getJSONObject("auth_details");
								String apiKey = null;
								authdetails.append("accesstoken", apiKey);
							}
						}

			if(inputJson.has("actions")){
				Long actionID = null;
				JSONArray allActions = inputJson.getJSONArray("actions");
				int allActionsLength = allActions.length();
				for(int j = 0; j<allActionsLength; j++)
				{
					JSONObject perAction = allActions.getJSONObject(j);
					// Actions with an id update that action. Actions without one are created.
					actionID = perAction.has("id") ? perAction.getLong("id") : null;
					saveServiceActionDetails(perAction, serviceID, actionID);
				}
				String actionServiceName = getServicName(serviceID);
				// For Site24x7, saving actions also records an edit history entry.
				if ("Site24x7 Integration".equals(actionServiceName)) {
					addHistory("edit", actionServiceName, serviceID); // NO I18N
				}
			}
		}
		return serviceID;
	}

	/**
	 * Returns "" on any failure, including no matching action.
	 */
	public String getActionName(Long actionID) {
		String actionName = "";
		try {
			Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, 0);
			actionName = DBUtilities.getInstance().getResultObject("ServiceAction", crit, "ACTIONNAME").toString();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return actionName;
	}

	public JSONObject getServiceSpecificFields(Long serviceId, String mode) throws Exception{
		JSONObject field_labels = new JSONObject();
		JSONObject field_values = new JSONObject();
		JSONObject servicePlaceHolderValues = new JSONObject();
		JSONObject servicePlaceHolderLabels = new JSONObject();
		SelectQueryImpl sq1 = new SelectQueryImpl(new Table("Services"));
		String[] joinCol1 = {"SERVICEID"};
		String[] joinCol2 = {"SERVICEID"};
		Join join1 = new Join("Services", "ServiceAction", joinCol1, joinCol2, 2);
		sq1.addJoin(join1);
		Criteria allActionsForThisService = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceId, 0);
		sq1.addSelectColumn(Column.getColumn("Services", "*"));
		sq1.addSelectColumn(Column.getColumn("ServiceAction", "*"));
		String[] joinCol3 = {"SERVICEACTIONID"};
		String[] joinCol4 = {"SERVICEACTIONID"};
		Join join2 = new Join("ServiceAction", "ServiceActionFields", joinCol3, joinCol4, 2);
		new Join("ServiceAction", "ServiceActionFields", joinCol3, joinCol4, 2);
		sq1.addJoin(join2);
		// Only response fields are collected.
		Criteria responseFields = new Criteria(Column.getColumn("ServiceActionFields", "ISRESPONSEFIELD"), true, 0);
		sq1.setCriteria(allActionsForThisService.and(responseFields));
		sq1.addSelectColumn(Column.getColumn("ServiceActionFields", "*"));
		String[] joinCol5 = {"SERVICEACTIONFIELDID"};
		String[] joinCol6 = {"SERVICEACTIONFIELDID"};
		Join join4 = new Join("ServiceActionFields", "ServiceActionFieldsData", joinCol5, joinCol6, 2);
		sq1.addJoin(join4);
		sq1.addSelectColumn(Column.getColumn("ServiceActionFields", "*"));
		sq1.addSelectColumn(Column.getColumn("ServiceActionFieldsData", "*"));
		DataObject dobj = DataAccessUtil.getInstance().get(sq1);
		Iterator iterator = dobj.getRows("ServiceActionFields");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			field_labels.put(row.get("SERVICEACTIONFIELDID").toString(),getActionName((Long) row.get("SERVICEACTIONID")) + "." + row.get("FIELDLABEL").toString());
		}
		iterator = dobj.getRows("ServiceActionFieldsData");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			field_values.put(row.get("SERVICEACTIONFIELDID").toString(),row.get("VALUE"));
		}
		iterator = field_labels.keys();
		while(iterator.hasNext()) {
			String key = iterator.next().toString();
			// Keys are "ActionName.FieldLabel" with spaces turned into underscores. For example,
			// "Create Ticket" and "Ticket Id" give "Create_Ticket.Ticket_Id".
			servicePlaceHolderValues.put(field_labels.getString(key).replaceAll(" ","_"),field_values.getString(key));
			servicePlaceHolderLabels.put(field_labels.getString(key).replaceAll(" ","_"),field_labels.getString(key).replaceAll("\0","_"));
		}
	    logger.log(Level.FINE, "Printing the servicePlaceHolderLabels {0}", new Object[]{servicePlaceHolderLabels});
		if(mode.equalsIgnoreCase("labels"))
		{
			return servicePlaceHolderLabels;
		}
		else if(mode.equalsIgnoreCase("values"))
		{
			return servicePlaceHolderValues;
		}
		// Any mode other than labels or values yields null.
		return null;
	}

	/**
	 * Input variables that already exist are sent with their id to update them. New names are sent
	 * without an id.
	 */
	public void updateVariables(JSONObject variables, Long serviceId, HashSet<String> enc_vars) throws Exception{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		JSONObject app_variables = getIntegrationVariables(serviceId);
		boolean ValidationNeed=true;
		Iterator<String> keys = variables.keys();
		JSONArray inputJSON=new JSONArray();
		while (keys.hasNext()){
			String key=keys.next();
			if(app_variables.has(key)){
				// Matching entries are removed from enc_vars, so the caller's set loses every key
				// it flagged here.
				inputJSON.put(new JSONObject().put("name",key).put("value",variables.get(key)).put("id",app_variables.getJSONObject(key).getLong("id")).put("is_encrypted",enc_vars !=null && enc_vars.remove(key)));
				app_variables.remove(key);
			}else{
				inputJSON.put(new JSONObject().put("name",key).put("value",variables.get(key)).put("is_encrypted",enc_vars !=null && enc_vars.remove(key)));
			}
		}
		// Existing variables missing from the input are sent with only id and name.
		keys=app_variables.keys();
		while (keys.hasNext()){
			String key=keys.next();
			inputJSON.put(new JSONObject().put("id",app_variables.getJSONObject(key).getLong("id")).put("name",key));
		}
		// Without a user in context the update API is called with validation turned off.
		if(userId == null){
			ValidationNeed = false;
		}
		SDPAPIUtil.invokeUpdateAPI("integration",serviceId,null,new JSONObject().put("variables",inputJSON),null,false,false,false,false,null,true,ValidationNeed);
	}

	public String replacedString(String placeHolderString, JSONObject placeHolderValues, String module) {
		return replacedString(placeHolderString, placeHolderValues, module, null);
	}

	public String replacedString(String placeHolderString, JSONObject placeHolderValues, String module, Long serviceID) {
		return replacedString(placeHolderString, placeHolderValues, module, serviceID, true);
	}

	public JSONObject replacedString(JSONObject placeHolderString, JSONObject placeHolderValues, String module, Long serviceID) {
		// Null or empty input is returned as is. Otherwise the replaced text must parse back as a
		// JSON object, or the JSONException from the constructor propagates.
		if(placeHolderString == null || placeHolderString.isEmpty()){
			return placeHolderString;
		}
		String convertedString = replacedString(placeHolderString.toString(), placeHolderValues, module, serviceID, true);
		return new JSONObject(convertedString);
	}

	public String replacedString(String placeHolderString, JSONObject placeValues, String module, Long serviceID, boolean defaultToEmpty) {//No I18N
		// Works on a copy, so template variables merged in below never reach the caller's object.
		JSONObject placeHolderValues = placeValues == null ? new JSONObject() :  new JSONObject(placeValues.toMap());
		try {
			if(serviceID != null) {
				JSONObject variables = getTemplateVariables(serviceID, module);
				variables.keys().forEachRemaining(key -> {
					// Caller-supplied values win over template variables with the same key.
					if (placeHolderValues.has(key)) {
						return;
					}
					placeHolderValues.put(key, variables.get(key));
				});
			}
			placeHolderString =  GlobalVariablesUtil.replace(placeHolderString, true, false);//No I18N
		}catch(Exception e){
			e.printStackTrace();
		}
		try {
			Iterator<String> itr = placeHolderValues.keys();
			while(itr.hasNext()){
				String key = itr.next();
				Object value = placeHolderValues.get(key);
				String valueString = value.toString();
				boolean isJsonString = JSONUtil.isJSONObjectString(valueString) || JSONUtil.isJSONArrayString(valueString);
				// JSONObject and JSONArray values are Java-escaped so their quotes survive inside
				// a JSON string literal.
				if(value instanceof JSONObject || value instanceof JSONArray) {
					valueString = StringEscapeUtils.escapeJava(valueString);
				}
				// With a service, a JSONObject entry that holds "value" is replaced by that inner
				// string, not by the escaped object.
				if (serviceID != null && value instanceof JSONObject && ((JSONObject)value).has("value")) {
					valueString = ((JSONObject)value).getString("value");
					// quoteReplacement keeps "$" and "\" in values literal instead of being read
					// as group references.
					placeHolderString = placeHolderString.replaceAll("\\$\\{\\{" + key + "}\\}", Matcher.quoteReplacement(valueString));
				}
				if(isJsonString){
					// A value that is JSON text replaces the quoted placeholder including its
					// quotes, so it lands as raw JSON. For example, "{\"a\":\"${{x}}\"}" with x =
					// "[1,2]" becomes {"a":[1,2]}. This must run before the bare replacement
					// below, or the quotes would stay.
					placeHolderString = placeHolderString.replaceAll("\"\\$\\{\\{"+key+"\\}\\}\"",Matcher.quoteReplacement(valueString));
				}
				placeHolderString = placeHolderString.replaceAll("\\$\\{\\{"+key+"}\\}",Matcher.quoteReplacement(valueString));
				if(module != null) {
					String moduleKey = module+"."+key;
					if (placeHolderString.contains("${{" + moduleKey + "}}")) {
						placeHolderString = placeHolderString.replace(isJsonString ? "\"${{"+moduleKey+"}}\"" : "${{"+moduleKey+"}}",valueString);
					}

					// A quoted ${{module}} placeholder is replaced by the whole value map,
					// escaped.
					if(placeHolderString.contains("${{"+module+"}}")){
						placeHolderString = placeHolderString.replace("\"${{"+module+"}}\"",StringEscapeUtils.escapeJava(placeHolderValues.toString()));
					}

					// The single-brace ${module} form is also accepted and gets the same escaped
					// map.
					if(placeHolderString.contains("${"+module+"}")){
						placeHolderString = placeHolderString.replace("${"+module+"}",StringEscapeUtils.escapeJava(placeHolderValues.toString()));
					}
				}
			}
			if(defaultToEmpty){
				// The lazy match removes each leftover ${{...}} on its own, so unknown
				// placeholders become empty and the text between two of them is kept.
				placeHolderString = placeHolderString.replaceAll("\\$\\{\\{.*?\\}\\}","");
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
		return placeHolderString;
	}

	/**
	 * Lookup errors are logged and yield an empty object.
	 */
	public JSONObject getIntegrationVariables(String serviceName){
		JSONObject vars = new JSONObject();
		try{
			vars =getIntegrationVariables(getServiceID(serviceName));
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Error occurred while retrieving variables for Service {0}", new Object[]{serviceName, e.getMessage()});
		}
		return vars;
	}

	/**
	 * Returns an empty object when the service has no variables or the name is absent.
	 */
	public JSONObject getIntegrationVariable(String variableName, String serviceName) {
		JSONObject variableValue = new JSONObject();
		JSONObject variables = getIntegrationVariables(serviceName);
		if (variables.isEmpty()) {
			return variables;
		}
		if (variables.has(variableName)) {
			variableValue = variables.getJSONObject(variableName);
		}
		return variableValue;
	}

	/**
	 * Returns a copy re-parsed from text, so callers can change it without touching the shared
	 * variable map. It returns an empty object when there are no integration variables or none for
	 * this service.
	 */
	public JSONObject getIntegrationVariables(Long serviceID) {
		JSONObject vars = new JSONObject();
		try{
			vars = GlobalVariablesUtil.getGVJoinJSON();
			if(!vars.has("integration")) { //No I18N
				return new JSONObject();
			}
			vars = vars.getJSONObject("integration"); //No I18N
			if(vars.has(serviceID.toString())) {
				vars = new JSONObject(vars.getJSONObject(serviceID.toString()).toString());
			} else {
				vars = new JSONObject();
			}
		}catch(Exception e){
		}
		return vars;
	}

	/**
	 * module and moduleID are optional. The other keys are required, or getString and getLong
	 * throw.
	 */
	public void addServiceIntegrationAuditDetails(JSONObject actionDetails) throws Exception {
		DataObject dObj =ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("ServiceIntegAudit");
		if (actionDetails.has("module")) {
			row.set("MODULE",actionDetails.getString("module"));
		}
		if (actionDetails.has("moduleID")) {
			row.set("MODULEID",actionDetails.getLong("moduleID"));
		}
		row.set("SERVICEACTIONID",actionDetails.getLong("serviceActionId"));
		row.set("USERID",actionDetails.getLong("userId"));
		row.set("TIMESTAMP",actionDetails.getLong("timeStamp"));
		row.set("REQUESTDATA",actionDetails.getString("requestData"));
		row.set("RESPONSEDATA",actionDetails.getString("responseData"));
		dObj.addRow(row);
		ResourcesUtil.getInstance().add(dObj);
	}

	public JSONObject getServiceAction(Long actionID) throws Exception{
		JSONObject list_info = new JSONObject();
		JSONObject search_value = new JSONObject().put("field","id").put("condition","=").put("values",actionID).put("logical_operator","AND");
		// Only an active action matches. Returns null when none is found.
		JSONObject search_enabled = new JSONObject().put("field","is_active").put("condition","=").put("values","true").put("logical_operator","AND");
		list_info.put("search_criteria",new JSONArray().put(search_value).put(search_enabled));
		JSONArray response = SDPAPIUtil.getJSONArrayForEntity("app_service_action",list_info,null,true,false);
		if(response.length() == 0) {
			return null;
		}
		return response.getJSONObject(0);
	}

    public JSONObject executeServiceAction(JSONObject metadata) throws Exception {

        // get the service and action details.
        Long actionID = metadata.getLong("actionID");
        JSONObject webhook_data = getServiceAction(actionID);

        JSONObject resultJson = new JSONObject();

        if (webhook_data == null) {
            resultJson.put("response", new JSONObject().put("message", bnd.getString("sdp.admin.scriptaction.failure")));
            return resultJson;
        }

        JSONObject fieldValues = metadata.getJSONObject("fieldValues");

        String module = webhook_data.optString("module");


        if (!module.isEmpty() && !module.equalsIgnoreCase(metadata.getString("module"))) {
            resultJson.put("response", new JSONObject().put("message", bnd.getString("sdp.admin.scriptaction.failure")));
            return resultJson;
        }
        fieldValues.put("module", module);

        JSONObject pre_payload = null;

        try {
            // LOGIC FOR PRE_DELUGE
            if (webhook_data.optJSONObject("pre_deluge") != null) {
                Long customFunctionID = webhook_data.getJSONObject("pre_deluge").getLong("id");
                pre_payload = CustomFunctionUtil.executeScript(customFunctionID, new JSONObject().put("metadata",new JSONObject().put("fieldValues",metadata.getJSONObject("fieldValues")).toString()));
                resultJson.put("pre_deluge", pre_payload);

                if ("success".equals(pre_payload.getString("result"))
                        && pre_payload.has("output")) {
                    if (pre_payload.getJSONObject("output").optJSONObject("fieldValues") != null) {
                        metadata.put("fieldValues", pre_payload.getJSONObject("output").getJSONObject("fieldValues"));
                    }
                    if (pre_payload.getJSONObject("output").optBoolean("skipWebhook", false)) {
                        return new JSONObject().put("pre_deulge", pre_payload);
                    }
                }
            }

            resultJson.put("response",executeAction(actionID, metadata.getJSONObject("fieldValues"), module, null, MDHThreadLocal.getUserId()));

            if (webhook_data.optJSONObject("post_deluge") != null) {
                Long customFunctionID = webhook_data.getJSONObject("post_deluge").getLong("id");

                JSONObject post_deluge = new JSONObject().put("metadata",new JSONObject().put("response",resultJson.get("response")).put("fieldValues",metadata.getJSONObject("fieldValues")).toString());

                post_deluge = CustomFunctionUtil.executeScript(customFunctionID, post_deluge);

                resultJson.put("post_deluge", post_deluge);

                if ("success".equals(post_deluge.getString("result"))
                        && post_deluge.has("output") && post_deluge.getJSONObject("output").has("message")) {
                    resultJson.getJSONObject("response").put("message", post_deluge.getJSONObject("output").getString("message"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultJson.put("response", new JSONObject().put("message", bnd.getString("sdp.admin.scriptaction.failure")));
            return resultJson;
        } finally {
            /**
             * handling error cases for frontend
             */

            if (resultJson.has("response") && !resultJson.getJSONObject("response").has("message")) {
                resultJson.getJSONObject("response").put("message", bnd.getString("sdp.admin.scriptaction.success"));
            }

            if (resultJson.has("response") && "InternalServerErrorInSDP".equals(resultJson.getJSONObject("response").optString("message"))) {
                resultJson.getJSONObject("response").put("message", bnd.getString("sdp.admin.scriptaction.failure"));
            }

            if (resultJson.has("response") && resultJson.getJSONObject("response").optLong("code") >= 400) {
                resultJson.getJSONObject("response").put("message", bnd.getString("sdp.admin.scriptaction.failure"));
            }
        }

        return resultJson;
    }

    public void updateTicketProperties(JSONObject fieldValues, JSONObject ticketProperties, String prefix) {
        if (fieldValues != null && !fieldValues.isEmpty()) {
            Iterator<String> itr = fieldValues.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                String fullKey = (prefix.isEmpty() ? "" : prefix + ".") + key;

                // if the value is a JSONObject that need to be stored/replace as text.
                if (fieldValues.get(key) instanceof JSONObject) {
                    if (key.startsWith("udf_pick_") || key.startsWith("udf_multiselect_")) {
                        JSONObject udfField = fieldValues.getJSONObject(key);
                        String nameValue = udfField.optString("name", null);
                        ticketProperties.put(fullKey, nameValue);
                    } else {
                        ticketProperties.put(fullKey, fieldValues.get(key).toString());
                        updateTicketProperties(fieldValues.getJSONObject(key), ticketProperties, fullKey);
                    }
				}
                // if the value is a JSONArray that need to be stored/replace as text.
                else if (fieldValues.get(key) instanceof JSONArray) {
                    JSONArray jsonArray = fieldValues.getJSONArray(key);
                    JSONArray updatedArray = new JSONArray();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Object arrayElement = jsonArray.get(i);
                        if (arrayElement instanceof JSONObject) {
                            JSONObject jsonObject = (JSONObject) arrayElement;
                            if (jsonObject.has("name")) {
                                updatedArray.put(jsonObject.getString("name"));
                            } else {
                                updatedArray.put(jsonObject);
                            }
                        } else {
                            updatedArray.put(arrayElement.toString());
                        }
                    }
                    ticketProperties.put(fullKey, updatedArray.toString());
                }
                // any other value is stored as text.
                else {
                    ticketProperties.put(fullKey, fieldValues.get(key).toString());
                }
            }
        }
    }

    private void payloadHandling(JSONObject request_payload, HashMap connectionDetails) throws Exception {

        String type = request_payload.has("type") ? request_payload.get("type").toString() : "";
        String postData = request_payload.has("data") ? request_payload.get("data").toString() : "";

        if (type.equals("raw_json")) {
            connectionDetails.put("Content-Type", "application/json;charset=UTF-8");
        }
        // pass the payload data as "content"
        connectionDetails.put("content", postData);
        Iterator<String> urlParamItr = null;

        // URI ENCODING FOR SPECIAL CHARS.
        if (type.equals("form_encode")) {
            String content = "";
            urlParamItr = request_payload.getJSONObject("data").keys();
            while (urlParamItr.hasNext()) {
                String key = urlParamItr.next();
                String value = request_payload.getJSONObject("data").get(key).toString();
                content += ("&" + key + "=" + URLEncoder.encode(value, "UTF-8"));
            }
            connectionDetails.put("content", content);
        }
    }

    public JSONObject executeAction(Long actionID, JSONObject fieldValues, String module, Long moduleID, Long userID)
            throws Exception {
        return executeAction(actionID, fieldValues, module, moduleID, userID, null);
    }

    private JSONObject replacedJSONObject(JSONObject jsonObject, String key, JSONObject ticketProperties, String module,
                                          Long serviceID) {
        JSONObject currentJSONObject = jsonObject.optJSONObject(key, new JSONObject());
        return replacedString(currentJSONObject, ticketProperties, module, serviceID);
    }

    public void ProcessPayloadChanges(JSONObject apiConfig, JSONObject payload) {
        // payload has no changes.
        if (payload == null) {
            return;
        }

        JSONObject requestParam = apiConfig.optJSONObject("request_params");
        String url = requestParam.getString("url");

        // validate non-empty of main api request params
        if (!requestParam.isEmpty()) {
            if (payload.has("request_params") && payload.getJSONObject("request_params").has("http_method")) {
                String requestType = payload.getJSONObject("request_params").getString("http_method");
                requestParam.put("http_method", requestType);
            }
            if (payload.has("request_params") && payload.getJSONObject("request_params").has("url")) {
                url = payload.getJSONObject("request_params").getString("url");
                requestParam.put("url", url);
            }
        }

        // validate for changes in request_configs
        if (payload.has("request_configs")) {
            JSONObject payloadConfig = payload.getJSONObject("request_configs");
            // validate URL
            if (payloadConfig.has("url")) {
                url = replaceTemplateFields(url, payloadConfig.getJSONObject("url"));
                requestParam.put("url", url);
            }
        }
    }

    public JSONObject executeAction(Long actionID, JSONObject fieldValues, String module, Long moduleID, Long userID, JSONObject payload)
            throws Exception {
        // Log the initiation of the action execution
        logger.log(Level.FINE, "Executing action with ID {0}", new Object[]{actionID});

        JSONObject resultJson = new JSONObject();
        // Fetch the full action details (including API configuration)
        JSONObject actionDetails = new JSONObject(getFullActionDetails(actionID).toMap());
        Long serviceID = getServiceID(actionID);
        String serviceName = getIntegrationServiceName(serviceID);

        JSONObject apiConfig = actionDetails.getJSONObject("request_configs");
        ProcessPayloadChanges(apiConfig, payload);

        // Initialize variables for URL, HTTP method, and content
        String url, requestType;
        String requestDetails = null;
        JSONObject ticketProperties = new JSONObject();
        boolean isWebhook = serviceName.equals("webhooks");
        try {
            if (moduleID != null) {
                JSONObject serviceSpecificFields = getServiceSpecificFields(serviceID, "values");
                Iterator<String> iterator = serviceSpecificFields.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = serviceSpecificFields.getString(key);
                    ticketProperties.put(key.replace(key, "Service." + key), value);
                }
            }
            // Update ticket properties with the input fieldValues
            updateTicketProperties(fieldValues, ticketProperties, "");

            Map<String, JSONObject> jsonObjects = Stream.of("url_params", "auth_details", "request_headers", "request_params")
                    .collect(Collectors.toMap(key -> key, key -> replacedJSONObject(apiConfig, key, ticketProperties, module, serviceID)));

            // Extract the necessary configurations
            JSONObject request_params = jsonObjects.get("request_params");
            url = request_params.getString("url");
            JSONObject url_params = jsonObjects.get("url_params");
            JSONObject auth_details = jsonObjects.get("auth_details");
            JSONObject request_headers = jsonObjects.get("request_headers");

            // Process the URL if not a webhook
            if (!isWebhook) {
                url = replacedString(url, ticketProperties, module, serviceID);
            }
            requestType = request_params.has("http_method") ? request_params.getString("http_method") : "GET";

            // Build the URL query parameters.
            Iterator<String> urlParamItr = url_params.keys();
            int i = 0;
            String key, value;
            String urlPrams = "";
            while (urlParamItr.hasNext()) {
                key = urlParamItr.next();
                value = url_params.getString(key);
                if (i == 0) {
                    urlPrams += ("?" + key + "=" + URLEncoder.encode(value, "UTF-8"));
                } else {
                    urlPrams += ("&" + key + "=" + URLEncoder.encode(value, "UTF-8"));
                }
                i++;
            }

            HashMap connectionDetails = new HashMap();
            connectionDetails.put("url", url);
            connectionDetails.put("requestType", requestType);
            connectionDetails.put("headers", request_headers);

            // decide whether the connection needs HTTPS
            boolean isHttps = false;
            if (url.toLowerCase().startsWith("https:")) {
                isHttps = true;
            }

            if (requestType.equalsIgnoreCase("post") || requestType.equalsIgnoreCase("put") || requestType.equalsIgnoreCase("patch")) {
                if (payload != null && payload.has("content")) {
                    JSONObject curr_payload = apiConfig.optJSONObject("request_payload", new JSONObject());
                    if (!curr_payload.isEmpty()) {
                        curr_payload.put("data", payload.get("content"));
                    } else {
                        apiConfig.put("request_payload", new JSONObject().put("data", payload.get("content")));
                    }
                }

                JSONObject request_payload = replacedJSONObject(apiConfig, "request_payload", ticketProperties, module, serviceID);

                if (!request_payload.isEmpty()) {
                    payloadHandling(request_payload, connectionDetails);
                }
                if (isWebhook || "Send_SMS_API".equals(module)) {
                    url = url + urlPrams; // append the query parameters to the URL
                } else {
                    connectionDetails.put("service", serviceName);
                    // to handle non-webhook cases with content payload
                    if (!url_params.isEmpty()) {
                        //handling for using content and url params
                        String content = "";
                        if (connectionDetails.containsKey("content")) {
                            content = connectionDetails.get("content") != null ? connectionDetails.get("content").toString() : "";
                        }

                        if (content.isEmpty() || content.equals("{}")) {
                            urlPrams = "";

                            urlParamItr = url_params.keys();
                            while (urlParamItr.hasNext()) {
                                key = urlParamItr.next().toString();
                                value = url_params.getString(key);
                                urlPrams += key + "=" + value + "&";
                            }
                            urlPrams = urlPrams.substring(0, urlPrams.length() - 1);
                            connectionDetails.put("content", urlPrams);
                        }

                        if (request_headers.has("contentType")) {
                            connectionDetails.put("Content-Type", request_headers.getString("contentType"));
                        }
                    } else if (serviceName.equals("whatsapp")) {
                        connectionDetails.put("Content-Type", "application/json;charset=UTF-8");
                    }
                }
                if (fieldValues != null && fieldValues.optBoolean("is_override", false)) {
                    connectionDetails.put("content", fieldValues.toString());
                    connectionDetails.put("Content-Type", "application/json;charset=UTF-8");
                }
            }

            String sms[] = {"Clickatell", "BulkSMS", "Custom", "Clickatell_Platform"};
            if ((isWebhook || Arrays.asList(sms).contains(serviceName)) && !urlPrams.isEmpty() && !url.contains("?")) {
                url += urlPrams; // append the query parameters to the URL
            }

            connectionDetails.put("url", url);
            requestDetails = connectionDetails.toString();

            // Authorization based on auth type
            String authMechanism = auth_details.getString("auth_mechanism");
            if (authMechanism.equalsIgnoreCase("Basic")) {
                String userName = auth_details.getString("username");
                String passWord = auth_details.getString("password");
                String userpassword = userName + ":" + passWord;
                String encodedAuthorization = Base64.getEncoder().encodeToString(userpassword.getBytes());
                String authorizationData = "Basic " + encodedAuthorization;
                connectionDetails.put("authorization", authorizationData);
            } else if (authMechanism.equalsIgnoreCase("Zoho-oauthtoken")) {
                String accessToken = auth_details.getString("accessToken");
                String authorizationData = "Zoho-oauthtoken " + accessToken;
                connectionDetails.put("authorization", authorizationData);
            } else if (!authMechanism.equalsIgnoreCase("connection")) {
                logger.log(Level.FINE, "Auth mechanism other than 'Basic', 'Connection' and 'Zoho-oauthtoken' yet to be handled");
            }

            if (url.startsWith("/")) {
                logger.log(Level.FINE, "url.startsWith('/') yet to be handled");
                throw new Exception("url.startsWith('/') yet to be handled");
            }

            boolean isPatch = "PATCH".equalsIgnoreCase((String) connectionDetails.get("requestType"));
            try {
                if (authMechanism.equalsIgnoreCase("connection")) {
                    Map<String, Object> response = new HashMap<>();
                    try {
                        String type = apiConfig.optJSONObject("request_payload", new JSONObject())
                                .optString("type", "raw_json");
                        switch (type) {
                            case "raw_json":
                            case "raw":
                                ((JSONObject) connectionDetails
                                        .get("headers"))
                                        .put("Content-Type", "application/json");
                                break;
                            case "form_encode":
                                ((JSONObject) connectionDetails
                                        .get("headers"))
                                        .put("Content-Type", "application/x-www-form-urlencoded");
                                break;
                        }
                        Map<String, String> headers = ((JSONObject) connectionDetails.get("headers")).toMap().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> String.valueOf(e.getValue())));
                        Long connectionID = actionDetails.getLong("connectionID");
                        String linkname = ConnectionOnpremiseUtil.getConnectionLinkName(connectionID);
                        response = InvokeAction.executeInvokeURL(linkname, (String) connectionDetails.get("url"), (String) connectionDetails.get("requestType"), headers, new HashMap<>(), (String) connectionDetails.get("content"), false, false, null);
                        resultJson.put("data", response.get("responseText"));
                        resultJson.put("code", response.get("responseCode"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        String msg = e.getMessage();
                        resultJson.put("message", msg);
                        resultJson.put("data", new JSONObject().put("message", msg));
                        resultJson.put("error", e.getMessage());
                        resultJson.put("code", 214);
                    }
                } else if (isPatch) {
                    CloseableHttpResponse httpResponse = CommonUtil.getInstance().getResponseAsHttpConnection(connectionDetails, isHttps);
                    try {
                        int responseCode = httpResponse.getStatusLine().getStatusCode();
                        String responseMessage = httpResponse.getStatusLine().getReasonPhrase();
                        HttpEntity entity = httpResponse.getEntity();
                        String responseData = EntityUtils.toString(entity);
                        Header contentEncoding = entity.getContentEncoding();
                        String encoding = contentEncoding != null ? contentEncoding.getValue() : null;
                        processResponseData(resultJson, responseData, responseCode, responseMessage, entity.getContentType(), encoding);
                        EntityUtils.consume(entity);
                    } finally {
                        httpResponse.close();
                    }
                } else {
                    HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails, isHttps);
                    try {
                        String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);
                        String responseMessage = connection.getResponseMessage();
                        int responseCode = connection.getResponseCode();
                        String contentEncodingType = connection.getContentEncoding();
                        String contentType = connection.getContentType();
                        processResponseData(resultJson, responseData, responseCode, responseMessage, new Header() {
                            @Override
                            public String getName() {
                                return "Content-Type";
                            }

                            @Override
                            public String getValue() {
                                return contentType;
                            }

                            @Override
                            public HeaderElement[] getElements() {
                                return new HeaderElement[0];
                            }
                        }, contentEncodingType);
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }

            if ((getActionName(actionID).equals("Get Available credits")
                    || getActionName(actionID).equals("send_sms"))
                    && getServiceDetails(getServiceID(actionID)).getString("name").equalsIgnoreCase("Site24x7")
                    && resultJson.getJSONObject("data").has("error_code")
                    && (resultJson.getJSONObject("data").getInt("error_code") == 1120
                    || resultJson.getJSONObject("data").getInt("error_code") == 1102)) {
                JSONObject responseJSON = executeAction(getActionID("getAccessToken", getServiceID(actionID)), null, null,
                        null, userID);
                if (responseJSON.has("data") && responseJSON.getJSONObject("data").has("access_token")) {
                    String accessToken = responseJSON.getJSONObject("data").getString("access_token");
                    Long getCreditID = getActionID("Get Available credits", serviceID);
                    JSONObject getCredit = actionDetails.getJSONObject("request_configs");
                    JSONObject authDetails = getCredit.getJSONObject("auth_details");
                    authDetails.put("accessToken", accessToken);
                    getCredit.put("auth_details", authDetails);
                    getCredit.put("encrypt_me", new JSONArray().put("auth_details.accessToken"));
                    getCredit.remove("url_params");
                    getCredit.remove("request_params");
                    getCredit.remove("request_headers");
                    getCredit.remove("response_format");
                    getCredit.remove("request_payload");
                    saveServiceActionReqConfigDetails(getCreditID, getCredit);
                    Long sendSMSID = getActionID("send_sms", serviceID);
                    JSONObject sendSMS = actionDetails.getJSONObject("request_configs");
                    sendSMS.put("auth_details", authDetails);
                    sendSMS.put("encrypt_me", new JSONArray().put("auth_details.accessToken"));
                    sendSMS.remove("url_params");
                    sendSMS.remove("request_params");
                    sendSMS.remove("request_headers");
                    sendSMS.remove("response_format");
                    sendSMS.remove("request_payload");
                    saveServiceActionReqConfigDetails(sendSMSID, sendSMS);
                    resultJson = executeAction(actionID, fieldValues, module, moduleID, userID);
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while executing action with ID [{0}] : {1}",
                    new Object[]{actionID, e.getMessage()});
            resultJson.put("message", "InternalServerErrorInSDP");
            e.printStackTrace();
        }

        JSONObject userAudit = new JSONObject();
        userAudit.put("action","execute");
        userAudit.put("module","app_service_action");
        userAudit.put("module_id",actionID);
        userAudit.put("userId",userID);

        try {
            UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while adding user audit logs from action Execution : {0}",e.getMessage());
        }

        return resultJson;
    }

    /**
     * Reads integration services and their actions from the Services and ServiceAction tables into
     * JSON, and deletes services, actions and field data.
     */

    /**
     * Returns the SERVICEID of every Services row, or an empty list when there are none.
     */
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

    /**
     * Fetch service details for a service with a given name
     *
     * @param serviceName : Name of the service
     * @return : JSONObject containing details of the service
     */
    public JSONObject getServiceDetails(String serviceName) throws Exception {
        // The name is first resolved to an ID through getServiceID.
        return getServiceDetails(getServiceID(serviceName));
    }

    /**
     * Fetch service details for a service with a given service ID
     *
     * @param serviceID : serviceID of the service
     * @return : JSONObject containing details of the service
     */
    public JSONObject getServiceDetails(Long serviceID) throws Exception {
        // Returns an empty object when no row matches, and only the first matching row is used.
        // Query errors are logged and rethrown.
        JSONObject serviceDetails = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL);
            DataObject dObj = DBUtilities.getInstance().getRows("Services", crit);
            if (dObj.containsTable("Services")) {
                Row row = dObj.getRow("Services");
                serviceDetails.put("id", row.get("SERVICEID"));
                serviceDetails.put("name", row.get("SERVICENAME"));
                serviceDetails.put("description", row.get("DESCRIPTION"));
                serviceDetails.put("isEnabled", row.get("ISENABLED"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching details for service with ID [{0}] : {1}",
                    new Object[]{serviceID, e.getMessage()});
            e.printStackTrace();
            throw e;
        }
        return serviceDetails;
    }

    /**
     * Fetch all actions inside a service for a service with a given serviceID
     *
     * @param serviceID : serviceID of the service
     * @return : ArrayList of serviceActionIDs
     */
    public ArrayList getAllActionIDsInAService(Long serviceID) throws Exception {

        ArrayList allActionIDs = new ArrayList();

        SelectQueryImpl sq = new SelectQueryImpl(new Table("Services"));
        String[] joinCol1 = {"SERVICEID"};
        String[] joinCol2 = {"SERVICEID"};
        Join join1 = new Join("Services", "ServiceAction", joinCol1, joinCol2, 2);
        sq.addJoin(join1);

        Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL);
        sq.setCriteria(crit);

        sq.addSelectColumn(Column.getColumn("ServiceAction", "SERVICEACTIONID"));
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        Iterator iter = dObj.getRows("ServiceAction");
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            // Values are stored as Long because getFullServiceData casts each element back to
            // Long.
            allActionIDs.add((Long) row.get("SERVICEACTIONID"));
        }
        return allActionIDs;
    }

    /**
     * Get action details for the given action ID
     *
     * @param actionID - Action ID
     * @return action details
     */
    public JSONObject getFullActionDetails(Long actionID) throws Exception {
        // Scans every integration and every action in it. The first action with a matching id
        // wins, and null is returned when none matches.
        JSONArray integration_details = this.getIntegrationServicesDetails();
        int integrationDetailsLength = integration_details.length();
        for (int i = 0; i < integrationDetailsLength; i++) {
            JSONObject integration = integration_details.getJSONObject(i);
            // An integration without "actions" is treated as having none and is only logged.
            JSONArray actions = integration.optJSONArray("actions", new JSONArray());
            if (!actions.isEmpty()) {
                int actionsLength = actions.length();

                for (int j = 0; j < actionsLength; j++) {

                    // getLong returns a primitive, so actionID is unboxed here; a null actionID
                    // throws NullPointerException.
                    if (actions.getJSONObject(j).getLong("id") == actionID) {
                        return actions.getJSONObject(j);

                    }
                }
            }

            else {
                logger.log(Level.INFO, "actions not available for the service");
            }
        }

        return null;
    }

    /**
     * Matches service and action names case-insensitively. If a matching service lacks the action,
     * later services with the same name are still searched. Returns {"service": ..., "action":
     * ...}, or null when nothing matches.
     */
    public JSONObject getActionFromIntegrationServicesDetails(String serviceName, String actionName) throws Exception {
        JSONArray integrationDetails = getIntegrationServicesDetails();

        int integrationDetailsLength = integrationDetails.length();
        for (int i = 0; i < integrationDetailsLength; i++) {

            JSONObject integration = integrationDetails.getJSONObject(i);

            String intName = integration.getString("name");

            if (intName.equalsIgnoreCase(serviceName)) {

                // Unlike getFullActionDetails, this uses getJSONArray, which throws when a
                // matching integration has no "actions" key.
                JSONArray actions = integration.getJSONArray("actions");

                int actionsLength = actions.length();
                for (int j = 0; j < actionsLength; j++) {
                    if (actions.getJSONObject(j).getString("name").equalsIgnoreCase(actionName))
                        return new JSONObject().put("service", integration).put("action", actions.getJSONObject(j));
                }
            }
        }
        return null;
    }

    private Object getJSONForServiceActionReqConfig(Iterator itr) throws Exception {
        return getJSONForServiceActionReqConfig(itr, false);
    }

    /**
     * Builds a PARAM_KEY to PARAM_VALUE map from the given rows. Encrypted rows are decrypted
     * unless removeEncryptedValues is set, in which case they are dropped entirely rather than
     * kept in encrypted form. When two rows share a PARAM_KEY, the later row overwrites the
     * earlier one.
     */
    private Object getJSONForServiceActionReqConfig(Iterator itr, boolean removeEncryptedValues) throws Exception {
        JSONObject jsonObject = new JSONObject();
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            // IS_ENCRYPTED is unboxed in the test below, so every row must carry a non-null value
            // or a NullPointerException is thrown.
            Boolean isEncrypted = (Boolean) row.get("IS_ENCRYPTED");
            String paramValue = (String) row.get("PARAM_VALUE");
            if (isEncrypted && !removeEncryptedValues) {
                paramValue = getDecryptedValue(paramValue);
                jsonObject.put((String) row.get("PARAM_KEY"), paramValue);
            } else {
                if (!isEncrypted) {
                    jsonObject.put((String) row.get("PARAM_KEY"), paramValue);
                }
            }
        }
        // An empty result becomes JSONObject.NULL, so the key serializes as null rather than {}.
        if (jsonObject.length() == 0) {
            return JSONObject.NULL;
        }
        return jsonObject;
    }

    /**
     * Returns null on failure, which is logged and not thrown.
     */
    public String getServiceRequestData(Long actionID) {
        String data = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceRequestData", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            data = (String) DBUtilities.getInstance().getResultObject("ServiceRequestData", crit, "DATA");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching request data for action with ID [{0}] : {1}",
                    new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Returns an empty array when nothing matches or when the query fails; failures are only
     * logged.
     */
    public JSONArray getServiceActionFields(Long actionID, Boolean isResponseField) {
        JSONArray fieldDetails = new JSONArray();
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceActionFields", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ServiceActionFields", "ISRESPONSEFIELD"), isResponseField, QueryConstants.EQUAL));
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
            logger.log(Level.SEVERE, "Exception while fetching fields for action with ID [{0}], isResponseField - [{1}] : {2}",
                    new Object[]{actionID, isResponseField, e.getMessage()});
            e.printStackTrace();
        }
        return fieldDetails;
    }

    public JSONObject getServiceActionReqConfigDetails(Long actionID) {
        return getServiceActionReqConfigDetails(actionID, false);
    }

    /**
     * Reads every ServiceActionConfig row for the action once, then filters them in memory by
     * PARAM_TYPE for each section. Any failure is logged, not thrown, and the caller gets
     * outputJson with only the sections filled before the failure.
     */
    public JSONObject getServiceActionReqConfigDetails(Long actionID,
                                                       boolean removeEncryptedValues) {
        JSONObject outputJson = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceActionConfig", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            DataObject dObj = DBUtilities.getInstance().getRows("ServiceActionConfig", crit);

            Criteria urlParams = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "url_params", QueryConstants.EQUAL);
            Iterator itr1 = dObj.getRows("ServiceActionConfig", urlParams);
            outputJson.put("url_params", getJSONForServiceActionReqConfig(itr1, removeEncryptedValues));

            Criteria requestHeaders = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "request_headers", QueryConstants.EQUAL);
            Iterator itr2 = dObj.getRows("ServiceActionConfig", requestHeaders);
            outputJson.put("request_headers", getJSONForServiceActionReqConfig(itr2, removeEncryptedValues));

            Criteria requestParams = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "request_params", QueryConstants.EQUAL);
            Iterator itr3 = dObj.getRows("ServiceActionConfig", requestParams);
            outputJson.put("request_params", getJSONForServiceActionReqConfig(itr3, removeEncryptedValues));

            Criteria authDetailsCrit = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "auth_details", QueryConstants.EQUAL);
            Criteria authDetails_Encrypt = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "AuthDetails_Encrypt", QueryConstants.EQUAL);
            // Rows of both PARAM_TYPEs are merged into one auth_details object; on a key clash the
            // row iterated later wins.
            Criteria bindAll = authDetailsCrit.or(authDetails_Encrypt);
            Iterator itr4 = dObj.getRows("ServiceActionConfig", bindAll);
            outputJson.put("auth_details", getJSONForServiceActionReqConfig(itr4, removeEncryptedValues));

            Criteria response_format = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "response_format", QueryConstants.EQUAL);
            if (response_format != null) {
                Iterator itr5 = dObj.getRows("ServiceActionConfig", response_format);
                outputJson.put("response_format", getJSONForServiceActionReqConfig(itr5, removeEncryptedValues));
            }

            Criteria payloadParams = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "payload_params", QueryConstants.EQUAL);
            // Only the first payload_params row is used. Its PARAM_VALUE becomes "type", and the
            // body comes from ServiceRequestData.
            Row row = dObj.getRow("ServiceActionConfig", payloadParams);
            JSONObject request_payload = new JSONObject();
            if (row != null) {
                String serviceRequestData = getServiceRequestData(actionID);
                // A missing body is treated as an empty JSON object.
                if (serviceRequestData == null) {
                    serviceRequestData = "{}";
                }
                try {
                    request_payload.put("data", new JSONObject(serviceRequestData));
                } catch (Exception e) {
                    // Data that is not a JSON object is kept as a plain string
                    request_payload.put("data", serviceRequestData);
                }
                request_payload.put("type", row.get("PARAM_VALUE"));
                outputJson.put("request_payload", request_payload);
            } else {
                // The key is kept with a JSON null when there is no payload row, so the output
                // always has request_payload.
                outputJson.put("request_payload", JSONObject.NULL);
            }


            JSONArray reqFields = getServiceActionFields(actionID, false); //false for getting request fields
            if (reqFields.length() == 0) {
                outputJson.put("request_fields", JSONObject.NULL);
            } else {
                outputJson.put("request_fields", reqFields);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching request_configs for action with ID [{0}] : {1}",
                    new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
        return outputJson;

    }

    /**
     * If the lookup throws, the method returns "". Otherwise it returns whatever getResultObject
     * gives, which may be null and is turned into a JSON null by the caller.
     */
    public String getResponseScript(Long actionID) {
        String script = "";
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceResponseScript", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            script = (String) DBUtilities.getInstance().getResultObject("ServiceResponseScript", crit, "SCRIPT");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching response_script for action with ID [{0}] : {1}",
                    new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
        return script;
    }

    public JSONObject getServiceActionDetails(Long actionID) throws Exception {
        return getServiceActionDetails(actionID, false);
    }

    public JSONObject getServiceActionDetails(Long actionID,
                                              boolean removeEncryptedValues) throws Exception {
        logger.log(Level.FINE, "Fetch action with ID [{0}]", new Object[]{actionID});
        JSONObject actionDetails = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            DataObject dObj = DBUtilities.getInstance().getRows("ServiceAction", crit);
            Row row = dObj.getRow("ServiceAction");
            actionDetails.put("id", row.get("SERVICEACTIONID"));
            actionDetails.put("name", row.get("ACTIONNAME"));
            actionDetails.put("isEnabled", row.get("ISENABLED"));
            Object desc = row.get("DESCRIPTION");
            // An empty description is sent as a JSON null. Any other value, including null, is
            // passed through unchanged.
            desc = (desc != null && desc.toString().isEmpty()) ? JSONObject.NULL : desc;
            actionDetails.put("description", desc);
            // Errors in request config loading are swallowed inside that call, while errors in
            // this method are logged and rethrown.
            actionDetails.put("request_configs", getServiceActionReqConfigDetails(actionID, removeEncryptedValues));

            JSONObject response_configs = new JSONObject();
            // Boolean.TRUE selects response fields; request fields are read with false in
            // getServiceActionReqConfigDetails.
            JSONArray resFields = getServiceActionFields(actionID, Boolean.TRUE); //true for getting response fields
            if (resFields.length() == 0) {
                response_configs.put("response_fields", JSONObject.NULL);
            } else {
                response_configs.put("response_fields", resFields);
            }
            String script = this.getResponseScript(actionID);
            response_configs.put("response_script", (script == null) ? JSONObject.NULL : script);
            actionDetails.put("response_configs", response_configs);
            actionDetails.put("connectionID", row.get("CONNECTIONID"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching action with ID [{0}] : {1}",
                    new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
            throw e;
        }
        return actionDetails;
    }

    public JSONObject getFullServiceData(Long serviceID) throws Exception {
        return getFullServiceData(serviceID, false);
    }

    public JSONObject getFullServiceData(Long serviceID,
                                         boolean removeEncryptedValues) throws Exception {
        logger.log(Level.FINE, "Fetch service with ID [{0}]", new Object[]{serviceID});
        JSONObject integrations = this.getServiceDetails(serviceID);

        if (serviceID != null) {
            // Only the service with this exact name has isEnabled replaced by the
            // SITE24X7_TECH_MENU global setting. parseBoolean turns a missing value into false.
            if (integrations.getString("name").equals("Site24x7 Integration")) {
                integrations.put("isEnabled", Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SITE24X7_TECH_MENU", "SITE24X7")));
            }
        }


        try {
            if (integrations.has("configuration") && integrations.getJSONObject("configuration").has("globalConfig")) {
                JSONArray globalConfig = integrations.getJSONObject("configuration").getJSONArray("globalConfig");

                for (int i = globalConfig.length() - 1; i > -1; i--) {
                    String value;
                    JSONObject fetchConfig = globalConfig.getJSONObject(i);
                    value = GlobalConfigUtil.getInstance().getGlobalConfigValue(fetchConfig.getString("parameter"), fetchConfig.getString("category"));
                    // UEM_product is kept as text and defaults to "Endpoint Central" when unset.
                    // Every other parameter becomes a Boolean, and unset means false.
                    if ("UEM_product".equals(fetchConfig.getString("parameter"))) {
                        if(value != null){
                            integrations.put(fetchConfig.getString("parameter"), value);
                        }else{
                            integrations.put(fetchConfig.getString("parameter"), "Endpoint Central");
                        }
                    } else {
                        integrations.put(fetchConfig.getString("parameter"), Boolean.valueOf(value));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every action is loaded in full; if one action fails, the exception aborts the whole
        // service.
        ArrayList allActionIDs = getAllActionIDsInAService(serviceID);
        Iterator iter = allActionIDs.iterator();
        JSONArray allActions = new JSONArray();
        while (iter.hasNext()) {
            Long actionID = (Long) iter.next();
            JSONObject action_details = getServiceActionDetails(actionID, removeEncryptedValues);
            allActions.put(action_details);
        }
        integrations.put("actions", allActions);
        return integrations;
    }

    public JSONArray getAllServicesData() throws Exception {
        return getAllServicesData(false);
    }

    public JSONArray getAllServicesData(boolean removeEncryptedValues) throws Exception {
        logger.log(Level.FINE, "Fetch all services");
        JSONArray integrations = new JSONArray();
        // Loads every service in full. Each action costs at least five more queries: its row, its
        // config, request fields, response fields and script, plus request data when there is a
        // payload row. For example, 3 services with 4 actions each need at least 1 + 3×2 + 12×5 =
        // 67 queries.
        ArrayList allServiceIDs = getAllServiceIDs();
        Iterator iter = allServiceIDs.iterator();
        while (iter.hasNext()) {
            Long serviceID = (Long) iter.next();
            integrations.put(getFullServiceData(serviceID, removeEncryptedValues));
        }
        return integrations;
    }

    /**
     * Returns true only when at least one row matches. Query errors are logged and reported as
     * false, so false does not prove the service is absent.
     */
    public Boolean hasService(Long serviceID) {
        Boolean isAvailable = false;
        try {
            Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL);
            DataObject dObj = DBUtilities.getInstance().getRows("Services", crit);
            if (dObj != null && !dObj.isEmpty()) {
                isAvailable = true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking existence of service with ID [{0}] : {1}",
                    new Object[]{serviceID, e.getMessage()});
            e.printStackTrace();
        }
        return isAvailable;
    }

    /**
     * The service name is read before the delete call. History is written only after the API
     * reports SUCCESS; any other status throws.
     */
    public void deleteService(Long serviceID) throws Exception {

        String serviceName = getIntegrationServiceName(serviceID);
        logger.log(Level.FINE, "Deleting service with ID [{0}]", new Object[]{serviceID});
        APIRequest req = SDPAPIUtil.invokeDeleteAPI("integration", serviceID, null, ServiceDeskUtil.getInstance().getUserId(), Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null);
        if (!req.er.getFinalStatus().equals(MessageType.SUCCESS)) {
            logger.log(Level.SEVERE, "Exception while deleting service with ID [{0}] : {1}",
                    new Object[]{serviceID, req.er.getMessages()});
            throw new Exception("Error when delete Service ");
        }
        addHistory("delete", serviceName, serviceID);
    }

    /**
     * As with hasService, a query error yields false.
     */
    public Boolean hasServiceAction(Long actionID) {
        Boolean isAvailable = false;
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            DataObject dObj = DBUtilities.getInstance().getRows("ServiceAction", crit);
            if (dObj != null && !dObj.isEmpty()) {
                isAvailable = true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking existence of action with ID [{0}] : {1}",
                    new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
        return isAvailable;
    }

    /**
     * Delete failures are logged and not propagated, so callers cannot detect them despite the
     * throws clause.
     */
    public void deleteServiceAction(Long actionID) throws Exception {
        logger.log(Level.FINE, "Deleting action with ID [{0}]", new Object[]{actionID});
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(crit);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting action with ID [{0}] : {1}",
                    new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
    }

    /**
     * Deletes by SERVICEID. As with deleteServiceAction, failures are only logged.
     */
    public void deleteServiceActionFieldsData(Long serviceID) throws Exception {
        logger.log(Level.FINE, "Deleting deleteServiceActionFieldsData with ID [{0}]", new Object[]{serviceID});
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceActionFieldsData", "SERVICEID"), serviceID, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(crit);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting deleteServiceActionFieldsData with ID [{0}] : {1}",
                    new Object[]{serviceID, e.getMessage()});
            e.printStackTrace();
        }
    }

    /**
     * Output follows the order of meList, not the order of the service details. Names must match
     * exactly, including case. Listed names with no matching service are skipped, and for
     * duplicate names only the first service is included.
     */
    public JSONArray getMEIntegrationServicesDetails(){
        JSONArray meServices = new JSONArray();
        JSONArray serviceDetails = this.getIntegrationServicesDetails();
        int len = serviceDetails.length();

        ArrayList meList = new ArrayList();
        meList.add("Mobile Device Manager Plus");
        meList.add("UEM Products");
        meList.add("Site24x7 Integration");
        meList.add("Key Manager Plus");
        meList.add("OpManager");
        meList.add("Password Manager Pro");
        meList.add("PAM360");
        meList.add("ADSelfService Plus");
        meList.add("ADManager Plus");
        meList.add("Eventlog Analyzer");
        meList.add("Applications Manager");


        for (Object meProduct : meList) {
            String productName = (String) meProduct;
            for (int j = 0; j < len; j++) {
                JSONObject serviceDetail = serviceDetails.getJSONObject(j);
                String serviceName = serviceDetail.getString("name");
                if (serviceName.equals(productName)) {
                    meServices.put(serviceDetail);
                    break;
                }
            }
        }
        return meServices;
    }

    /**
     * Returns all integration services, loading them once into the cache. Returns null if the load
     * fails before anything is cached.
     */
    public JSONArray getIntegrationServicesDetails() {
        JSONArray serviceArray = (JSONArray) CacheUtil.getFromCache("INTEGRATION_SERVICES");
        try {
            if (serviceArray == null) {
                // fetch data from database
                JSONArray allServicesData = getAllServicesData();
                serviceArray = new JSONArray();
                // The loop copies the loaded rows in reverse, so rows A, B, C are cached as C, B,
                // A. Lookups that stop at the first match therefore find the row that came last
                // from the database.
                for (int i=allServicesData.length()-1; i>-1; i--) {
                    JSONObject serviceObject = allServicesData.getJSONObject(i);
                    serviceArray.put(serviceObject);
                }

                // The cached array is registered with the tables it is built from.
                ArrayList list = new ArrayList();
                list.add("Services");
                list.add("ServiceAction");
                list.add("ServiceActionConfig");
                list.add("ServiceRequestData");
                CacheUtil.addToCache("INTEGRATION_SERVICES", serviceArray, list);
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while getting service integration details");
            e.printStackTrace();
        }
        return serviceArray;
    }

    public void updateIntegrationServiceConfiguration(JSONObject serviceConfigObject, Long serviceID) {
        JSONObject serviceObject = getIntegrationService(serviceID);
        // "actions" is removed so that only the service fields and the new configuration go to
        // saveServiceDetails.
        serviceObject.remove("actions");
        serviceObject.put("configuration", serviceConfigObject);
        try {
            saveServiceDetails(serviceObject, serviceID);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating service integration details");
            e.printStackTrace();
        }
    }

    /**
     * Unknown service names are ignored.
     */
    public void updateIntegrationServiceConfiguration(JSONObject serviceConfigObject, String serviceName) {
        Long serviceID = getIntegrationServiceID(serviceName);
        if(serviceID != null) {
            updateIntegrationServiceConfiguration(serviceConfigObject, serviceID);
        }
    }

    public Long getIntegrationServiceID(String serviceName) {
        JSONArray serviceArray = getIntegrationServicesDetails();
        for (int i=0; serviceArray != null && i<serviceArray.length(); i++) {
            JSONObject serviceObject = serviceArray.getJSONObject(i);
            // Names are compared ignoring case, and the first match in the cached order wins.
            if (serviceObject.getString("name").equalsIgnoreCase(serviceName)) {
                return serviceObject.getLong("id");
            }
        }
        return null;
    }

    public String getIntegrationServiceName(Long serviceID) {
        try {
            if (serviceID == null) {
                return null;
            }
            JSONObject servicesObj = getServicesTableFromCache().getJSONObject("services");
            // optString with a null default gives null when the ID is not present.
            String serviceName = (String) servicesObj.optString(serviceID.toString(), null);
            if (serviceName != null) {
                return serviceName;
            }
            // The name was not in the current portal's service table. The lookup is retried as the
            // default helpdesk and its first owner, and the finally block always restores the
            // caller's user and helpdesk, even when the retry throws.
            Long currentPortalID = MDHThreadLocal.getHelpdesk();
            Long currentUserID = MDHThreadLocal.getUserId();
            try {
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
                
                // The default helpdesk must have at least one owner, because get(0) is used as the
                // acting user.
                CustomList<Long> ITHelpDeskOwner = MDHSettings.getInstance().getHelpdeskOwnerIds(MDHSettings.getInstance().getDefaultHelpdeskId());
                MDHThreadLocal.setUserId(ITHelpDeskOwner.get(0));
                MDHThreadLocal.setUserId(ITHelpDeskOwner.get(0));
                servicesObj = getServicesTableFromCache().getJSONObject("services");
                return (String) servicesObj.optString(serviceID.toString(), null);
            } finally {
                MDHThreadLocal.setUserId(currentUserID);
                MDHThreadLocal.setHelpdeskId(currentPortalID);
            }
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getIntegrationServiceName", e);
        }
        return null;
    }

    // Get specific service details by service ID.
    public JSONObject getIntegrationService(Long serviceID) {
        if (serviceID == null) {
            return null;
        }
        JSONArray serviceArray = getIntegrationServicesDetails();
        for (int i=0; i<serviceArray.length(); i++) {
            JSONObject serviceObject = serviceArray.getJSONObject(i);
            if (serviceObject.getLong("id") == serviceID) {
                return serviceObject;
            }
        }
        return null;
    }

    // Get specific service details by service name.
    public JSONObject getIntegrationService(String serviceName) {
        Long serviceID = getIntegrationServiceID(serviceName);
        return serviceID != null ? getIntegrationService(serviceID) : null;
    }

    // Get service configuration.
    public JSONObject getIntegrationServiceConfiguration(Long serviceID) {
        String port =null;
        String server=null;
        String protocal=null;
        JSONObject vars = getIntegrationVariables(serviceID);
        try {
            // A "url" variable takes precedence over the basic action URL of the service.
            String url=vars.has("url")? vars.getJSONObject("url").getString("value") :getBasicActionURL(getIntegrationService(serviceID));
        if(url!=null){
            URL conUrl = new URL(url);
             server =conUrl.getHost();
             port = conUrl.getPort()+"";
             protocal = conUrl.getProtocol();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        JSONObject config = new JSONObject();
        // When variables exist, the same object is returned with entries added to it. Values
        // already present for port, server or protocol win over the ones taken from the URL.
        if(vars != null) {
            config = vars;
        }
        if(port!=null &&!config.has("port")) {
            config.put("port",port);
        }
        if(server!=null&&!config.has("server")) {
            config.put("server",server);
        }
        if(protocal!=null&&!config.has("protocol")) {
            config.put("protocol",protocal);
        }
        return config;
    }

    // Get service configuration by service name.
    public JSONObject getIntegrationServiceConfiguration(String serviceName) {
        Long serviceID = getIntegrationServiceID(serviceName);
        return serviceID != null ? getIntegrationServiceConfiguration(serviceID) : null;
    }

    // Get Application ID for a specific service name.
    public String getIntegrationServiceAppID(String serviceName) {
        JSONObject serviceObject = getIntegrationService(serviceName);
        // The service's variables must contain appID.value, otherwise this throws.
        return serviceObject != null ? getIntegrationVariables(serviceName).getJSONObject("appID").getString("value") : null;
    }

    public void addAlert(String serviceName, String alert) {
        Long serviceID = getIntegrationServiceID(serviceName);
        try{
        // Any failure while storing the alert is ignored, and nothing reaches the caller.
        updateVariables(new JSONObject().put("alert",alert), serviceID, null);
        }catch(Exception e){

        }
    }

    public boolean isServiceEnabled(String serviceName) {
		// Inside an ESM directory every service is reported as disabled, whatever its stored flag
		// says.
		if (MDHThreadLocal.isESMDirectory()) {
			return false;
		}
        JSONObject service = getIntegrationService(serviceName);
        if(service != null ) {
        	// The service object must carry "isEnabled", otherwise getBoolean throws.
        	return service.getBoolean("isEnabled");
        }
        
    	return false;
    }

    /**
     * Looks up the user by mobile number while running as the default helpdesk's first owner. It
     * returns {"more_than_one_user":"true"} if several users match. It returns null when no user
     * matches or on any failure, because exceptions are logged and not rethrown. The caller's user
     * and helpdesk are restored in every case.
     */
    public JSONObject getUserDetails(String mobileNumber) throws Exception{
		Long currentUserID = MDHThreadLocal.getUserId();
		Long selectedPortalID = MDHThreadLocal.getHelpdesk();
		try {
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			CustomList<Long> ITHelpDeskOwner = MDHSettings.getInstance().getHelpdeskOwnerIds(MDHSettings.getInstance().getDefaultHelpdeskId());
			MDHThreadLocal.setUserId(ITHelpDeskOwner.get(0));
					
        	JSONObject searchCriteria = new JSONObject()
        		.put("field","mobile")
        		.put("value",mobileNumber)
        		.put("condition", "=");
        	
        	JSONArray fieldsRequired = new JSONArray()
        		.put("id")
        		.put("email_id");
    		
			JSONObject list_info = new JSONObject();
			list_info.put("get_total_count", true);
			list_info.put("search_criteria", searchCriteria);
			list_info.put("fields_required", fieldsRequired);

        	APIResult result=SDPAPIUtil.invokeListAPICall("user", list_info, null, null, false, false).result;
        	// A missing "users" array throws inside the try, and the method then ends with null.
        	if (result.getResultJSON(EntityOperation.GET).optJSONArray("users").length()>1){
        		return new JSONObject().put("more_than_one_user", "true");
        	}
        	JSONObject userDetails = result.getResultJSON(EntityOperation.GET).optJSONArray("users").optJSONObject(0);
        	
        	if (userDetails == null) {
        		return null;
        	}
        	ArrayList<String> list=new ArrayList<String>();
        	list.add("AaaContactInfo");
        	list.add("SDUser");
        	list.add("AaaUserContactInfo");
        	// The USER_CONTACT cache maps mobile number to user details. An existing map gets the
        	// new entry, or a new map is created.
        	JSONObject existingCache = (JSONObject)CacheUtil.getFromCache("USER_CONTACT");
            if (existingCache != null){
            	existingCache.put(mobileNumber, userDetails);
            	CacheUtil.addToCache("USER_CONTACT", existingCache, list);
            }
            else{
            	JSONObject userDetailsForCache = new JSONObject().put(mobileNumber, userDetails);
            	CacheUtil.addToCache("USER_CONTACT", userDetailsForCache, list);
            }
        	return userDetails;
        	
    	} catch(Exception e) {
    		logger.log(Level.INFO, "Exception while fetching user details"+e.getLocalizedMessage());
    		
    	}finally {
			MDHThreadLocal.setUserId(currentUserID);
			MDHThreadLocal.setHelpdeskId(selectedPortalID);

		}
        return null;
    }

    /**
     * Returns false and writes nothing when serviceID is null or the insert fails. The value is
     * read back with new JSONObject, so it should be JSON object text.
     */
    public boolean saveFieldsData(Long serviceID, String module, String moduleID, String value) throws Exception {
        if(serviceID != null) {
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("ServiceActionFieldsData");
            row.set("SERVICEID", serviceID);
            row.set("MODULE", module);
            row.set("MODULEID", moduleID);
            row.set("VALUE", value);
            dObj.addRow(row);
            try{
                ResourcesUtil.getInstance().add(dObj);
                return true;
            } catch(Exception e){
                logger.log(Level.SEVERE, "Exception while adding service action field data.");
                e.printStackTrace();
            }
        }

        return false;
    }

    public void updateFieldsData(Long fieldsDataID, String value) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("ServiceActionFieldsData");
        updateQuery.setUpdateColumn("VALUE", value);
        Criteria crit = new Criteria(new Column("ServiceActionFieldsData", "SERVICEACTIONFIELDSDATAID"), fieldsDataID, 0);
        updateQuery.setCriteria(crit);
        ResourcesUtil.getInstance().update(updateQuery);
    }

    /**
     * Updates the row if one is found through the cached fields map, otherwise inserts a new one.
     * Which path runs therefore depends on the cache matching the table.
     */
    public void updateFieldsData(String serviceName, String module, String moduleID, String value) throws Exception {
        JSONObject fieldsData = getFieldsData(serviceName, module, moduleID);
        if(fieldsData != null) {
            Long fieldsDataID = fieldsData.getLong("fieldsDataID");
            updateFieldsData(fieldsDataID, value);
        } else {
            saveFieldsData(getIntegrationServiceID(serviceName), module, moduleID, value);
        }
    }

    /**
     * Failures are logged and not thrown.
     */
    public void deleteFieldsData(Long fieldsDataID) {
        try {
            Criteria crit = new Criteria(new Column("ServiceActionFieldsData", "SERVICEACTIONFIELDSDATAID"), fieldsDataID, 0);
            ResourcesUtil.getInstance().delete(crit);
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting service action fields data with fieldsDataID [{0}] : {1}", new Object[]{fieldsDataID, e.getMessage()});
            e.printStackTrace();
         
        }
    }

    public void deleteFieldsData(String serviceName, String module, String moduleID) throws Exception {
        deleteFieldsData(getServiceID(serviceName), module, moduleID);   
    }

    /**
     * Deletes only rows that match the service, module and moduleID together.
     */
    public void deleteFieldsData(Long serviceID, String module, String moduleID) {
        try {
            Criteria crit = new Criteria(new Column("ServiceActionFieldsData", "SERVICEID"), serviceID, 0);
            Criteria crit1 = crit.and(new Criteria(new Column("ServiceActionFieldsData", "MODULE"), module, 0));
            Criteria crit2 = crit1.and(new Criteria(new Column("ServiceActionFieldsData", "MODULEID"), moduleID, 0));
            ResourcesUtil.getInstance().delete(crit2);
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting service action fields data with fieldsDataID [{0}] : {1}", new Object[]{moduleID, e.getMessage()});
            e.printStackTrace();
         
        }
    }

    /**
     * Builds the forward map: service name, then module, then moduleID, then {value,
     * fieldsDataID}. Services with no rows are left out. If anything throws, the partly filled map
     * is returned and is not cached, so the next call rebuilds it.
     */
    public JSONObject getAllFieldsData() {
        JSONObject fieldsData = (JSONObject) CacheUtil.getFromCache("SERVICE_ACTION_FIELDS_DATA");

        if (fieldsData == null) {
            fieldsData = new JSONObject();
            try {
                ArrayList serviceIDs = getAllServiceIDs();
                for(int i=0; i<serviceIDs.size(); i++){
                    Long serviceID = (Long) serviceIDs.get(i);
                    JSONObject services = getServiceDetails(serviceID);
                    JSONObject serviceFieldData = new JSONObject();
                    SelectQuery selectQuery = new SelectQueryImpl(new Table("ServiceActionFieldsData"));
                    Column column = new Column("ServiceActionFieldsData", "*");
                    selectQuery.setCriteria(new Criteria(new Column("ServiceActionFieldsData", "SERVICEID"), serviceID, 0));
                    selectQuery.addSelectColumn(column);
                    DataObject dObj = DBUtilities.getInstance().getRows(selectQuery);
                    Iterator iter = dObj.getRows("ServiceActionFieldsData");
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        String module = row.get("MODULE").toString();
                        String moduleID = row.get("MODULEID").toString();
                        // VALUE must be JSON object text. A row that does not parse stops the
                        // whole load.
                        JSONObject value = new JSONObject().put("value", new JSONObject(row.get("VALUE").toString()));
                        value.put("fieldsDataID", new Long(row.get("SERVICEACTIONFIELDSDATAID").toString()));

                        // If two rows share a module and moduleID, the one read later overwrites
                        // the earlier one.
                        if (serviceFieldData.has(module)) {
                            JSONObject moduleData = serviceFieldData.getJSONObject(module);
                            moduleData.put(moduleID, value);
                            serviceFieldData.put(module, moduleData);
                        } else {
                            serviceFieldData.put(module, new JSONObject().put(moduleID, value));
                        }
                    }
                    if(serviceFieldData.length() > 0) {
                        fieldsData.put(services.getString("name"), serviceFieldData);
                    }
                }
                ArrayList list = new ArrayList(1);
                list.add("ServiceActionFieldsData");
                CacheUtil.addToCache("SERVICE_ACTION_FIELDS_DATA", fieldsData, list);
            } catch(Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching from SERVICEACTIONFIELDSDATA");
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
        if(serviceObject != null) {
            return serviceObject.optJSONObject(module);
        }
        return null;
    }

    public JSONObject getFieldsData(String serviceName, String module, String moduleID) {
        JSONObject moduleObject = getFieldsData(serviceName, module);
        if(moduleObject != null) {
            return moduleObject.optJSONObject(moduleID.toString());
        }
        return null;
    }

    /**
     * Returns one matching entry, with "moduleID" added to that entry in the map. JSONObject key
     * order is not defined, so when several entries match, which one is returned is not fixed.
     */
    public JSONObject getFieldsData(String serviceName, String module, String key, String value) {
        JSONObject moduleObject = getFieldsData(serviceName, module);
        if(moduleObject != null) {
            Iterator i = moduleObject.keys();
            while(i.hasNext()) {
                String moduleID = i.next().toString();
                JSONObject moduleIDObject = moduleObject.getJSONObject(moduleID);
                JSONObject valueObject = moduleIDObject.getJSONObject("value");
                if(valueObject.has(key) && valueObject.getString(key).equals(value)) {
                    return moduleIDObject.put("moduleID", moduleID);
                }
            }
        }
        return null;
    }

    /**
     * Collects every matching entry, each tagged with its moduleID. It returns an empty array when
     * nothing matches.
     */
    public JSONArray getFieldsDataArray(String serviceName, String module, String key, String value) {
        JSONObject moduleObject = getFieldsData(serviceName, module);
        JSONArray fieldsData = new JSONArray();
        if(moduleObject != null) {
            Iterator i = moduleObject.keys();
            while(i.hasNext()) {
                String moduleID = i.next().toString();
                JSONObject moduleIDObject = moduleObject.getJSONObject(moduleID);
                JSONObject valueObject = moduleIDObject.getJSONObject("value");
                if(valueObject.has(key) && valueObject.getString(key).equals(value)) {
                    moduleIDObject.put("moduleID", moduleID);
                    fieldsData.put(moduleIDObject);
                }
            }
        }
        return fieldsData;
    }

    /**
     * Builds the reverse map: service name, then module, then id, then an array of entries. For
     * example, an entry whose value.id is [5,7] is listed under both "5" and "7". A cached map
     * that is empty is rebuilt as well as a missing one.
     */
    public JSONObject getReverseFieldData() {
    	JSONObject fieldsData = (JSONObject) CacheUtil.getFromCache("REVERSE_SERVICE_ACTION_FIELDS_DATA");

        if (fieldsData == null || fieldsData.length() == 0) {
            fieldsData = new JSONObject();
            try {
            	JSONArray services = getIntegrationServicesDetails();
                for(int i=0; i<services.length(); i++) {
                	JSONObject service = services.getJSONObject(i);
                    Long serviceID = service.getLong("id");                    
                    JSONObject serviceFieldData = new JSONObject();
                    SelectQuery selectQuery = new SelectQueryImpl(new Table("ServiceActionFieldsData"));
                    Column column = new Column("ServiceActionFieldsData", "*");
                    selectQuery.setCriteria(new Criteria(new Column("ServiceActionFieldsData", "SERVICEID"), serviceID, 0));
                    selectQuery.addSelectColumn(column);
                    DataObject dObj = DBUtilities.getInstance().getRows(selectQuery);
                    Iterator iter = dObj.getRows("ServiceActionFieldsData");
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        String module = row.get("MODULE").toString();
                        String moduleID = row.get("MODULEID").toString();
                        JSONObject value = new JSONObject().put("value", new JSONObject(row.get("VALUE").toString()));
                        value.put("fieldsDataID", new Long(row.get("SERVICEACTIONFIELDSDATAID").toString()));
                        value.put("moduleId", moduleID);
                        
                        // Rows whose value has no "id" cannot be keyed by id, so they are left out
                        // of the reverse map.
                        Object tempBoo = value.getJSONObject("value").opt("id");
                        if(tempBoo==null) {
                        	continue;
                        }
                        JSONObject moduleValues = new JSONObject();
                        if (tempBoo instanceof JSONArray) {
                            JSONArray arrayOfIds = value.getJSONObject("value").getJSONArray("id");
                            for (int j =0;j<arrayOfIds.length();j++) {
                            	// Each id gets its own one-element array, parsed from text, so
                            	// later appends to one id's array do not show up under another id.
                            	moduleValues.put(arrayOfIds.getString(j), new JSONArray("["+value.toString()+"]"));
                            }
                        }
                        else {
                        	moduleValues.put(tempBoo.toString(), new JSONArray("["+value.toString()+"]"));
                        }
                        
                        if (serviceFieldData.has(module)) {
                            JSONObject moduleData = serviceFieldData.getJSONObject(module);
                            JSONObject mergedJSON = new JSONObject(moduleData, JSONObject.getNames(moduleData));
                            for(String key : JSONObject.getNames(moduleValues)) {
                            	// When an id already exists for this module, the entry is appended
                            	// to its array instead of replacing it.
                            	if(mergedJSON.has(key)) {
                            		mergedJSON.getJSONArray(key).put(moduleValues.getJSONArray(key).get(0));
                            	}
                            	else {
                            		mergedJSON.put(key, moduleValues.get(key));
                            	}
                            }
                            serviceFieldData.put(module, mergedJSON);
                        } else {
                            serviceFieldData.put(module, moduleValues);
                        }
                    }
                    if(serviceFieldData.length() > 0) {
                        fieldsData.put(service.getString("name"),serviceFieldData);
                    }
                }
                ArrayList list = new ArrayList(1);
                list.add("ServiceActionFieldsData");
                CacheUtil.addToCache("REVERSE_SERVICE_ACTION_FIELDS_DATA", fieldsData, list);
            } catch(Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching from SERVICEACTIONFIELDSDATA");
                e.printStackTrace();
            }
        }
        return fieldsData;
    	
    }

    /**
     * Reads global variables laid out as module, then service ID, then variables. A null module
     * means "integration". It returns an empty object when nothing is found or anything throws.
     */
    private JSONObject getTemplateVariables(Long serviceID, String module) throws Exception {
        JSONObject templateVariables = new JSONObject();
        if(module == null) {
            module = "integration";
        }
        try {
	        JSONObject vars = GlobalVariablesUtil.getGVJoinJSON();
	        
	        if(vars.has(module)){
	            JSONObject app_integration = vars.getJSONObject(module);
	
	            if(app_integration.has(serviceID.toString())){
	                templateVariables = app_integration.getJSONObject(serviceID.toString());
	            }
	        }
        } catch(Exception e) {
        	
        }
        return templateVariables;
    }

    /**
     * Replaces every "${key}" in the template with the string value of that key. Because of
     * quoteReplacement, "$" and "\" in values stay literal: "Hi ${user}" with user "a$b" gives "Hi
     * a$b". Keys go into the pattern as given, so they must not contain regex metacharacters.
     */
    private String replaceTemplateFields(String template, JSONObject fields) {
        Iterator placeholders = fields.keys();
        while(placeholders.hasNext()) {
            String placeholder = placeholders.next().toString();
            template = template.replaceAll("\\$\\{"+placeholder+"\\}", Matcher.quoteReplacement(fields.getString(placeholder)));
        }
        return template;
    }

    /**
     * A utility to make API calls to any configured service in the integrations tab.
     */

	/**
	 * Cleans up the service action fields data stored for a deleted entity.
	 * @param module Module of the entity in the SDP
	 * @param moduleID ModuleID of the deleted entity in the SDP.
	 */
	public void handleEntityDelete(String module, String moduleID) {
		try {
			// Matches only rows whose MODULE and MODULEID both equal the given values. Failures
			// are logged and swallowed, so callers are not told.
			Criteria crit = new Criteria(new Column("ServiceActionFieldsData", "MODULE"), module, 0);
			crit = crit.and(new Criteria(new Column("ServiceActionFieldsData", "MODULEID"), moduleID, 0));
			ResourcesUtil.getInstance().delete(crit);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while deleting service action fields data with module[{0}] and moduleID [{1}] : {2}", new Object[]{module, moduleID, e.getMessage()});
			e.printStackTrace();
		}
	}

	/**
	 * A boolean function to check if the given service is enabled in DB.
	 * @param serviceName Name of the integrated service.
	 * @return boolean Status of the service i.e whether enabled or disabled.
	 */
	public boolean getIsIntegrationServiceEnabled(String serviceName) {
		JSONObject serviceObject = getIntegrationService(serviceName);
		// An unknown service counts as disabled.
		return serviceObject != null ? serviceObject.getBoolean("isEnabled") : false;
	}

	public void handleEntityForIntegration(String module, String action, Long userId, EntityBeanObject oldJSON, EntityBeanObject newJSON) throws Exception {
		// Only user changes are handled, and only while msCalendar is enabled. Each one queues a
		// single one-time external action job.
		if (module.equals("user")) {
			JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
			if (serviceObject != null && serviceObject.getBoolean("isEnabled")){
				// Users imported from LDAP or AD are skipped
				if(newJSON != null && ("LDAP".equals(newJSON.optString("isFrom"))
                    || "AD".equals(newJSON.optString("isFrom")))){
					return;
				}
				JSONObject jobInputJson = new JSONObject();
				jobInputJson.put("moduleId",userId);
				jobInputJson.put("EXECUTORTYPE","external_integration");
				jobInputJson.put("service","mscalendar");
				jobInputJson.put("action",action);
				jobInputJson.put("module", "user");
				// email_id is null when there is no new entity.
				jobInputJson.put("email_id", newJSON != null?newJSON.optString("email_id"):null);
				JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
			}
		}
	}

    public String executeIntegrationServiceAction(String actionName, Long serviceID, JSONObject payload) throws Exception {
        return executeIntegrationServiceAction(actionName, serviceID, null, payload);
    }

	public String executeIntegrationServiceAction(String actionName, Long serviceID, JSONObject dynamicVariables, JSONObject payload) throws Exception {
		Long actionId = getActionID(actionName, serviceID);
		// A null dynamicVariables is replaced with an empty object, so executeAction always
		// receives one.
		if(dynamicVariables == null) {
			dynamicVariables = new JSONObject();
		}
		JSONObject response = executeAction(actionId, dynamicVariables, "integration", null, null, payload);
		// Returns the response's "data" field as text; a response without it throws.
		return response.get("data").toString();
	}

	public void handleUserEntity(String action, String userId, JSONObject oldObject, JSONObject newObject) {
		
	}

	/**
	 * A utility to get the hosted domain for the given service.
	 * @param serviceName Name of the integrated service.
	 * @return String hosted domain specific to the service.
	 */
	public String getIntegrationServiceHostedDomain(String serviceName) throws Exception {
		JSONObject serviceObject = getIntegrationService(serviceName);
		// Prefers configuration.hostedDomain and otherwise falls back to the hostedDomain
		// variable's value. Returns null when the service is unknown.
		return serviceObject != null ? (serviceObject.has("configuration") ? serviceObject.getJSONObject("configuration").getString("hostedDomain") : getIntegrationVariables(serviceName).getJSONObject("hostedDomain").getString("value")) : null;
	}

	/**
	 * A utility to get the originator specific to the service.
	 * @param serviceName Name of the integrated service.
	 * @return String Originator specific to the service.
	 */
	public String getIntegrationServiceOriginator(String serviceName) {
		JSONObject serviceObject = getIntegrationService(serviceName);
		// A known service must have a configuration object, since getJSONObject throws when it is
		// absent.
		return serviceObject != null ? serviceObject.getJSONObject("configuration").getString("originator") : null;
	}

	/**
	 * A utility to delete records from the DB appertaining to the particular key: value pair for the mentioned service.
	 * This function is used when the mentioned "value" for the particular integration does not exist in the endpoint.
	 * @param serviceName Name of the service.
	 * @param key Key for the particular service specific to the endpoint.
	 * @param value Value of the key for the particular service specific to the endpoint.
	 */
	public void deleteFieldsDataByValue(String serviceName, String key, String value) {
		Long serviceID = getIntegrationServiceID(serviceName);
		if(serviceID != null) {
			// Only "support_group" fields data is looked up, and each match is deleted by its
			// moduleID.
			JSONArray fieldsDataArray = getFieldsDataArray(serviceName, "support_group", key, value);
			int fieldsDataArrayLength = fieldsDataArray.length();
			for(int i = 0; i < fieldsDataArrayLength; i++) {
				JSONObject fieldsDataObject = fieldsDataArray.getJSONObject(i);
				Long moduleID = fieldsDataObject.getLong("moduleID");
				deleteFieldsData(serviceID, "support_group", moduleID.toString());
			}
		}
	}

    public boolean isServiceEnabled(Long serviceID) {
        JSONObject service = getIntegrationService(serviceID);
        if (service != null) {
            return service.optBoolean("isEnabled", false);
        }
        return false;
    }

	/**
	 * Builds the connection details from inputData.request_configs and sends the request through
	 * CommonUtil, returning the response as a String.
	 */
	public String executeAction(JSONObject inputData) throws Exception{
		String contentType = null;
		String accessToken = null;
		String urlParams = "";
		String requestType = null;
		String url = "";
		String authorization = null;
		String protectedParams = "";
		JSONObject payload = null;
		Boolean ishttps = false;
		if (inputData.has("request_configs")){
			JSONObject requestConfiguration = inputData.getJSONObject("request_configs");
			payload = requestConfiguration.optJSONObject("payload");
			// Headers are read only when request_headers is a JSON object, and contentType takes
			// precedence when both keys are present.
			if(requestConfiguration.has("request_headers") && requestConfiguration.get("request_headers") instanceof JSONObject){
				JSONObject request_headers_obj = requestConfiguration.getJSONObject("request_headers");
				if (request_headers_obj.has("contentType")){
					contentType =request_headers_obj.getString("contentType");
				}else if (request_headers_obj.has("Authorization")){
					contentType =request_headers_obj.getString("Authorization");
				}
			}
			if (requestConfiguration.has("auth_details")){
				JSONObject authDetails = requestConfiguration.getJSONObject("auth_details");
				if (authDetails.has("auth_mechanism") && authDetails.getString("auth_mechanism").equals("Bearer")){
					accessToken=authDetails.getString("accessToken");
				}else if (authDetails.has("auth_mechanism") && authDetails.getString("auth_mechanism").equals("Basic")){
					String clientID = authDetails.getString("client_id");
					String clientSecret = authDetails.getString("client_secret");
					String auth = clientID + ":" + clientSecret;
					// Basic auth encodes "client_id:client_secret" with the platform default
					// charset. For example, "abc" and "xyz" give "Basic YWJjOnh5eg==".
					String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
					authorization = "Basic "+encodedAuth;
				}else if (authDetails.has("auth_mechanism") && authDetails.getString("auth_mechanism").equals("apiKey")){
					authorization = authDetails.getString("apiKey");
				}
			}
			// A JSON null for url_params is skipped by comparing its string form with "null".
			if(requestConfiguration.has("url_params") && !requestConfiguration.get("url_params").toString().equals("null")){
				JSONObject urlParamObj = requestConfiguration.getJSONObject("url_params");
				Iterator keyIterator = urlParamObj.keys();
				String rootDir = ServiceDeskUtil.getInstance().getServerHomeDir();
				String trayIconFilePath = rootDir + File.separator + "conf" + File.separator + "TrayIconInfo.xml";
				TrayIconInfoParser trayIconInfoParser = new TrayIconInfoParser(trayIconFilePath);
				Properties sysProp = trayIconInfoParser.getSystemInfo();

				String sdpProtocol = (String) sysProp.get("RequestScheme");
				String sdpPort = (String) sysProp.get("WebPort");
				String sdpHost = InetAddress.getLocalHost().getHostName();

				// If the local host name carries a ":port" suffix, that port replaces the WebPort
				// from the tray icon config and the suffix is cut from the host. For example,
				// "sdp01:8443" gives host "sdp01" and port "8443".
				if (sdpHost.lastIndexOf(":")>-1) {
					sdpPort = sdpHost.substring(sdpHost.lastIndexOf(":") + 1);
					sdpHost = sdpHost.substring(0, sdpHost.lastIndexOf(":"));
				}
				while (keyIterator.hasNext()){
					String key = keyIterator.next().toString();
					String value = urlParamObj.getString(key);
					// Only a value that equals one of these placeholders exactly is substituted;
					// any other value is appended as given.
					switch (value){
						case "${sdpHost}":
							value = sdpHost;
							break;
						case "${sdpPort}":
							value = sdpPort;
							break;
						case "${sdpProtocol}":
							value = sdpProtocol;
							break;
						case "${userName}":
							String userName = ServiceDeskUtil.getInstance().getLoginName();
							String domainName = ServiceDeskUtil.getInstance().getDomainNameForLogin(userName);
							if(domainName != null && !"-".equals(domainName) && !"_".equals(domainName)){
								// The backslash is URL-encoded, so domain "CORP" and login "jdoe"
								// become "CORP%5Cjdoe". A domain of "-" or "_" counts as no
								// domain.
								userName = domainName + URLEncoder.encode("\\", "UTF-8") + userName;
							}
							value = userName;
							break;
					}
					urlParams+= key+"=" +value+"&";
				}
				// Drops the trailing '&'. url_params must hold at least one key, since an empty
				// object leaves the string empty and substring(0, -1) throws.
				urlParams = urlParams.substring(0,urlParams.length()-1);
			}
			if(requestConfiguration.has("protected_params")){
				JSONObject protParamObject =  requestConfiguration.getJSONObject("protected_params");
				Iterator keyIterator = protParamObject.keys();
				while (keyIterator.hasNext()){
					String key = keyIterator.next().toString();
					String value = protParamObject.getString(key);
					protectedParams+= key+"=" +value+"&";
				}
				// Same rule as url_params: protected_params must hold at least one key, or
				// substring(0, -1) throws.
				protectedParams = protectedParams.substring(0,protectedParams.length()-1);
			}
			if(requestConfiguration.has("request_params")){
				JSONObject requestParamObject = requestConfiguration.getJSONObject("request_params");
				requestType = requestParamObject.getString("http_method");
				url = requestParamObject.getString("url");
			}
			// Template fields are filled from payload.request_configs.url before the query string
			// is appended, so only the base url is templated.
			if(payload != null && payload.has("request_configs")) {
				JSONObject payloadConfig = payload.getJSONObject("request_configs");
				if(payloadConfig.has("url")) {
					url = replaceTemplateFields(url, payloadConfig.getJSONObject("url"));
				}
			}
			HashMap connectionDetails = new HashMap();
			if (!urlParams.isEmpty()) {url+= "?"+urlParams;}
			if (requestType!=null) {connectionDetails.put("requestType",requestType);};
			if (accessToken!=null){connectionDetails.put("accessToken",accessToken);};
			if (authorization!=null){connectionDetails.put("authorization",authorization);};
			if (contentType!=null){connectionDetails.put("Content-Type",contentType);};
			if (!protectedParams.isEmpty()) {connectionDetails.put("protected_param",protectedParams);};
			connectionDetails.put("url",url);
			// The https flag comes from a case-insensitive check of the final url's scheme.
			if (url.toLowerCase().startsWith("https:")){ishttps=true;}
			connectionDetails.put("ishttps",ishttps);
			// request_params with http_method is required here, since requestType is otherwise
			// null. PATCH goes through getResponse and every other method through
			// getResponseObject.
			if (requestType.equals("PATCH")){
				return (String) CommonUtil.getInstance().getResponse(connectionDetails);
			}
			return (String) CommonUtil.getInstance().getResponseObject(connectionDetails);
		}
		// Without request_configs no request is sent and null is returned.
		return null;
	}

	/**
	 * Method to check if the an ME product can be tightly coupled with SDP
	 * based on the tightly coupled configuration in the database
	 * @param serviceName ME product to tightly integrate with
	 * @return boolean if the ME product can be tightly coupled with SDP
	 */
	public boolean isMEAppIntegrated(String serviceName){
		// In an ESM directory context no ME app counts as integrated.
		if (MDHThreadLocal.isESMDirectory()) {
			return false;
		}
		try {
			JSONObject variables = getIntegrationVariables(serviceName);
			// Integrated means the service's variables contain a "url" entry. Any exception is
			// treated as not integrated.
			if (variables.isEmpty() || !variables.has("url")) {
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error checking if ME app is integrated: {0}", new Object[]{serviceName});
			return false;
		}
	}

	public JSONObject getVariableMap(JSONArray variables,String service){
		JSONObject variableMap=new JSONObject();
		variables.forEach((variable) ->  {
			JSONObject curr=(JSONObject)variable;
			String val = curr.optString("value");
			JSONObject vars = null;
			boolean isFromDB = false;
			try{
				// An empty value means keep the stored one. It is read from the service's
				// integration variables and, when flagged encrypted, decrypted with
				// getDecryptedValue. A submitted value flagged encrypted is RSA-decrypted instead.
				if(val.isEmpty()){
					vars = getIntegrationVariables(service);
					JSONObject prev_var = vars.optJSONObject(curr.getString("name"));
					val = prev_var.getString("value");
					isFromDB = true;
				}
					if(curr.has("is_encrypted") && curr.getBoolean("is_encrypted")) {
						if(isFromDB) {
							val = this.getDecryptedValue(val);
						} else {
							val = SecurityUtil.getInstance().decryptDataWithRSA(val);
						}
					}
				variableMap.put(curr.getString("name"), val);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Error processing variable for service: "+service+ " - variable: "+ curr.optString("name"), e);
			}
		});
		return variableMap;
	}

	/**
	 * Method to get if a ME product is enabled in to the currect SDP instance
	 * @param appName Name of the ME product for which the site 24x7 config is to be fetched
	 * @return boolean if the ME product is enabled
	 * @throws Exception
	 */
	public boolean isMEAppEnabled(String appName, String plugin) throws Exception {
		boolean isEnabled = false;
		// appName must be ADSELFSERVICE or SITE24x7, because getString throws for any other key.
		JSONObject appToIntegrationMap =	new JSONObject().put("ADSELFSERVICE","ADSelfService Plus").put("SITE24x7",	"Site24x7 Integration");
		if(appName.equals("SITE24x7")){
				isEnabled =	GlobalConfigUtil.getInstance().getGlobalConfigValue(plugin, appName).equals("true");

		}
		JSONObject variableValue = getIntegrationVariable(plugin, appToIntegrationMap.getString(appName));
		// The integration variable can only raise the flag to true. It never turns off a SITE24x7
		// global config of "true".
		if (!variableValue.isEmpty() && variableValue.getString("value").equals("true")) {
			isEnabled = true;
		}
		return isEnabled;
	}

	public JSONObject getIntegrationConfigfromVariables(Long serviceId){
		JSONObject conf = new JSONObject();
		JSONObject variables = getIntegrationVariables(serviceId);
		Iterator<String> keys =variables.keys();
		while(keys.hasNext()){
			String key = keys.next();
			// Each variable must be an object with a string "value"; the result maps each name
			// straight to that value.
			conf.put(key,variables.getJSONObject(key).getString("value"));
		}
		return conf;
	}

	/**
	 * Method to get the URL for a ME product to which SDP is tightly coupled
	 * @param appName Name of the ME product for which you are looking for the link
	 * @return String Full URL of the ME product to which SDP is tightly coupled
	 * @throws Exception
	 */
	public String getMEAppURL(String appName) throws Exception {
		if (isMEAppIntegrated(appName)) {
			String port = null;
			String server = null;
			String protocal = null;
			String url = null;
			JSONObject variables = getIntegrationVariables(getServiceID(appName));
			if(variables.has("url")) {
				url = variables.getJSONObject("url").optString("value");
			}
			if(url != null) {
				URL conUrl = new URL(url);
				server = conUrl.getHost();
				port = conUrl.getPort() + "";
				protocal = conUrl.getProtocol();
				StringBuilder base = null;
				if (port != null && !port.equals("")) {
					Long.parseLong(port);
				}
				base = new StringBuilder();
				// Any protocol other than https is written as http. The host passes through
				// removeURLCharacters before it is appended.
				if ("https".equalsIgnoreCase(protocal)) {
					base.append("https");
				} else {
					base.append("http");
				}
				base.append("://");
				base.append(SecurityUtil.getInstance().removeURLCharacters(server));
				base.append(":");
				base.append(port);
				return base.toString();
			}
		}
		return null;
	}

	/**
	 * Method to enable/disable menus based on the tightly coupled to ME product application config.
	 * @param serviceID service id of the tightly coupled ME product
	 * @param status Flag to enable/disable
	 */
	public void updateMenusForMEApp(Long serviceID, Boolean status) {
		try {
			Criteria app_crit = new Criteria(Column.getColumn("MenuAction", "SERVICEID"), serviceID, 0);
		    DataObject appMenuDO = DataAccessUtil.getInstance().get("MenuAction", app_crit);
			Iterator rowItr = appMenuDO.getRows("MenuAction");
			while (rowItr.hasNext()) {
				Row menuRow = (Row) rowItr.next();
				// Every MenuAction row of the service gets the same ISENABLED value, and all of
				// them are persisted in one update. Failures are swallowed.
				menuRow.set("ISENABLED", status);
				appMenuDO.updateRow(menuRow);
			}
			ResourcesUtil.getInstance().update(appMenuDO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String testConnection(String appName , String appServerName, Long appServerPort, String appProtocol, String apiKey, String productSelected) throws Exception {
		return "success";
    }

	/**
	 * Get Services from Cache.
	 * @return JSONObject Services with its ServiceID.
	 */
	public JSONObject getServicesTableFromCache() throws Exception {
		// Cached under SERVICE_DETAILS_SERVICES against the Services table, shaped as {"services":
		// {"<serviceId>": "<serviceName>"}}.
		JSONObject servicesObj = (JSONObject) CacheUtil.getFromCache("SERVICE_DETAILS_SERVICES");
		if(servicesObj == null) {
			servicesObj = new JSONObject();
			JSONObject servicesObject = new JSONObject();
			SelectQueryImpl serviceQuery = new SelectQueryImpl(new Table("Services"));
			serviceQuery.addSelectColumn(Column.getColumn("Services", "SERVICEID"));
			serviceQuery.addSelectColumn(Column.getColumn("Services", "SERVICENAME"));
			DataObject servicesDO = ResourcesUtil.getInstance().get(serviceQuery);
			Iterator<Row> serviceIterator = servicesDO.getRows("Services");
			while (serviceIterator.hasNext()) {
				Row serviceRow = serviceIterator.next();
				Long serviceID = serviceRow.getLong("SERVICEID");
				String serviceName = serviceRow.getString("SERVICENAME");
				servicesObject.put(String.valueOf(serviceID), serviceName);
			}
			servicesObj.put("services", servicesObject);
			List<String> tableNames = new ArrayList<>();
			tableNames.add("Services");
			CacheUtil.addToCache("SERVICE_DETAILS_SERVICES", servicesObj, tableNames);
		}
		return servicesObj;
	}

	/**
	 * Populating the serviceID, ServiceActionID cache with the servicename and ServiceActionName respectively
	 * @return JSONObject
	 * @throws Exception
	 */
	public JSONObject getIntegrationDetailsFromCache() throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("Services");
		tableNames.add("ServiceAction");
		// Cached against the Services and ServiceAction tables. The cached object holds actionID,
		// an array of {"<actionId>": serviceId}; serviceName, an array of {"<name>": serviceId};
		// and serviceID, shaped as {"<serviceId>": {"actions": {"<actionName>": actionId}}}.
		JSONObject cacheObj = (JSONObject) CacheUtil.getFromCache("SERVICE_DETAILS");
		if(cacheObj == null) {
			cacheObj = new JSONObject();
			JSONArray actionIDArray = new JSONArray();
			JSONArray serviceNameArray = new JSONArray();
			JSONObject serviceIDObject = new JSONObject();
			{
				SelectQueryImpl sq1 = new SelectQueryImpl(new Table("Services"));
				String[] joinCol1 = { "SERVICEID" };
				String[] joinCol2 = { "SERVICEID" };
				Join join1 = new Join("Services", "ServiceAction", joinCol1, joinCol2, 1);
				sq1.addJoin(join1);
				sq1.addSelectColumn(Column.getColumn("Services", "SERVICEID"));
				sq1.addSelectColumn(Column.getColumn("Services", "SERVICENAME"));
				sq1.addSelectColumn(Column.getColumn("ServiceAction", "SERVICEID"));
				sq1.addSelectColumn(Column.getColumn("ServiceAction", "ACTIONNAME"));
				sq1.addSelectColumn(Column.getColumn("ServiceAction", "SERVICEACTIONID"));
				DataObject serviceDO = ResourcesUtil.getInstance().get(sq1);
				Iterator<Row> serviceIterator = serviceDO.getRows("Services");
				while (serviceIterator.hasNext()) {
					Row serviceRow = serviceIterator.next();
					Long serviceID = serviceRow.getLong("SERVICEID");
					String serviceName = serviceRow.getString("SERVICENAME");
					JSONObject serviceNameObject = new JSONObject();
					// Each service row adds its own entry, so a repeated name appears more than
					// once in the array.
					serviceNameObject.put(serviceName, serviceID);
					serviceNameArray.put(serviceNameObject);
					JSONObject serviceObject = new JSONObject();
					serviceObject.put("actions", new JSONObject());
					serviceIDObject.put(String.valueOf(serviceID), serviceObject);
				}
				Iterator<Row> actionIterator = serviceDO.getRows("ServiceAction");
				while (actionIterator.hasNext()) {
					Row actionRow = actionIterator.next();
					String actionName = (String) actionRow.getString("ACTIONNAME");
					Long actionID = (Long) actionRow.getLong("SERVICEACTIONID");
					Long serviceIDForAction = (Long) actionRow.getLong("SERVICEID");
					JSONObject actionIDObject = new JSONObject();
					actionIDObject.put(String.valueOf(actionID), serviceIDForAction);
					actionIDArray.put(actionIDObject);
					// An action whose service row is absent still appears in actionID but is not
					// nested under any service.
					JSONObject serviceObject = serviceIDObject.optJSONObject(String.valueOf(serviceIDForAction));
					if(serviceObject != null) {
						JSONObject serviceActions = serviceObject.getJSONObject("actions");
						serviceActions.put(actionName, actionID);
					}
				}
				cacheObj.put("actionID", actionIDArray);
				cacheObj.put("serviceName", serviceNameArray);
				cacheObj.put("serviceID", serviceIDObject);
				CacheUtil.addToCache("SERVICE_DETAILS", cacheObj, tableNames);
			}
		}
		return cacheObj;
	}

    /**
     * Saves the setting first, so it stays saved even if the menu update below fails. Any
     * exception is printed and swallowed, so callers never see a failure.
     */
    public void updateUEMProduct(JSONObject jsonValue) {
        try {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(jsonValue.getString("parameter"), jsonValue.getString("category"), jsonValue.get("value").toString());
            // Endpoint Central leaves the menu actions untouched. Every other product turns off
            // the matched MenuAction rows, and this method never turns them back on.
            if (jsonValue.getString("parameter").equals("UEM_product") && (!jsonValue.get("value").equals("Endpoint Central"))) {
                Long serviceID = getIntegrationServiceID("UEM Products");
                Criteria app_crit = null;
                // For these two products the criteria match on the "UEM Products" service ID. The
                // other products use the INTERNAL_NAME and NAME criteria instead.
                if (jsonValue.get("value").equals("Endpoint DLP Plus") || jsonValue.get("value").equals("Browser Security Plus")) {
                    app_crit = new Criteria(Column.getColumn("MenuAction", "SERVICEID"), serviceID, 0);
                } else {
                    app_crit = new Criteria(Column.getColumn("MenuAction", "INTERNAL_NAME"), "dc_remote_control", 1);
                    app_crit = app_crit.and(new Criteria(Column.getColumn("MenuAction", "NAME"), "Remote Control", 1));
                    // Only Remote Access Plus adds the extra dc_tools condition.
                    if (jsonValue.get("value").equals("Remote Access Plus")) {
                        app_crit = app_crit.and(new Criteria(Column.getColumn("MenuAction", "INTERNAL_NAME"), "dc_tools", 1));
                    }
                }
                DataObject app_crit_DO = DataAccessUtil.getInstance().get("MenuAction", app_crit);
                Iterator rowItr = app_crit_DO.getRows("MenuAction");
                while (rowItr.hasNext()) {
                    Row menuRow = (Row) rowItr.next();
                    menuRow.set("ISENABLED", false);//setting the status false
                    app_crit_DO.updateRow(menuRow);
                }
                // The rows are only changed in memory until this call writes them back.
                ResourcesUtil.getInstance().update(app_crit_DO);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public void addHistory(String operation, String appName, Long serviceId) throws Exception {
        addHistory(operation, appName, null, null, serviceId);
    }

    /**
     * When serviceId is null, nothing is recorded. The SMS providers listed below are skipped as
     * well.
     */
    public void addHistory(String operation, String appName, String prevUEMName, String currUEMName, Long serviceId) throws Exception {
        if (serviceId != null) {
            if (appName.equals("BulkSMS") || appName.equals("Clickatell") || appName.equals("Clickatell_Platform") || appName.equals("Custom")) {
                return;
            }
            HashMap<String, Object> paramMap = new HashMap<>();
            ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
            paramMap.put("module", "integration");
            paramMap.put("operation", operation);
            paramMap.put("entityId", serviceId);
            paramMap.put("name", appName);
            if (operation.contains("edit")) {
                fieldDiffArrayList.add(new FieldDiff("name", null, appName));
                if (operation.contains("status")) {
                    // The previous status is taken as the opposite of the new one, because the
                    // operation name only carries the new state.
                    fieldDiffArrayList.add(new FieldDiff("status", !operation.contains("enabled"), operation.contains("enabled")));
                }
            }
            if ("add".equals(operation)){
                fieldDiffArrayList.add(new FieldDiff("name", null, appName));
                paramMap.put("currentValue", appName);
            }
            else if ("delete".equals(operation)){
                fieldDiffArrayList.add(new FieldDiff("name", appName, null));
                paramMap.put("previousValue", appName);

            }
            // When both UEM names are the same, the previous value is dropped so that only the
            // current product is recorded.
            if (prevUEMName != null && currUEMName != null) {
                if (prevUEMName.equals(currUEMName)) {
                    prevUEMName = null;
                }
                fieldDiffArrayList.add(new FieldDiff("uem_product", prevUEMName, currUEMName));
            }
            // An audit entry is written only when at least one field changed. Audit failures are
            // printed and not rethrown, so the calling operation still goes ahead.
            if(fieldDiffArrayList.size()>0) {
                try {
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when no key is found. If "actions" is present, an access token in the first
     * action's auth_details wins over configuration.apiKey. If "actions" is absent, the
     * integration variables are read instead.
     */
    public String getApiKey(Long serviceId) throws Exception {
        JSONObject serviceDetails = getIntegrationService(getIntegrationServiceName(serviceId));
        String apiKey = null;
        if(serviceDetails.has("actions") && serviceDetails.getJSONArray("actions").length() > 0) {
            JSONObject actions = serviceDetails.getJSONArray("actions").getJSONObject(0);
            // This throws if the first action has no request_configs or auth_details.
            JSONObject authdetails = actions.getJSONObject("request_configs").getJSONObject("auth_details");
            if(authdetails.has("accesstoken")) {
                apiKey = authdetails.getString("accesstoken");
            } else if (serviceDetails.has("configuration") && serviceDetails.getJSONObject("configuration").has("apiKey")) {
                apiKey = serviceDetails.getJSONObject("configuration").getString("apiKey");
            }
        } else {
            JSONObject vars = getIntegrationVariables(serviceId);
            if(vars.has("accesstoken")) {
                apiKey = vars.getJSONObject("accesstoken").getString("value");
            }
        }
        return apiKey;
    }

    /**
     * Returns null as soon as any level of actions[0].request_configs.request_params.url is
     * missing or the array is empty.
     */
    private String getBasicActionURL(JSONObject serviceObj) {
        String url = null;
        if(serviceObj.has("actions")) {
            JSONArray actionsArray = serviceObj.getJSONArray("actions");
            if(actionsArray.length() > 0) {
                JSONObject actionObject = actionsArray.getJSONObject(0);
                if(actionObject.has("request_configs")) {
                    JSONObject reqConfigs = actionObject.getJSONObject("request_configs");
                    if(reqConfigs.has("request_params")) {
                        JSONObject requestParams = reqConfigs.getJSONObject("request_params");
                        if(requestParams.has("url")) {
                            url = requestParams.getString("url");
                        }
                    }
                }
            }
        }
        return url;
    }

    public String getTelephonyServiceName(){
        String service = null;
        JSONObject integ = getIntegrationService("Telephony");
        if(integ != null){
           service = integ.getJSONObject("configuration").getString("name");
        }
        return service;
    }

    /**
     * This checks the classpath only. The class is loaded by name, and the missing-class exception
     * maps to false.
     */
    public Boolean isAvayaJarPresent(){
        Boolean isAvayaJar = false;
        try {
            Class.forName("com.avaya.jtapi.tsapi.TSProvider");
            isAvayaJar = true;
        } catch(Exception e){
            isAvayaJar = false;
        }
        return isAvayaJar;
    }

    public void updateADMPBuildNumber() throws Exception{
        if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
            // The class is loaded by name at run time, so this file does not depend on it at
            // compile time. The build number is stored only when the bridge returns one.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();//No I18N
            Integer buildNumber = sdpBridge.getADMPBuildNumber();
            if(buildNumber != null) {
             GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("BUILD_NUMBER","ADMP_INTEGRATION",buildNumber.toString());
            }
        }
    }

    public String getDefaultTelephonyServiceName(){
        String service = null;
        try {
            service = GlobalConfigUtil.getInstance().getGlobalConfigValue("defaultService", "TELEPHONY");
        } catch(Exception e){
            e.printStackTrace();
        }
        return service;
    }

    public Boolean isZohoTelephonyIntegrated(){
        // The caller's helpdesk is captured before the switch so that the finally block can
        // restore it. Without the restore, later work on this thread would run against the default
        // helpdesk.
        Long current_portal = MDHThreadLocal.getHelpdesk();
        String service = null;
        Boolean isintegrated = false;
        try {
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            if(MDHSettings.getInstance().isMDHSetup()) {
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            }
            JSONObject integ = getIntegrationService("ZohoTelephony");
            if(integ != null && sdUtil.isServiceDeskBuild() ){
                service = integ.getString("name");
                // This is true only when the stored service's name is exactly "ZohoTelephony".
                isintegrated = "ZohoTelephony".equals(service)?true:false;
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            if(MDHSettings.getInstance().isMDHSetup()) {
                MDHThreadLocal.setHelpdeskId(current_portal);
            }
        }
        return isintegrated;
    }

    /**
     * Parsing is tried first on the raw body, then again with every backslash removed. If both
     * attempts fail, the body is stored as a plain string. Status is written under both
     * statusCode/statusMessage and code/message, so readers of either key pair keep working.
     */
    private void processResponseData(JSONObject resultJson, String responseData, int responseCode, String responseMessage, Header contentTypeHeader, String contentEncodingType) {
        try {
            resultJson.put("data", new JSONObject(responseData));
        } catch(Exception e){
            try {
                responseData = responseData.replaceAll("\\\\", "");
                resultJson.put("data", new JSONObject(responseData));
            } catch(Exception je){
                resultJson.put("data", responseData);
            }
        }
        resultJson.put("statusCode", responseCode);
        resultJson.put("statusMessage", responseMessage);
        resultJson.put("code", responseCode);
        resultJson.put("message", responseMessage);
        if(contentTypeHeader!=null){
            String contentType = contentTypeHeader.getValue();
            if (contentType != null) {
                resultJson.put("type", contentType);
            }
        }
        if(contentEncodingType!=null){
            resultJson.put("encoding",contentEncodingType);
        }
    }

    public boolean isSIEMServerReachable()  {
        boolean isSIEMreachable = false;
        try{
            JSONObject variables = getIntegrationVariables("Eventlog Analyzer");
            if (!variables.isEmpty()) {
                URL url = new URL(variables.getJSONObject("url").getString("value"));
                Long port = new Long(url.getPort());
                String host = url.getHost();
                String protocol = url.getProtocol();
                host = SecurityUtil.getInstance().removeURLCharacters(host);
                protocol = SecurityUtil.getInstance().removeURLCharacters(protocol);
                JSONObject testConnectionJSON = new JSONObject();
                testConnectionJSON.put("PROTOCOL", protocol);
                testConnectionJSON.put("HOST", host);
                testConnectionJSON.put("PORT", port);
                isSIEMreachable = JumpToHandler.testConnection(testConnectionJSON, false);

            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return isSIEMreachable;
    }

    public static Map<String, Object> processURL(String urlString) throws Exception{
        URL url = new URL(urlString);
        // appServerPort is -1 when the URL carries no explicit port.
        Long appServerPort = new Long(url.getPort());
        String appServerName = url.getHost();
        String appProtocol = url.getProtocol();
        appServerName = SecurityUtil.getInstance().removeURLCharacters(appServerName);
        appProtocol = SecurityUtil.getInstance().removeURLCharacters(appProtocol);
        Map<String, Object> result = new HashMap<>();
        result.put("appServerName", appServerName);
        result.put("appProtocol", appProtocol);
        result.put("appServerPort", appServerPort);
        return result;
    }

    public boolean isMEAppServerRunning(String invokeServlet) throws Exception {
        boolean isServerRunning = false;
        // A null or empty servlet URL returns false without sending any request.
        if (invokeServlet != null && !invokeServlet.isEmpty()) {
            HttpClient httpClient = HttpClients.custom()
                    .setSSLSocketFactory(new SSLConnectionSocketFactory(SSLContextBuilder.create().build()))
                    .build();
            HttpGet httpGet = new HttpGet(invokeServlet);
            // Connect, socket and pool waits are each capped at 5000 ms. Redirects are not
            // followed, so a 3xx response body lacks the success text and yields false.
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(5000)
                    .setConnectionRequestTimeout(5000).setRedirectsEnabled(false).build();
            httpGet.setConfig(requestConfig);

            try {
                HttpResponse response = httpClient.execute(httpGet);
                String outStr = EntityUtils.toString(response.getEntity());

                // "Running" means the response body contains one of these exact messages. The HTTP
                // status code is not checked.
                if (outStr.contains("Successfully Configured.")|| outStr.contains("Successfully connected to the server !!")
                        || outStr.contains("Successfully connected to the OpManagerCentral server !!")) {
                    isServerRunning = true;
                }
            } catch (SSLHandshakeException hex) {
                isServerRunning = false;
                // A failed trust-path check gets its own message so the user knows to import the
                // certificate. Every failure path below throws with code 4001.
                if (hex.getMessage()!=null && hex.getMessage().contains("PKIX path building failed")) {
                    throw new SDPAPIException("SSL certificate validation failed. The server's certificate is not trusted. Please import the certificate into the truststore.",4001);
                } else {
                    throw new SDPAPIException("SSL handshake failed. Reason: " + hex.getMessage(),4001);
                }
            } catch (MalformedURLException malEx) {
                isServerRunning = false;
                throw new SDPAPIException("The provided URL is invalid: " + invokeServlet,4001);
            } catch (ConnectException conEx) {
                isServerRunning = false;
                throw new SDPAPIException("Unable to connect to the server. The host may be down or the port is incorrect.",4001);
            } catch (FileNotFoundException fnfEx) {
                isServerRunning = false;
                throw new SDPAPIException("The server is running but the requested servlet was not found: " + invokeServlet,4001);
            } catch (Exception ex) {
                isServerRunning = false;
                ex.printStackTrace();
                // Errors that are not mapped above are checked for an SSL failure under FIPS
                // before falling back to a generic connectivity message.
                if (PKIXPathUtil.getInstance().detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR, false, ex)) {
                    throw new SDPAPIException("SSL handshake failed in FIPS mode. Reason: " + ex.getMessage(),4001);
                } else {
                    throw new SDPAPIException("Unable to connect to the target server. Please check the URL, protocol, and connectivity.",4001);
                }
            } finally {
                // The connection is released on every path, including the throws above.
                httpGet.releaseConnection();
            }
        }
        return isServerRunning;
    }
}
