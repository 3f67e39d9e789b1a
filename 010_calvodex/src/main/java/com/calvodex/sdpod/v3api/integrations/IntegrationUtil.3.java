package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntegrationUtil {
	private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());
	
						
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
}
