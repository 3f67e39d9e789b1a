package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.start.TrayIconInfoParser;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A utility to make API calls to any configured service in the integrations tab.
 */
@SuppressWarnings("unchecked")
public class IntegrationUtil {

	private static IntegrationUtil integUtil;

	private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());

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

}
