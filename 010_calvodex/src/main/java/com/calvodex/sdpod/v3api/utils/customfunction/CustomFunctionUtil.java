/*
 * Runs and manages stored custom functions. executeScript loads a function through the API layer,
 * validates its script with OnPremiseDelugeUtil, builds the parameters and a context object, and
 * runs the regenerated script. Afterwards it handles callback signals, backward-compatibility
 * hooks and a user audit entry. Signature helpers check a script header and its parameter details
 * against the return type and parameters fixed for each function type. Query builders over the
 * WFRule, RuleDefinition, Flow_Builder and TimerAction tables feed both the paged
 * associated-workflow listing and the per-type usage counts. Permission checks combine licensing,
 * roles and whether a module has custom functions enabled, and serve both single and bulk
 * operations on function IDs.
 */
package com.calvodex.sdpod.v3api.utils.customfunction;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.deluge.onpremise.util.OnPremiseDelugeUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.CMApiBackwardCompatibilityUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static. Methods read the helpdesk from MDHThreadLocal, so callers need that
 * thread-local set for the current request.
 */
public class CustomFunctionUtil {

	private static Logger logger = Logger.getLogger(CustomFunctionUtil.class.getName());

    private static final WFLogger WF_LOGGER =WFLogger.getLogger(CustomFunctionUtil.class.getSimpleName());
	
	/**
	 * Modules in this list count as enabled without any feature check. Membership also decides the
	 * parameter name built in getParamNameForModule, so adding a name here changes both.
	 */
	public static final ArrayList<String> CF_ENABLED_MODULES = new ArrayList<>(Arrays.asList("request", "change", "problem", "release", "project", "task", "note", "notification", "approval", "approval_level","zia"));
	/**
	 * These strings are compared with the stored "function_type" of a function. Both executeScript
	 * and getAssociatedWorkflows branch on them, so changing one changes which path a stored
	 * function takes. The type "ziaaction" is compared as a literal, not through a constant.
	 */
	public static final String CALLBACK_FUNCTION = "callback";
	public static final String SCHEDULE_FUCTION = "schedule";
	public static final String GLOBAL_FUCTION = "global";
	public static final String CUSTOM_ACTION_TYPE = "customaction";
	public static final String CONDITIONAL_TYPE = "conditional";
	private static DataObject entityDefDO;
	
	
	/**
	 * Returns false for null or empty names without a lookup. Otherwise it resolves the entity by
	 * name and applies the entity-based check, which also returns false when no entity has that
	 * name.
	 */
	public static boolean isCustomFunctionEnabled(String moduleName) {
		if (moduleName == null || "".equals(moduleName)) {
			return false;
		}
		Entity moduleObj = Entity.getByName(moduleName);
		return isCustomFunctionEnabled(moduleObj);
	}

	/**
	 * The built-in list is checked first. Any other module passes only when it is an SDModule with
	 * the "custom_function" feature enabled.
	 */
	public static boolean isCustomFunctionEnabled(Entity moduleObj) {
		if (moduleObj == null) {
			return false;
		}
		if (CF_ENABLED_MODULES.contains(moduleObj.getName())) {
			return true;
		} else if (moduleObj instanceof SDModule && ((SDModule) moduleObj).isFeatureEnabled("custom_function")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Gives the key under which a module's record is passed to a function. For example, "request"
	 * gives "requestObj" and "approval_level" gives "approvalLevelObj". Any name outside
	 * CF_ENABLED_MODULES, including feature-enabled custom modules, gives "customModuleObj".
	 */
	public static String getParamNameForModule(String moduleName) {
		Entity.getByName(moduleName);
		String paramName;
		if (!CF_ENABLED_MODULES.contains(moduleName)) {
			paramName = "customModuleObj";
		} else if ("approval_level".equals(moduleName)) {
			paramName = "approvalLevelObj";
		} else {
			paramName = moduleName+"Obj";
		}
		return paramName;
	}

	/**
	 * The returned JSON carries "result", and on success an "output" holding the regenerated
	 * script. Both executeScript overloads read these two keys.
	 */
	public static JSONObject validateDREScript(String script) throws Exception{
		return OnPremiseDelugeUtil.validate(script);
	}

	/**
	 * Overload that runs a function with the pre-change entity and the changed keys in its
	 * context. It does not refetch the entity and writes no audit entry. A function that cannot be
	 * loaded raises an exception here, whereas the two-argument overload returns an empty result.
	 * It adds "context" to the caller's paramDetailsJson in place.
	 */
	public static JSONObject executeScript(Long functionID, JSONObject paramDetailsJson, JSONObject oldEntityJson, JSONArray diffKeys, Long userID) throws Exception{
		JSONObject result = new JSONObject();
		JSONObject customFunctionJSON = getCustomFunctionByID(functionID);
		// getCustomFunctionByID returns an empty object when the API call fails, so a length of
		// zero is treated as "not found".
		if(customFunctionJSON.length() > 0) {
			String dreSript =  customFunctionJSON.getString("function_content");
			JSONObject validationResult = validateDREScript(dreSript);
			// A failed validation is not thrown. The validator's JSON is handed back as the
			// function's result, so callers must check "result" themselves.
			if (!"success".equals(validationResult.getString("result"))) {
				logger.log(Level.INFO,"DRE validation failed");
				return validationResult;
			}
			// The script that actually runs is the validator's output, not the stored
			// function_content.
			dreSript = validationResult.getString("output");
			logger.log(Level.FINE,"Regenerated script in CustomFunctionUtil ::::: {0}",dreSript);

			// getContextJson adds "initialObj" and "modifiedFields" only when oldEntityJson is
			// non-null and non-empty.
			paramDetailsJson.put("context", getContextJson(oldEntityJson, diffKeys, userID));
			result = OnPremiseDelugeUtil.execute(functionID,dreSript, paramDetailsJson);
			logger.log(Level.FINE,"result after executing custom script :::: {0}",result);
		}
		else {
			throw new Exception("Cannot find custom function for the given ID " + functionID);
		}
		return result;
	}

	/**
	 * Main execution path. It loads and validates the function, shapes the parameters by function
	 * type, runs the script, then does the per-type post-processing and writes a user audit entry
	 * with status 200 or 400. The caller's paramDetailsJson is modified in place. When the
	 * function cannot be loaded, an empty JSON is returned and nothing is audited.
	 */
	public static JSONObject executeScript(Long functionID, JSONObject paramDetailsJson) throws Exception{
		JSONObject result = new JSONObject();
		JSONObject customFunctionJSON = getCustomFunctionByID(functionID);
		if(customFunctionJSON.length() > 0) {
			String dreSript =  customFunctionJSON.getString("function_content");
			String functionType = customFunctionJSON.getString("function_type");
			Object moduleName = customFunctionJSON.get("module");
			// The module may be absent or JSONObject.NULL, as for module-less types, and then
			// entityName stays null. A null name makes isCustomFunctionEnabled false further down,
			// so no entity is fetched.
			String entityName =  moduleName != null && moduleName != JSONObject.NULL ? ((JSONObject)moduleName).getString("name") : null;

			JSONObject validationResult = validateDREScript(dreSript);
			if (!"success".equals(validationResult.getString("result"))) {
				logger.log(Level.INFO,"DRE validation failed");
				return validationResult;
			}
			dreSript = validationResult.getString("output");
			logger.log(Level.FINE,"Regenerated script in CustomFunctionUtil ::::: {0}",dreSript);

			// Global and callback functions receive the parameters exactly as the caller supplied
			// them.
			if (GLOBAL_FUCTION.equals(functionType) || CALLBACK_FUNCTION.equals(functionType)) {
				// global and callback functions get no context or entity object
			} else {

				// Every other type, including schedule and ziaaction, gets a context for the
				// current user. The ziaaction branch below relies on this "context" being present.
				paramDetailsJson.put("context", getContextJson(null, null, ServiceDeskUtil.getInstance().getUserId()));

				// The reportObj parameter is rebuilt from its report ids. For example, reports 5
				// and 9 that both pass isValidCustomQueryReport give "$REPORTID:5 $REPORTID:9".
				// Invalid ids are skipped, and ReportUtil turns the joined string into the object
				// the function receives.
				if(functionType.equals(SCHEDULE_FUCTION)) {
					// Converting through toString accepts the parameter whether it is held as a
					// JSONArray or as its JSON text.
					JSONArray reportArray = new JSONArray(paramDetailsJson.get("reportObj").toString());
					String executor = "";
					int reportArray_len = reportArray.length();
					ReportUtil reportUtil = ReportUtil.getInstance();
					for (int i = 0; i < reportArray_len; i++) {
						JSONObject reportObj = reportArray.getJSONObject(i);
						String reportId = reportObj.get("id").toString();
						// The id is parsed as a Long, so a non-numeric id throws
						// NumberFormatException and aborts the run.
						if (reportUtil.isValidCustomQueryReport(new Long(reportId))){
							if("".equals(executor)) {
								executor = "$REPORTID:"+reportId;
							}
							else {
								executor = executor + " " + "$REPORTID:"+reportId;
							}
						}
					}
					paramDetailsJson.put("reportObj", reportUtil.getCustomFunctionEntityObj(executor));
				}
				else if (isCustomFunctionEnabled(entityName) && !"zia".equals(entityName)){
					JSONObject entityJSON = new JSONObject();
					String paramName = getParamNameForModule(entityName);
					// Only the "id" of the caller-supplied record is used. The value passed to the
					// function is replaced by a fresh GET of that record.
					JSONObject moduleObj = new JSONObject(paramDetailsJson.getString(paramName));
					logger.log(Level.INFO, "{0} {1} given as argument to custom function", new Object[]{entityName, moduleObj.get("id")});
					Long recordID = moduleObj.getLong("id");
					String reqPath = null;
					String modName = entityName;

					// Tasks under another module are fetched through that module's task entity
					if(entityName.equals("task")) {
						// The bridge is loaded by class name at run time. Class loading or
						// instantiation failures propagate as exceptions.
						AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
						reqPath = sdpBridge.getFullPath(entityName, recordID);
						// Tasks nested under another module are fetched through that module's task
						// entity. For a path such as "/changes/12/tasks/40", the first segment
						// runs from index 1 up to one before the second slash (index 8), giving
						// "change". modName becomes "change_task". A path starting with "/tasks"
						// keeps "task".
						if(!reqPath.startsWith("/tasks") && reqPath.contains("/tasks")) {
							modName = reqPath.substring(1, reqPath.indexOf("/", 1) - 1) + "_task";
						}
					}

					APIRequest moduleReq = SDPAPIUtil.invokeGetAPI(modName, recordID, reqPath, ServiceDeskUtil.getInstance().getUserId(), false, true, false, null);
					Entity moduleEntity = Entity.getByName(modName);
					// For custom-module records with backward compatibility enabled in the DB, a
					// thread-local flag is set before the result is read. It stays set for the
					// rest of the thread's request.
					if(moduleEntity instanceof SDModule && "custom_module".equals(((SDModule) moduleEntity).getCategoryName()) && CMApiBackwardCompatibilityUtil.isBackwardCompatibilityEnabledInDB(modName)) {
						MDHThreadLocal.setAdditionalInfo("isCMBackwardCompatibilityEnabled",true);
					}
					// Internal fields are stripped from the response entity before the result JSON
					// is taken from it.
					moduleReq.er.removeInternalFields(moduleReq.entity);
					if(SDPAPIUtil.isAPICallSuccessfull(moduleReq)) {
						// The result is read under entityName, not modName. If that key is absent,
						// optJSONObject yields null, and the later put then removes the parameter,
						// since org.json drops keys set to null.
						entityJSON =  moduleReq.er.getResultJSON(EntityOperation.GET).optJSONObject(entityName);

						if("request".equals(entityName)) {
							// backward compat for functions not on the latest version
							if(!customFunctionJSON.getBoolean("is_latest_version")) {
								AeSdpBridgeInterface aeSdpBridgeInterface = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
								aeSdpBridgeInterface.handleBackwardCompatibilityForReqCF(null, null, entityJSON);
							}

						} else if("release".equals(entityName) && !entityJSON.isNull("deleted_time")) {
							throw new SDPAPIException(4001);
						}
					} else if("release".equals(entityName)) {
						return ((Message) ((EntityMessages) moduleReq.result.er.getMessages().get(0)).getMessages().get(0)).getMessageJSON();
					}

					paramDetailsJson.put(paramName, entityJSON);
				}
			}

			logger.log(Level.INFO, "function type :::: {0}",functionType);
			// Callback functions run with the extra flag set. Any workflow signals in their output
			// are then processed and removed by handleCallbackSignals.
			if(CALLBACK_FUNCTION.equals(functionType)) {
				result = OnPremiseDelugeUtil.execute(functionID,dreSript, paramDetailsJson, true);
				handleCallbackSignals(functionID, result);
			} else {

				// For ziaaction functions, the logged-in technician's key is added to the context
				// built above. Nothing is added when there is no login id or no key row.
				if("ziaaction".equals(functionType)) {
					Long loginID = ServiceDeskUtil.getInstance().getLoginId();
					if(loginID != null) {
						DataObject techKeyDefDO = TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginID);
						if(techKeyDefDO != null && !techKeyDefDO.isEmpty()) {
							String techAPIKey = (String) techKeyDefDO.getRow("TechnicianKeyDefinition").getString("TECHNICIANKEY");
							JSONObject context = paramDetailsJson.getJSONObject("context");
							context.put("TECHNICIAN_KEY", techAPIKey);
						}
					}
				}

				// invoke service
				result = OnPremiseDelugeUtil.execute(functionID, dreSript, paramDetailsJson);
			}

			// When a request was passed to a function saved before the latest version, the bridge
			// also reshapes the result.
			if (paramDetailsJson.has("requestObj")) {
				// backward compat for functions not on the latest version
				if(!customFunctionJSON.getBoolean("is_latest_version")) {
					AeSdpBridgeInterface aeSdpBridgeInterface = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					aeSdpBridgeInterface.handleBackwardCompatibilityForReqCF(null, result, null);
				}
			}
			logger.log(Level.FINE,"result after executing custom script :::: {0}",result);
			// Only a result of exactly "failed" is audited as "400". A missing result or any other
			// value is audited as "200".
			String result_status = result.optString("result");
			String status_code = "200";
			if(result_status != null && "failed".equals(result_status)) {
				status_code = "400";
			}
			enterUserAuditLog(functionID, "execute", customFunctionJSON.getString("name"), "application", status_code);
		}
		return result;
	}

	/**
	 * Builds the context passed to a function. It holds the helpdesk instance (id as text, name
	 * with a fallback to the restricted name, and status) and the current date string. userInfo is
	 * added only when the cached user data contains an SDUser row. The helpdesk in MDHThreadLocal
	 * must be set, since its id is turned into a string without a null check.
	 */
	private static JSONObject getContextJson(JSONObject oldEntityJson, JSONArray diffKeys, Long userID) throws Exception {
		JSONObject contextJson = new JSONObject();
		JSONObject instanceJson = new JSONObject();
		Long helpdeskID = MDHThreadLocal.getHelpdesk();
		instanceJson.put("id", helpdeskID.toString());
		String helpdeskName =  MDHSettings.getInstance().getHelpdeskName(helpdeskID);
		if (helpdeskName == null) {
			helpdeskName = MDHSettings.getInstance().getRestrictedHelpdeskName(helpdeskID);
		}
		instanceJson.put("name", helpdeskName);
		instanceJson.put("status", MDHSettings.getInstance().getHelpdeskStatus(helpdeskID));
		contextJson.put("instance", instanceJson);

		// The cached user object is read without a null check, so the user id must resolve in the
		// LRU cache.
		DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
		if (userDO.containsTable("SDUser")) {
			JSONObject userJSON = new JSONObject();
			userJSON.put("id", userID.toString());
			userJSON.put("name", (String) userDO.getFirstValue("AaaUser", "FIRST_NAME"));
			String email_id = null;
			if (userDO.containsTable("AaaContactInfo")) {
				email_id = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
			}
			// JSONObject.NULL keeps "email_id" present with a null value; putting a plain Java
			// null would remove the key.
			userJSON.put("email_id", email_id != null ? email_id : JSONObject.NULL);
			userJSON.put("type", ServiceDeskUtil.getInstance().getUserType(userID));
			contextJson.put("userInfo", userJSON);
		}
		if (oldEntityJson != null && oldEntityJson.length() > 0) {
			contextJson.put("modifiedFields", diffKeys);
			contextJson.put("initialObj", oldEntityJson);
		}
		contextJson.put("currentDate", ServiceDeskUtil.getInstance().getTimeAsString(System.currentTimeMillis(), ""));
		return contextJson;
	}

	/**
	 * Caps the number of parameters at 10 and checks each one. A name must start with a letter
	 * followed only by letters, digits or underscores: "req_1" passes, while "1req" and "my-param"
	 * fail. A dataType must be one of the six listed, matched case-sensitively, so "map" is
	 * rejected. A value that is not an object, or that lacks dataType, throws a JSONException.
	 */
	public static void validateParamDetails(JSONObject paramDetails) throws Exception{
		if(paramDetails.length() > 10) {
			throw new SDPAPIException("sdp.api.security.exception.exceed.max.occurance",4001,"param_details");
		}

		Pattern pattern = Pattern.compile("^[A-Za-z]\\w*$");
		ArrayList<String> dataTypes = new ArrayList<String>(Arrays.asList("Map", "bool", "int", "string", "date", "float"));
		Iterator itr = paramDetails.keys();
		while (itr.hasNext()) {
			String paramName = (String)itr.next();
			Matcher matcher = pattern.matcher(paramName);  
			if (!matcher.matches()) {
				throw new SDPAPIException("sdp.api.security.exception.json.extrakey", 4001, "param_details");
			}
			String paramType = paramDetails.getJSONObject(paramName).getString("dataType");
			if(!dataTypes.contains(paramType)) {
				throw new SDPAPIException("sdp.api.security.exception.value.invalid", 4001, "param_details");
			}
		}
	}

	/**
	 * Parses a script header shaped as "<returnType> <name>(<type> <param>, ...)" and returns an
	 * error key, or null when it matches. For "Map runAction(Map requestObj, Map context)" with
	 * name "runAction" and return type "Map", the parameters become {requestObj: Map, context:
	 * Map}. These match only if paramDetails has exactly those keys with dataType "Map". The name
	 * is checked first, then the return type, then the parameters, and only one key is returned.
	 */
	public static String isFunctionNameParameterMismatch(String dreSript, String functionName, JSONObject paramDetails, String returnType) throws Exception{
		String error = null;

		// The return type is the text before the first space, and the function name is the text
		// between that space and the first "(".
		String scriptReturnType = dreSript.trim().substring(0, dreSript.indexOf(" "));
		String scriptFunctionName = dreSript.trim().substring(dreSript.indexOf(" ") + 1, dreSript.indexOf("(")).trim();

		if(!functionName.equals(scriptFunctionName)) {
			error = "dre.functionnamemismatch";
		} else if(!returnType.equals(scriptReturnType)) {
			error = "dre.returntypemismatch";
		} else {
			// The parameter list is the text between the first "(" and the first ")". An empty
			// list splits to a single "", which the loop guard skips, so it counts as zero
			// parameters.
			String[] scriptParams = dreSript.substring(dreSript.indexOf("(") + 1, dreSript.indexOf(")")).trim().split(",");
			JSONObject scriptParamsJSON = new JSONObject();
			for(int i=0; !scriptParams[0].equals("") && i<scriptParams.length; i++) {
				// Each entry is split on single spaces, with token 0 the type and token 1 the
				// name. A repeated parameter name collapses to one key, so the count compared
				// below can be smaller than the number written.
				scriptParamsJSON.put(scriptParams[i].trim().split(" ")[1], scriptParams[i].trim().split(" ")[0]);
			}
			if(paramDetails == null) {
				if(scriptParamsJSON.length() > 0) {
					error = "dre.paramscountmismatch";
				}
			} else {
				if(scriptParamsJSON.length() != paramDetails.length()) {
					error = "dre.paramscountmismatch";
				} else {
					Iterator itr = scriptParamsJSON.keys();
					while (itr.hasNext()) {
						String scriptParameter = (String)itr.next().toString();
						String scriptDataType = scriptParamsJSON.getString(scriptParameter);
						// Each script parameter must exist in paramDetails, and its stored
						// dataType must equal the script's type text exactly.
						if(!(paramDetails.opt(scriptParameter) != null && (new JSONObject(paramDetails.optString(scriptParameter))).get("dataType").toString().equals(scriptDataType))) {
							error = "dre.paramsdatatypemismatch";
						}
					}
				}
			}			
		}
		return error;
	}

	/**
	 * Checks a function's declared return type and parameters against the signature its type
	 * requires. A type with no fixed return type or parameters, such as global or callback,
	 * passes. A parameter error overwrites a return-type error, so only the last failing check is
	 * reported. For example, customaction on "request" must return "Map" and take exactly
	 * requestObj and context, both "Map".
	 */
	public static String validateParamReturntype(String functionType, String module, JSONObject paramDetails, String returnType) throws Exception{
		String errorMsg = null;
		String defaultReturnType = getReturnTypeForFunctionType(functionType);
		if(defaultReturnType != null) {
			if(!defaultReturnType.equals(returnType)) {
				errorMsg = "dre.returntype.notsupported";
			}
		}
		JSONObject defaultParamDetails = getParamDetailsForFunctionType(functionType, module);
		if(defaultParamDetails != null) {
			if(paramDetails == null || defaultParamDetails.length() != paramDetails.length()) {
				errorMsg = "dre.param.notsupported";
			} else {
				Iterator itr = defaultParamDetails.keys();
				while (itr.hasNext()) {
					String defaultKey = (String)itr.next().toString();
					JSONObject defaultJSON = defaultParamDetails.getJSONObject(defaultKey);
					String defaultType = defaultJSON.getString("dataType");
					if(paramDetails.has(defaultKey)) {
						JSONObject dataTypeJSON = paramDetails.getJSONObject(defaultKey);
						if(!defaultType.equals(dataTypeJSON.get("dataType"))) {
							errorMsg = "dre.param.notsupported";
						}
					} else {
						errorMsg = "dre.param.notsupported";
					}
				}
			}
		}
		return errorMsg;
	}

	/**
	 * A type outside the four cases yields null, meaning no return type is enforced. Switching on
	 * a null String throws NullPointerException, so functionType must not be null.
	 */
	public static String getReturnTypeForFunctionType(String functionType) {
		String returnType = null;
		switch(functionType) {
			case CUSTOM_ACTION_TYPE:
				returnType = "Map";
				break;
			case CONDITIONAL_TYPE:
				returnType = "bool";
				break;
			case SCHEDULE_FUCTION:
				returnType = "Map";
				break;
			case "ziaaction":
				returnType = "Map";
				break;
		}
		return returnType;
	}

	/**
	 * Custom actions and conditionals take the module parameter plus context, and schedules take
	 * only reportObj, all typed "Map". Other types return null, meaning unconstrained. As in
	 * getReturnTypeForFunctionType, functionType must be non-null.
	 */
	public static JSONObject getParamDetailsForFunctionType(String functionType, String module) {
		JSONObject paramDetails = null;
		switch(functionType) {
			case CUSTOM_ACTION_TYPE:
			case CONDITIONAL_TYPE:
				String paramName = getParamNameForModule(module);
				paramDetails = new JSONObject().put(paramName, new JSONObject().put("dataType", "Map"));
                paramDetails.put("context", new JSONObject().put("dataType", "Map"));
				break;
			case SCHEDULE_FUCTION:
				paramDetails = new JSONObject().put("reportObj", new JSONObject().put("dataType", "Map"));
				break;
		}
		return paramDetails;
	}

	/**
	 * Looks the function up through the cached custom_function handler by matching api_name to
	 * functionName. When nothing matches, an empty object is returned instead of null.
	 */
	public static JSONObject getCustomFunctionByName(String functionName) throws Exception{
		CachedEntityHandler hdlr = (CachedEntityHandler) Entity.getByName("custom_function").getHandlerInstance();
        JSONObject search = RuleParser.getCriteriaObject("api_name", functionName, 0); 
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(search)).build();
        JSONObject customFuntionJson = hdlr.searchAndGet(rule);
        if (customFuntionJson == null) {
            customFuntionJson = new JSONObject();
        }
        return customFuntionJson;
	}

	/**
	 * Fetches through the API layer with a GET on custom_function. A failed call yields an empty
	 * object, which callers read as "not found".
	 */
	public static JSONObject getCustomFunctionByID(Long functionID) throws Exception{
		JSONObject customFuntionJson = new JSONObject();
		APIRequest request = SDPAPIUtil.invokeAPICall("custom_function", functionID, EntityOperation.GET, null, null, true, null);
		if(SDPAPIUtil.isAPICallSuccessfull(request)) {
			customFuntionJson =  request.er.getResultJSON(EntityOperation.GET).optJSONObject("custom_function");
		}
		return customFuntionJson;
	}
	/**
	 * Reads IS_LATEST_VERSION straight from the CustomFunctionDetails table. It returns false when
	 * the function has no row.
	 */
	public static Boolean IsCFLatestVersion(Long functionID) throws Exception{
		SelectQuery query = new SelectQueryImpl(Table.getTable("CustomFunctionDetails"));
		query.addSelectColumn(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"));
		query.addSelectColumn(Column.getColumn("CustomFunctionDetails", "IS_LATEST_VERSION"));
		Criteria crit = new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), functionID, 0);
		query.setCriteria(crit);
		DataObject dob = DataAccessUtil.getInstance().get(query);
		if(dob.containsTable("CustomFunctionDetails")){
			Row row = dob.getFirstRow("CustomFunctionDetails");
			return  (Boolean) row.get("IS_LATEST_VERSION"); 
		}
		return false;
	}

	/**
	 * Lists, one page at a time, the workflows of a single workflow_type that use this function.
	 * The type defaults to "trigger_action" and can be chosen through a search criterion on the
	 * "workflow_type" field. Custom-action and conditional functions look in rules, flows or
	 * timers depending on that type, while schedule functions list custom schedules whatever the
	 * type. An unknown function returns an empty page.
	 */
	public static ListResponse getAssociatedWorkflows(Long functionID, ListInfo listInfo) throws Exception{
		String workflow_type = "trigger_action";
		int listLength = 0;
		boolean hasMoreRows = false;
		// One row more than the page size is fetched to detect further pages. With start 1 and row
		// count 10, up to 11 rows are read. If 11 arrive, the last one is dropped and hasMoreRows
		// is set.
		Range range = new Range(listInfo.getStartIndex(), listInfo.getRowCount() + 1);
		JSONArray workflow_array = new JSONArray();
		JSONObject customFunctionJSON = getCustomFunctionByID(functionID);
		if(customFunctionJSON.length() > 0) {
			String module = !customFunctionJSON.isNull("module") ? customFunctionJSON.getJSONObject("module").getString("name") : null;
			String function_type = customFunctionJSON.getString("function_type");

			// search_criteria may be one object or an array. In an array, the last "workflow_type"
			// entry wins, and other fields are ignored here.
			if (listInfo.getSearchRule() != null) {
				JSONObject listInfoJSON = listInfo.getListInfo();
				Object searchObj = listInfoJSON.get("search_criteria");
				if(searchObj instanceof JSONArray) {
					for (int i = 0; i < ((JSONArray) searchObj).length(); i++) {
						JSONObject search = ((JSONArray) searchObj).optJSONObject(i);
						String fieldName = search.optString("field");
						if("workflow_type".equals(fieldName)) {
							if(search.get("value") != null) {
								workflow_type = search.getString("value");
							}
						}
					}
				} else if (searchObj instanceof JSONObject) {
					JSONObject searchJSON = (JSONObject) searchObj;
					String fieldName = searchJSON.optString("field");
					if("workflow_type".equals(fieldName)) {
						if(searchJSON.get("value") != null) {
							workflow_type = searchJSON.getString("value");
						}
					}
				}
			}

			if (CUSTOM_ACTION_TYPE.equals(function_type) || CONDITIONAL_TYPE.equals(function_type)) {
				if ("trigger_action".equals(workflow_type) || "br_action".equals(workflow_type) || "pre_rules".equals(workflow_type) || "post_rules".equals(workflow_type)) {
					boolean isWFTriggerForModule = false;
					// change, project and task keep their rules in the legacy RuleDefinition
					// tables. Every other module uses WFRule. "change" is matched ignoring case,
					// while "project" and "task" must match exactly.
					if (!"change".equalsIgnoreCase(module) && !"project".equals(module) && !"task".equals(module)) {
						isWFTriggerForModule = true;
					}
					if (isWFTriggerForModule) {
						// For WFRule modules nothing is listed unless custom functions are enabled
						// for the module.
						if (isCustomFunctionEnabled(module)) {
							// Listing types map to WFRule rule types: trigger_action gives
							// custom_trigger and br_action gives business_rules. pre_rules and
							// post_rules keep their own names and are read without group data.
							String type = "custom_trigger";
							boolean includeGroupInfo = true;
							if ("br_action".equals(workflow_type)) {
								type = "business_rules";
							} else if ("pre_rules".equals(workflow_type) || "post_rules".equals(workflow_type)) {
								includeGroupInfo = false;
								type = workflow_type;
							}
							SelectQuery query;
							// Conditional functions are matched by the rule's CFCONDACTIONID
							// column. Custom actions are matched through the rule's action
							// mappings, including actions inside sub-rules.
							if (CONDITIONAL_TYPE.equals(function_type)) {
								query = getWFConditionalFunctionQuery(functionID, module, type, includeGroupInfo);
							} else {
								query = getWFRuleActionQueryWithoutSelectColumns(functionID, module, type, includeGroupInfo);
							}
							query.addSelectColumn(Column.getColumn("WFRule", "*"));
							// The action and sub-rule joins can yield the same rule more than
							// once, and distinct collapses those rows.
							query.setDistinct(true);
							if(!"pre_rules".equals(workflow_type) && !"post_rules".equals(workflow_type)) {
								query.addSelectColumn(Column.getColumn("WFGroup", "*"));
							}
							List<SortColumn> sortColumnList = new ArrayList<SortColumn>();
							if(!"pre_rules".equals(workflow_type) && !"post_rules".equals(workflow_type)) {
								// Grouped rules are ordered by group order first and then by rule
								// order. Pre and post rules are ordered by rule order only.
								SortColumn groupSortColumnn = new SortColumn(Column.getColumn("WFGroup", "ORDERID"), true);
								sortColumnList.add(groupSortColumnn);
							}
							SortColumn ruleSortColumnn = new SortColumn(Column.getColumn("WFRule", "ORDERID"), true);
							sortColumnList.add(ruleSortColumnn);
							DataAccessUtil.setRangeWithSort(query, range, sortColumnList.toArray(new SortColumn[0]));
							RelationalAPI relAPI = RelationalAPI.getInstance();
							relAPI.getSelectSQL(query);
							DataObject workflowDO = DataAccessUtil.getInstance().get(query);
							if(workflowDO.containsTable("WFRule")) {
								Iterator iter = workflowDO.getRows("WFRule");
								while(iter.hasNext()) {
									Row row = (Row)iter.next();
									JSONObject workflow_json = new JSONObject();
									workflow_json.put("id", (Long)row.get("RULEID"));
									workflow_json.put("name", (String)row.get("NAME"));
									String description = (String)row.get("DESCRIPTION");
									if(description != null){
										StringUtil stringUtil = new StringUtil();
										// Descriptions are shortened with
										// StringUtil.getTrimmedString using a limit of 256 before
										// being returned.
										description = stringUtil.getTrimmedString(description, 256);
									}
									workflow_json.put("description", description);
									Long groupId = (Long)row.get("GROUPID");
									// A group is attached only when the rule has a GROUPID and
									// that group's row was fetched with the query. The row is
									// found by matching WFGroup ID within the fetched data.
									if (groupId != null) {
										Criteria groupCriteria = new Criteria(Column.getColumn("WFGroup", "ID"), groupId, 0);
										Row groupRow = workflowDO.getRow("WFGroup", groupCriteria);
										if(groupRow != null) {
											JSONObject groupJson = new JSONObject();
											groupJson.put("id", groupId);
											groupJson.put("name", (String)groupRow.get("NAME"));
											workflow_json.put("group", groupJson);
										}
									}
									workflow_array.put(workflow_json);
								}
							}
						}
					} else {
						// For legacy modules, br_action lists PRE rules. trigger_action, pre_rules
						// and post_rules all list POST rules.
						String type = "POST";
						if ("br_action".equals(workflow_type)) {
							type = "PRE";
						}
						SelectQuery query = getRuleActionQueryWithoutSelectColumns(functionID, module, type);
						query.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
						query.addSelectColumn(Column.getColumn("Rule_ActionsMap", "*"));
						query.addSelectColumn(Column.getColumn("RuleCFMapping", "*"));
						DataAccessUtil.setRangeWithSort(query,range, new SortColumn(Column.getColumn("RuleDefinition", "ORDERID"), true));
						DataObject workflowDO = DataAccessUtil.getInstance().get(query);
						if(workflowDO.containsTable("RuleDefinition")) {
							Iterator iter = workflowDO.getRows("RuleDefinition");
							while(iter.hasNext()) {
								Row row = (Row)iter.next();
								JSONObject workflow_json = new JSONObject();
								// Legacy rule ids are returned as strings, while WFRule ids above
								// are returned as numbers.
								workflow_json.put("id", ((Long)row.get("RULEID")).toString());
								workflow_json.put("name", (String)row.get("RULENAME"));
								String description = (String)row.get("COMMENTS");
								if(description != null){
									StringUtil stringUtil = new StringUtil();
									description = stringUtil.getTrimmedString(description, 256);
								}
								workflow_json.put("description", description);
								workflow_array.put(workflow_json);
							}
						}
					}
				} else if ("workflow".equals(workflow_type)) {
					// The "workflow" type lists the Flow_Builder flows whose statements run an
					// action mapped to this function.
					SelectQuery workflowActionQuery = getWorkFlowActionQuery(functionID, module, range);
					DataObject workflowActionDO = DataAccessUtil.getInstance().get(workflowActionQuery);
					if (workflowActionDO.containsTable("Flow_Builder")) {
						Iterator iter = workflowActionDO.getRows("Flow_Builder");
						while (iter.hasNext()) {
							Row row = (Row) iter.next();
							JSONObject workflowAction_json = new JSONObject();
							Long flowID = (Long) row.get("ID");
							workflowAction_json.put("id", flowID.toString());
							workflowAction_json.put("name", (String)row.get("NAME"));
							workflowAction_json.put("description", (String)row.get("DESCRIPTION"));
							workflow_array.put(workflowAction_json);
						}
					}
				} else if ("simple_timer".equals(workflow_type)) {
					// simple_timer and workflow_timer share one query and differ only in the
					// IS_SIMPLE_TIMER value passed: true here, false below.
					SelectQuery timerActionQuery = getTimerActionQuery(functionID, module, true, range);
					DataObject timerActionDO = DataAccessUtil.getInstance().get(timerActionQuery);
					if (timerActionDO.containsTable("TimerAction")) {
						Iterator iter = timerActionDO.getRows("TimerAction");
						while (iter.hasNext()) {
							Row row = (Row) iter.next();
							JSONObject timerAction_json = new JSONObject();
							Long timerID = (Long) row.get("TIMERID");
							timerAction_json.put("id", timerID.toString());
							timerAction_json.put("name", row.getString("NAME"));
							timerAction_json.put("description", row.getString("DESCRIPTION"));
							workflow_array.put(timerAction_json);
						}
					}
				} else if ("workflow_timer".equals(workflow_type)) {
					SelectQuery timerActionQuery = getTimerActionQuery(functionID, module, false, range);
					DataObject timerActionDO = DataAccessUtil.getInstance().get(timerActionQuery);
					if (timerActionDO.containsTable("TimerAction")) {
						Iterator iter = timerActionDO.getRows("TimerAction");
						while (iter.hasNext()) {
							Row row = (Row) iter.next();
							JSONObject timerAction_json = new JSONObject();
							Long timerID = (Long) row.get("TIMERID");
							timerAction_json.put("id", timerID.toString());
							timerAction_json.put("name", row.getString("NAME"));
							timerAction_json.put("description", row.getString("DESCRIPTION"));
							workflow_array.put(timerAction_json);
						}
					}
				}
			}

			// This check is independent of the branches above. Function types are mutually
			// exclusive, so at most one of the two sections adds rows.
			if (SCHEDULE_FUCTION.equals(function_type)) {
				Table tb = new Table("Custom_Schedule");
				SelectQueryImpl sql = new SelectQueryImpl(tb);
				sql.addSelectColumn(new Column("Custom_Schedule", "CUSTOM_SCHEDULE_ID"));
				sql.addSelectColumn(new Column("Custom_Schedule", "NAME"));
				sql.addSelectColumn(new Column("Custom_Schedule", "DESCRIPTION"));
				sql.addSelectColumn(new Column("Custom_Schedule_CFMapping", "CUSTOM_SCHEDULE_ID"));
				sql.addSelectColumn(new Column("Custom_Schedule_CFMapping", "CFDETAILID"));

				Join customFunctionJoin = new Join("Custom_Schedule","Custom_Schedule_CFMapping", new String[]{"CUSTOM_SCHEDULE_ID"}, new String[]{"CUSTOM_SCHEDULE_ID"}, 2);
				sql.addJoin(customFunctionJoin);

				Criteria crit = new Criteria(Column.getColumn("Custom_Schedule_CFMapping", "CFDETAILID"), functionID, 0);
				sql.setCriteria(crit);
				sql.setRange(range);

				DataObject customScheduleObj = DataAccessUtil.getInstance().get(sql);
				Iterator iter = customScheduleObj.getRows("Custom_Schedule");
				while(iter.hasNext()) {
					Row row = (Row)iter.next();
					JSONObject customScheduleJSON = new JSONObject();
					customScheduleJSON.put("id", ((Long) row.get("CUSTOM_SCHEDULE_ID")).toString());
					customScheduleJSON.put("name", (String)row.get("NAME"));
					String schedule_description = (String)row.get("DESCRIPTION");
					String description = "-";
					// A missing description, or the literal text "null", is shown as "-".
					if(!("null".equals(schedule_description)) && schedule_description != null){
						description = schedule_description;   
					}
					customScheduleJSON.put("description", description);
					workflow_array.put(customScheduleJSON);
				}
			}
		}
		// The extra row requested through the range is removed here. The list length then reports
		// only the rows actually returned.
		int limit = range.getNumberOfObjects();
		listLength = workflow_array.length();
		if(listLength == limit){
			hasMoreRows = true;
			workflow_array.remove(listLength-1);
			listLength -= 1;
		}
		EntityMessages messages = new EntityMessages();
		return new ListResponse("associated_workflows", workflow_array, listInfo, messages, listLength, hasMoreRows);
	}

    /**
     * Builds the Flow_Builder listing query with display columns and distinct rows. Only when a
     * range is given does it add CREATEDTIME and sort on it together with the range.
     */
    public static SelectQuery getWorkFlowActionQuery(Long functionID, String module, Range range) throws Exception{
        SelectQuery query = null;
        query = getWorkFlowQueryWithoutSelectColumns(functionID, module);
		query.addSelectColumn(Column.getColumn("Flow_Builder", "ID"));
        query.addSelectColumn(Column.getColumn("Flow_Builder", "NAME"));
        query.addSelectColumn(Column.getColumn("Flow_Builder", "DESCRIPTION"));
        query.addSelectColumn(Column.getColumn("Flow_Builder", "MODULEID"));
		query.setDistinct(true);
		if (range != null) {
			query.addSelectColumn(Column.getColumn("Flow_Builder", "CREATEDTIME"));
			DataAccessUtil.setRangeWithSort(query, range, new SortColumn("Flow_Builder", "CREATEDTIME", true));
		}
        return query;
    }

	/**
	 * Same shape as getWorkFlowActionQuery but over TimerAction. isSimpleTimer selects simple
	 * timers or workflow timers.
	 */
	public static SelectQuery getTimerActionQuery(Long functionID, String module, Boolean isSimpleTimer, Range range) throws Exception{
        SelectQuery query = null;
        query = getTimerQueryWithoutSelectColumns(functionID, module, isSimpleTimer);
		query.addSelectColumn(Column.getColumn("TimerAction", "TIMERID"));
        query.addSelectColumn(Column.getColumn("TimerAction", "NAME"));
        query.addSelectColumn(Column.getColumn("TimerAction", "DESCRIPTION"));
        query.addSelectColumn(Column.getColumn("TimerAction", "MODULEID"));
		query.setDistinct(true);
		if (range != null) {
			query.addSelectColumn(Column.getColumn("TimerAction", "CREATEDTIME"));
			DataAccessUtil.setRangeWithSort(query, range, new SortColumn("TimerAction", "CREATEDTIME", true));
		}
        return query;
    }

	/**
	 * Joins TimerAction through its stages and stage actions to the custom-function mapping, so a
	 * timer matches when any stage action runs the function. The simple-timer condition is always
	 * applied. Module and function conditions are added only when those arguments are non-null.
	 */
	public static SelectQuery getTimerQueryWithoutSelectColumns(Long functionID, String module, boolean isSimpleTimer) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("TimerAction"));
		Join stageJoin = new Join("TimerAction", "TimerStages", new String[]{"TIMERID"}, new String[]{"TIMERID"},2);
		query.addJoin(stageJoin);
		Join stageActionJoin = new Join("TimerStages", "TimerStageActionMap", new String[]{"ID"}, new String[]{"STAGEID"},2);
		query.addJoin(stageActionJoin);
		Join wfActionJoin = new Join("TimerStageActionMap", "WFAction", new String[]{"ACTIONID"},new String[]{"ACTIONID"}, 2);
		query.addJoin(wfActionJoin);
		Join ruleCFJoin = new Join("WFAction", "WFRuleCFMapping", new String[]{"ACTIONID"}, new String[]{"WFRULEACTIONID"}, 2);
		query.addJoin(ruleCFJoin);

		Criteria criteria = new Criteria(Column.getColumn("TimerAction", "IS_SIMPLE_TIMER"), isSimpleTimer, 0);
        if (module != null) {
            Long moduleID = getModuleId(module);
            criteria = criteria.and(new Criteria(Column.getColumn("TimerAction", "MODULEID"),moduleID, 0));
        }
        if (functionID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("WFRuleCFMapping","CFDETAILID"),functionID, 0));
        }
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        return query;
    }

	/**
	 * Joins Flow_Builder through Flow_Statement and WFAction to the custom-function mapping.
	 * Module and function conditions are each optional, and when both are null no criteria are
	 * set.
	 */
	public static SelectQuery getWorkFlowQueryWithoutSelectColumns(Long functionID, String module) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Flow_Builder"));

		Join flowStmtJoin = new Join("Flow_Builder", "Flow_Statement", new String[]{"ID"}, new String[]{"WORKFLOWID"},2);
		query.addJoin(flowStmtJoin);
		Join wfActionJoin = new Join("Flow_Statement", "WFAction", new String[]{"ACTIONID"},new String[]{"ACTIONID"}, 2);
		query.addJoin(wfActionJoin);
		Join ruleCFJoin = new Join("WFAction", "WFRuleCFMapping", new String[]{"ACTIONID"}, new String[]{"WFRULEACTIONID"}, 2);
		query.addJoin(ruleCFJoin);

		Criteria criteria = null;
        if (module != null) {
            Long moduleID = getModuleId(module);
            criteria = new Criteria(Column.getColumn("Flow_Builder", "MODULEID"),moduleID, 0);
        }
        if (functionID != null) {
            if(criteria != null){
                criteria = criteria.and(new Criteria(Column.getColumn("WFRuleCFMapping","CFDETAILID"),functionID, 0));
            }else{
                criteria = new Criteria(Column.getColumn("WFRuleCFMapping","CFDETAILID"),functionID, 0);
            }
        }
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        return query;
    }

    /**
     * Converts a module name to its entity id via SDModuleUtil. The id is used by the WFRule,
     * Flow_Builder and TimerAction conditions.
     */
    private static Long getModuleId(String module) throws Exception{
        return SDModuleUtil.getEntityID(module);
    }
	
	/**
	 * Counts distinct flows, since one flow can run the same function in several statements.
	 */
	public static long getWorkFlowActionCount(Long functionID, String module) throws Exception{
        SelectQuery workFlowActionQuery = getWorkFlowQueryWithoutSelectColumns(functionID, module);
        workFlowActionQuery.addSelectColumn(Column.getColumn("Flow_Builder", "ID").distinct().count());
        long count = DButilities.getInstance().executeAndGetCountFromDB(workFlowActionQuery,1);
        return count;
    }

	/**
	 * Legacy rule query: RuleDefinition joined through its action map to RuleCFMapping, filtered
	 * by rule TYPE ("PRE" or "POST" from callers). For "request", when the ServiceCatalog module
	 * is enabled, rules whose MODULE is "ServiceRequest" are included as well.
	 */
	public static SelectQuery getRuleActionQueryWithoutSelectColumns (Long functionID, String module, String type) throws Exception{
		SelectQuery query = new SelectQueryImpl(Table.getTable("RuleDefinition"));
		Join actionMap =  new Join("RuleDefinition","Rule_ActionsMap",new String[]{"RULEID"},new String[]{"RULEID"},2);
		query.addJoin(actionMap);
		Join wfcfMapping =  new Join("Rule_ActionsMap","RuleCFMapping",new String[]{"ACTIONID"},new String[]{"WFACTIONID"},2);
		query.addJoin(wfcfMapping);
		Criteria criteria = new Criteria(Column.getColumn("RuleDefinition", "TYPE"),type,0);
		if(module != null){
			Criteria moduleCriteria = new Criteria(Column.getColumn("RuleDefinition", "MODULE"),module,0,false);
			if("request".equalsIgnoreCase(module)){
            	if(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
					moduleCriteria = moduleCriteria.or(new Criteria(Column.getColumn("RuleDefinition", "MODULE"),"ServiceRequest",0, false));
                }
			}
			criteria = criteria.and(moduleCriteria);
		}
		if(functionID!= null){
			criteria = criteria.and(new Criteria(Column.getColumn("RuleCFMapping","CFDETAILID"),functionID,0));
		}
		query.setCriteria(criteria);
		return query;
	}

	/**
	 * Counts RULEID without distinct, unlike the other count helpers. Database errors are logged
	 * and rethrown as SDPAPIException 4004.
	 */
	public static long getRuleActionCount(Long functionID, String module, String type) throws Exception{
		SelectQuery query = getRuleActionQueryWithoutSelectColumns(functionID, module, type);
		query.addSelectColumn(Column.getColumn("RuleDefinition", "RULEID").count());
		try {
			return DButilities.getInstance().executeAndGetCountFromDB(query, 1);
		 } catch (Exception e) {
			logger.log(Level.SEVERE,e.getMessage(),e);
			throw new SDPAPIException(4004);
		}
	}

	/**
	 * Returns usage counts keyed by the same workflow_type names that getAssociatedWorkflows
	 * accepts. Legacy modules report only trigger_action, taken from POST rules. Schedule
	 * functions report custom_schedules. Any other type gets an empty object.
	 */
	public static JSONObject getRelatedWorkflowCount(Long functionID, String module, String type) throws Exception{
		JSONObject related_workflow_count = new JSONObject();
		if(CUSTOM_ACTION_TYPE.equals(type) || CONDITIONAL_TYPE.equals(type)) {
			if("change".equalsIgnoreCase(module) || "task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)) {
				related_workflow_count.put("trigger_action",getRuleActionCount(functionID, module, "POST"));
			} else {
				related_workflow_count.put("trigger_action",getWFRuleActionCount(functionID, module, "custom_trigger", type));
				related_workflow_count.put("br_action",getWFRuleActionCount(functionID, module, "business_rules", type));
				related_workflow_count.put("pre_rules",getWFRuleActionCount(functionID, module, "pre_rules", type));
				related_workflow_count.put("post_rules",getWFRuleActionCount(functionID, module, "post_rules", type));
				related_workflow_count.put("workflow", getWorkFlowActionCount(functionID, module));
				related_workflow_count.put("simple_timer", getTimerActionCount(functionID, module, true));
				related_workflow_count.put("workflow_timer", getTimerActionCount(functionID, module, false));
			}
		}  else if(SCHEDULE_FUCTION.equals(type)) {
			related_workflow_count.put("custom_schedules",getCustomSchedulesCount(functionID));
		}
		return related_workflow_count;
	}

	/**
	 * Counts distinct timers, since one timer can run the function in several stages.
	 */
	public static long getTimerActionCount(Long functionID, String module, boolean isSimpleTimer) throws Exception{
        SelectQuery workFlowActionQuery = getTimerQueryWithoutSelectColumns(functionID, module, isSimpleTimer);
        workFlowActionQuery.addSelectColumn(Column.getColumn("TimerAction", "TIMERID").distinct().count());
        long count = DButilities.getInstance().executeAndGetCountFromDB(workFlowActionQuery,1);
        return count;
    }

	/**
	 * Authorizes an operation on one or more custom functions by their stored module or type. It
	 * returns false when no ids are supplied. Every id must have a row, otherwise
	 * "dre.api.invalid.ids" is thrown. A duplicated id also fails this check: [5, 5] gives two ids
	 * but one row.
	 */
	public static boolean validateConvenienceOperations(APIRequest apiRequest)throws Exception{
		String moduleName = null;
		String functionType = null;
		Long[] entityIDS = null;
		if(apiRequest.isBulkOperation()) {
			if(apiRequest.inputData.getEntityIDs() != null && apiRequest.inputData.getEntityIDs().length > 0) {
				entityIDS = apiRequest.inputData.getEntityIDs();
			}
		} else {
			if(apiRequest.inputData.getEntityId() != null) {
				entityIDS = new Long[]{apiRequest.inputData.getEntityId()};
			}
		}

		if(entityIDS != null) {
			Criteria criteria = new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), entityIDS, 8);
			DataObject dob = DataAccessUtil.getInstance().get("CustomFunctionDetails", criteria);
			if(dob.containsTable("CustomFunctionDetails") && entityIDS.length == dob.size("CustomFunctionDetails")) {
				// Only the first row's module is tried. If every id shares that module, module
				// permission decides. A mix of modules or a null module falls through to the type
				// check.
				Object moduleID = dob.getFirstValue("CustomFunctionDetails","MODULE_ID");
				if(moduleID != null) {
					DataObject moduleDO = dob.getDataObject("CustomFunctionDetails", new Criteria(Column.getColumn("CustomFunctionDetails","MODULE_ID"), moduleID, 0));
					if(entityIDS.length == moduleDO.size("CustomFunctionDetails")) {
						moduleName = SDModuleUtil.getEntityName((Long)moduleID);
						return isUserPermitted(moduleName, null, apiRequest.requestPolicy.skipAuthorization, apiRequest.userId);
					}
				}
				if(moduleName == null) {
					// Next, all ids must share one of the module-less types global, callback or
					// schedule. If neither the module nor the type is uniform,
					// "dre.api.module.combination.error" is thrown.
					String[] functionTypes = new String[] {"global","callback","schedule"};
					for(String type : functionTypes) {

						DataObject tyepDO = dob.getDataObject("CustomFunctionDetails", new Criteria(Column.getColumn("CustomFunctionDetails","TYPE"), type, 0,false));
						if(tyepDO.containsTable("CustomFunctionDetails") && entityIDS.length == tyepDO.size("CustomFunctionDetails")) {
							functionType = type;
							return isUserPermitted(null, type, apiRequest.requestPolicy.skipAuthorization, apiRequest.userId);
						}
					}
				}
				
				if(moduleName == null && functionType == null) {
					throw new SDPAPIException("dre.api.module.combination.error", 4001);
				}
			} else {
				throw new SDPAPIException("dre.api.invalid.ids", 4001);
			}
		}
		return false;
	}

	/**
	 * Resolves a callback request to a function id. The auth token, api name and helpdesk must all
	 * match a row that has ISCALLBACKEXPOSED set. It returns the first matching FUNCTIONID, or
	 * null when none matches.
	 */
	public static Long validateCallbackFunction(Long helpdeskID, String authtoken, String api_name) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("CustomFunctionDetails"));
		query.addSelectColumn(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"));
        query.addSelectColumn(Column.getColumn("CustomFunctionDetails", "AUTHTOKEN"));
        query.addSelectColumn(Column.getColumn("CustomFunctionDetails", "ISCALLBACKEXPOSED"));
        query.addSelectColumn(Column.getColumn("CustomFunctionDetails", "APINAME"));
        query.addSelectColumn(Column.getColumn("CustomFunctionDetails", "HELPDESKID"));

		Criteria criteria = new Criteria(Column.getColumn("CustomFunctionDetails", "AUTHTOKEN"), authtoken,0);
		criteria = criteria.and(new Criteria(Column.getColumn("CustomFunctionDetails", "APINAME"), api_name,0));
		criteria = criteria.and(new Criteria(Column.getColumn("CustomFunctionDetails", "HELPDESKID"), helpdeskID,0));
		criteria = criteria.and(new Criteria(Column.getColumn("CustomFunctionDetails", "ISCALLBACKEXPOSED"), true,0));

		query.setCriteria(criteria);
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		if (dobj != null && dobj.containsTable("CustomFunctionDetails")) {
			Row row = dobj.getFirstRow("CustomFunctionDetails");
			return (Long) row.get("FUNCTIONID");
		}
		return null;
	}

	/**
	 * Runs a callback through executeScript and removes "userMessage" from the response. It then
	 * records an AdminAuditHistory row owned by the system user, with the caller's IP address and
	 * user agent. If execution throws, no history row is written.
	 */
	public static JSONObject executeCallbackFunction(
			Long functionID, JSONObject paramDetailsJson, Long helpdeskID, String userIPAddress,
			String userAgent) throws Exception {
			JSONObject dreResponse = executeScript(functionID, paramDetailsJson);

			if(dreResponse.has("userMessage")) {
				dreResponse.remove("userMessage");
			}

			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();

			Row historyRow = new Row("AdminAuditHistory");
			historyRow.set("ENTITYID", functionID);
			historyRow.set("ENTITY", "callback_function");
			historyRow.set("OPERATION", "execute");
			historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
			historyRow.set("OPERATIONTIME", System.currentTimeMillis());
			historyRow.set("HELPDESKID", helpdeskID);
			historyRow.set("IPADDRESS", userIPAddress);
			historyRow.set("USERAGENT", userAgent);
			dObj.addRow(historyRow);

			ResourcesUtil.getInstance().update(dObj);

		return dreResponse;
	}

	/**
	 * Builds the public callback link from the scheme, web URL, api name, auth token and current
	 * helpdesk id. The values are appended exactly as given.
	 */
	public static String getCallbackUrl(String api_name, String authtoken) throws Exception {
		StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(ServiceDeskUtil.getInstance().getSDWebUrl());
		link.append("/AppIntegrations?serviceName=callbackFunctions&api_name=").append(api_name);
		link.append("&auth_token=").append(authtoken);
		link.append("&PORTALID=").append(MDHThreadLocal.getHelpdesk());
		return link.toString();
	}

	/**
	 * Counts the schedule mappings that refer to this function. Database errors are logged and
	 * rethrown as SDPAPIException 4004.
	 */
	public static long getCustomSchedulesCount(Long functionID) throws Exception{
        SelectQuery query = new SelectQueryImpl(Table.getTable("Custom_Schedule_CFMapping"));
        Criteria crit = new Criteria(Column.getColumn("Custom_Schedule_CFMapping", "CFDETAILID"), functionID, 0);
        query.setCriteria(crit);
		query.addSelectColumn(Column.getColumn("Custom_Schedule_CFMapping", "CUSTOM_SCHEDULE_ID").count());
		try {
			return DButilities.getInstance().executeAndGetCountFromDB(query, 1);
		 } catch (Exception e) {
			logger.log(Level.SEVERE,e.getMessage(),e);
			throw new SDPAPIException(4004);
		}
	}
	
	/**
	 * A WFRule matches when one of its own actions maps to the function, or when one of its
	 * actions runs a sub-rule whose actions do. The sub-rule path reuses the tables under the
	 * aliases WFRULE_ALIAS, WFRULE_ACTION_MAP_ALIAS, WFACTION_ALIAS and WFRULECFMAPPING_ALIAS. The
	 * type condition on a top-level rule or its sub-rule is chained with the module and function
	 * conditions, each of which either table can satisfy.
	 */
	public static SelectQuery getWFRuleActionQueryWithoutSelectColumns (Long functionID, String module, String type, Boolean includegroupInfo) throws Exception{
		SelectQuery query = new SelectQueryImpl(Table.getTable("WFRule"));
		Join actionMap =  new Join("WFRule","WFRule_Action_Map",new String[]{"RULEID"},new String[]{"RULEID"},2);
		query.addJoin(actionMap);
		Join wfActionJoin = new Join("WFRule_Action_Map", "WFAction",new String[]{"ACTIONID"},new String[]{"ACTIONID"}, 2);
		query.addJoin(wfActionJoin);
		Join wfcfMapping =  new Join("WFAction","WFRuleCFMapping",new String[]{"ACTIONID"},new String[]{"WFRULEACTIONID"},1);
		query.addJoin(wfcfMapping);

		if (includegroupInfo) {
			Join ruleGroupJoin = new Join("WFRule", "WFGroup", new String[]{"GROUPID"},new String[]{"ID"}, 2);
			query.addJoin(ruleGroupJoin);
		}

		Criteria criteria = new Criteria(Column.getColumn("WFRule", "RULE_TYPE"), type, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("WFRule", "IS_SUBRULE"), false,0));

		// ---- to handle custom function inside subrule action Start ----
		Join actionSubruleJoin = new Join("WFRule_Action_Map", "WFActionSubRule",new String[]{"ACTIONID"},new String[]{"ACTIONID"}, 1);
		query.addJoin(actionSubruleJoin);
		Join subruleJoin = new Join("WFActionSubRule", "WFRule",new String[]{"SUBRULEID"},new String[]{"RULEID"}, "WFActionSubRule", "WFRULE_ALIAS", 1);
		query.addJoin(subruleJoin);
		Join subruleActionMap = new Join("WFRule", "WFRule_Action_Map",new String[]{"RULEID"},new String[]{"RULEID"}, "WFRULE_ALIAS", "WFRULE_ACTION_MAP_ALIAS", 1);
		query.addJoin(subruleActionMap);
		Join subruleActionJoin = new Join("WFRule_Action_Map", "WFAction",new String[]{"ACTIONID"},new String[]{"ACTIONID"}, "WFRULE_ACTION_MAP_ALIAS", "WFACTION_ALIAS", 1);
		query.addJoin(subruleActionJoin);
		Join subrulecfMapping =  new Join("WFAction","WFRuleCFMapping",new String[]{"ACTIONID"}, new String[]{"WFRULEACTIONID"},"WFACTION_ALIAS","WFRULECFMAPPING_ALIAS", 1);
		query.addJoin(subrulecfMapping);

		Criteria subRuleCriteria = new Criteria(Column.getColumn("WFRULE_ALIAS", "RULE_TYPE"), type, 0);
		subRuleCriteria = subRuleCriteria.and(new Criteria(Column.getColumn("WFRULE_ALIAS", "IS_SUBRULE"), true,0));
		criteria = criteria.or(subRuleCriteria);
		// ---- to handle custom function inside subrule action End ----

		if(module != null){
			Long moduleId = getModuleId(module);
			String moduleCol = "MODULEID";
			Criteria moduleCriteria = new Criteria(Column.getColumn("WFRule", moduleCol),moduleId,0);
			// ---- to handle custom function inside subrule action Start ----
			moduleCriteria = moduleCriteria.or(new Criteria(Column.getColumn("WFRULE_ALIAS", moduleCol), moduleId, 0));
			// ---- to handle custom function inside subrule action End ----
			criteria = criteria.and(moduleCriteria);
		}
		if(functionID!= null){
			Criteria cfCriteria = new Criteria(Column.getColumn("WFRuleCFMapping","CFDETAILID"),functionID,0);
			// ---- to handle custom function inside subrule action Start ----
			cfCriteria = cfCriteria.or(new Criteria(Column.getColumn("WFRULECFMAPPING_ALIAS","CFDETAILID"),functionID,0));			
			// ---- to handle custom function inside subrule action End ----
			criteria = criteria.and(cfCriteria);
		}
        query.setCriteria(criteria);
		return query;
	}
	
	/**
	 * Conditional functions are referenced directly by WFRule.CFCONDACTIONID, so no action joins
	 * are needed. The group join is added only when group columns will be selected.
	 */
	public static SelectQuery getWFConditionalFunctionQuery(Long functionID, String module, String ruleType, Boolean includeGroupInfo) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WFRule"));
        Criteria criteria = new Criteria(Column.getColumn("WFRule", "RULE_TYPE"), ruleType, 0);
		if(functionID!= null) {
			criteria = criteria.and(new Criteria(Column.getColumn("WFRule", "CFCONDACTIONID"), functionID,0));
		}					
		if(module!= null) {
			criteria = criteria.and(new Criteria(Column.getColumn("WFRule", "MODULEID"), getModuleId(module),0));
		}
		if(includeGroupInfo) {
			Join ruleGroupJoin =  new Join("WFRule","WFGroup",new String[]{"GROUPID"},new String[]{"ID"},2);
			query.addJoin(ruleGroupJoin);
		}
		query.setCriteria(criteria);
		return query;
    }
	
	/**
	 * Chooses the query builder by function type and counts distinct rule ids. The only caller,
	 * getRelatedWorkflowCount, passes just customaction or conditional. Database errors become
	 * SDPAPIException 4004.
	 */
	public static long getWFRuleActionCount(Long functionID, String module, String ruleType, String functionType) throws Exception {
		SelectQuery query = null;
		if (CUSTOM_ACTION_TYPE.equals(functionType)) {
			query = getWFRuleActionQueryWithoutSelectColumns(functionID, module, ruleType, Boolean.FALSE);
		} else if (CONDITIONAL_TYPE.equals(functionType)) {
			query = getWFConditionalFunctionQuery(functionID, module, ruleType, Boolean.FALSE);
		}
		query.addSelectColumn(Column.getColumn("WFRule", "RULEID").distinct().count());
		try {
			return DButilities.getInstance().executeAndGetCountFromDB(query, 1);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SDPAPIException(4004);
		}
	}

	/**
	 * Decides whether a user may work with functions of a module or type. Any module name
	 * beginning with "problem" is checked as "problem". An unlicensed entity gives false before
	 * any role check. Without skipAuthorization, asset builds allow only global and schedule
	 * functions, and only for SDAdmin. Otherwise project needs SDAdmin plus the bridge's
	 * projects-tab permission, while global functions and the listed modules need HelpdeskConfig.
	 * Enabled modules, callbacks and schedules need SDAdmin. Any other case stays permitted.
	 */
	public static boolean isUserPermitted(String moduleName, String functionType, boolean skipAuthorization, Long userID) throws Exception {
		String module = moduleName;
		boolean isPermitted = true;
		if (moduleName != null && moduleName.startsWith("problem")) {
			module = "problem";
		}
		if(!SDPAPIUtil.validateLicenseForEntity(module)) {
            return false;
        }
		if (!skipAuthorization) {
			if (ServiceDeskUtil.getInstance().isAssetBuild()) {
				if (GLOBAL_FUCTION.equalsIgnoreCase(functionType) || SCHEDULE_FUCTION.equalsIgnoreCase(functionType)) {
					return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userID);
				} else {
					return false;
				}
			}
			if("project".equalsIgnoreCase(module)) {
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				isPermitted = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userID) && sdpBridge.isUserAllowedToViewProjectsTab();
			} else if(GLOBAL_FUCTION.equalsIgnoreCase(functionType) || "task".equalsIgnoreCase(module) || "request".equalsIgnoreCase(module) || "notification".equalsIgnoreCase(module)|| "approval_level".equalsIgnoreCase(module) || "approval".equalsIgnoreCase(module) || "note".equalsIgnoreCase(module)) {
				isPermitted = ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig", userID);
			} else if (isCustomFunctionEnabled(module) || CALLBACK_FUNCTION.equalsIgnoreCase(functionType) || SCHEDULE_FUCTION.equalsIgnoreCase(functionType)) {
				isPermitted = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userID);
			}
		} else if (module != null && !CustomFunctionUtil.isCustomFunctionEnabled(module)) {
			throw new SDPAPIException("dre.disable.success", 4007);
		}
		
		return isPermitted;
	}

	public static String byteToStringUTFSupport(ByteArrayInputStream textByte) {
		StringBuffer plainStr = new StringBuffer("");
		// reset moves the stream back to its mark, which is the start unless a mark was set. A
		// stream that was already read is therefore decoded again from there.
		textByte.reset();
		try {
			// Read the stream as UTF-8 text
			InputStreamReader isr = new InputStreamReader(textByte, "UTF-8");
			BufferedReader reader = new BufferedReader(isr);
			String lineStr = "";
			// Lines are read as UTF-8 and rejoined with "\n", so "\r\n" endings become "\n" and
			// the final trim drops leading and trailing whitespace. A read error is printed, and
			// the text gathered so far is returned.
			while ((lineStr = reader.readLine()) != null) {
				plainStr.append(lineStr);
				plainStr.append("\n");
			}
			reader.close();
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return plainStr.toString().trim();
	}

	/**
	 * Tests global, callback and schedule in that order with no module. It returns the types this
	 * request's user is permitted to use.
	 */
	public static List getAllowedFunctionTypes(APIRequest apiRequest) throws Exception {
		List<String> allowedFunctionTypes = new ArrayList<String>();
		List<String> functionTypes = Arrays.asList(GLOBAL_FUCTION, CALLBACK_FUNCTION, SCHEDULE_FUCTION);
		for(int i=0, noOfFunctions = functionTypes.size(); i < noOfFunctions; i++) {
			if(isUserPermitted(null, functionTypes.get(i), apiRequest.requestPolicy.skipAuthorization, apiRequest.userId)) {
				allowedFunctionTypes.add(functionTypes.get(i));
			}
		}
		return allowedFunctionTypes;
	}

	public static List<String> getOperationsExcludedForIntegTask() {
		return Arrays.asList("metadata", "import", "export", "get_default_notification_content");
	}
	
	/**
	 * Takes workflow signals from a callback's output when "output" is an object holding
	 * "sdp_workflow_signals". An array is passed to FlowBuilderUtil and then removed, so the
	 * caller's result no longer contains it. Any other value is only logged. Exceptions are logged
	 * and swallowed, so a signal failure never fails the callback itself.
	 */
	private static void handleCallbackSignals(Long functionID, JSONObject result) {
        try {
            if(!result.isNull("output") && result.get("output") instanceof JSONObject 
                    && !result.getJSONObject("output").isNull("sdp_workflow_signals")) {

                JSONObject outputJSON = result.getJSONObject("output");
                if(outputJSON.get("sdp_workflow_signals") instanceof JSONArray) {
					JSONArray workflowJSON = outputJSON.getJSONArray("sdp_workflow_signals");
					FlowBuilderUtil.processWorkFlowCustomFunction(functionID,workflowJSON,result);
					outputJSON.remove("sdp_workflow_signals");
                } else {
                    logger.log(Level.INFO,"workflow_signals should be a json array");
                }
            }
        } catch (Exception e) {
			WF_LOGGER.logSevere("Exception in handleCallbackSignals",e,true);
        }
    }

	public static void enterUserAuditLog(Long entityID, String operationName, String name, String mode, String status_code) throws Exception {
		JSONObject userAuditObject = new JSONObject();
		userAuditObject.put("module", "custom_function");
		userAuditObject.put("module_id", entityID);
		userAuditObject.put("action", operationName);
		userAuditObject.put("name", name);
		userAuditObject.put("mode", mode);
		// status_code is optional and is left out of the audit record when null.
		if(status_code != null) {
			userAuditObject.put("status_code", status_code);
		}
		UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
	}
}
