/*
 * Holds the parsed input of a v3 API call: the "input_data" JSON turned into one or many
 * EntityBeanObjects, the comma-separated "ids" parameter as Long IDs, list_info paging, include
 * flags and any multipart files. constructInputData is the request path: it reads parameters
 * through SecurityRequestWrapper and passes them to the private constructor, which picks a
 * singular or plural key from the URI result and parses the extra keys. The public constructors
 * build the same holder from JSON, bean objects or a ListInfo for calls made inside the program.
 * Callers read the result through getters, and the setters replace single parts afterwards.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class InputData
{
	/**
	 * IDs parsed from the "ids" parameter or given directly; when set together with a singular
	 * key, one bean is built per ID.
	 */
	private Long[] entityIDs;
	/**
	 * Beans for bulk input: one per element of a JSON array, or one copy of the same object per
	 * ID.
	 */
	private EntityBeanObject[] jsonArray;
	private EntityBeanObject jsonObject;
	/**
	 * Input JSON; several constructors wrap it as {entityName: input} so it has the same shape as
	 * request input.
	 */
	private JSONObject inputJSON;
	private JSONObject listInfo;
	public ListInfo listInfoObj;
	private Entity entity;
	private Map  params;
	/**
	 * Set only through setCurrentBeanObject; no constructor fills it.
	 */
	private EntityBeanObject currentJSON;
	/**
	 * Two constructors start it equal to entityId; otherwise it changes only through
	 * setCurrentEntityID.
	 */
	private Long currentEntityID;
	private List<String> include;
	Long entityId = null;
	String operationParam = null;
	private List<UploadedFileItem> fileList =null;
	private List<String> fieldsRequired;
    private boolean addRecentItem=false;
	public boolean includeInactiveValue=false;
	private String contextParam;
	/**
	 * "input_data" is accepted only when isJson is true, otherwise SDPAPIException 4013 is thrown;
	 * multipart files are attached after construction, so the constructor never sees them.
	 */
	public static InputData constructInputData(URIParseResult uri, HttpServletRequest request, boolean isJson) throws Exception
	{
		JSONObject inputJSON = null;
		SecurityRequestWrapper wrapper = SecurityRequestWrapper.getInstance(request);
		Map params = wrapper.getParameterMap();
		if (params.containsKey("input_data")) {
			if (!isJson) {
				throw new SDPAPIException(4013);
			}
			inputJSON = wrapper.getJSONObjectParameter("input_data");//NO I18N
		}
		InputData data = new InputData(inputJSON, uri,request.getParameter("ids"), params);
		if(wrapper.isMultipartRequest()) {
			data.fileList = wrapper.getMultipartFiles();
		}
		return data;
	}

	/**
	 * Bean building and every optional key below are skipped for a SettingsEntity or when input is
	 * null; only the entity, IDs and params are then set.
	 */
	private InputData(JSONObject input, URIParseResult uriResult, String ids, Map params) throws Exception {
		this.inputJSON = input;
		this.entity = uriResult.entity;
		this.entityId = uriResult.entityId;
		this.operationParam = uriResult.convenienceOperationParam;
		this.params = params;
		if (ids != null) {
			// Example: "3, 5,7" gives [3,5,7] after trim; "3,5," gives [3,5] because split drops
			// trailing empty strings, but "3,,5" throws NumberFormatException on the empty entry.
			String[] idsArr = ids.split(",");// NO I18N
			int len = idsArr.length;
			this.entityIDs = new Long[len];
			for (int i = 0; i < len; i++) {
				this.entityIDs[i] = (Long.parseLong(idsArr[i].trim()));
			}
		}
		// To construct bean object if input exists
		if (input != null && !(uriResult.entity instanceof SettingsEntity)) {
			String singularName = null;
			String pluralName = null;
			// Without navigation info, an entity with paths takes its plural from the first URI
			// token and derives the singular from it; otherwise the entity's own names are used.
			// With navigation info, the reference field's names are used, and if that field is
			// null both names stay null.
			if (uriResult.navigationInfo == null) {
				if(entity != null){
				if(entity.getPaths() != null){
					 String firstToken = uriResult.firstTokenInPath;
					 pluralName = firstToken;//No I18N
					 singularName = APIFrameworkUtil.getConvertedSingularName(pluralName);//No I18N
				}else{
					singularName = entity.getName();//No I18N
					pluralName = entity.getPluralName();//No I18N
				}
			  }
			} else {
				Field field = uriResult.navigationInfo.getRefField();
				if (field != null) {
					singularName = field.getSingularFieldName();
					pluralName = field.getName();

				}
			}
			// The singular key takes three shapes: with IDs, one object copied per ID; a JSON
			// array, one bean per element; otherwise one object into jsonObject. With a null
			// entity, none of these beans is built.
			if (singularName != null && input.has(singularName)) {
				if(entity != null){
					if (ids != null) {
					JSONObject inputObj = input.getJSONObject(singularName);
					int idsLen = this.entityIDs.length;
					jsonArray = new EntityBeanObject[idsLen];
					String[] keysInInput = JSONObject.getNames(inputObj);
					for (int i = 0; i < idsLen; i++) {
						// Each ID gets its own copy of the listed keys, so changing one bean does
						// not change the others.
						JSONObject copiedJSON = new JSONObject(inputObj, keysInInput);
						jsonArray[i] = getTrackedEntityBeanObject(copiedJSON, entity, uriResult.navigationInfo);

					}
				}else if(input.get(singularName) instanceof JSONArray){
						JSONArray inputObj = input.getJSONArray(singularName);
						jsonArray = new EntityBeanObject[inputObj.length()];
						for(int i=0;i < inputObj.length();i++){
							jsonArray[i] = getTrackedEntityBeanObject(inputObj.getJSONObject(i), entity, uriResult.navigationInfo);
						}
				}else {
					JSONObject inputObj = input.getJSONObject(singularName);
					jsonObject = getTrackedEntityBeanObject(inputObj, entity, uriResult.navigationInfo);
				}
				}
				//Parsing for plural entity name.
			}
			else{
				// Plural-key input is read only when it is an array; slots stay null when the
				// entity is null.
				JSONArray arr = input.optJSONArray(pluralName);
				if (arr != null) {
					int len = arr.length();
					jsonArray = new EntityBeanObject[len];
					for (int i = 0; i < len; i++) {
						if(entity != null){	
							jsonArray[i] = getTrackedEntityBeanObject(arr.getJSONObject(i), entity, uriResult.navigationInfo);
						}
						
					}
				}
			}

			if (input.has("list_info")) {
				this.listInfo = input.getJSONObject("list_info");
				// For the "history" operation the ListInfo is built with no entity.
				if("history".equals(uriResult.convenienceOperationName)) {
					this.listInfoObj = new ListInfo(null, listInfo);
				}else {
					this.listInfoObj = new ListInfo(entity, listInfo);
				}

			}

			if (input.has("include")) {
				this.include = new ArrayList<String>();
				JSONArray includeArr = input.getJSONArray("include");
				int len = includeArr.length();
				for (int i = 0; i < len; i++) {
					this.include.add(includeArr.getString(i));
				}
			}
			// Duplicates are dropped and first order kept: ["a","b","a"] gives [a,b].
			if (input.has("fields_required")) {
				JSONArray columns = this.inputJSON.getJSONArray("fields_required");
				int length = columns.length();
				fieldsRequired = new ArrayList();
				for (int i = 0; i < length; i++) {
					if(!this.fieldsRequired.contains(columns.getString(i)))
					this.fieldsRequired.add(columns.getString(i));
				}
				// The field list lives on the ListInfo, so when list_info is absent a default one
				// with start_index 1 and row_count 10 is made to carry it.
				if(listInfoObj == null) {
					JSONObject listInfoJSON = new JSONObject();
					listInfoJSON.put("start_index","1");
					listInfoJSON.put("row_count","10");
					listInfoObj  = new ListInfo(entity, listInfoJSON);
				}
				listInfoObj.setFieldsRequired(fieldsRequired);
			}

			if (input.has("add_recent_item")) {
				// optBoolean yields false when the value is not a boolean or boolean-like string.
				this.addRecentItem = input.optBoolean("add_recent_item");
			}

			if (input.has("include_inactive_value")) {
				this.includeInactiveValue = input.optBoolean("include_inactive_value");
			}

			if (inputJSON.has("for")){
				this.contextParam = inputJSON.getString("for");
			}
		}
	}

	/**
	 * params holds only "addtoattachment" as a one-element String array, the same shape a servlet
	 * parameter map gives, so readers of getParams can treat it alike.
	 */
	public InputData(JSONObject inputJSON, Entity entity, Long entityId, HttpServletRequest request, String addToAttachment) throws Exception
	{
		this.inputJSON = inputJSON;
		this.entityId = entityId;
		this.entity = entity;
		this.currentEntityID = entityId;
		this.params = new HashMap();
		params.put("addtoattachment", new String[]{addToAttachment});
		SecurityRequestWrapper wrapper = SecurityRequestWrapper.getInstance(request);
		if (wrapper.isMultipartRequest()) {
			fileList = wrapper.getMultipartFiles();
		}
	}
	
	/**
	 * trackInputKeys picks a tracked bean, which records which keys the caller supplied, over a
	 * plain one; no IDs, params or files are set.
	 */
	public InputData(JSONObject inputJSON, Entity entity, Long entityId, boolean trackInputKeys) throws Exception
	{
		this.entityId = entityId;
		this.currentEntityID = entityId;
		this.inputJSON = new JSONObject().put(entity.getName(), inputJSON);//No I18N
		this.entity = entity;
		if(!trackInputKeys)
		this.jsonObject = EntityBeanObject.getNewBeanObject(entity,inputJSON);
		else
		this.jsonObject = getTrackedEntityBeanObject(inputJSON, entity);
	}

	
	/**
	 * As above, the files of the servlet request (a multipart upload) coming with the input; a sub-request made by
	 * the program (a request's assign comment as a note) has none and passes null.
	 */
	public InputData(JSONObject inputJSON, HttpServletRequest request, Entity entity, Long entityId, boolean trackInputKeys) throws Exception
	{
		// A null request skips file lookup, so fileList stays null.
		this(inputJSON, entity, entityId, trackInputKeys);
		if (request != null) {
			SecurityRequestWrapper wrapper = SecurityRequestWrapper.getInstance(request);
			if (wrapper.isMultipartRequest()) {
				fileList = wrapper.getMultipartFiles();
			}
		}
	}

	/**
	 * inputJSON is not set here; the untracked path builds beans through entity.getBeanObject
	 * rather than EntityBeanObject.getNewBeanObject.
	 */
	public InputData(JSONArray arr, Entity entity, Long[] entityId, boolean trackInputKeys) throws Exception
	{
		this.entity = entity;
		this.entityIDs = entityId;
		if (arr != null)
		{
			int len = arr.length();
			jsonArray = new EntityBeanObject[len];
			for (int i = 0; i < len; i++)
			{	
				if(entity != null){
					JSONObject object = arr.getJSONObject(i);
					if(!trackInputKeys)
						jsonArray[i] =entity.getBeanObject(object)  ;
					else
						jsonArray[i] = getTrackedEntityBeanObject(object, entity);
				}
			}
		}
	}
	/**
	 * entityIds must not be null because its length sizes the array; each ID gets a separate copy
	 * of obj.
	 */
	public InputData(JSONObject obj, Entity entity, Long[] entityIds, boolean trackInputKeys) throws Exception{

		this.entity = entity;
		this.entityIDs = entityIds;
		int len = entityIds.length;
		jsonArray = new EntityBeanObject[len];
		String[] keysInInput = JSONObject.getNames(obj);
		for (int i = 0; i < len; i++)
		{
			JSONObject copiedJSON = new JSONObject(obj, keysInInput);
			if(!trackInputKeys)
				jsonArray[i] = EntityBeanObject.getNewBeanObject(entity,copiedJSON);
			else
				jsonArray[i] = getTrackedEntityBeanObject(copiedJSON, entity);
		}
	}

	/**
	 * The given bean is stored as it is, whatever trackInputKeys says, and inputJSON wraps it
	 * under the entity name.
	 */
	public InputData(EntityBeanObject beanObj, Entity entity, Long entityID, boolean trackInputKeys) throws Exception
	{
		this.entity = entity;
		this.entityId = entityID;
		this.inputJSON = new JSONObject().put(entity.getName(),beanObj);
		jsonObject = beanObj;
	}

	/**
	 * inputJSON becomes {entityName: [beans]} and the array given is kept as jsonArray itself.
	 */
	public InputData(EntityBeanObject[] beanArr, Entity entity, Long[] entityIDs, boolean trackInputKeys) throws Exception
	{
		this.entity = entity;
		this.entityIDs = entityIDs;
		JSONArray tempArr = new JSONArray(); 
		for(EntityBeanObject beanObj : beanArr) {
			tempArr.put(beanObj);
		}
		this.inputJSON = new JSONObject().put(entity.getName(),tempArr);
		jsonArray = beanArr;
	}

	public InputData(JSONObject inputJSON, Entity entity, Long entityId) throws Exception
	{
		this(inputJSON, entity, entityId, false);
	}
	public InputData(JSONArray arr, Entity entity , Long[] entityId) throws Exception
	{
		this(arr, entity, entityId, false);
	}

	/**
	 * ListInfo is built only for a non-null listinfo, so getListInfo can return null.
	 */
	public InputData(Entity entity, JSONObject listinfo) throws SDPAPIException
	{
		this.entity = entity;
		this.listInfo = listinfo;
		if (listinfo != null)
		{
			this.listInfoObj = new ListInfo(entity, listinfo);
		}
	}

	public InputData(Entity entity, ListInfo listinfo)
	{
		this.entity = entity;
		this.listInfoObj = listinfo;
	}

	public InputData(Entity entity)
	{
		this.entity =entity;
	}

	/**
	 * The untracked constructor runs first, so inputJSON is briefly {entityName: input}; for null
	 * or JSONObject.NULL input that object is returned with no further parsing.
	 */
	public static InputData getInputDataForCustomOperation(JSONObject inputJSON, Entity entity, Long entityID) throws Exception{
		InputData inputData = new InputData(inputJSON,entity,entityID);
		if(inputJSON == null || inputJSON == JSONObject.NULL){
		return inputData;
		}
		// Unwraps the entity-name key again and reparses it through toString, leaving inputJSON as
		// a separate copy of the original object while the bean stays set.
		inputData.inputJSON = new JSONObject(inputData.inputJSON.optJSONObject(entity.getName()).toString());
		if(inputJSON.has("include")){
			inputData.include = new ArrayList();
			JSONArray includeArr = inputJSON.getJSONArray("include");
			int len = includeArr.length();
			for(int i = 0; i < len; i++) {
				inputData.include.add(includeArr.getString(i));
			}
		}
		if (inputJSON.has("list_info")) {
			inputData.listInfo = inputJSON.getJSONObject("list_info");
			inputData.listInfoObj = new ListInfo(entity, inputData.listInfo);
		}

		if (inputJSON.has("for")){
			inputData.contextParam = inputJSON.getString("for");
		}

		if(inputJSON.has("include_inactive_value")) {
			// getBoolean throws on a non-boolean value, unlike the optBoolean used on the request
			// path.
			inputData.includeInactiveValue = inputJSON.getBoolean("include_inactive_value");
		}


		return inputData;
	}

	public Long[] getEntityIDs() {
		return entityIDs;
	}

	public EntityBeanObject[] getBeanObjectArrayInInput() {
		return jsonArray;
	}

	public EntityBeanObject getBeanObjectInInput()
	{
		return jsonObject;
	}

	public EntityBeanObject getCurrentBeanObject() {
		return currentJSON;
	}

	public void setCurrentBeanObject(EntityBeanObject jobj) {
		currentJSON = jobj;
	}

	public Long getCurrentEntityID() {
		return currentEntityID;
	}

	public void setCurrentEntityID(Long id) {
		currentEntityID = id;
	}
	public JSONObject getInputJSON()
	{
		return inputJSON;
	}

	public JSONObject getListInfoJSON()
	{
		return this.listInfo;
	}
	public ListInfo getListInfo(){
		return this.listInfoObj;
	}

	public Long getEntityId()
	{
		return entityId;
	}
	public Entity getEntity()
	{
		return entity;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public void setEntityIds(Long[] entityIds) {
		this.entityIDs = entityIds;
	}

	public List<UploadedFileItem> getFileList() {
		return fileList;
	}

	public String getOperationParam() {
		return operationParam;
	}

	public Map getParams(){
		return this.params;
	}

	public List<String> getInclude() {
		return include;
	}

	/**
	 * Checks the include list first, then the first value of the "include" request parameter as a
	 * plain substring: "permissions,links" matches "links", and so does any value that merely
	 * contains the key. The cast expects the servlet map shape of String arrays.
	 */
	public boolean isKeyInInclude(String key) {
		if (this.include != null && this.include.contains(key)) {
			return true;
		}
		if (this.params != null) {
			String includeArr[] = (String[]) this.params.get("include");
			if (includeArr != null && includeArr.length > 0) {
				String includeStr = includeArr[0];
				if (includeStr != null && includeStr.contains(key)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isPermissionsNeeded() {
		return isKeyInInclude("permissions");
	}

	public boolean isAllowedValuesNeeded() {
		return isKeyInInclude("allowed_values");//No I18N
	}

	public boolean isHateoasNeeded(){
		return isKeyInInclude("links");//No I18N
	}
	public boolean isMetaInfoNeeded() {
		return isKeyInInclude("meta_info");//No I18N
	}

	/**
	 * Tracking is on only during merge, so just the keys taken from obj are recorded as
	 * user-given; later changes to the bean are not recorded.
	 */
	private EntityBeanObject getTrackedEntityBeanObject(JSONObject obj, Entity entity) throws Exception {
		EntityBeanObject ebo = EntityBeanObject.getNewBeanObject(entity);
		ebo.trackUserGivenJSONKeys(true);
		ebo.merge(obj);
		ebo.trackUserGivenJSONKeys(false);
		return ebo;
	}

	private EntityBeanObject getTrackedEntityBeanObject(JSONObject obj, Entity entity, NavigationInfo parentInfo) throws Exception {
		EntityBeanObject ebo = getTrackedEntityBeanObject(obj, entity);
		ebo.setParentInfo(parentInfo);
		return ebo;
	}

	/**
	 * The array takes precedence: the single bean gets parentInfo only when jsonArray is null or
	 * empty.
	 */
	public void setParentInfoForBeanObjects(NavigationInfo parentInfo) throws Exception {
		if(jsonArray!=null && jsonArray.length>0){
			for(EntityBeanObject ebo : jsonArray){
				ebo.setParentInfo(parentInfo);
			}
		}
		else if(jsonObject!=JSONObject.NULL && jsonObject!=null){
			jsonObject.setParentInfo(parentInfo);
		}
	}

	public void setEntityIDs(Long[] entityIDs)
	{
		this.entityIDs = entityIDs;
	}

	public void setEntityBeanObject(EntityBeanObject obj)
	{
		jsonObject = obj;
	}

	public void setEntityBeanObjects(EntityBeanObject[] arr)
	{
		jsonArray = arr;
	}

	public void setListInfo(ListInfo listInfo)
	{
		this.listInfoObj = listInfo;
	}

	public void setParams(Map params) {
		this.params = params;
	}

	public void setInclude(List<String> include)
	{
		this.include = include;
	}

	public boolean isAddRecentItemEnabled() {
		return  this.addRecentItem;
	}

	public boolean isIncludeInactiveValueEnabled(){
		return  this.includeInactiveValue;
	}

	public String getContextParam() {
		return this.contextParam;
	}
}
