/*
 * Collects one v3 API request's input: the parsed JSON body, the entity and ids taken from the
 * URI, the raw request parameters, any uploaded files, and bean objects built from the entity's
 * part of the body. constructInputData reads the "input_data" parameter and hands it to the
 * private constructor. That constructor picks a singular or plural key and builds tracked beans,
 * either one, an array, or one copy per id for bulk calls. It then reads list_info, include,
 * fields_required and two flags. The other public constructors build instances directly from JSON,
 * beans or list info, and callers read everything back through the getters.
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

/**
 * handles the input data for v3 api and provides access to different components
 */
public class InputData
{
	/**
	 * Parsed from the comma-separated "ids" parameter; when the body uses the singular key, a
	 * non-null value switches parsing to bulk mode with one bean per id.
	 */
	private Long[] entityIDs;
	/**
	 * Beans built from array input or from bulk copies; left null when the input held a single
	 * object.
	 */
	private EntityBeanObject[] jsonArray;
	private EntityBeanObject jsonObject;
	private JSONObject inputJSON;
	private JSONObject listInfo;
	public ListInfo listInfoObj;
	private Entity entity;
	private Map params;
	/**
	 * Only set through setCurrentBeanObject; no constructor fills it.
	 */
	private EntityBeanObject currentJSON;
	
	private Long currentEntityID;
	
	private List<String> include;//optional parts of the response such as links, permissions, meta_info
	
	Long entityId = null;
	String operationParam = null;
	
	/**
	 * Stays null unless the request is multipart.
	 */
	private List<UploadedFileItem> fileList = null;
	
	private List<String> fieldsRequired;
	
	private boolean addRecentItem = false;
	public boolean includeInactiveValue = false;
	
	/**
	 * builds the input data from the parsed uri and the request parameters
	 * @param uri
	 * @param request
	 * @param isJson
	 * @return
	 * @throws Exception
	 */
	public static InputData constructInputData(URIParseResult uri, HttpServletRequest request, boolean isJson) throws Exception
	{
		SecurityRequestWrapper wrapper = SecurityRequestWrapper.getInstance(request);

		JSONObject inputJSON = null;
		Map params = wrapper.getParameterMap();
		// A body sent as "input_data" is refused with error 4013 when the caller did not ask for
		// JSON handling.
		if(params.containsKey("input_data"))
		{
			if(!isJson){
				throw new SDPAPIException(4013);
			}
			inputJSON = wrapper.getJSONObjectParameter("input_data");
		}

		// The ids come from the plain request rather than the wrapper's parameter map.
		InputData data = new InputData(inputJSON, uri, request.getParameter("ids"), params);
		
		if(wrapper.isMultipartRequest())
			data.fileList = wrapper.getMultipartFiles();
		
		return data;
	}
	
	
	/**
	 * The main private constructor.
	 * It takes the input from the v3 URIParser and continues the work.
	 * 
	 * @param input
	 * @param uriResult
	 * @param ids
	 * @param params
	 * @throws Exception
	 */
	private InputData(JSONObject input, URIParseResult uriResult, String ids, Map params) throws Exception
	{
		this.inputJSON = input;
		this.entity = uriResult.entity;
		this.entityId = uriResult.entityId;
		this.operationParam = uriResult.convenienceOperationParam;
		this.params = params;

		// Example: "5, 7" gives [5, 7] after trimming; "5,7," also gives [5, 7] because split
		// drops trailing empty strings, while "5,,7" or "a" makes parseLong throw.
		if(ids != null)
		{
			String[] idsArr = ids.split(",");
			int len = idsArr.length;
			this.entityIDs = new Long[len];
			
			for(int i=0; i<len; i++)
			{
				entityIDs[i] = Long.parseLong(idsArr[i].trim());
			}
		}
		
		// For settings entities the body is not parsed at all, so list_info, include and the flags
		// are ignored for them.
		if(input != null && !(uriResult.entity instanceof SettingsEntity))
		{
			String singularName = null;
			String pluralName = null;
			
			// The key names come from the path's first token, converted to singular, when the
			// entity has paths, and from the entity's own names otherwise; a navigation call takes
			// them from the referring field instead.
			if(uriResult.navigationInfo == null)
			{
				if(entity != null)
				{
					if(entity.getPaths() != null)
					{
						String firstToken = uriResult.firstTokenInPath;
						pluralName = firstToken;
						singularName = APIFrameworkUtil.getConvertedSingularName(pluralName);
					}
					else
					{
						singularName = entity.getName();
						pluralName = entity.getPluralName();
					}
				}
			}
			else
			{
				Field field = uriResult.navigationInfo.getRefField();
				if(field != null)
				{
					singularName = field.getSingularFieldName();
					pluralName = field.getName();
				}
			}
			
			// When the singular key is present the request is a single or bulk write; otherwise an
			// array is looked for under the plural key.
			if((singularName != null) && input.has(singularName))	//single|bulk POST
			{
				if(entity != null)
				{
					// Bulk: the same object is applied to every id. Each bean gets its own
					// JSONObject built from the top-level keys, which is a shallow copy, so nested
					// objects are still shared. Example: ids "3,4" with
					// {"request":{"subject":"x"}} gives two beans, each with subject x.
					if(entityIDs != null)	//bulk
					{
						JSONObject inputObj = input.getJSONObject(singularName);
						int idsLen = entityIDs.length;
						this.jsonArray = new EntityBeanObject[idsLen];
						
						String[] keysInInput = JSONObject.getNames(inputObj);
						for(int i=0; i<idsLen; i++)
						{
							JSONObject copiedJSON = new JSONObject(inputObj, keysInInput);
							jsonArray[i] = getTrackedEntityBeanObject(copiedJSON, entity, uriResult.navigationInfo);
						}
					}
					else	//single
					{
						// Without ids, the singular key may still hold an array, which yields
						// several beans.
						if(input.get(singularName) instanceof JSONArray)
						{
							JSONArray inputObj = input.getJSONArray(singularName);
							this.jsonArray = new EntityBeanObject[inputObj.length()];
							for(int i=0; i<inputObj.length(); i++)
							{
								jsonArray[i] = getTrackedEntityBeanObject(inputObj.getJSONObject(i), entity, uriResult.navigationInfo);
							}
						}
						else{
							JSONObject inputObj = input.getJSONObject(singularName);
							jsonObject = getTrackedEntityBeanObject(inputObj, entity, uriResult.navigationInfo);
						}
					}
				}
			}
			else	//navigation POST or simple GET list
			{
				// optJSONArray gives null when the key is missing or holds no array, which leaves
				// jsonArray null.
				JSONArray arr = input.optJSONArray(pluralName);
				
				if(arr != null)
				{
					int len = arr.length();
					this.jsonArray = new EntityBeanObject[len];
					for(int i=0; i<len; i++)
					{
						// The array length follows the input, but its slots stay null when there
						// is no entity.
						if(entity != null)
						{
							jsonArray[i] = getTrackedEntityBeanObject(arr.getJSONObject(i), entity, uriResult.navigationInfo);
						}
					}
				}
			}
			
			if(input.has("list_info"))
			{
				this.listInfo = input.getJSONObject("list_info");
				// The entity is passed so that search_criteria is checked against it while
				// ListInfo is being built.
				this.listInfoObj = new ListInfo(entity, this.listInfo);
			}
			
			if(input.has("include"))
			{
				this.include = new ArrayList<String>();
				JSONArray includeArr = input.getJSONArray("include");
				int len = includeArr.length();
				for(int i = 0; i < len; i++)
				{
					include.add(includeArr.getString(i));
				}
			}
			// If fields_required comes without list_info, a default ListInfo (start 1, 10 rows) is
			// created so that the fields have somewhere to go.
			if(input.has("fields_required"))
			{
				JSONArray columns = inputJSON.getJSONArray("fields_required");
				int length = columns.length();
				this.fieldsRequired = new ArrayList<String>();
				for(int i = 0; i < length; i++)
				{
					fieldsRequired.add(columns.getString(i));
				}
				if(this.listInfoObj == null)
				{
					JSONObject listInfoJSON = new JSONObject();
					listInfoJSON.put("start_index","1");
					listInfoJSON.put("row_count","10");
					this.listInfoObj = new ListInfo(entity, listInfoJSON);
				}
				this.listInfoObj.setFieldsRequired(this.fieldsRequired);
			}
			
			if(input.has("add_recent_item"))
			{
				// optBoolean also accepts the string "true"; any other value becomes false.
				this.addRecentItem = input.optBoolean("add_recent_item");
			}
			if(input.has("include_inactive_value"))
			{
				this.includeInactiveValue = input.optBoolean("include_inactive_value");
			}
		}
	}

	/**
	 * Keeps the given input as it is and takes the uploaded files from the request, if it is multipart
	 * @param inputJSON
	 * @param entity
	 * @param entityId
	 * @param request
	 * @param addToAttachment
	 * @throws Exception
	 */
	public InputData(JSONObject inputJSON, Entity entity, Long entityId, HttpServletRequest request, String addToAttachment) throws Exception
	{
		this.inputJSON = inputJSON;
		this.entityId = entityId;
		this.entity = entity;
		currentEntityID = entityId;
		
		// This map replaces the request parameters, so isKeyInInclude never sees an "include"
		// request parameter for instances built here.
		params = new HashMap<String, String[]>();
		params.put("addtoattachment", new String[]{addToAttachment});
		
		SecurityRequestWrapper wrapper = SecurityRequestWrapper.getInstance(request);
		
		if(wrapper.isMultipartRequest())
			fileList = wrapper.getMultipartFiles();
	}
	
	/**
	 * The stored input JSON wraps the input under the entity name, giving {name: input};
	 * trackInputKeys chooses between a tracked bean and a plain one.
	 */
	public InputData(JSONObject input, Entity entity, Long entityID, boolean trackInputKeys) throws Exception
	{
		this.entityId = entityID;
		this.currentEntityID = entityID;
		inputJSON = new JSONObject().put(entity.getName(), input);
		this.entity = entity;
		
		if(!trackInputKeys)
			jsonObject = EntityBeanObject.getNewBeanObject(entity, input);
		else
			jsonObject = getTrackedEntityBeanObject(input, entity);
	}
	/**
	 * Leaves inputJSON null; the untracked path uses entity.getBeanObject, while the single-object
	 * constructor uses getNewBeanObject.
	 */
	public InputData(JSONArray arr, Entity entity, Long[] entityId, boolean trackInputKeys) throws Exception
	{
		this.entity = entity;
		this.entityIDs = entityId;
		
		if(arr != null)
		{
			int len = arr.length();
			this.jsonArray = new EntityBeanObject[len];
			for(int i=0; i<len; i++)
			{
				if(entity != null)
				{
					if(!trackInputKeys)
					{
						jsonArray[i] = entity.getBeanObject(arr.getJSONObject(i));
					}
					else
					{
						jsonArray[i] = getTrackedEntityBeanObject(arr.getJSONObject(i), entity);
					}
				}
			}
		}
	}
	/**
	 * Always builds tracked beans whatever trackInputKeys says; entityIds must be non-null because
	 * its length sizes the array.
	 */
	public InputData(JSONObject obj, Entity entity, Long[] entityIds, boolean trackInputKeys) throws Exception
	{
		this.entity = entity;
		this.entityIDs = entityIds;
		
		int len = entityIds.length;
		this.jsonArray = new EntityBeanObject[len];
		
		String[] keysInInput = JSONObject.getNames(obj);
		for(int i=0; i<len; i++)
		{
			JSONObject copiedJSON = new JSONObject(obj, keysInInput);
			jsonArray[i] = getTrackedEntityBeanObject(copiedJSON, entity);
		}
	}
	/**
	 * Unlike the JSON variant, this does not set currentEntityID, and trackInputKeys is not used.
	 */
	public InputData(EntityBeanObject beanObj, Entity entity, Long entityID, boolean trackInputKeys) throws Exception
	{
		this.entity = entity;
		this.entityId = entityID;
		this.inputJSON = new JSONObject().put(entity.getName(), beanObj);
		
		this.jsonObject = beanObj;
	}
	/**
	 * beanArr must be non-null; the wrapping JSONArray holds the bean objects themselves.
	 */
	public InputData(EntityBeanObject[] beanArr, Entity entity, Long[] entityIDs, boolean trackInputKeys) throws Exception
	{
		this.entity = entity;
		this.entityIDs = entityIDs;
		
		JSONArray tempArr = new JSONArray();
		for(EntityBeanObject beanObj : beanArr)
		{
			tempArr.put(beanObj);
		}
		this.inputJSON = new JSONObject().put(entity.getName(), tempArr);
		
		this.jsonArray = beanArr;
	}
	/**
	 * These 2 constructors build the InputData without tracking the keys given in the input
	 * @param inputJSON
	 * @param entity
	 * @param entityId
	 * @throws Exception
	 */
	public InputData(JSONObject inputJSON, Entity entity, Long entityId) throws Exception
	{
		this(inputJSON, entity, entityId, false);
	}
	public InputData(JSONArray arr, Entity entity, Long[] entityId) throws Exception
	{
		this(arr, entity, entityId, false);
	}
	
	/**
	 * A null listinfo leaves listInfoObj null.
	 */
	public InputData(Entity entity, JSONObject listinfo) throws SDPAPIException
	{
		this.entity = entity;
		this.listInfo = listinfo;
		if(listinfo != null)
			this.listInfoObj = new ListInfo(entity, listinfo);
	}
	public InputData(Entity entity, ListInfo listinfo)
	{
		this.entity = entity;
		this.listInfoObj = listinfo;
	}
	/**
	 * builds the input data for a custom operation on the entity
	 * @param inputJSON
	 * @param entity
	 * @param entityID
	 * @return
	 * @throws Exception 
	 */
	public static InputData getInputDataForCustomOperation(JSONObject inputJSON, Entity entity, Long entityID) throws Exception
	{
		InputData inputData = new InputData(inputJSON, entity, entityID);

		if(inputJSON != null && inputJSON != JSONObject.NULL)
		{
			// The delegated constructor stored {entityName: inputJSON}; fetching that key and
			// re-parsing its text restores the original object as an independent copy.
			inputData.inputJSON = new JSONObject(inputData.inputJSON.optJSONObject(entity.getName()).toString());
		}

		if(inputJSON.has("include"))
		{
			inputData.include = new ArrayList<String>();
			JSONArray includeArr = inputJSON.getJSONArray("include");
			int len = includeArr.length();
			for(int i = 0; i < len; i++)
			{
				inputData.include.add(includeArr.getString(i));
			}
		}
		if(inputJSON.has("list_info"))
		{
			inputData.listInfo = inputJSON.getJSONObject("list_info");
			// Built without an entity, so a search_criteria object becomes an expression directly,
			// without being checked against entity fields.
			inputData.listInfoObj = new ListInfo(inputData.listInfo);
		}
		return inputData;
	}

	/**
	 * returns the entity IDs in the input request for bulk operations
	 * @return
	 */
	public Long[] getEntityIDs()
	{
		return entityIDs;
	}
	/**
	 * returns an array of bean objects created from JSON objects in the input for bulk operations
	 * @return
	 */
	public EntityBeanObject[] getBeanObjectArrayInInput()
	{
		return jsonArray;
	}
	
	/**
	 * returns the bean object corresponding to the JSON object in input
	 * @return
	 */
	public EntityBeanObject getBeanObjectInInput()
	{
		return jsonObject;
	}
	
	public EntityBeanObject getCurrentBeanObject()
	{
		return currentJSON;
	}
	
	public void setCurrentBeanObject(EntityBeanObject jobj)
	{
		this.currentJSON = jobj;
	}
	
	public Long getCurrentEntityID()
	{
		return currentEntityID;
	}
	
	public void setCurrentEntityID(Long id)
	{
		currentEntityID = id;
	}
	
	/**
	 * returns the input JSON
	 * @return
	 */
	public JSONObject getInputJSON()
	{
		return inputJSON;
	}
	
	/**
	 * returns the list_info part of input data
	 * @return
	 */
	public JSONObject getListInfoJSON()
	{
		return listInfo;
	}
	public ListInfo getListInfo()
	{
		return listInfoObj;
	}
	
	public Long getEntityId()
	{
		return entityId;
	}

	public Entity getEntity()
	{
		return entity;
	}
	
	public void setEntityId(Long entityId)
	{
		this.entityId = entityId;
	}
	public void setEntityIds(Long[] entityIds)
	{
		this.entityIDs = entityIds;
	}

	public List<UploadedFileItem> getFileList() {
		return fileList;
	}
	
	public String getOperationParam()
	{
		return operationParam;
	}
	
	public Map getParams()
	{
		return params;
	}
	public List<String> getInclude()
	{
		return include;
	}
	
	/**
	 * First looks for an exact match in the body's include list. It then does a substring test on
	 * the first value of the "include" request parameter. Example: with the parameter
	 * "permissions,links", the key "links" returns true.
	 */
	public boolean isKeyInInclude(String key)
	{
		if((include != null) && include.contains(key))
		{
			return true;
		}
		if(params != null)
		{
			// The cast relies on the parameter map holding String[] values, as servlet parameter
			// maps do.
			String[] includeArr = (String[]) params.get("include");
			if((includeArr != null) && (includeArr.length > 0))
			{
				String includeStr = includeArr[0];
				if((includeStr!=null) && includeStr.contains(key))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean isPermissionsNeeded()
	{
		return isKeyInInclude("permissions");
	}
	
	public boolean isAllowedValuesNeeded()
	{
		return isKeyInInclude("allowed_values");
	}
	public boolean isHateoasNeeded()
	{
		return isKeyInInclude("links");
	}
	
	public boolean isMetaInfoNeeded()
	{
		return isKeyInInclude("meta_info");
	}
	
	/**
	 * Tracking of user-given keys is switched on only around the merge, so it covers just the keys
	 * copied from obj.
	 */
	private EntityBeanObject getTrackedEntityBeanObject(JSONObject obj, Entity entity) throws Exception
	{
		EntityBeanObject ebo = EntityBeanObject.getNewBeanObject(entity);
		ebo.trackUserGivenJSONKeys(true);
		ebo.merge(obj);
		ebo.trackUserGivenJSONKeys(false);
		
		return ebo;
	}
	private EntityBeanObject getTrackedEntityBeanObject(JSONObject obj, Entity entity, NavigationInfo parentInfo) throws Exception
	{
		EntityBeanObject ebo = getTrackedEntityBeanObject(obj, entity);
		ebo.setParentInfo(parentInfo);
		return ebo;
	}
	
	/**
	 * A non-empty array takes precedence; when the array is empty or null, only the single bean is
	 * updated.
	 */
	public void setParentInfoForBeanObjects(NavigationInfo parentInfo) throws Exception
	{
		if((jsonArray != null) && (jsonArray.length > 0))
		{
			for(EntityBeanObject ebo : jsonArray)
			{
				ebo.setParentInfo(parentInfo);
			}
		}
		else if(jsonObject != JSONObject.NULL && jsonObject != null)
		{
			jsonObject.setParentInfo(parentInfo);
		}
	}
	public void setEntityIDs(Long[] entityIDs) {
		this.entityIDs = entityIDs;
	}
	
	public boolean isAddRecentItemEnabled()
	{
		return addRecentItem;
	}
	public boolean isIncludeInactiveValueEnabled()
	{
		return this.includeInactiveValue;
	}
}
