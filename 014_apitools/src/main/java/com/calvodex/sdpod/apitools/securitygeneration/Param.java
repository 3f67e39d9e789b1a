/*
 * Holds the validation constraints for one request parameter. JAXB writes its fields as XML
 * attributes of a "url" element. getNewParam and setParamAttrs fill it from JSON through setters
 * that ignore blank values, so the defaults that the constructor reads from SecuritySettings stay
 * in place when a key is absent. getParams with a URL attaches the explicit parameters first and
 * then the implied ones: upload fields, an input_data body, ids, and additional parameters
 * configured per operation. The duplicate checks for input_data and ids depend on that order.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Field access means each field marshals directly; JAXB omits attributes whose field is null, so
 * unset constraints produce no attribute.
 */
@XmlRootElement(name = "url")
@XmlAccessorType(XmlAccessType.FIELD)
public class Param {
	@XmlAttribute
	String name;
	
	@XmlAttribute
	String template;
	
	@XmlAttribute
	String type;
	
	@XmlAttribute(name="max-len")
	String maxLen;
	
	@XmlAttribute(name="max-occurrences")
	String maxOccurrences;
	
	@XmlAttribute(name="min-occurrences")
	String minOccurrences;
	
	@XmlAttribute
	String regex;
	
	/**
	 * Read from the JSON key "json-array-size" but written out as the "array-size" attribute.
	 */
	@XmlAttribute(name="array-size")
	String jsonArraySize;
	
	@XmlAttribute(name="secret")
	String secret;
	
	/**
	 * Stays null, and so is not written, unless setParamAttrs or addInputDataParam forces it to
	 * "false".
	 */
	@XmlAttribute(name="allow-invalid")
	String allowInvalid = null;
	
	@XmlAttribute(name="allow-empty")
	String allowEmpty = null;

	/**
	 * Filled from the JSON key "name_regex", with an underscore, although the XML attribute is
	 * hyphenated.
	 */
	@XmlAttribute(name = "name-regex")
	String nameRegex = null;
	/**
	 * Operation names for which addInputDataParam adds an input_data parameter.
	 */
	private static final List<String> OPER_WITH_INPUT = Arrays.asList(new String[] {SecurityConstants.GET, SecurityConstants.GET_LIST, SecurityConstants.ADD, SecurityConstants.EDIT, SecurityConstants.LINKS, SecurityConstants.TOTAL_COUNT, SecurityConstants.HISTORY});
	/**
	 * Subset of the operations above whose input_data uses the list_info template; "history"
	 * appears in both lists and ends up with list_info.
	 */
	private static final List<String> OPER_WITH_LISTINFO = Arrays.asList(new String[] {SecurityConstants.GET_LIST, SecurityConstants.TOTAL_COUNT, SecurityConstants.HISTORY});
	/**
	 * Matched against the URL's internal operation name, not its public operation name.
	 */
	private static final List<String> ALLOWED_VALUES_OPER = Arrays.asList(new String[]{SecurityConstants.ALLOWED_VALUES, SecurityConstants.UDF_ALLOWED_VALUES});
	/**
	 * Seeding defaults here lets the guarded setters below leave them untouched when the JSON has
	 * no value.
	 */
	public Param() {
		this.maxLen = SecuritySettings.getDefaultConfig(SecurityConstants.MAX_LEN);
		this.maxOccurrences = SecuritySettings.getDefaultConfig(SecurityConstants.MAX_OCCURRENCES);
		this.minOccurrences = SecuritySettings.getDefaultConfig(SecurityConstants.MIN_OCCURRENCES);
		this.nameRegex = null;
	}
	
	public Param setRegex(String regex)
	{
		// org.json optString returns "" for a missing key, so an absent key never clears an
		// existing regex.
		if (regex != null && !regex.trim().isEmpty()) {
			this.regex = regex;
		}
		return this;
	}
	
	public String getRegex()
	{
		return this.regex;
	}
	
	public void setJSONArraySize(String jsonArraySize) {
		this.jsonArraySize = jsonArraySize;
	}

	public String getJSONArraySize() {
		return this.jsonArraySize;
	}
	
	public Param setMinOccurrences(String minOccurrences) {
		// "0" is treated like an absent value: with min-occurrences "0" the configured default is
		// kept.
		if (minOccurrences != null && !minOccurrences.trim().isEmpty() && !"0".equals(minOccurrences.trim())) {
			this.minOccurrences = minOccurrences;
		}
		
		return this;
	}
	
	public String getMinOccurrences() {
		return this.minOccurrences;
	}
	
	public Param setMaxOccurrences(String maxOccurrences) {
		// A value of "1" is ignored in the same way, leaving the default from the constructor.
		if (maxOccurrences != null && !maxOccurrences.trim().isEmpty() && !"1".equals(maxOccurrences.trim())) {
			this.maxOccurrences = maxOccurrences;
		}
		return this;
	}

	public String getMaxOccurrences() {
		return this.maxOccurrences;
	}
	
	public Param setMaxLen(String maxLen) {
		if (maxLen != null && !maxLen.trim().isEmpty()) {
			this.maxLen = maxLen;
		}
		return this;
	}

	public String getMaxLen() {
		return this.maxLen;
	}
	
	public Param setName(String name) {
		this.name = name;
		return this;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getNameRegex() {
		return this.nameRegex;
	}

	public void setNameRegex(String nameRegex) {
		this.nameRegex = nameRegex;
	}
	
	public Param setType(String type)
	{
		if (type != null && !type.trim().isEmpty()) {
			this.type = type;
			// Sets the configured array size only when none was given. setParamAttrs calls setType
			// before it reads json-array-size, so an explicit size overwrites this default
			// afterwards.
			if (this.type.equals(SecurityConstants.JSON_ARRAY_TYPE) && this.jsonArraySize == null) {
				this.jsonArraySize = SecuritySettings.getDefaultConfig(SecurityConstants.JSON_ARRAY_SIZE);
			}
		}
		return this;
	}
	
	public String getType()
	{
		return this.type;
	}
	
	public Param setTemplate(String templateName)
	{
		if (templateName != null && !templateName.trim().isEmpty()) {
			this.template = templateName;
		}
		return this;
	}
	
	public String getTemplate()
	{
		return this.template;
	}
	
	public String getSecret()
	{
		return this.secret;
	}

	public void setSecret(String secret)
	{
		this.secret = secret;
	}
	
	public void setAllowInvalid(String allowInvalid)
	{
		this.allowInvalid = allowInvalid;
	}
	
	public void setAllowEmpty(String allowEmpty)
	{
		this.allowEmpty = allowEmpty;
	}
	
	/**
	 * Copies the constraint keys from secObj onto param. A null secObj leaves the param unchanged.
	 * Keys that are absent yield "" and are skipped by the setters.
	 */
	public static void setParamAttrs(Param param, JSONObject secObj)throws Exception
	{
		if (secObj == null) 
		{
			return;
		} 
		
		param.setRegex(secObj.optString("regex"));
		param.setType(secObj.optString("type"));
		param.setMaxLen(secObj.optString("max-len"));
		param.setMaxOccurrences(secObj.optString("max-occurrences"));
		param.setTemplate(secObj.optString("template"));
		param.setMinOccurrences(secObj.optString("min-occurrences"));
		
		String jsonArraySize = secObj.optString("json-array-size");
		
		if (jsonArraySize != null && !jsonArraySize.trim().isEmpty()) {
			param.setJSONArraySize(jsonArraySize.trim());
		}
		
		// JSONArray and JSONObject parameters must name a template for their nested content. The
		// error message uses the name, so it must be set before this call, as getNewParam does.
		if ((SecurityConstants.JSON_ARRAY_TYPE.equals(param.getType())
				|| SecurityConstants.JSON_OBJECT_TYPE.equals(param.getType())) && (param.getTemplate() == null || param.getTemplate().trim().isEmpty())) {
			throw new Exception("Define template for key:" + param.getName());
		}
		
		// Recorded only for the exact string "true"; any other value leaves secret null.
		String secretParam = secObj.optString(SecurityConstants.SECRET_PARAM);
		if ("true".equals(secretParam)) {
			param.setSecret(secretParam);
		}
		
		// Container types always get allow-invalid "false", whatever the JSON says.
		if ("false".equals(secObj.optString(SecurityConstants.ALLOW_INVALID)) || SecurityConstants.JSON_ARRAY_TYPE.equals(param.getType()) || SecurityConstants.JSON_OBJECT_TYPE.equals(param.getType())) {
			param.setAllowInvalid("false");
		}
		
		if ("false".equals(secObj.optString(SecurityConstants.ALLOW_EMPTY))) {
			param.setAllowEmpty("false");
		}
		if(!secObj.optString("name_regex").isEmpty()){
			// getString cannot fail here because optString has just confirmed the key is present
			// and non-empty.
			param.setNameRegex(secObj.getString("name_regex"));
		}
	}
	
	/**
	 * The name always comes from the top level. Constraints come from "constraints" if present,
	 * else "security", else the top-level object itself. For example,
	 * {"name":"a","security":{"max-len":"10"}} gives max-len 10.
	 */
	public static Param getNewParam(JSONObject paramJSON) throws Exception
	{
		Param param = new Param();
		param.setName(paramJSON.optString("name"));
		
		if (paramJSON.has("constraints") || paramJSON.has("security")) {
			setParamAttrs(param, paramJSON.has("constraints") ? paramJSON.getJSONObject("constraints") : (paramJSON.has("security") ? paramJSON.getJSONObject("security") : null));
		} else {
			setParamAttrs(param, paramJSON);
		}
		
		return param;
	}
	
	/**
	 * Copies field by field, overwriting the constructor defaults, so any new field must also be
	 * added here.
	 */
	public static Param getNewParam(Param other)
	{
		Param toRet = new Param();
		toRet.maxLen = other.maxLen;
		toRet.maxOccurrences = other.maxOccurrences;
		toRet.minOccurrences = other.minOccurrences;
		toRet.name = other.name;
		toRet.regex = other.regex;
		toRet.template = other.template;
		toRet.type = other.type;
		toRet.jsonArraySize = other.jsonArraySize;
		toRet.secret = other.secret;
		toRet.allowInvalid = other.allowInvalid;
		toRet.allowEmpty = other.allowEmpty;
		toRet.nameRegex = other.nameRegex;
		return toRet;
	}
	
	/**
	 * A null array returns null rather than an empty list. getJSONObject throws if an element is
	 * not a JSON object.
	 */
	public static ArrayList<Param> getParams(JSONArray paramsArr) throws Exception
	{
		if(paramsArr == null)
			return null;
		ArrayList<Param> toRet = new ArrayList<Param>();
		int len = paramsArr.length();
		JSONObject paramsJSON;
		for(int i=0; i<len; i++)
		{
			paramsJSON = paramsArr.getJSONObject(i);
			toRet.add(Param.getNewParam(paramsJSON));
		}
		return toRet;
	}
	
	/**
	 * The explicit parameters are added before the implied ones so that the duplicate checks in
	 * addInputDataParam and addIdsInParam can see them.
	 */
	public static ArrayList<Param> getParams(JSONArray paramsArr, URL forUrl) throws Exception{
		ArrayList<Param> toRet = getParams(paramsArr);
		forUrl.addParams(toRet);
		addImpliedParams(forUrl);
		return toRet;
	}

	public static void addImpliedParams(URL forUrl) throws Exception {
		Param.addUploadsParam(forUrl);
		Param.addInputDataParam(forUrl);
		Param.addIdsInParam(forUrl);
		addAdditionalParams(forUrl);
	}
	
	public static void addUploadsParam(URL forURL) throws Exception
	{
		ArrayList<Param> params =  getUploadsParams(forURL, null);

		if (params != null) {
			forURL.addParams(params);
		}
	}

	/**
	 * Returns null when the URL has no path, and otherwise a list that may be empty. Title and
	 * module parameters, in that order, are built only for a POST "uploads" operation with an
	 * entity. Their constraints come from the entity field's security attributes.
	 */
	public static ArrayList<Param> getUploadsParams(URL forURL, Entity entity) throws Exception {
		if (forURL.path == null)
		{
			return null;
		}
		ArrayList<Param> toRet = new ArrayList<Param>();
		if ("uploads".equals(forURL.getOperationName()) && forURL.method.equalsIgnoreCase(SecurityConstants.POST) && entity != null)
		{
			Map<String, Field> fieldsMap = entity.getFieldMap();
			
			if (fieldsMap.containsKey("title")) {
				Field field = fieldsMap.get("title");
				Param param = new Param().setName("title");
				setParamAttrs(param, field.getSecurityAttr());
				toRet.add(param);
			}
			
			if (fieldsMap.containsKey("module")) {
				Field field = fieldsMap.get("module");
				Param param = new Param().setName("module");
				setParamAttrs(param, field.getSecurityAttr());
				toRet.add(param);
			}
		}
		return toRet;
	}
	
	/**
	 * Returns early if input_data already exists. Otherwise the template is chosen in order: get
	 * gives include, the allowed-values operations give allowed_values_list_info, list operations
	 * give list_info, _links gives links_input, and anything else, such as add or edit, gives the
	 * entity name. For example, get_list gets list_info.
	 */
	public static void addInputDataParam(URL forUrl) {
		List<Param> paramList = forUrl.getParamList();
		if (paramList != null && !paramList.isEmpty()) {
			for (Param param: paramList) {
				if (param.getName().equals(SecurityConstants.INPUT_DATA)) {
					return; // already added
				}
			}
		}
		
		if (OPER_WITH_INPUT.contains(forUrl.operationName) || ALLOWED_VALUES_OPER.contains(forUrl.operationInternalName) || SecurityConstants.ALLOWED_VALUES_FOR_FIELDS.contains(forUrl.operationName)) {
			Param param = new Param();
			param.setName(SecurityConstants.INPUT_DATA);
			
			if (forUrl.operationName.equalsIgnoreCase(SecurityConstants.GET))
			{
				param.setTemplate(SecurityConstants.INCLUDE);
			}
			else if (ALLOWED_VALUES_OPER.contains(forUrl.operationInternalName) || SecurityConstants.ALLOWED_VALUES_FOR_FIELDS.contains(forUrl.operationName))
			{
				param.setTemplate(SecurityConstants.ALLOWED_VALUES_LIST_INFO);
			}
			else if (OPER_WITH_LISTINFO.contains(forUrl.operationName))
			{
				param.setTemplate(SecurityConstants.LIST_INFO);
			}
			else if (forUrl.operationName.equalsIgnoreCase(SecurityConstants.LINKS))
			{
				param.setTemplate(SecurityConstants.LINKS_INPUT);
			}
			else 
			{
				param.setTemplate(forUrl.entityName);
			}
			
			// For put and post the body must occur at least once; for other methods the default
			// minimum stays.
			if (SecurityConstants.PUT.equals(forUrl.method) || SecurityConstants.POST.equals(forUrl.method)) 
			{
				param.setMinOccurrences("1");
			}
			
			// The type is set after the template, and JSONObject triggers no array-size default.
			param.setType(SecurityConstants.JSON_OBJECT_TYPE);
			param.setAllowInvalid("false");
			forUrl.addParam(param);
		}
	}
	
	public static void addIdsInParam(URL forUrl) {
		List<Param> paramList = forUrl.getParamList();
		if (paramList != null && !paramList.isEmpty()) {
			for (Param param: paramList) {
				if (param.getName().equals(SecurityConstants.IDS)) {
					return;// ids param already added 
				}
			}
		}
		
		Param param = new Param();
		// The regex attribute receives the same "ids" string as the name.
		if(forUrl.includeIdsParam) { 
			param.setName(SecurityConstants.IDS);
			param.setRegex(SecurityConstants.IDS);
			param.setAllowEmpty("false");
			forUrl.addParam(param);
		}
	}
	
	/**
	 * Looks up configured extra parameters by operation name, except "uploads_all", which is
	 * looked up by its internal name. An entry applies when its optional "entity" and "method"
	 * keys equal the URL's values, and a missing key matches any URL. For example,
	 * {"name":"x","method":"post"} under "add" is added to every add URL using post.
	 */
	public static void addAdditionalParams(URL forUrl) throws Exception{

		Map<String, JSONArray> addParams = SecurityGen.getAdditionParamSettings();
		if (addParams.isEmpty()) {
			return;
		}
		
		JSONArray params = null;
		
		if (forUrl.operationInternalName != null && "uploads_all".equals(forUrl.operationInternalName)) 
	 	{
	 		params = addParams.get(forUrl.operationInternalName);
	 	}
	 	else 
	 	{
	 		params = addParams.get(forUrl.operationName);
		}
		
		if (params != null) {
			for (int i=0; i<params.length(); i++) {
				// The cast throws if a configured entry is not a JSON object.
				JSONObject paramJSON = (JSONObject)params.get(i);
				if ((!(paramJSON.has("entity")) || forUrl.entityName.equals(paramJSON.getString("entity"))) && (!(paramJSON.has("method")) || forUrl.method.equals(paramJSON.getString("method")))) {
					Param param = getNewParam(paramJSON);
					forUrl.addParam(param);
				}
			}
		}
	}
}
