/*
 * Static helpers for the v3 REST API: they turn stored values (epoch times, time spans, numbers,
 * images) into the JSON shapes sent to clients, map security exceptions onto localized failure
 * envelopes, and run entity operations in-process by building an APIRequest, passing it to the
 * entity's handler and returning it with results or failure messages. Most invoke* forms parse the
 * request path with EntityLocator and funnel into invokeAPIInternally or invokeBulkOperation.
 * Class loading fills an entity-to-module license map and schedules a task that writes the per-URL
 * usage counts gathered by trackExternalAPIUsage into the ExternalAPIUsage table. Date and time
 * formatters are cached among each API request's transient values.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.URLRule;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.reports.utils.TimeFormat;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAESImpl;

import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static. Several helpers call CommonAPIUtil by name, and invoke* wrappers here
 * return the APIRequest itself so callers can read both its result and its er messages.
 */
public class SDPAPIUtil extends CommonAPIUtil {
	/**
	 * Maps an entity name to the module that must be enabled for it. Values are typed Object so
	 * that a String[] naming several modules can also be stored; validateLicenseForEntity accepts
	 * both forms. It is filled only from the static initializer, and a later put for the same key
	 * replaces the earlier value.
	 */
	private static Map<String,Object> entityLicenseMap = new HashMap<String,Object>();

	private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());
	/**
	 * A single worker thread, created when the class loads, runs only the usage flush scheduled by
	 * scheduleAPITracking.
	 */
	private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(1);

	/**
	 * Keyed by the URL of the matched URL rule. Each value holds presence flags recorded the first
	 * time that URL was seen, a running COUNT and the last DATE. The map only covers the time
	 * since the last flush, because the flush task clears it.
	 */
	private static Map<String, Map<String, Object>> urlsList = new ConcurrentHashMap<String, Map<String, Object>>();
    
    /**
     * These names serve both as request header or parameter names and as keys of the per-URL
     * detail maps in urlsList.
     */
    private static final String TECHNICIAN_KEY = "TECHNICIAN_KEY";
    private static final String ACCEPT_HEADER = "Accept";
    private static final String INPUT_DATA = "INPUT_DATA";
    private static final String AUTHTOKEN = "AUTHTOKEN";
    private static final String FORMAT = "format";
    private static final String PORTALID = "PORTALID";
    private static final String DATE = "date";
    private static final String COUNT = "count";
    private static final String REQUESTFROM = "requestfrom";
    /**
     * The value of the requestfrom header that makes isRequestFromClient count a request as coming
     * from the mobile app.
     */
    private static final String SDPMOBILEHEADER = "sdpmobilenative";
    /**
     * Path fragments for image requests. Requests whose path contains either one are not tracked;
     * "/_images" also selects the images branch when content type and disposition are chosen, and
     * "/images" prefixes default image URLs.
     */
    private static final String IMAGEURL = "/images";
    private static final String IMAGEUNDERSCOREURL = "/_images";

    /**
     * Backs encrypt and decrypt, which getImageValueToDisplay uses for image keys. The empty
     * braces create an anonymous subclass of EnDecryptAESImpl; the constructor numbers are passed
     * through unchanged.
     */
    private static final EnDecryptAESImpl EN_DECRYPT_AES_IMPL = new EnDecryptAESImpl(2048, 256) {};

	
	static{

		// The license map is filled before the scheduler starts. Both steps run once, at class
		// load, so the first use of any helper here also starts the usage flush thread.
		populateEntityLicenseMap();
		scheduleAPITracking();

	}


	/**
	 * Fills entityLicenseMap with one module name per entity name. Entities not listed have no
	 * license check: getLicenseToCheck returns null for them and validateLicenseForEntity returns
	 * true.
	 */
	private static void populateEntityLicenseMap(){

		entityLicenseMap.put("request", "Requests");
		entityLicenseMap.put("project", "Projects");
		entityLicenseMap.put("ciforrequest", "Assets");
		entityLicenseMap.put("asset", "Assets");
		entityLicenseMap.put("problem", "ProblemModule");
		entityLicenseMap.put("project_permission", "Projects");
		entityLicenseMap.put("project_role", "Projects");
		entityLicenseMap.put("project_status", "Projects");
		entityLicenseMap.put("project_type", "Projects");
		entityLicenseMap.put("project_template", "Projects");
		entityLicenseMap.put("project_udf_fields", "Projects");
		entityLicenseMap.put("milestone_template", "Projects");
		entityLicenseMap.put("servicecategory", "ServiceCatalog");
		entityLicenseMap.put("service_template_sla_association", "ServiceCatalog");
		entityLicenseMap.put("service_udf_field", "ServiceCatalog");
		entityLicenseMap.put("associated_asset", "Assets");
		entityLicenseMap.put("associated_license", "Assets");
        entityLicenseMap.put("change","ChangeModule");
        entityLicenseMap.put("change_closure_code", "ChangeModule");
        entityLicenseMap.put("change_approvallevel", "ChangeModule");
        entityLicenseMap.put("change_closure_rule", "ChangeModule");
        entityLicenseMap.put("change_role", "ChangeModule");
        entityLicenseMap.put("change_stage", "ChangeModule");
        entityLicenseMap.put("change_status", "ChangeModule");
        entityLicenseMap.put("change_template", "ChangeModule");
        entityLicenseMap.put("change_type", "ChangeModule");
        entityLicenseMap.put("workflow", "ChangeModule");
        entityLicenseMap.put("reason_for_change", "ChangeModule");
        entityLicenseMap.put("risk", "ChangeModule");
        entityLicenseMap.put("cab", "ChangeModule");
        entityLicenseMap.put("project_task_template", "Projects");
        entityLicenseMap.put("assetci", "Assets");
        entityLicenseMap.put("project_template", "Projects");

		//assets-cmdb
        entityLicenseMap.put("workstation","Assets");
        entityLicenseMap.put("workstationci", "Assets");
        entityLicenseMap.put("virtual_host","Assets");
        entityLicenseMap.put("virtual_machine","Assets");
		entityLicenseMap.put("ci", "CMDBModule");
		entityLicenseMap.put("citype", "CMDBModule");
		entityLicenseMap.put("softwareci", "Assets");
		entityLicenseMap.put("software", "Assets");

		//service catalog
		entityLicenseMap.put("resource_section", "ServiceCatalog");
		entityLicenseMap.put("resource_question_association", "ServiceCatalog");
		entityLicenseMap.put("resource_template_association", "ServiceCatalog");

		//solutions
		entityLicenseMap.put("solution", "Solutions");
		entityLicenseMap.put("topic", "Solutions");
		entityLicenseMap.put("solution_status", "Solutions");

		entityLicenseMap.put("question", "ServiceCatalog");

		entityLicenseMap.put("priority_matrix","ProblemModule");
		entityLicenseMap.put("asset_state","Assets");
		entityLicenseMap.put("product","Assets");
		entityLicenseMap.put("product_type","Assets");
		entityLicenseMap.put("vendor","Assets");
		entityLicenseMap.put("product_vendor_association","Assets");

		entityLicenseMap.put("currency","Purchase");

		//release
		entityLicenseMap.put("release","ChangeModule");
		entityLicenseMap.put("release_role","ChangeModule");
		entityLicenseMap.put("release_stage","ChangeModule");
		entityLicenseMap.put("release_status","ChangeModule");
		entityLicenseMap.put("release_template","ChangeModule");
		entityLicenseMap.put("releaserole_permission","ChangeModule");
		entityLicenseMap.put("release_closure_rule","ChangeModule");
		entityLicenseMap.put("release_summary","ChangeModule");
		entityLicenseMap.put("downtime_type","ChangeModule");
	/* purchase */
	entityLicenseMap.put("cost_center", "Purchase");
	entityLicenseMap.put("gl_code", "Purchase");
	entityLicenseMap.put("po_closure_field", "Purchase");
	entityLicenseMap.put("purchase_default_value", "Purchase");
	entityLicenseMap.put("vendor_service", "Purchase");
	entityLicenseMap.put("vendor_service_type", "Purchase");
	entityLicenseMap.put("vendor_service_association", "Purchase");
	entityLicenseMap.put("contract_type", "Purchase");
	entityLicenseMap.put("purchase_order", "Purchase");
	entityLicenseMap.put("purchase_request", "Purchase");

	}

	

	/**
	 * The "0" test compares text, so both the Long 0 and the string "0" give JSONObject.NULL. A
	 * Date is first reduced to epoch milliseconds. DATE fields then get a date-only display, and
	 * every other field type gets a date-time display.
	 */
	public static Object getDateOrDateTimeObject(Object value, Field field) throws Exception {

		if(String.valueOf(value).equals("0")){

			return JSONObject.NULL;
		}
		if(value instanceof Date){

			Date date = (Date)value;
			value = date.getTime();
		}
		if(field.getFieldType() == FieldType.DATE){

			return getDateObject(value);

		}

		return getDateTimeObject(value);

	}
	
	/**
	 * The value must print as a whole number, because Long.parseLong is applied to its text. For
	 * example, 1700000000000L works, and a Date or a decimal string throws. The display text is
	 * formatted for the user in APIContext.
	 */
	public static JSONObject getDateTimeObject(Object value) throws Exception{

		JSONObject obj = new JSONObject();

		obj.put("value", String.valueOf(value));
		obj.put("display_value", ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), Long.parseLong(value.toString()),"-"));

		return obj;
	}

	/**
	 * This works like getDateTimeObject, but the display_value comes from
	 * ServiceDeskUtil.getDateAsString, so it holds the date part only.
	 */
	public static JSONObject getDateObject(Object value) throws Exception{

		JSONObject obj = new JSONObject();

		obj.put("value", String.valueOf(value));
		obj.put("display_value", ServiceDeskUtil.getDateAsString(APIContext.getLoggedInUserId(), Long.parseLong(value.toString()),"-"));

		return obj;
	}

	/**
	 * The fields along a dotted field path of the entity, each step as getFieldForXPath resolves it
	 * ("priority.name": the entity's priority, then the name of priority's entity); the path stops
	 * at the first step that resolves to no field.
	 */
	public static List<Field> parseFieldsFromXPath(Entity entity, String xpath) {
		// Each field is resolved from the whole prefix so far, never from a single token. For
		// example, "priority.name" is looked up as "priority" and then as "priority.name".
		List<Field> fields = new ArrayList<>();
		String prefix = null;
		for (String token : xpath.split("\\.")) {
			prefix = prefix == null ? token : prefix + "." + token;
			// An "old" or "new" token still joins the prefix, so later steps resolve against it
			// ("old.priority" is looked up, "old" alone is not), but it never yields a field
			// itself.
			if (token.equals("old") || token.equals("new")) {
				continue;
			}
			Field field = getFieldForXPath(entity, prefix);
			if (field == null) {
				break;
			}
			// If a longer prefix resolves to the same Field object as the one just added, it is
			// not added again, so the list holds no consecutive repeats.
			if (fields.isEmpty() || fields.get(fields.size() - 1) != field) {
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * The API path of the allowed values of the last of the fields: the first field's entity, then
	 * each field in turn (a dynamic field under its holder), as EntityLocator reads such a path.
	 */
	public static String constructPath(List<Field> fields) {
		// The list must not be empty: get(0) throws IndexOutOfBoundsException otherwise. The path
		// starts from the first field's entity only, and each field's name is appended after it.
		// For example, with entity path P, a plain field a and a dynamic field b held by h, the
		// result is P/a/h/b.
		StringBuilder path = new StringBuilder(fields.get(0).getEntity().getPath());
		for (Field field : fields) {
			path.append('/');
			if (field.isDynamicField()) {
				path.append(((DynamicField) field).getUdfHolder().getName()).append('/');
			}
			path.append(field.getName());
		}
		return path.toString();
	}

	
	/**
	 * Besides value and display_value, this adds separate date and time strings. Those come from
	 * getClientDate and getClientTime, which reuse formatters cached on the current API request.
	 * The value must print as a whole number.
	 */
	public static JSONObject getClientDateTimeObj(Object value) throws Exception{

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("value", String.valueOf(value));
		jsonObject.put("display_value", ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), Long.parseLong(value.toString()),"-"));
		jsonObject.put("date", getClientDate(new Long(value.toString())));
		jsonObject.put("time", getClientTime(new Long(value.toString())));
		return jsonObject;
	}

	
	


	/**
	 * Falls back to the system user when no user is set in APIContext, for example outside an API
	 * request. If that lookup also throws, the error is logged and null is returned.
	 */
	public static Long getCurrentUser(){

		Long userId = APIContext.getLoggedInUserId();
		if(userId == null){
			try {
				userId = ServiceDeskUtil.getInstance().getSystemUser();
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception occured while fetching System User", ex);
			}
		}
		
		return userId;
	}
	
	/**
	 * Works like getCurrentUser, except that the fallback is ServiceDeskUtil's current user id
	 * rather than the system user. Null is returned when both are unavailable.
	 */
	public static Long getLoggedInUser()
        {
		Long userId = APIContext.getLoggedInUserId();
		if(userId == null){
			try {
				userId = ServiceDeskUtil.getInstance().getUserId();
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception occured while fetching Loggedin User", ex);
			}
		}
		return userId;
        }

	
	/**
	 * Splits the formatted time on ':' and keeps the first two parts, so the formatted text must
	 * contain at least one colon. For example, "05:30" gives hours "05" and minutes "30", both as
	 * strings.
	 */
	public static Object getTimeDiffObject(Object value){

		String time = TimeFormat.format(getLong(value));

		String []timeArr = time.split(":");

		JSONObject obj = new JSONObject();

		obj.put("hours", timeArr[0]);
		obj.put("minutes", timeArr[1]);

		return obj;
	}

	/**
	 * Double and Float are truncated by longValue, so 2.9 becomes 2. Any other type, Integer
	 * included, is parsed from its text, which throws NumberFormatException for text such as "1.5"
	 * and NullPointerException for null.
	 */
	private static Long getLong(Object obj) {
		if(obj instanceof Long){
			
			return (Long)obj;
			
		}else if(obj instanceof Double){
			
			return ((Double)obj).longValue();
			
		}else if(obj instanceof Float){

			return ((Float)obj).longValue();

		}
		
		return Long.parseLong(obj.toString());
		
	}
	
	/**
	 * The branches are checked in order. Any Date value goes to the date formatting whatever its
	 * field type. SEQUENCE_NUMBER fields have no display value (null). Doubles use the field's max
	 * precision when one is set; for example, precision "2" calls getDoubleAsString(value, 2).
	 * Everything else uses toString, so a null value of another type throws.
	 */
	public static String getDisplayValue(Field field, Object value) throws Exception{

		if(FieldType.DATETIME.equals(field.getFieldType()) || FieldType.DATE.equals(field.getFieldType()) || (value  instanceof Date)){

			return getDateTimeDisplayValue(value, field);
		}
		if(FieldType.TIMEDIFF.equals(field.getFieldType())){

			return getTimeDiffDisplayValue(value);

		}else if(FieldType.SEQUENCE_NUMBER.equals(field.getFieldType())){
			return null;
		}
		else if(value instanceof Double) {

			if(!StringUtils.isEmpty(field.getMaxPrecision())){

				return CommonUtil.getDoubleAsString((Double)value, Integer.parseInt(field.getMaxPrecision()));
			}
			return CommonUtil.getDoubleAsString((Double)value);

		}

		return value.toString();
	}

	
	/**
	 * Returns the text form only, with the same rules as getDateOrDateTimeObject, except that a
	 * "0" value yields null instead of JSONObject.NULL.
	 */
	public static String getDateTimeDisplayValue(Object value, Field field)throws Exception{

		if(String.valueOf(value).equals("0")){

			return null;
		}
		if(value  instanceof Date){

			Date date = (Date)value;
			value = date.getTime();
		}

		if(field.getFieldType() == FieldType.DATE){

			return ServiceDeskUtil.getDateAsString(APIContext.getLoggedInUserId(), Long.parseLong(value.toString()),"-");

		}

		return ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), Long.parseLong(value.toString()),"-");
	}

	/**
	 * Returns the same text that getTimeDiffObject splits into hours and minutes, left whole here.
	 */
	public static String getTimeDiffDisplayValue(Object value){

		return TimeFormat.format(getLong(value));

	}


	/**
	 * Null becomes "" and then goes through Double.parseDouble, which rejects it with
	 * NumberFormatException, so null input throws instead of returning null. Any non-Double value
	 * is parsed from its text; for example, Integer 3 becomes 3.0.
	 */
	public static Double getDoubleObject(Object value){

		value = (value == null ? "" : value);

		if(!((value  instanceof Double))){

			value = Double.parseDouble(value.toString());
		}

		return (Double)value;
	}



	/**
	 * Builds the envelope without a servlet request, so the message is looked up through
	 * getI18NString and the bundle of the current thread or user.
	 */
	public static JSONObject getSecurityErrorResponse(IAMSecurityException ex){
		
		JSONObject error = getSecurityError(ex, null);
		
		return getSecurityErrorResponse(error.getInt("error_code"), error.getString("i18n_msg"), error.getString("field_name"));
	}
	
	/**
	 * Turns the exception's error code name into an API error code (4001 unless a branch changes
	 * it), a message key and the offending parameter name, and then localizes the key.
	 */
	private static JSONObject getSecurityError(IAMSecurityException ex, HttpServletRequest request){

		String errorMsg = ex.getMessage();
		// An embedded parameter name is preferred over the plain parameter name, so the parameter
		// name is used only when there is no embedded one.
		String paramName = ex.getEmbedParameterName();

		if(paramName == null){

			paramName = ex.getParameterName();
		}

		int errorCode = 4001;

		String errorCodeName = ((IAMSecurityException)ex).getErrorCode();

		// Only the two URL errors, UNAUTHORISED and INVALID_METHOD change the code from 4001.
		// Every other branch only chooses the message key.
		if("URL_ACTION_PARAM_MISSING".equals(errorCodeName) || "URL_RULE_NOT_CONFIGURED".equals(errorCodeName)){

			errorMsg = "sdp.api.error.url.invalid"; //No I18n
			errorCode = 4007;

		}else if("DATATYPE_NOT_MATCHED".equals(errorCodeName)){

			errorMsg = "sdp.api.errormessage.invalid.inputdata"; //No I18n

		}else if("LESS_THAN_MIN_LENGTH".equals(errorCodeName)){

			errorMsg = "sdp.api.security.exception.value.tooshort"; //No I18n

		}else if("MORE_THAN_MAX_LENGTH".equals(errorCodeName)){

			errorMsg = "sdp.api.security.exception.value.toolong"; //No I18n

		}else if("MORE_THAN_MAX_OCCURANCE".equals(errorCodeName)){

			// For occurrence-count errors the name may only be available as the exception's field
			// name, so that name is used when neither parameter name was set.
			if(paramName == null){

				paramName = ex.getFieldName();
			}

			errorMsg = "sdp.api.security.exception.exceed.max.occurance"; //No I18n

		}else if("PATTERN_NOT_MATCHED".equals(errorCodeName)){

			// The rule's allowed-value regex is compared with the literal "filename", which picks
			// a file-name message over the generic invalid-value one.
			if("filename".equals(ex.getParameterRule().getAllowedValueRegex())){ //No I18n

				errorMsg = "sdp.security.filname.notmatched"; //No I18n
			}
			else{
				errorMsg = "sdp.api.security.exception.value.invalid"; //No I18n
			}
		}else if("UNABLE_TO_PARSE_DATA_TYPE".equals(errorCodeName)){

			errorMsg = "sdp.api.security.exception.parse"; //No I18n

		}else if("LESS_THAN_MIN_OCCURANCE".equals(errorCodeName)){

			if(paramName == null){

				paramName = ex.getFieldName();
			}

			errorMsg = "sdp.api.security.exception.value.notpresent"; //No I18n

		}else if("JSON_PARSE_ERROR".equals(errorCodeName)){

			// Without a parameter name, errorMsg stays the exception's own message, and the lookup
			// below then falls back to that text.
			if(paramName != null){

				errorMsg = "sdp.api.security.exception.json.parse"; //No I18n
			}

		}else if("UNAUTHORISED".equals(errorCodeName)){

			errorCode = 4002;
			errorMsg = "sdp.api.unauthorized"; //No I18n

		}else if("EXTRA_KEY_FOUND_IN_JSON".equals(errorCodeName)){

			errorMsg = "sdp.api.security.exception.json.extrakey"; // No I18n

		}else if("EMPTY_VALUE_NOT_ALLOWED".equals(errorCodeName)){

			errorMsg = "sdp.api.security.exception.value.empty"; // No I18n

		}else if("INVALID_FILE_EXTENSION".equals(errorCodeName)){
			
			errorMsg = "sdp.security.invalid.file.extension"; //No I18n
			
		}else if("FILE_SIZE_MORE_THAN_ALLOWED_SIZE".equals(errorCodeName)){

			errorMsg = "sdp.security.filesize.morethan.allowedsize"; //No I18n
			
		}else if("EMPTY_FILE_NOT_ALLOWED".equals(errorCodeName)){

			errorMsg = "sdp.security.empty.file.not.allowed"; //No I18n
			
		}else if("INVALID_METHOD".equals(errorCodeName)){

			// The code comes from the APICodes enum instead of a literal, unlike the other
			// branches.
			errorCode = APICodes.CodeEnum.INVALID_METHOD.getCode();
			errorMsg = "sdp.api.security.exception.method.invalid"; // No I18n 
		
		}else if("INVALID_VALUE_NOT_ALLOWED".equals(errorCodeName)){

			errorMsg = "sdp.api.security.exception.value.invalid"; //No I18n

		}else if("EXTRA_PARAM_FOUND".equals(errorCodeName) || "EXTRA_PARAM_LIMIT_EXCEEDED".equals(errorCodeName)){

			errorMsg = "sdp.api.security.exception.extraparam"; // No I18n

		}else if("REMOTE_IP_LOCKED".equals(errorCodeName)){

			errorMsg = "sdp.security.toomany.attempt.blocked"; //No I18n

		}else if("AUTHENTICATION_FAILED".equals(errorCodeName)){

			errorMsg = "sdp.api.authentication.failed"; //No I18n

		}
		else if("URL_FIXED_THROTTLES_LIMIT_EXCEEDED".equals(errorCodeName) || "URL_LIVE_THROTTLES_LIMIT_EXCEEDED".equals(errorCodeName)
				|| "URL_ROLLING_THROTTLES_LIMIT_EXCEEDED".equals(errorCodeName) || "URL_THROTTLES_LIMIT_EXCEEDED".equals(errorCodeName)){

			errorMsg = "sdp.security.threshold.blocked"; // No I18n
		}
		else if("UNMATCHED_FILE_CONTENT_TYPE".equals(errorCodeName)){

			errorMsg = "sdp.security.invalid.contenttype"; //No I18n
			
		}else if("ARRAY_SIZE_OUT_OF_RANGE".equals(errorCodeName)){
			errorMsg = "apicodes.4018";

		}else if("VIRUS_DETECTED".equals(errorCodeName)){

			errorMsg = "sdp.av.scan.error.message"; //No I18n
			
		}
		else{

			// Codes that no branch handles are logged at SEVERE with their stack trace and
			// reported under a generic message key.
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);

			errorMsg = "sdp.vulnerability.error.unknownexception.msg"; // No I18n
		}

		String i18nMsg = null;

		try{
			
			// With a servlet request, the message comes from that request's resource bundle;
			// without one, it comes from the thread's or user's bundle. Any exception leaves the
			// untranslated key as the message.
			if(request != null){
				
				i18nMsg = (ServiceDeskUtil.getInstance().getResourceBundleObject(request)).getString(errorMsg);
				
			}else{
				
				i18nMsg = getI18NString(errorMsg);
			}

		}catch(Exception e){

			i18nMsg = errorMsg;
		}
		
		// org.json's put drops a key whose value is null, so field_name is missing when no
		// parameter name was found; sendSecurityErrorResponse reads it with opt for that reason.
		JSONObject obj = new JSONObject();
		obj.put("error_code", errorCode);
		obj.put("i18n_msg", i18nMsg);
		obj.put("field_name", paramName);
		return obj;
	}
	
	/**
	 * Writes the failure envelope as JSON. The HTTP status comes from getHttpStatusCode for the
	 * error code, and the text is localized with the bundle of the given request.
	 */
	public static void sendSecurityErrorResponse(IAMSecurityException ex, HttpServletRequest request, HttpServletResponse response){

		JSONObject error = getSecurityError(ex, request);
		int errorCode = error.getInt("error_code");
		JSONObject obj = getSecurityErrorResponse(errorCode, error.getString("i18n_msg"), (String)(error.opt("field_name")));
		int httpStatusCode = getHttpStatusCode(errorCode);
		writeResponse(response, obj.toString(), "application/json", httpStatusCode);
	}
	
	/**
	 * The result has the shape
	 * {"response_status":{"status":"failed","status_code":S,"messages":[{"type":"failed","status_code":errorCode,"message":i18nMsg,"field":fieldName}]}}.
	 * S is the status code of MessageType.FAILED, and errorCode is the API code, not an HTTP
	 * status.
	 */
	private static JSONObject getSecurityErrorResponse(int errorCode, String i18nMsg, String fieldName){
		
		JSONObject obj = new JSONObject();

		JSONObject response_status = new JSONObject();

		response_status.put("status", MessageType.FAILED.name().toLowerCase());

		response_status.put("status_code", MessageType.FAILED.getStatusCode());
		
		JSONArray messages = new JSONArray();

		JSONObject message = new JSONObject();

		message.put("type", MessageType.FAILED.name().toLowerCase());
		
		message.put("status_code", errorCode);

		message.put("message", i18nMsg);

		message.put("field", fieldName);
		
		messages.put(message);

		obj.put("response_status", response_status);

		// The messages array is added after response_status has already been put into obj. This
		// still works because obj holds a reference to the same JSONObject.
		response_status.put("messages", messages);

		return obj;
	}
	
	/**
	 * Use this when the caller already has an API error code and a localized message. The envelope
	 * and HTTP status are built exactly as for security errors.
	 */
	public static void writeFailureResponse(HttpServletResponse response, int errorCode, String i18nMsg, String fieldName){

		JSONObject obj = getSecurityErrorResponse(errorCode, i18nMsg, fieldName);
		int httpStatusCode = getHttpStatusCode(errorCode);
		writeResponse(response, obj.toString(), "application/json", httpStatusCode);
	}
	

	/**
	 * The entity's handler must be a DefaultEntityHandler, or the cast throws ClassCastException.
	 */
	public static EntityBeanObject getEntityBeanObject(String entityName, Long entityId) throws Exception{

		Entity entity = Entity.getByName(entityName);
		DefaultEntityHandler handler = (DefaultEntityHandler)(entity.getHandlerInstance());
		return handler.get(entityId);
	}

	@Deprecated
	public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, Boolean skipAuthorization, HashMap transientObj) throws Exception{
		// Passes null for the convenience operation and the user, and false for trackKeys.
		return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, null, skipAuthorization, null, false, transientObj);
	}

	@Deprecated
	public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String conveinenceOperation, Boolean skipAuthorization, Long userId, Boolean trackKeys, HashMap transientObj) throws Exception{
		// Passes a null convenience parameter, true and false for the two flags after
		// skipAuthorization, and false as the last argument. The value passed as skipAuthorization
		// is the caller's own.
		return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, conveinenceOperation, null, skipAuthorization, true, false, userId, trackKeys, transientObj, false);
	}

	/**
	 * Always runs a GET. The request is built outside the try, so failures while building it reach
	 * the caller, while failures inside the handler are caught and returned as failure messages on
	 * the request.
	 */
	public static APIRequest invokeListAPICall(String entityName, JSONObject inputData, NavigationInfo navInfo, String reqPath, String firstTokenInPath,  Long userId, Boolean skipAuthorization, Boolean fromClient, String convenienceOperationName, String convenienceOperationParam, HashMap transientObj, Boolean skipBasicValidation) throws Exception {
		
		Entity entity = Entity.getByName(entityName);
		APIRequest newAPIRequest = APIRequest.getInstance(InputData.getInputDataForCustomOperation(inputData, entity, null), navInfo, skipBasicValidation, EntityOperation.GET, false, userId);
		
		try {

			EntityHandler eHandler = (EntityHandler) entity.getHandlerInstance();
			// The path context and request policy must be set before handleAPICall, because the
			// handler reads them from the request.
			newAPIRequest.reqPath = reqPath;
			newAPIRequest.firstTokenInPath = firstTokenInPath;
			newAPIRequest.requestPolicy.fromClient = fromClient;
			newAPIRequest.requestPolicy.skipAuthorization = skipAuthorization;

			if (convenienceOperationName != null) {
				newAPIRequest.convenienceOperationName = convenienceOperationName;
				newAPIRequest.convenienceOperationParam = convenienceOperationParam;
			}

			// Each transient entry is copied by its key's toString, so a null key throws and is
			// reported as a failure.
			if(transientObj != null && !transientObj.isEmpty()) {
				Iterator it = transientObj.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pair = (Map.Entry) it.next();
					newAPIRequest.setTransientValue(pair.getKey().toString(), pair.getValue());
				}
			}

			eHandler.handleAPICall(newAPIRequest);

			// Internal fields are removed only for client calls that are not convenience
			// operations. fromClient is unboxed here, so a null value fails inside the try and
			// ends as a failure message.
			if(fromClient && (newAPIRequest.convenienceOperationName == null || newAPIRequest.convenienceOperationName.trim().isEmpty())) {
				if(newAPIRequest.result != null) {
					newAPIRequest.result.removeInternalFields(entity);
				}
			}

		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			EntityMessages messages = new EntityMessages();
			messages.addFailure(ex);
			// getResultJSON is called once the failure is in place, as on the other failure paths
			// here.
			newAPIRequest.er.addMessages(messages);
			newAPIRequest.er.getResultJSON(EntityOperation.GET);
		}
		return newAPIRequest;
	}

	@Deprecated
	public static APIRequest invokeAPICall(String entityName, Long[] entityIDs, EntityOperation operationName) throws Exception{

		APIRequest apiRequest = null;

		try{

			Entity entity = Entity.getByName(entityName);

			APIHandler handler = entity.getHandlerInstance();

			InputData input = new InputData((JSONArray)null, entity, entityIDs, false);

			apiRequest = APIRequest.getInstance(input, null, true, operationName);

			handler.handleAPICall(apiRequest);

		}
		catch(Exception ex){

			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);

			EntityMessages messages = new EntityMessages();
			messages.addFailure(ex);
			apiRequest.er.addMessages(messages);
		}

		return apiRequest;
	}
	/**
	 * The user's date format decides between a 12-hour and a 24-hour clock. For example,
	 * "dd/MM/yyyy hh:mm a" contains "hh:mm a" and selects "hh:mm a" (output such as "02:05 PM"),
	 * while any other format selects "HH:mm". The first call within an API request caches the
	 * resulting formatter pair under "TimeFormatterPair".
	 */
	public static String getClientTime(Long time) throws Exception {

		String timeFormat = null;
		AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar> formatterPair = null;
		Long userId = ServiceDeskUtil.getInstance().getUserId();

		APIRequest apiRequest = APIContext.getAPIRequest();

		if (apiRequest != null) {
			formatterPair = (AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar>) apiRequest
					.getTransientValue("TimeFormatterPair");

			if (formatterPair == null) {
				// If the user has no date format, the default time format is used, and the same
				// "hh:mm a" test is applied to it.
				timeFormat = ResourcesUtil.getInstance().getUserDateFormat(userId);
				if (timeFormat == null) {
					timeFormat = ServiceDeskUtil.getInstance().getDefaultTimeFormat();
				}
                timeFormat = (timeFormat.contains("hh:mm a")) ? "hh:mm a" : "HH:mm";
                formatterPair = getDateFormatObj(userId, timeFormat);
				apiRequest.setTransientValue("TimeFormatterPair", formatterPair);
			}
		} else {
			// Without a current API request, a fresh pair is built from the user's date format
			// string as it stands and is not kept.
			formatterPair = getDateFormatObj(userId, ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
		}

		SimpleDateFormat simpleDateFormat = formatterPair.getKey();
		GregorianCalendar gregorianCalendar = formatterPair.getValue();
		// The calendar in the pair is reused: its time is set before each format. Callers sharing
		// one request therefore share this calendar state.
		gregorianCalendar.setTime(new Date(time));

		return simpleDateFormat.format(gregorianCalendar.getTime());
	}

	/**
	 * Works like getClientTime, but the pair is built from the user's date format without any
	 * narrowing and is cached under "DateFormatterPair".
	 */
	public static String getClientDate(Long time) throws Exception {

		AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar> formatterPair = null;
		Long userId = ServiceDeskUtil.getInstance().getUserId();

		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null) {
			formatterPair = (AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar>) apiRequest
					.getTransientValue("DateFormatterPair");
			if (formatterPair == null) {
				formatterPair = getDateFormatObj(userId, ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
				apiRequest.setTransientValue("DateFormatterPair", formatterPair);
			}

		} else {
			formatterPair = getDateFormatObj(userId, ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
		}
		SimpleDateFormat simpleDateFormat = formatterPair.getKey();
		GregorianCalendar gregorianCalendar = formatterPair.getValue();
		gregorianCalendar.setTime(new Date(time));

		return simpleDateFormat.format(gregorianCalendar.getTime());
	}

	/**
	 * Both the formatter and the calendar use the user's time zone. Java's TimeZone.getTimeZone
	 * returns GMT for an id it does not recognize. Locale.US keeps AM/PM markers and month names
	 * in English whatever the user's language.
	 */
	private static AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar> getDateFormatObj(Long userId,
																								 String timeFormat) throws Exception {
		String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
		TimeZone timeZone = TimeZone.getTimeZone(timeZoneCode);
		GregorianCalendar gregorianCalendar = new GregorianCalendar(timeZone);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat, Locale.US);
        simpleDateFormat.setTimeZone(timeZone);
		AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar> formatterPair = new AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar>(
				simpleDateFormat, gregorianCalendar);
		return formatterPair;
	}
	
	/**
	 * The bundle stored in MDHThreadLocal's additional info is preferred. Otherwise a new bundle
	 * is built for the current user on every call and not stored back.
	 */
	private static SDResourceBundle getResourceBundle() throws Exception{
		SDResourceBundle bundle = (SDResourceBundle)MDHThreadLocal.getAdditionalInfo("SDResourceBundle");
		if(bundle==null){
			bundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		}
		return bundle;
	}
	/**
	 * Any exception, including a missing key, returns the key itself, so callers always get a
	 * non-throwing result.
	 */
	public static String getI18NString(String i18NKey){
		try{
			SDResourceBundle bundle =  getResourceBundle();
			return bundle.getString(i18NKey);
		}catch(Exception e){
			return i18NKey;
		}
	}

	/**
	 * On failure the key is formatted as a MessageFormat pattern with the parameters. For example,
	 * key "x {0}" with ["a"] gives "x a".
	 */
	public static String getI18NString(String i18NKey, Object[] params){
		try{
			SDResourceBundle bundle =  getResourceBundle();
			return bundle.getString(i18NKey,params);
		}catch(Exception e){
			return MessageFormat.format(i18NKey, params);
		}
	}

	/**
	 * Returns true only if every EntityMessages has SUCCESS as its final status. An empty message
	 * list counts as success, and a null request or a null list counts as failure.
	 */
	public static boolean isAPICallSuccessfull(APIRequest apiRequest){
		if(apiRequest != null && apiRequest.er.getMessages() != null) {
			for (EntityMessages em : apiRequest.er.getMessages()) {
				if (MessageType.SUCCESS != em.getFinalStatus()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}


	/** Whether the request came from one of the product's own clients, the web or the mobile one. */
	public static boolean isRequestFromOurOwnClient(APIRequest apiRequest) {
		// Delegates to APIRequest, so the client checks are defined there.
		return apiRequest.isFromWebClient() || apiRequest.isFromMobileClient();
	}

	/** Whether the request came from the product's own web client (APIRequest.isFromWebClient). */
	public static boolean fromWebClient(APIRequest apiRequest) {
		return apiRequest.isFromWebClient();
	}

	/**
	 * Runs a list call with basic validation skipped, no user and no transient values. The array
	 * is read under the entity's plural name; optJSONArray returns null when that key is absent,
	 * for example after a failure.
	 */
	public static JSONArray getJSONArrayForEntity(String entityName, JSONObject listInfo, String reqPath, Boolean skipAuthorization, Boolean fromClient) throws Exception{

		JSONArray toReturn = null;
		
		URIParseResult uriContext = null;
		NavigationInfo navInfo = null;
		String convOperation = null;
		String convenienceOperationParam=null;
		String firstTokenInPath = null;
				
		
		// Without a request path there is no navigation info or convenience operation, and the
		// list runs against the entity itself.
		if(reqPath != null) {
			uriContext = EntityLocator.getURIParseResult(reqPath);
			navInfo = uriContext.navigationInfo;
			convOperation = uriContext.convenienceOperationName;
			convenienceOperationParam =uriContext.convenienceOperationParam;
			 firstTokenInPath = uriContext.firstTokenInPath;
		}

		APIRequest apiRequest = invokeListAPICall(entityName, new JSONObject().put("list_info", listInfo), navInfo, reqPath, firstTokenInPath,null, skipAuthorization, fromClient, convOperation, convenienceOperationParam, null, true);

		toReturn = (apiRequest.er.getResultJSON(EntityOperation.GET)).optJSONArray(apiRequest.entity.getPluralName());

		return toReturn;
	}
	
	/**
	 * The result is read with GET as the operation whatever operationName is, and under the key
	 * entityName, so it is null when the response has no object under that name.
	 */
	public static JSONObject getJSONObjectForEntity(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, Boolean skipAuthorization, HashMap operationFrom) throws Exception{

            JSONObject toReturn = null;

            APIRequest apiRequest = invokeAPICall(entityName, entityID, operationName, inputData, navInfo, skipAuthorization, operationFrom);

            toReturn = (apiRequest.er.getResultJSON(EntityOperation.GET)).optJSONObject(entityName);

            return toReturn;
	}

	/**
	 * Returns the first operation whose name equals the given one, or null when none matches.
	 */
	public static Operation getEntityOperation(Entity entity, String operation) {
		List<Operation> operList = entity.getOperationList();
		for (Operation oper : operList) {
			if (oper.getName().equals(operation)) {
				return oper;
			}
		}
		return null;
	}

	/**
	 * A site filter applies only to users who have "Restrict site access" and lack "SDAdmin". For
	 * them it matches their associated site ids, and, when they also hold "Resources not in any
	 * site", rows with no site are ORed in. Null means no site filter is added.
	 */
	public static Criteria getSiteCriteria(String critTableName, String critSiteColumn) throws Exception {
		Object[] siteIds = ServiceDeskUtil.getInstance().getAssociatedSites(ServiceDeskUtil.getInstance().getUserId()).toArray();
		Criteria siteCriteria = null;
		/**Criteria for Sites**/
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
				&& ServiceDeskUtil.getInstance().isUserContainsRole(
				"Restrict site access")) {
			if (siteIds != null && siteIds.length > 0) {
				siteCriteria = new Criteria(Column.getColumn(critTableName, critSiteColumn), siteIds, 8);
			}
			if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
				if (siteCriteria != null) {
					// When the user has sites, the no-site criterion is ORed onto the site
					// criterion. Otherwise it becomes the whole filter.
					siteCriteria = siteCriteria.or(new Criteria(Column.getColumn(critTableName, critSiteColumn), null, 0));
				} else {
					siteCriteria = new Criteria(Column.getColumn(critTableName, critSiteColumn), null, 0);
				}
			}
		}
		return siteCriteria;
	}

	
	
	public static boolean isUserAllowedToViewSupportGroup(Long userId,Long supportGroupId) throws Exception{
		
		
		
		
		// The query selects the support group by id, narrowed by the current user's site criteria
		// from getSiteCriteria.
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		
		sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
		sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
		sq.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));
		
		Criteria supportGroupCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"),supportGroupId,0);
		
		Criteria siteCriteria = getSiteCriteria("QueueDefinition", "SITEID");
		
		if(siteCriteria != null){
		
			// With a site filter, the group must match both its id and the user's sites, so a
			// group outside the user's sites returns no row.
			sq.setCriteria(supportGroupCriteria.and(siteCriteria));
		}
		else{
			
			sq.setCriteria(supportGroupCriteria);
		}
		
		boolean isUserAllowed = false;
		
		DataObject supportGroupDO = DataAccessUtil.getInstance().get(sq);
		
		// Access is granted only when the query returns a QueueDefinition row with a non-null
		// QUEUEID.
		if(supportGroupDO != null){
			
			Row supportGroupRow = supportGroupDO.getFirstRow("QueueDefinition");
				
			if(supportGroupRow.get("QUEUEID") != null){ //NoI18N
			
				isUserAllowed = true;
			}
		}
			
			
		return isUserAllowed;
		
		}
	

	public static boolean isUserAllowedToViewDepartment(Long userId,Long departmentId) throws Exception{
		
		
		
		
		// The same check as for support groups, applied to DepartmentDefinition by DEPTID with the
		// current user's site criteria.
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
		
		Criteria departmentCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"),departmentId,0);
		
		Criteria siteCriteria = getSiteCriteria("DepartmentDefinition", "SITEID");
		
		if(siteCriteria != null)
                {
			sq.setCriteria(departmentCriteria.and(siteCriteria));
        	}
                else
                {
			sq.setCriteria(departmentCriteria);
        	}
		boolean isUserAllowed = false;
		
		DataObject departmentDO = DataAccessUtil.getInstance().get(sq);
		
		// Access is granted only when a DepartmentDefinition row with a non-null DEPTID comes
		// back.
		if(departmentDO != null){
			
			Row departmentRow = departmentDO.getFirstRow("DepartmentDefinition");
				
			if(departmentRow.get("DEPTID") != null){ //NoI18N
			
				isUserAllowed = true;
			}
		}
			
			
		return isUserAllowed;
		
		}

	
	/**
	 * Returns the mapped module name, a String or a String[], or null when the entity is not
	 * mapped.
	 */
	public static Object getLicenseToCheck (String entityName){
		Object licenseToCheck = null;
		if(entityLicenseMap.containsKey(entityName)){
			licenseToCheck = entityLicenseMap.get(entityName);
		}
		return licenseToCheck;
	}
	
	/**
	 * Unmapped entities always pass. All mapped modules must be enabled, and the first disabled
	 * one returns false. If a module lookup throws, the trace is printed and the loop moves on, so
	 * that module does not block.
	 */
	public static boolean validateLicenseForEntity(String entityName){
		String [] licToCheck;
		Object license = null;
		if(entityLicenseMap.containsKey(entityName)){
			license = entityLicenseMap.get(entityName);
		}
		if(license != null){
			if(license instanceof String){
				licToCheck = new String[]{license.toString()};
			}
			//add support for multiple product licenses
			else{
				// Anything other than a String must be a String[], or the cast throws
				// ClassCastException.
				licToCheck = (String []) license;
			}
			for(int i=0;i<licToCheck.length;i++){
				try {
					boolean isEnabled = ServiceDeskUtil.getInstance().isModuleEnabled(licToCheck[i].toString());
					if(!isEnabled){
						return false;
					}
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	/**
	 * Wraps listInfo as {"list_info": listInfo}. Basic validation is skipped and no transient
	 * values are passed.
	 */
	public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, String reqPath, Long userId, Boolean skipAuthorization, Boolean fromClient) throws Exception{
		
		 URIParseResult uriContext = null;
		 NavigationInfo navInfo = null;
		 String convOperation = null;
		 String convenienceOperationParam=null;
		 String firstTokenInPath= null;
		  if( reqPath != null) {
				 uriContext = EntityLocator.getURIParseResult(reqPath);
		         navInfo = uriContext.navigationInfo;
		         convOperation = uriContext.convenienceOperationName;
		         convenienceOperationParam = uriContext.convenienceOperationParam;
		         firstTokenInPath = uriContext.firstTokenInPath;
		  }
		  
		  return invokeListAPICall(entityName, new JSONObject().put("list_info", listInfo), navInfo, reqPath, firstTokenInPath, userId, skipAuthorization, fromClient, convOperation, convenienceOperationParam, null, true);


	}
	
	
	/**
	 * An empty or null path gives no parse result, so the call carries no navigation info. The raw
	 * path is still passed on as reqPath.
	 */
	public static APIRequest invokeGetAPI(String entityName, Long entityId, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, HashMap transientObj) throws Exception{
		URIParseResult uriParseResult = null;
		if(StringUtils.isNotEmpty(reqPath)){
			uriParseResult = EntityLocator.getURIParseResult(reqPath);
		}
		return invokeAPIInternally(entityName, entityId, EntityOperation.GET, null, uriParseResult, null, null, skipAuthorization, skipBasicValidation, fromClient, userId, false, transientObj, false, reqPath);
	}
	
	/**
	 * Like the form above, with a JSON body passed to the GET operation.
	 */
	public static APIRequest invokeGetAPI(String entityName, Long entityId, JSONObject inputData, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, HashMap transientObj) throws Exception{
		URIParseResult uriParseResult = null;
		if(StringUtils.isNotEmpty(reqPath)){
			uriParseResult = EntityLocator.getURIParseResult(reqPath);
		}
		return invokeAPIInternally(entityName, entityId, EntityOperation.GET, inputData, uriParseResult, null, null, skipAuthorization, skipBasicValidation, fromClient, userId, false, transientObj, false, reqPath);
	}

	/**
	 * isImport is also used as isValidationNeeded, so import adds run every validation type.
	 */
	public static APIRequest invokeAddAPI(String entityName, String reqPath, JSONObject inputData, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport) throws Exception{
		return invokeAddAPI(entityName, reqPath, inputData, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientObj, isImport, isImport);
	}

	/** As above; isValidationNeeded runs every validation type of the request (an import's checks) whether or not it is an import. */
	public static APIRequest invokeAddAPI(String entityName, String reqPath, JSONObject inputData, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean isValidationNeeded) throws Exception{
		return invokeAddAPI(entityName, reqPath, inputData, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientObj, isImport, isValidationNeeded, false);
	}

	/** As above; isRetrospectiveImport marks an import that writes the records' past (requestPolicy.isRetrospectiveImport). */
	public static APIRequest invokeAddAPI(String entityName, String reqPath, JSONObject inputData, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean isValidationNeeded, Boolean isRetrospectiveImport) throws Exception{
		// The path is parsed only for navigation info. ADD always carries a null entity id and no
		// convenience operation.
		URIParseResult uriParseResult = null;
		if(StringUtils.isNotEmpty(reqPath)){
			uriParseResult = EntityLocator.getURIParseResult(reqPath);
		}
		return invokeAPIInternally(entityName, null , EntityOperation.ADD, inputData, uriParseResult, null, null, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj, isImport, reqPath, isValidationNeeded, isRetrospectiveImport);
	}

	/**
	 * isImport is also used as isValidationNeeded, as in invokeAddAPI.
	 */
	public static APIRequest invokeUpdateAPI(String entityName, Long entityID, String reqPath, JSONObject inputData, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport) throws Exception{
		return invokeUpdateAPI(entityName, entityID, reqPath, inputData, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientObj, isImport, isImport);
	}

	/** As above; isValidationNeeded runs every validation type of the request (an import's checks) whether or not it is an import. */
	public static APIRequest invokeUpdateAPI(String entityName, Long entityID, String reqPath, JSONObject inputData, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean isValidationNeeded) throws Exception{
		// Parses the path for navigation info and runs an UPDATE on the single given id.
		URIParseResult uriParseResult = null;
		if(StringUtils.isNotEmpty(reqPath)){
			uriParseResult = EntityLocator.getURIParseResult(reqPath);
		}
		return invokeAPIInternally(entityName, entityID , EntityOperation.UPDATE, inputData, uriParseResult, null, null, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj, isImport, reqPath, isValidationNeeded);
	}

	/**
	 * Runs a DELETE with no body, trackKeys false and no import.
	 */
	public static APIRequest invokeDeleteAPI(String entityName, Long entityID, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, HashMap transientObj) throws Exception{
		URIParseResult uriParseResult = null;
		if(StringUtils.isNotEmpty(reqPath)){
			uriParseResult = EntityLocator.getURIParseResult(reqPath);
		}
		return invokeAPIInternally(entityName, entityID , EntityOperation.DELETE, null, uriParseResult, null, null, skipAuthorization, skipBasicValidation, fromClient, userId, false, transientObj, false, reqPath);
	}
	
	/**
	 * Uses the same operation as the next form, with isImport false.
	 */
	public static APIRequest invokeConvenienceOperation(String entityName, Long entityID, String reqPath, EntityOperation operationName, JSONObject inputData, Long userId, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj) throws Exception{
		return invokeConvenienceOperation(entityName, entityID, reqPath, operationName, inputData, userId, convenienceOperation, convenienceOperationParam, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientObj, false);
	}

	public static APIRequest invokeConvenienceOperation(String entityName, Long entityID, String reqPath, EntityOperation operationName, JSONObject inputData, Long userId, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport) throws Exception{
		URIParseResult uriParseResult = null;
		// When a path is given, the convenience name and parameter parsed from it replace the ones
		// passed in.
		if(StringUtils.isNotEmpty(reqPath)){
			uriParseResult = EntityLocator.getURIParseResult(reqPath);
			convenienceOperation = uriParseResult.convenienceOperationName;
			convenienceOperationParam = uriParseResult.convenienceOperationParam;
		}
		return invokeAPIInternally(entityName, entityID, operationName, inputData, uriParseResult, convenienceOperation, convenienceOperationParam, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj, isImport, reqPath);
	}

	/**
	 * The id-array forms go to invokeBulkOperation. In this signature skipAuthorization and
	 * skipBasicValidation come before the convenience name and parameter.
	 */
	public static APIRequest invokeConvenienceOperation(String entityName, Long[] entityIDs, String reqPath, EntityOperation operationName, Object inputData, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, String convenienceOperation, String convenienceOperationParam, Boolean trackKeys, Boolean fromClient, HashMap transientObj) throws Exception{
		return invokeBulkOperation(entityName, entityIDs, operationName, inputData, reqPath, skipAuthorization, skipBasicValidation, convenienceOperation, convenienceOperationParam, userId, trackKeys, fromClient, transientObj, false);
	}

	public static APIRequest invokeConvenienceOperation(String entityName, Long[] entityIDs, String reqPath, EntityOperation operationName, Object inputData, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, String convenienceOperation, String convenienceOperationParam, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport) throws Exception{
		return invokeBulkOperation(entityName, entityIDs, operationName, inputData, reqPath, skipAuthorization, skipBasicValidation, convenienceOperation, convenienceOperationParam, userId, trackKeys, fromClient, transientObj, isImport);
	}

	/**
	 * Bulk add of the records in data, with no ids, using the framework's default validations.
	 */
	public static APIRequest invokeBulkAddAPI(String entityName, String reqPath, JSONArray data, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport) throws Exception{
		return invokeBulkOperation(entityName, null, EntityOperation.ADD, data, reqPath, skipAuthorization, skipBasicValidation, null, null, userId, trackKeys, fromClient, transientObj, isImport);
	}

	/**
	 * With isValidationNeeded, every validation type runs for each record. Otherwise the framework
	 * defaults apply.
	 */
	public static APIRequest invokeBulkAddAPI(String entityName, String reqPath, JSONArray data, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean isValidationNeeded) throws Exception{
		return invokeBulkOperation(entityName, null, EntityOperation.ADD, data, reqPath, skipAuthorization, skipBasicValidation, null, null, userId, trackKeys, fromClient, transientObj, isImport, getValidations(isValidationNeeded));
	}

	/**
	 * Applies the single data object to every listed id.
	 */
	public static APIRequest invokeBulkUpdateAPI(String entityName, Long[] entityIDs, String reqPath, JSONObject data, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport) throws Exception{
		return invokeBulkOperation(entityName, entityIDs, EntityOperation.UPDATE, data, reqPath, skipAuthorization, skipBasicValidation, null, null, userId, trackKeys, fromClient, transientObj, isImport);
	}

	/** As above; isValidationNeeded runs every validation type of each record's request. */
	public static APIRequest invokeBulkUpdateAPI(String entityName, Long[] entityIDs, String reqPath, JSONObject data, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean isValidationNeeded) throws Exception{
		return invokeBulkOperation(entityName, entityIDs, EntityOperation.UPDATE, data, reqPath, skipAuthorization, skipBasicValidation, null, null, userId, trackKeys, fromClient, transientObj, isImport, getValidations(isValidationNeeded));
	}
	
	/** As above, for the ids of an untyped list (its toArray). */
	public static APIRequest invokeBulkUpdateAPI(String entityName, Object[] entityIDs, String reqPath, JSONObject data, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean isValidationNeeded) throws Exception{
		// Arrays.copyOf into Long[] throws ArrayStoreException if any element is not a Long, so a
		// list holding Integer ids is rejected.
		return invokeBulkUpdateAPI(entityName, Arrays.copyOf(entityIDs, entityIDs.length, Long[].class), reqPath, data, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientObj, isImport, isValidationNeeded);
	}

	/**
	 * Bulk update where each record in data carries its own identity, so no id array is passed.
	 */
	public static APIRequest invokeBulkUpdateAPI(String entityName, String reqPath, JSONArray data, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport) throws Exception{
		return invokeBulkOperation(entityName, null, EntityOperation.UPDATE, data, reqPath, skipAuthorization, skipBasicValidation, null, null, userId, trackKeys, fromClient, transientObj, isImport);
	}

	/**
	 * Like the form above, with every validation type run when isValidationNeeded is true.
	 */
	public static APIRequest invokeBulkUpdateAPI(String entityName, String reqPath, JSONArray data, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean isValidationNeeded) throws Exception{
		return invokeBulkOperation(entityName, null, EntityOperation.UPDATE, data, reqPath, skipAuthorization, skipBasicValidation, null, null, userId, trackKeys, fromClient, transientObj, isImport, getValidations(isValidationNeeded));
	}

	/** Every validation type where validation is asked for, else null (the framework's defaults). */
	private static List<APIRequestValidator.ValidationType> getValidations(Boolean isValidationNeeded) {
		return Boolean.TRUE.equals(isValidationNeeded) ? Arrays.asList(APIRequestValidator.ValidationType.values()) : null;
	}

	public static APIRequest invokeBulkDelete(String entityName, Long []entityIDs, String reqPath, Long userId, Boolean skipBasicValidation, Boolean skipAuthorization, Boolean fromClient, HashMap transientObj) throws Exception{
		// Uses the same delete as the next form, with isImport false.
		return invokeBulkDelete(entityName, entityIDs, reqPath, userId, skipBasicValidation, skipAuthorization, fromClient, transientObj, false);
	}

	/** As above, with the sibling forms' trailing isImport. */
	public static APIRequest invokeBulkDelete(String entityName, Long []entityIDs, String reqPath, Long userId, Boolean skipBasicValidation, Boolean skipAuthorization, Boolean fromClient, HashMap transientObj, Boolean isImport) throws Exception{
		// Runs a bulk DELETE with no body and trackKeys false.
		return invokeBulkOperation(entityName, entityIDs, EntityOperation.DELETE, null, reqPath, skipAuthorization, skipBasicValidation, null, null, userId, false, fromClient, transientObj, isImport);
	}

	private static APIRequest invokeAPIInternally(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, URIParseResult uriParseResult, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, Long userId, Boolean trackKeys, HashMap transientObj, Boolean isImport, String reqPath) throws Exception {
		// isImport is also used as the validation flag, so imports run every validation type.
		return invokeAPIInternally(entityName, entityID, operationName, inputData, uriParseResult, convenienceOperation, convenienceOperationParam, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj, isImport, reqPath, isImport);
	}

	private static APIRequest invokeAPIInternally(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, URIParseResult uriParseResult, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, Long userId, Boolean trackKeys, HashMap transientObj, Boolean isImport, String reqPath, Boolean isValidationNeeded) throws Exception {
		// Used for calls that are not retrospective imports.
		return invokeAPIInternally(entityName, entityID, operationName, inputData, uriParseResult, convenienceOperation, convenienceOperationParam, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj, isImport, reqPath, isValidationNeeded, false);
	}

	private static APIRequest invokeAPIInternally(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, URIParseResult uriParseResult, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, Long userId, Boolean trackKeys, HashMap transientObj, Boolean isImport, String reqPath, Boolean isValidationNeeded, Boolean isRetrospectiveImport) throws Exception {
		APIRequest apiRequest = null;
		NavigationInfo navInfo = null;
		String firstTokenInPath = null;
		// Without a parse result the call carries no navigation info or first path token.
		if(uriParseResult != null ){
			navInfo = uriParseResult.navigationInfo;
			firstTokenInPath = uriParseResult.firstTokenInPath;
		}

		try	{
			// Import calls (and calls that ask for validation) run every validation type. Otherwise
			// null is passed and the framework applies its own defaults. A null flag fails to unbox
			// inside the try and is reported as a failure message.
			List<APIRequestValidator.ValidationType> validations = isValidationNeeded ? Arrays.asList(APIRequestValidator.ValidationType.values()) : null;
			// Delegates to CommonAPIUtil.invokeAPICall with the path context and validations
			// added, and returns its request unchanged on success.
			apiRequest = CommonAPIUtil.invokeAPICall(entityName, entityID, operationName, inputData, navInfo, convenienceOperation, convenienceOperationParam, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj, isImport, reqPath, firstTokenInPath, validations, isRetrospectiveImport);
		}catch(Exception exception)	{
			// On failure a new request is built from the original input to carry the failure
			// message. If building it throws too, that exception reaches the caller.
			apiRequest = APIRequest.getInstance(new InputData(inputData, Entity.getByName(entityName), entityID), navInfo, skipBasicValidation, operationName);
			EntityMessages messages = new EntityMessages();
			messages.addFailure(exception);
			apiRequest.er.addMessages(messages);
			apiRequest.er.getResultJSON(operationName);
		}
		return apiRequest;
	}

	/** Logs a file read or written for a user (the path asked, the file, its size and folder, the module or operation, the client's address). */
	public static void logFileIO(String reqPath, String fileName, long size, String folder, Long userId, String module, String clientIP, boolean isUpload) {
		// Placeholders {0} to {7} are filled from the array in the order listed. A formatter that
		// applies MessageFormat groups the size's digits, so 1234567 appears as 1,234,567 in an
		// English locale.
		LOGGER.log(Level.INFO, "File {0}: {1} ({2} bytes) in {3} for user {4}, {5}, path {6}, from {7}", new Object[]{isUpload ? "written" : "read", fileName, size, folder, userId, module, reqPath, clientIP});
	}

	/**
	 * Logged at SEVERE with the file name and the caller's message.
	 */
	public static void logFileOperationError(String fileName, String message) {
		LOGGER.log(Level.SEVERE, "File {0} failed: {1}", new Object[]{fileName, message});
	}

	/**
	 * With a null fieldName, the entity's identifier field is used and the whole DataObject is
	 * returned. Otherwise the first value of that field's column is returned. The row is selected
	 * on the field's table by the identifier's column name, so that table must have such a column.
	 * A missing table gives null, and an exception is printed and gives null.
	 */
	public static Object getFieldValueFromDB(String entityName, Long entityId, String fieldName) {
		Entity parentEntity = Entity.getByName(entityName);
		Field identifierField = EntityFields.getIdentifierField(parentEntity);
		Field relationshipField = (fieldName == null ? identifierField : parentEntity.getFieldByName(fieldName));

		if(relationshipField != null) {
			String tableName = relationshipField.getTableName();
			String columnName = relationshipField.getColumnName();
			try {
				DataObject parentDO = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, identifierField.getColumnName()), entityId, 0));
				if(!parentDO.containsTable(tableName)){
					return null;
				}
				return (fieldName == null ? parentDO : parentDO.getFirstValue(tableName, columnName));
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	
	
	/**
	 * Streams the file of a file response: its content type (else the one of its operation,
	 * getContentTypeForFileResponse, else the one its name implies), the disposition of its operation
	 * (getContentDispositionForFileResponse, else its name as the download's), and the file removed
	 * once sent when the response asks.
	 */
	public static void writeFileInResponse(HttpServletRequest request, HttpServletResponse response, FileResponse fr) throws Exception {
		// The content type is chosen in order: the one set on the response, then the one for the
		// operation in the path, then a guess from the file name's extension, and finally
		// application/octet-stream.
		String contentType = fr.getContentType() != null ? fr.getContentType() : getContentTypeForFileResponse(request, fr.getFileName());
		if (contentType == null) {
			contentType = URLConnection.guessContentTypeFromName(fr.getFileName());
		}
		response.setContentType(contentType != null ? contentType : "application/octet-stream");
		String disposition = getContentDispositionForFileResponse(request, fr.getFileName());
		// If the operation supplies no disposition, AttachmentUtil builds one from the file name
		// and the User-Agent header, without preview.
		response.setHeader("Content-Disposition", disposition != null ? disposition : AttachmentUtil.getInstance().getFileName(fr.getFileName(), request.getHeader("User-Agent"), false));
		// The file is copied to the response output stream. It is deleted only after the copy
		// succeeds, so a failed copy leaves it on disk.
		Files.copy(Paths.get(fr.getFilePath()), response.getOutputStream());
		if (fr.isToDelete()) {
			Files.delete(Paths.get(fr.getFilePath()));
		}
	}

	/**
	 * The request must be a SecurityRequestWrapper, or the cast throws. The operation is "images"
	 * whenever the path contains "/_images", and otherwise it is the last path segment; for
	 * example, ".../download" gives "download". Any other operation returns null.
	 */
	public static String getContentDispositionForFileResponse(HttpServletRequest request, String fileName){
		String contentDisposition = null;
		String requestPath = ((SecurityRequestWrapper)request).getValidatedRequestPath();
		String operationName=null;
		if(requestPath.contains(IMAGEUNDERSCOREURL)){
			operationName = "images";
		}else{
			 operationName = requestPath.substring(requestPath.lastIndexOf("/")+1);
		}
		
		if("download".equals(operationName))
		{
			String agent= request.getHeader("USER-AGENT");
			// A name without a dot gives lastIndexOf -1, and adding 1 gives 0, so the whole name
			// is taken as the extension.
			String extension = fileName.substring(fileName.lastIndexOf('.')+1,fileName.length());
			// Preview is requested only for PDF files with mode=view. All other files are named
			// for download.
			boolean isPreview = "pdf".equalsIgnoreCase(extension) ? "view".equals((request.getParameter("mode"))):false;
			contentDisposition = AttachmentUtil.getInstance().getFileName(fileName, agent,isPreview)+";";
		}
                else if("images".equals(operationName))
                {
			// Images get an inline disposition with no file name.
			contentDisposition = "inline" + ";";
		}
		return contentDisposition;
	}
	
	
	/**
	 * Every image request gets image/jpeg whatever the file type. A download gets application/pdf
	 * for .pdf files and application/x-download for anything else. Any other operation returns
	 * null.
	 */
	public static String getContentTypeForFileResponse(HttpServletRequest request, String fileName){
		String contentType = null;
		String requestPath = ((SecurityRequestWrapper)request).getValidatedRequestPath();
		String operationName = null;
		if(requestPath.contains(IMAGEUNDERSCOREURL)){
			operationName = "images";
		}else{
			operationName = requestPath.substring(requestPath.lastIndexOf("/")+1);
			
		}
		String extension = fileName.substring(fileName.lastIndexOf('.')+1,fileName.length());
			if("images".equals(operationName))
                        {
				contentType = "image/jpeg";
			} 
                        else if ("download".equals(operationName))
                        {
				if ("pdf".equalsIgnoreCase(extension)) {
					return "application/pdf";
				} else {
					return "application/x-download"; 
				}
			}
		return contentType;
	}

	/**
	 * Rewrites inline image URLs in the given HTML so that they point to the entity's image API
	 * and carry an access key.
	 */
	public static Object appendDynamicKeyForImageApis(Long entityId, Object value, boolean appendUserId, boolean appendPortalId) throws Exception {
		// Null, JSONObject.NULL or blank content returns null, not an empty string.
		if(value ==  JSONObject.NULL || value == null || value.toString().trim().isEmpty()){
			return null;
		}
		String htmlContent = value.toString();
		// A current API request is required: its entity and path build the rewritten URLs, and
		// without one the access to its fields throws.
		APIRequest apiRequest = APIContext.getAPIRequest();

		Entity entity = apiRequest.entity;
		String requestPath = apiRequest.reqPath;
		// Without a request path, one is built from the request's navigation info, entity and the
		// given id. With one, a "/" is added so "_images" can follow it directly.
		if(requestPath == null){
			  requestPath = APIFrameworkUtil.constructPath(apiRequest.navigationInfo, entity, entityId, "", apiRequest.firstTokenInPath, false);
		}else{
		 	 requestPath = requestPath + "/";
		}

		List<String> imageUrls = HtmlParser.getInstance().getInlineImageUrls(htmlContent);
		for (String imgUrl : imageUrls) {
			String fileName = null;
			boolean isApiUrl = false;
			// URLs that already point into /api/v3/ keep their form and only receive a key. Any
			// other URL is reduced to its last path segment, which is then used as the image name.
			if (imgUrl.startsWith("/api/v3/")) { //No I18n
				isApiUrl = true;
			}
			if(isApiUrl == false) {
				fileName = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
			}
			StringBuilder path = new StringBuilder();
			StringBuilder param = new StringBuilder();
			// The key text always has four comma-separated parts: entity name, entity id, user id,
			// expiry time. An omitted part stays empty; for example, "request,7,3,," is the key
			// for user 3 when no expiry is configured.
			param.append(entity.getName()).append(",").append(entityId).append(",");
			if(appendUserId){
					param.append(ServiceDeskUtil.getInstance().getUserId().toString());
			}
			param.append(",");
			if(InlineImageUtil.entityVsImgExpiryTimeMap.get(entity.getName()) != null){
				param.append(InlineImageUtil.getExpiryTimeForImage(entity.getName()).toString());
			}
			param.append(",");
			// This key uses CryptoUtil, while getImageValueToDisplay uses this class's own
			// encrypt.
			String encryptedKey = CryptoUtil.encrypt(param.toString());
			if(isApiUrl) {
				// For an API URL, "&key=" is appended to the URL text as it stands.
				path.append(imgUrl).append("&").append("key=").append(encryptedKey);
			} else {
				path.append("/api/v3").append(requestPath).append("_images?name=").append(fileName);
				path.append("&key=").append(encryptedKey);
			}
			if(appendPortalId){
				path.append("&PORTALID=").append(MDHThreadLocal.getHelpdesk());
			}
			// Every occurrence of the original URL text in the HTML is replaced by the rewritten
			// one.
			htmlContent = htmlContent.replace(imgUrl, path);
		}
		return htmlContent;
	}

	/**
	 * Builds the image objects with their content URLs for the given image field.
	 * If path is null, the URL is built from the entity path and entityId.
	 *
	 * @return {@link JSONArray}, or a single image object for non-collection fields
	 */
	public static Object getImageValueToDisplay(Entity entity, Long entityId, String imgFieldName, String path, Object value, boolean appendOriginalNavInfo, boolean appendUserId) throws Exception {

		JSONArray imgArray = null;
		JSONArray arrayToReturn = new JSONArray();
		Field imgField = EntityFields.getFieldByName(entity, imgFieldName);
		// A collection field's value must be the text of a JSON array. A single field's value
		// becomes a one-element array, so the same loop handles both.
		if(value != null) {
			if(imgField.isCollection()) {
				imgArray = new JSONArray(value.toString());
			} else {
				imgArray = new JSONArray();
				imgArray.put(value);
			}
		}
		if(imgArray != null) {
			for (int index = 0; index < imgArray.length(); index++) {
				JSONObject imgObj = new JSONObject(imgArray.get(index).toString());
				// Empty objects are skipped and get no URL. Every other entry needs a "name", or
				// getString throws JSONException.
				if (!imgObj.isEmpty()) {
					String imgURL;
					if(path != null) {
						imgURL = "/api/v3" + path + "/_images";
					}else{
						imgURL = "/api/v3" + entity.getPath() + "/" + entityId + "/_images";
					}
					// The key has the same four-part layout as in appendDynamicKeyForImageApis:
					// entity name, id, optional user id, optional expiry.
					String paramValue = entity.getName() + "," + entityId + ",";
					if(appendUserId) {
						paramValue = paramValue + ServiceDeskUtil.getInstance().getUserId().toString();
					}
					paramValue = paramValue + ",";
					if(InlineImageUtil.entityVsImgExpiryTimeMap.get(entity.getName()) != null){
						paramValue = paramValue + InlineImageUtil.getExpiryTimeForImage(entity.getName()).toString();
					}
					paramValue = paramValue + ",";
					// When the current request has a path, the whole key text is replaced by that
					// path, with "/" and the id added when the request had no id of its own.
					if (appendOriginalNavInfo) {
						APIRequest apiRequest = APIContext.getAPIRequest();
						if (apiRequest != null && apiRequest.reqPath != null) {
							paramValue = apiRequest.reqPath;
							if(apiRequest.entityId == null){
								paramValue = paramValue + "/" + entityId;
							}
						}
					}
					imgURL = imgURL + "/" + imgObj.getString("name") + "?key=" + encrypt(paramValue);
					imgObj.put("content-url", imgURL);
					arrayToReturn.put(imgObj);
				}
			}
		}
		// When no image is present and the field has a default, the default image is returned
		// under the static "/images" path, with no key.
		if(arrayToReturn.length() == 0 && imgField.hasDefaultValue()) {
			JSONObject defaultImgObj = new JSONObject();
			defaultImgObj.put("name", imgField.getDefaultValue());
			defaultImgObj.put("content-url", SDPAPIUtil.IMAGEURL + "/" + imgField.getDefaultValue());
			arrayToReturn.put(defaultImgObj);
		}
		if(!imgField.isCollection()){
			// A single-image field returns one object or null, not an array.
			return arrayToReturn.length() > 0 ? arrayToReturn.get(0): null;
		}
		return arrayToReturn;
	}

	/**
	 * Same as the overload above, with the user ID included in the image key.
	 */
	public static Object getImageValueToDisplay(Entity entity, Long entityId, String imgFieldName, String path, Object value, boolean appendOriginalNavInfo) throws Exception {
		return getImageValueToDisplay(entity, entityId, imgFieldName, path, value, appendOriginalNavInfo, true);
	}

	/**
	 * Uses the AES instance shared by the class. decrypt below reverses it for keys built by
	 * getImageValueToDisplay.
	 */
	public static String encrypt(String plainText) {
		return EN_DECRYPT_AES_IMPL.encrypt(plainText);
	}
	
	public static String decrypt(String cypherText) {
		return EN_DECRYPT_AES_IMPL.decrypt(cypherText);
	}

	public static void trackExternalAPIUsage(URLRule urlRule, HttpServletRequest req) {
		String uri = SecurityUtil.getRequestPath(req);
		// Image requests and requests that isRequestFromClient treats as coming from the product's
		// own clients are not counted.
		if(uri.contains(IMAGEURL) || uri.contains(IMAGEUNDERSCOREURL) || isRequestFromClient(req)){
			return;
		}

		Map<String, Object> details = new HashMap<String, Object>();
		Date date = new Date();
		// The presence flags and the Accept header are recorded only the first time a URL is seen
		// since the last flush. Later hits only raise COUNT by one and refresh DATE.
		if(!urlsList.containsKey(urlRule.getUrl())) {
			// The flag is TRUE when TECHNICIAN_KEY is present either as a header or as a
			// parameter.
			details.put(TECHNICIAN_KEY , (req.getHeader(TECHNICIAN_KEY) != null) ? Boolean.TRUE : ((req.getParameter(TECHNICIAN_KEY) != null) ? Boolean.TRUE : Boolean.FALSE));
			details.put(ACCEPT_HEADER, req.getHeader(ACCEPT_HEADER) == null ? null : req.getHeader(ACCEPT_HEADER));
			details.put(INPUT_DATA , (req.getParameter(INPUT_DATA) != null) ? Boolean.TRUE : Boolean.FALSE);
			details.put(AUTHTOKEN , (req.getParameter(AUTHTOKEN) != null) ? Boolean.TRUE : Boolean.FALSE);
			details.put(FORMAT, (req.getParameter(FORMAT) != null) ? Boolean.TRUE : Boolean.FALSE);
			details.put(PORTALID , (req.getParameter(PORTALID) != null) ? Boolean.TRUE : Boolean.FALSE);
			// The last use is stored as the text of Date.toString, and that text is later written
			// as LAST_USED_TIME.
			details.put(DATE , date.toString());
			details.put(COUNT , 1L);
			urlsList.put(urlRule.getUrl(), details);
		}
		else {
			Map<String, Object> temp = urlsList.get(urlRule.getUrl());
			temp.replace(COUNT, ((Long)temp.get(COUNT)) + 1L);
			temp.replace(DATE, date.toString());
		}
	}

	private static void scheduleAPITracking() {
		Runnable updateScheduler = new Runnable() {
			@Override
			public void run() {
				// An empty map skips the database entirely.
				if (!urlsList.isEmpty()) {
					try {
						boolean[] isLeftJoins = new boolean[1];
						// The whole ExternalAPIUsage table is read once. The URL rows are then
						// matched in memory on a clone of it.
						SelectQuery sq = QueryConstructor.get(Arrays.asList("ExternalAPIUsage"), isLeftJoins, null);
						DataObject dobj = DataAccessUtil.getInstance().get(sq);
						DataObject obj = (DataObject) dobj.clone();

						for (Map.Entry<String, Map<String, Object>> entry : urlsList.entrySet()) {
							Criteria crit = new Criteria(Column.getColumn("ExternalAPIUsage", "URL"), entry.getKey(), 0);
							Iterator itr = obj.getRows("ExternalAPIUsage", crit);
							Map<String, Object> m = entry.getValue();
							// A new URL gets a row holding its first-seen flags and count. A known
							// URL adds the count gathered since the last flush to the stored COUNT
							// and updates the last use.
							if (!itr.hasNext()) {
								Row row = new Row("ExternalAPIUsage");
								row.set("URL", entry.getKey());
								row.set("TECHNICIAN_KEY", m.get(TECHNICIAN_KEY));
								row.set("ACCEPT_HEADER", m.get(ACCEPT_HEADER));
								row.set("AUTHTOKEN_PARAM", m.get(AUTHTOKEN));
								row.set("PORTALID_PARAM", m.get(PORTALID));
								row.set("FORMAT_PARAM", m.get(FORMAT));
								row.set("INPUTDATA_PARAM", m.get(INPUT_DATA));
								row.set("COUNT", m.get(COUNT));
								row.set("LAST_USED_TIME", m.get(DATE));
								obj.addRow(row);
							} else {
								Row r = (Row)itr.next();
								Long currentCount = (Long)r.get("COUNT");
								r.set("COUNT", currentCount + ((Long)m.get(COUNT)));
								r.set("LAST_USED_TIME", m.get(DATE));
								obj.updateRow(r);
							}
						}
						// All added and changed rows are written in one update.
						DataAccessUtil.getInstance().update(obj);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, e.getMessage(), e);
					}
					// The map is cleared whether or not the update succeeded, so counts from a
					// failed flush are not retried.
					urlsList.clear();
				}
			}
		};
		// Fixed rate: the first run is ten hours after class load, and later runs follow every ten
		// hours.
		SCHEDULER.scheduleAtFixedRate(updateScheduler, 10, 10, TimeUnit.HOURS);
	}

	/**
	 * Returns true for the mobile header, and also when neither TECHNICIAN_KEY nor AUTHTOKEN is
	 * found in a header or a parameter. So only requests that carry one of those keys, and are not
	 * from the mobile app, count as external.
	 */
	private static boolean isRequestFromClient(HttpServletRequest req) {

		// A header is preferred over a parameter of the same name. AUTHTOKEN is looked up only
		// when there is no technician key.
		String techKey = (req.getHeader(TECHNICIAN_KEY) != null) ? req.getHeader(TECHNICIAN_KEY) : req.getParameter(TECHNICIAN_KEY);
		if(req.getHeader(REQUESTFROM) != null && req.getHeader(REQUESTFROM).equals(SDPMOBILEHEADER)){
			return true;
		}
		if(techKey == null){
			techKey = (req.getHeader(AUTHTOKEN) != null) ? req.getHeader(AUTHTOKEN) : req.getParameter(AUTHTOKEN);
		}
		return techKey == null ? true : false;
	}

	/**
	 * Each element must be an object with a numeric "id". A non-object element makes optJSONObject
	 * return null, which throws here, and a missing id makes getLong throw JSONException.
	 */
	public static List<Long> getIDListFromResponse(JSONArray response){
		List<Long> ids = new ArrayList<Long>();
		for(int i=0;i<response.length();i++){
			ids.add(response.optJSONObject(i).getLong("id")); //No i18n
		}
		return ids;
	}

	/**
	 * Runs the prepared request through the entity's handler and returns its result, which is null
	 * if the handler set none.
	 */
	public static APIResult getAPIResultForAPIRequest(Entity entity, APIRequest apiRequest) throws Exception {
		APIHandler handler = entity.getHandlerInstance();
		handler.handleAPICall(apiRequest);
		return apiRequest.result;
	}
	
	/**
	 * Returns the raw field names from the message JSON, not display names. The "fields" array is
	 * preferred over a single "field", and an empty list is returned when neither exists.
	 */
	public static List<String> getMessageFieldDisplayNames(Message msg, Entity entity) throws Exception{
		JSONArray fieldNames = new JSONArray();
		if(msg.getMessageJSON().has("fields")){ //No I18N
			fieldNames = (JSONArray)msg.getMessageJSON().optJSONArray("fields"); //No I18N
		}
		else if(msg.getMessageJSON().has("field")){ //No I18N
			fieldNames.put(msg.getMessageJSON().optString("field")); //No I18N
		}
		List<String> fieldDispNames = new ArrayList<String>();
		for(int i=0;i<fieldNames.length();i++){
			fieldDispNames.add(fieldNames.getString(i));
		}
		return fieldDispNames;
	}

	/**
	 * The navigation info of an API path (APIFrameworkUtil.getNavigationInfo).
	 */
	public static NavigationInfo getNavigationInfo(String path) {
		return APIFrameworkUtil.getNavigationInfo(path);
	}

	/**
	 * The two criteria joined by AND; either one alone when the other is null (APIFrameworkUtil.mergeCriteria).
	 */
	public static Criteria mergeCriteria(Criteria crit1, Criteria crit2) {
		return APIFrameworkUtil.mergeCriteria(crit1, crit2);
	}

	/** As above; the keys a list would track (trackKeys) are none: a list changes no record. */
	public static APIRequest invokeListAPICall(String entityName, JSONObject inputData, NavigationInfo navInfo, String reqPath, String firstTokenInPath, Long userId, Boolean skipAuthorization, Boolean fromClient, String convenienceOperationName, String convenienceOperationParam, HashMap transientObj, Boolean skipBasicValidation, Boolean trackKeys) throws Exception {
		// trackKeys is not passed on, so this form behaves exactly like the one without it.
		return invokeListAPICall(entityName, inputData, navInfo, reqPath, firstTokenInPath, userId, skipAuthorization, fromClient, convenienceOperationName, convenienceOperationParam, transientObj, skipBasicValidation);
	}
}
