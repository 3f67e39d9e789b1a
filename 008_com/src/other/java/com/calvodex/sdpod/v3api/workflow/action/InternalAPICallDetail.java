/*
 * Describes one in-process call to the v3 API (entity, operation, ids, input JSON, list options
 * and flags) and holds its outcome after it runs. Callers fill a scratch InternalAPICallDetail
 * inside one of three fluent builders: CRUD, bulk or get-list. They fill it field by field or by
 * parsing a URL with its ids and input_data query parameters. build() copies that scratch object
 * into a new instance and checks the mix of fields, throwing WorkFlowException when it doesn't
 * fit. buildAndInvoke passes the built detail to InternalAPICallActionDispatcher, and the
 * addAPIResult methods store an InternalAPICallResult wrapping the finished APIRequest or the
 * exception that stopped it.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;

import java.util.HashMap;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class InternalAPICallDetail
{
	private boolean isGetListOperation = false;
	private boolean isBulkOperation = false;
	/**
	 * Security validation and authorization are skipped unless a builder sets these to false. With
	 * security validation on, build() also requires apiURL.
	 */
	private boolean skipSecurityValidation=true;
	private boolean skipAuthorization=true;
	private Entity entity;
	/**
	 * entityID serves single-record calls and entityIDs bulk ones. build() requires entityIDs
	 * whenever isBulkOperation is set, and entityID only for a non-bulk UPDATE.
	 */
	private Long entityID;
	private Long[] entityIDs;
	private EntityOperation entityOperation;
	/**
	 * Request body; setListInfo casts it to JSONObject, so a get-list call that sets list info
	 * must carry a JSONObject body.
	 */
	private Object inputJSON;
	private NavigationInfo navInfo;
	private String convenienceOperation;
	private String convenienceOperationParam;
	private boolean skipBasicValidation=false;
	private boolean fromClient=false;
	private Long userId;
	private boolean trackKeys=false;
	/**
	 * Raw map of extra values sent with the call; setEntityInternalEvent keeps a
	 * WorkFlowTransientObject in it under the key WORKFLOW_TRANSIENT_OBJECT.
	 */
	private HashMap transientObj;
	private boolean isImport=false;

	/**
	 * These three are allowed only on get-list calls; build() rejects any of them on other calls.
	 */
	private JSONObject searchRule; 
	private JSONArray fieldsReq;
	private JSONObject listInfo;
	private String apiURL;
	/**
	 * Null until an addAPIResult overload runs; each later call replaces it.
	 */
	private InternalAPICallResult internalAPIResult;

	public boolean isGetListOperation()
	{
		return isGetListOperation;
	}

	public boolean isBulkOperation()
	{
		return isBulkOperation;
	}

	public JSONObject getSearchRule() {
		return searchRule;
	}


	public JSONArray getFieldsReq() {
		return fieldsReq;
	}

	public JSONObject getListInfo() {
		return listInfo;
	}

	public boolean isSkipAuthorization() {
		return skipAuthorization;
	}

	public boolean isSkipSecurityValidation() {
		return skipSecurityValidation;
	}

	public Entity getEntity() {
		return entity;
	}

	public Long getEntityID() {
		return entityID;
	}

	public Long[] getEntityIDs() {
		return entityIDs;
	}

	public EntityOperation getEntityOperation() {
		return entityOperation;
	}

	public Object getInputJSONObject() {
		return inputJSON;
	}

	public NavigationInfo getNavInfo() {
		return navInfo;
	}

	public String getConvenienceOperation() {
		return convenienceOperation;
	}

	public String getConvenienceOperationParam() {
		return convenienceOperationParam;
	}

	public boolean isSkipBasicValidation() {
		return skipBasicValidation;
	}

	public boolean getFromClient() {
		return fromClient;
	}
	public Long getUserId() {
		return userId;
	}
	public boolean getTrackKeys(){
		return trackKeys;
	}
	public HashMap getTransientObj() {
		return transientObj;
	}
	public boolean getIsImport(){
		return isImport;
	}
	public String getAPIURL() {
		return apiURL;
	}
	/**
	 * Blank scratch instance that each builder fills before build() copies it.
	 */
	private InternalAPICallDetail() {}

	/**
	 * Copies each field from the builder's scratch detail by reference, so arrays, JSON objects
	 * and the transient map stay shared with the builder, while primitives and the other
	 * references are fixed at this point. With skipValidation false the field mix is checked;
	 * clone() passes true so a half-filled builder can still be copied.
	 */
	private InternalAPICallDetail(InternalAPICallBuilder apiBuilder, boolean skipValidation)
	{
		this.isGetListOperation = apiBuilder.apiDetail.isGetListOperation;
		this.isBulkOperation = apiBuilder.apiDetail.isBulkOperation;
		this.skipSecurityValidation = apiBuilder.apiDetail.skipSecurityValidation;
		this.skipAuthorization = apiBuilder.apiDetail.skipAuthorization;
		this.entity = apiBuilder.apiDetail.entity; 
		this.entityID = apiBuilder.apiDetail.entityID;
		this.entityIDs = apiBuilder.apiDetail.entityIDs;
		this.entityOperation = apiBuilder.apiDetail.entityOperation;
		this.inputJSON = apiBuilder.apiDetail.inputJSON;
		this.navInfo = apiBuilder.apiDetail.navInfo;
		this.convenienceOperation = apiBuilder.apiDetail.convenienceOperation;
		this.convenienceOperationParam = apiBuilder.apiDetail.convenienceOperationParam;
		this.skipBasicValidation = apiBuilder.apiDetail.skipBasicValidation;
		this.fromClient = apiBuilder.apiDetail.fromClient;
		this.userId = apiBuilder.apiDetail.userId;
		// With no explicit user, the current user from ServiceDeskUtil is tried first, then the
		// system user. Any exception is printed and the next step runs, so userId can still end up
		// null. This lookup runs on clone() as well.
		if(userId == null) {
			try
			{
			userId = ServiceDeskUtil.getInstance().getUserId();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			if(userId == null){
				try
				{
				userId = ServiceDeskUtil.getInstance().getSystemUser();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		this.trackKeys = apiBuilder.apiDetail.trackKeys;
		this.transientObj = apiBuilder.apiDetail.transientObj;
		this.isImport = apiBuilder.apiDetail.isImport;
		this.searchRule = apiBuilder.apiDetail.searchRule;
		this.fieldsReq = apiBuilder.apiDetail.fieldsReq;
		this.listInfo = apiBuilder.apiDetail.listInfo;
		this.apiURL = apiBuilder.apiDetail.apiURL;

		if(!skipValidation)
		{
			if(this.entityOperation == null)
			{
				throw new WorkFlowException("Entity Operation not set");
			}
			if(this.entity == null)
			{
				throw new WorkFlowException("Entity is mandatory");
			}
			// skipSecurityValidation defaults to true, so apiURL is needed only after
			// setSkipSecurityValidation(false); URL-based builders fill it from the parsed path.
			if(!skipSecurityValidation && this.apiURL == null) {
				throw new WorkFlowException("apiURL is mandatory for Security validation");
			}
			// A get-list call must use GET; its search and list options are not checked further
			// here.
			if(isGetListOperation)
			{
				if(this.entityOperation != EntityOperation.GET)
				{
					throw new WorkFlowException("Wrong Entity Operation is set for GET LIST operation");
				}

			}
			else
			{
				if(searchRule != null || fieldsReq != null || listInfo != null)
				{
					throw new WorkFlowException("SearchRule, FieldsRequired, ListInfo are supported only for GET LIST operation");
				}
				// Bulk calls need the ids array, and an empty array passes. Single calls need
				// entityID only for UPDATE, so GET or DELETE with a null id still builds.
				if(isBulkOperation)
				{
					if(this.entityIDs == null)
					{
						throw new WorkFlowException("Entity IDs array is mandatory for this entityOperation");
					}

				}
				else if(this.entityID == null && this.entityOperation == EntityOperation.UPDATE) {
					throw new WorkFlowException("Entity ID is mandatory for this entityOperation");
				}
				// UPDATE needs input data in both bulk and single form; ADD and the other
				// operations are not checked for it.
				if(inputJSON == null && this.entityOperation == EntityOperation.UPDATE) {
					throw new WorkFlowException("Input Data is mandatory for UPDATE Operation");
				}
			}

		}

	}

	/**
	 * Self-typed base builder. V is the concrete subclass, so each setter's (V) this cast lets a
	 * chain keep subclass methods such as setEntityIDsForBulkAPI or setListInfo. Each set method
	 * calls checkAndThrowReadOnlyError() before writing to apiDetail.
	 */
	public static class InternalAPICallBuilder<V extends InternalAPICallBuilder<V>> extends AbstractActionDetail<V>
	{


		/**
		 * Scratch detail written by the setters; nothing checks it until build() copies it.
		 */
		protected InternalAPICallDetail apiDetail = new InternalAPICallDetail();

		/**
		 * Used by the subclasses' entity-based constructors; it sets the action type to
		 * INTERNAL_API_CALL_ACTION itself.
		 */
		private InternalAPICallBuilder()
		{
			super();
			this.actionType = WorkFlowConfig.ActionType.INTERNAL_API_CALL_ACTION;
		}

		public InternalAPICallBuilder(String module, Class actionDispatcherClass)
		{
			super(module, WorkFlowConfig.ActionType.INTERNAL_API_CALL_ACTION, actionDispatcherClass);

		}

		/**
		 * Parses the path with EntityLocator to fill entity, entityID, navigation info and
		 * convenience operation; the URL is stored only after a successful parse. A parse failure
		 * is printed and swallowed, leaving these fields unset, so a later build() fails with
		 * "Entity is mandatory".
		 */
		public InternalAPICallBuilder(String url)
		{
			try
			{
				URIParseResult uriParseResult = EntityLocator.getURIParseResult(url);

				apiDetail.apiURL = url;
				apiDetail.entity = uriParseResult.entity;
				apiDetail.entityID = uriParseResult.entityId;
				apiDetail.navInfo = uriParseResult.navigationInfo;
				apiDetail.convenienceOperation = uriParseResult.convenienceOperationName;
				apiDetail.convenienceOperationParam = uriParseResult.convenienceOperationParam;

			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		/**
		 * super.clone() gives a shallow copy whose apiDetail would still point at this builder's
		 * scratch detail, so a new detail is made with validation skipped. That copy still shares
		 * arrays, JSON and the transient map with this builder. markAsReadOnly(false) acts on this
		 * builder, not on the returned copy.
		 */
		@Override
		public V clone() throws CloneNotSupportedException
		{
			V clone = (V) super.clone();
			clone.apiDetail = new InternalAPICallDetail(this, true);
			markAsReadOnly(false);
			return clone;
		}

		/**
		 * Each call makes a new validated snapshot. Later setter calls on the builder leave the
		 * copied references and primitive fields of earlier snapshots as they were.
		 */
		public InternalAPICallDetail build()
		{
			return new InternalAPICallDetail(this, false);
		}

		/**
		 * build() runs first, so validation errors are thrown before
		 * InternalAPICallActionDispatcher is reached.
		 */
		public InternalAPICallResult buildAndInvoke()
		{
			return InternalAPICallActionDispatcher.invokeInternalAPICall(build());
		}

		/**
		 * Same as above, also handing the optional workflow execution IO to the dispatcher.
		 */
		public InternalAPICallResult buildAndInvoke(Optional<WorkFlowExecutionIO> workFlowExecutionIO)
		{
			return InternalAPICallActionDispatcher.invokeInternalAPICall(build(), workFlowExecutionIO);
		}



		public V setSkipAuthorization(boolean skipAuthorization) {
			checkAndThrowReadOnlyError();
			this.apiDetail.skipAuthorization = skipAuthorization;
			return (V) this;
		}

		public V setSkipSecurityValidation(boolean skipSecurityValidation) {
			checkAndThrowReadOnlyError();
			this.apiDetail.skipSecurityValidation = skipSecurityValidation;
			return (V) this;
		}

		public V setEntity(Entity entity) {

			checkAndThrowReadOnlyError();
			this.apiDetail.entity = entity;
			return (V) this;
		}
		/**
		 * Looks the entity up with Entity.getByName; if that yields null, build() fails with
		 * "Entity is mandatory".
		 */
		public V setEntityName(String entityName) {
			checkAndThrowReadOnlyError();
			this.apiDetail.entity = Entity.getByName(entityName);
			return (V) this;
		}

		public V setEntityOperation(EntityOperation entityOperation) {
			checkAndThrowReadOnlyError();
			this.apiDetail.entityOperation = entityOperation;
			return (V) this;
		}

		/**
		 * inputJSON can be JSONObject or JSONArray
		 */
		public V setInputJSONObject(Object inputJSON) {
			checkAndThrowReadOnlyError();
			this.apiDetail.inputJSON = inputJSON;
			return (V) this;
		}

		public V setNavInfo(NavigationInfo navInfo) {
			checkAndThrowReadOnlyError();
			this.apiDetail.navInfo = navInfo;
			return (V) this;
		}

		public V setConvenienceOperation(String convenienceOperation) {
			checkAndThrowReadOnlyError();
			this.apiDetail.convenienceOperation = convenienceOperation;
			return (V) this;
		}

		public V setConvenienceOperationParam(String convenienceOperationParam) {
			checkAndThrowReadOnlyError();
			this.apiDetail.convenienceOperationParam = convenienceOperationParam;
			return (V) this;
		}

		public V setSkipBasicValidation(boolean skipBasicValidation) {
			checkAndThrowReadOnlyError();
			this.apiDetail.skipBasicValidation = skipBasicValidation;
			return (V) this;
		}

		/**
		 * The Boolean is unboxed into a primitive field, so passing null throws
		 * NullPointerException; setTrackKeys and setIsImport behave the same.
		 */
		public V setFromClient(Boolean fromClient) {
			checkAndThrowReadOnlyError();
			this.apiDetail.fromClient = fromClient;
			return (V) this;
		}

		public V setUserId(Long userId) {
			checkAndThrowReadOnlyError();
			this.apiDetail.userId = userId;
			return (V) this;
		}
		public V setTrackKeys(Boolean trackKeys) {
			checkAndThrowReadOnlyError();
			this.apiDetail.trackKeys = trackKeys;
			return (V) this;
		}
		/**
		 * Creates the transient map on first use; a repeated key overwrites the earlier value.
		 */
		public V setTransientValue(Object key,Object value) {
			checkAndThrowReadOnlyError();
			if(this.apiDetail.transientObj == null) {
				this.apiDetail.transientObj = new HashMap();
			}
			this.apiDetail.transientObj.put(key,value);
			return (V) this;
		}
		/**
		 * Makes sure the map holds a WorkFlowTransientObject under WORKFLOW_TRANSIENT_OBJECT,
		 * creating the map or the entry as needed. It then stores the event wrapped in Optional,
		 * which is empty for null. If that key already holds another type, the cast throws
		 * ClassCastException.
		 */
		public V setEntityInternalEvent(EntityInternalEvent value) {
			checkAndThrowReadOnlyError();
			if(this.apiDetail.transientObj == null) {
				this.apiDetail.transientObj = new HashMap();
				this.apiDetail.transientObj.put("WORKFLOW_TRANSIENT_OBJECT", new WorkFlowTransientObject());
			}

			WorkFlowTransientObject wfObj = (WorkFlowTransientObject) this.apiDetail.transientObj.get("WORKFLOW_TRANSIENT_OBJECT");
			// Covers a map that came from setTransientValue or setTransientObj without this entry.
			if(wfObj == null) {
				wfObj =  new WorkFlowTransientObject();
				this.apiDetail.transientObj.put("WORKFLOW_TRANSIENT_OBJECT",wfObj);
			}
			wfObj.entityInternalEvent = Optional.ofNullable(value);
			return (V) this;
		}
		/**
		 * Replaces the whole map, dropping values and any event added earlier; the given map is
		 * kept by reference.
		 */
		public V setTransientObj(HashMap transientObj) {
			checkAndThrowReadOnlyError();
			this.apiDetail.transientObj = transientObj;
			return (V) this;
		}
		public V setIsImport(Boolean isImport) {
			checkAndThrowReadOnlyError();
			this.apiDetail.isImport= isImport;
			return (V) this;
		}
		
		public V setAPIURL(String apiURL)
		{
			checkAndThrowReadOnlyError();
			this.apiDetail.apiURL=apiURL;
			return (V) this;
		}
		
		public String getAPIURL() {
			return this.apiDetail.apiURL;
		}
		
		/**
		 * Writes the read-only flag directly without checkAndThrowReadOnlyError, so it can also
		 * clear the flag.
		 */
		public V markAsReadOnly(boolean readonly) {

			this.readOnly = readonly;
			return (V) this;		}


		/**
		 * Drops the query string, so "a/b?ids=1" becomes "a/b"; null or a URL without "?" is
		 * returned unchanged.
		 */
		private static String getPathInfo(String url) throws Exception
		{
			if (url != null && url.contains("?"))
			{
				url = url.substring(0, url.indexOf("?"));
			}
			return url;
		}

		// Reads the ids and input_data query parameters; parsing stops at the first parameter without a name
		private static HashMap<String, Object> getParamsMap(String url) throws Exception
		{
			HashMap<String, Object> paramsMap = new HashMap<>();
			if (url != null && url.contains("?"))
			{
				String inputPartOfUrl = url.substring(url.indexOf("?") + 1);

				// Example: "x?ids=4,7&input_data={...}" yields ids as Long[]{4, 7} and input_data
				// as the parsed object. Parameters are split only on "&" and the first "=", and
				// values are used as they appear in the URL.
				String[] params = inputPartOfUrl.split("&");
				for (String param : params)
				{
					// indexOf > 0 also fails for a parameter that starts with "=", which ends
					// parsing the same way.
					if (param.indexOf("=") > 0)
					{
						String paramName = param.substring(0, param.indexOf("="));
						String paramValue = param.substring(param.indexOf("=") + 1);
						switch (paramName)
						{

						case "ids":
							// Each comma-separated part goes through Long.valueOf, so a
							// non-numeric id throws NumberFormatException out of the factory
							// methods.
							String[] entityIdArr = paramValue.split(",");
							Long[] entityIds = new Long[entityIdArr.length];
							for (int i = 0; i < entityIdArr.length; i++)
							{
								entityIds[i] = Long.valueOf(entityIdArr[i]);
							}
							paramsMap.put(paramName, entityIds);
							break;

						case "input_data":
							JSONObject inputJSONObject = new JSONObject(paramValue);
							// list_info is also stored under its own key; the get-list factory
							// still reads it back from input_data itself.
							if (inputJSONObject.has("list_info"))
							{
								JSONObject listInfo = inputJSONObject.getJSONObject("list_info");
								paramsMap.put("list_info", listInfo);
							}
							paramsMap.put(paramName, inputJSONObject);
							break;

						default:
							break;
						}

					}
					else
					{
						return paramsMap;
					}
				}
			}
			return paramsMap;
		}

		/**
		 * To frame call details for I/O APIs
		 */
		public static CRUDAPICallBuilder getBuilderForGetAPI(Entity entity, Long entityID)
		{
			return new CRUDAPICallBuilder(entity, entityID, null).setEntityOperation(EntityOperation.GET);

		}
		/**
		 * Parameters come from the full URL, while the builder gets only the path. Without
		 * input_data the call has no body.
		 */
		public static CRUDAPICallBuilder getBuilderForGetAPI(String url) throws Exception
		{

			HashMap<String, Object> paramsMap = getParamsMap(url);
			url = getPathInfo(url);
			if (paramsMap.containsKey("input_data"))
			{
				JSONObject inputJSONObject = (JSONObject) paramsMap.get("input_data");
				return getCRUDAPIBuilder(url, EntityOperation.GET, inputJSONObject);
			}
			else
			{
				return InternalAPICallBuilder.getCRUDAPIBuilder(url, EntityOperation.GET, null);
			}
		}
		
		/**
		 * ADD leaves entityID null, and build() does not require it.
		 */
		public static CRUDAPICallBuilder getBuilderForAddAPI(Entity entity, JSONObject inputJSON)
		{
			return new CRUDAPICallBuilder(entity, null, inputJSON).setEntityOperation(EntityOperation.ADD);

		}


		/**
		 * Sets both the id and the body that build() requires for a single UPDATE.
		 */
		public static CRUDAPICallBuilder getBuilderForUpdateAPI(Entity entity, Long entityID, JSONObject inputJSON)
		{
			return new CRUDAPICallBuilder(entity, entityID, inputJSON).setEntityOperation(EntityOperation.UPDATE);

		}


		public static CRUDAPICallBuilder getBuilderForDeleteAPI(Entity entity, Long entityID)
		{
			return new CRUDAPICallBuilder(entity, entityID, null).setEntityOperation(EntityOperation.DELETE);

		}


		/**
		 * To frame call details for Get List APIs
		 */
		public static GetListAPICallBuilder getBuilderForGetListAPI(Entity entity, JSONObject listInfo)
		{
			return new GetListAPICallBuilder(entity, listInfo).setEntityOperation(EntityOperation.GET);

		}


		/**
		 * Wraps the criteria as {"search_criteria": [...]} and passes that object as listInfo.
		 */
		public static GetListAPICallBuilder getBuilderForGetListAPI(Entity entity, JSONArray searchCriteria)
		{
			JSONObject listInfo = new JSONObject();
			listInfo.put("search_criteria", searchCriteria);
			return new GetListAPICallBuilder(entity, listInfo).setEntityOperation(EntityOperation.GET);

		}

		public static GetListAPICallBuilder getBuilderForGetListAPI(Entity entity, JSONObject searchRule, JSONArray fieldsReq, JSONObject listInfo)
		{
			return new GetListAPICallBuilder(entity, searchRule, fieldsReq, listInfo).setEntityOperation(EntityOperation.GET);

		}

		/**
		 * input_data becomes the request body, and its list_info, when it is an object, becomes
		 * listInfo through the URL constructor of GetListAPICallBuilder. Any ids parameter is
		 * ignored here.
		 */
		public static GetListAPICallBuilder getBuilderForGetListAPI(String url) throws Exception
		{
			HashMap<String, Object> paramsMap = getParamsMap(url);
			url = getPathInfo(url);
			JSONObject inputJSONObject = null;
			if (paramsMap.containsKey("input_data"))
			{
				inputJSONObject = (JSONObject) paramsMap.get("input_data");
			}

			return new GetListAPICallBuilder(url, inputJSONObject).setEntityOperation(EntityOperation.GET);
		}


		/**
		 * To frame call details for Bulk APIs
		 */
		public static BulkAPICallBuilder getBuilderForBulkAPI(Entity entity, EntityOperation entityOperation, Long[] entityIDs, JSONObject inputJSON)
		{
			return new BulkAPICallBuilder(entity, entityOperation, entityIDs, inputJSON).setEntityOperation(entityOperation);
		}


		public static BulkAPICallBuilder getBuilderForBulkAPI(String url, EntityOperation entityOperation, Long[] entityIDs, JSONObject inputJSON)
		{
			return new BulkAPICallBuilder(url, entityOperation, entityIDs, inputJSON).setEntityOperation(entityOperation);
		}


		/**
		 * The ids query parameter becomes the bulk ids; without it they stay null and build()
		 * throws "Entity IDs array is mandatory for this entityOperation".
		 */
		public static BulkAPICallBuilder getBuilderForBulkAPI(String url, EntityOperation entityOperation) throws Exception
		{
			HashMap<String, Object> paramsMap = getParamsMap(url);
			url = getPathInfo(url);
			Long[] entityIds = (Long[]) paramsMap.get("ids");
			JSONObject inputJSONObject = null;
			if (paramsMap.containsKey("input_data"))
			{
				inputJSONObject = (JSONObject) paramsMap.get("input_data");
			}
			return getBuilderForBulkAPI(url, entityOperation, entityIds, inputJSONObject);
		}

		/**
		 * The URL goes to EntityLocator as given, which is why getBuilderForGetAPI strips the
		 * query first.
		 */
		public static CRUDAPICallBuilder getCRUDAPIBuilder(String url, EntityOperation operation, JSONObject inputJSON)
		{
			return new CRUDAPICallBuilder(url, inputJSON).setEntityOperation(operation);
		}

		/**
		 * Blank CRUD builder: entity, operation and ids must all come from setters before build().
		 */
		public static CRUDAPICallBuilder getCRUDAPIBuilder()
		{
			return new CRUDAPICallBuilder();
		}



	}


	/**
	 * Every constructor marks the detail as bulk, so build() requires entityIDs.
	 */
	public static class BulkAPICallBuilder extends InternalAPICallBuilder<BulkAPICallBuilder>
	{

		private BulkAPICallBuilder(Entity entity, EntityOperation entityOperation, Long[] entityIDs, Object inputJSON)
		{
			super();
			apiDetail.isBulkOperation = true;
			apiDetail.entity = entity;
			apiDetail.entityOperation = entityOperation;
			apiDetail.entityIDs = entityIDs;
			apiDetail.inputJSON = inputJSON;
		}

		/**
		 * Module-based form; no entity, operation or ids are set here.
		 */
		public BulkAPICallBuilder(String module, Class actionDispatcherClass)
		{
			super(module, actionDispatcherClass);
			apiDetail.isBulkOperation = true;
		}

		private BulkAPICallBuilder(String url, EntityOperation operation, Long[] entityIds, Object inputJSON)
		{
			super(url);
			apiDetail.entityOperation = operation;
			apiDetail.isBulkOperation = true;
			apiDetail.entityIDs = entityIds;
			apiDetail.inputJSON = inputJSON;
		}



		public BulkAPICallBuilder setEntityIDsForBulkAPI(Long[] entityIDs) {
			checkAndThrowReadOnlyError();
			this.apiDetail.entityIDs = entityIDs;
			return (BulkAPICallBuilder) this;
		}
	}

	/**
	 * Every constructor marks the detail as a get-list call. The static factories pair it with
	 * GET, which build() insists on.
	 */
	public static class GetListAPICallBuilder extends InternalAPICallBuilder<GetListAPICallBuilder>
	{

		private GetListAPICallBuilder(Entity entity, JSONObject listInfo)
		{
			super();
			apiDetail.isGetListOperation = true;
			apiDetail.entity = entity;
			apiDetail.listInfo = listInfo;
		}

		private GetListAPICallBuilder(Entity entity, JSONObject searchRule, JSONArray fieldsReq, JSONObject listInfo)
		{
			super();
			apiDetail.isGetListOperation = true;
			apiDetail.entity = entity;
			apiDetail.searchRule = searchRule;
			apiDetail.fieldsReq = fieldsReq;
			apiDetail.listInfo = listInfo;
		}

		/**
		 * list_info is taken only when it is a JSON object: optJSONObject returns null otherwise,
		 * and JSONObject.NULL.equals treats null as a match.
		 */
		private GetListAPICallBuilder(String url, JSONObject inputJSONObject)
		{
			super(url);
			apiDetail.isGetListOperation = true;
			apiDetail.inputJSON = inputJSONObject;
			if (inputJSONObject != null && !JSONObject.NULL.equals(inputJSONObject) && inputJSONObject.has("list_info") && !JSONObject.NULL.equals(inputJSONObject.optJSONObject("list_info")))
			{
				apiDetail.listInfo = inputJSONObject.optJSONObject("list_info");
			}
		}




		public GetListAPICallBuilder(String module, Class actionDispatcherClass)
		{
			super(module, actionDispatcherClass);
			apiDetail.isGetListOperation = true;
		}

		public GetListAPICallBuilder setSearchRule(JSONObject searchRule) throws SDPAPIException {
			checkAndThrowReadOnlyError();
			this.apiDetail.searchRule = searchRule;
			return (GetListAPICallBuilder) this;
		}


		public GetListAPICallBuilder setFieldsRequired(JSONArray fieldsReq) throws SDPAPIException {
			checkAndThrowReadOnlyError();
			this.apiDetail.fieldsReq = fieldsReq;
			return (GetListAPICallBuilder) this;
		}

		/**
		 * Keeps listInfo and the body's list_info in step. The body is cast to JSONObject, so a
		 * JSONArray body throws ClassCastException here.
		 */
		public GetListAPICallBuilder setListInfo(JSONObject listInfo) {
			checkAndThrowReadOnlyError();
			this.apiDetail.listInfo = listInfo;

			if (apiDetail.inputJSON != null && !JSONObject.NULL.equals(apiDetail.inputJSON))
			{

				((JSONObject) apiDetail.inputJSON).put("list_info", listInfo);
			}
			return (GetListAPICallBuilder) this;
		}

		public JSONObject getListInfo()
		{
			return this.apiDetail.listInfo;
		}



		/**
		 * Starts a new criteria array with one "and" criterion stored under value. Example: field
		 * f, condition c, value 5 gives
		 * [{"field":"f","condition":c.getKey(),"value":5,"logical_operator":"and"}].
		 */
		public static JSONArray constructSearchCriteria(String fieldName, Operation.Conditions condition, Object value)
		{
			return constructSearchCriteria(fieldName, condition, value, null, "and", false, "value");
		}


		/**
		 * Same, but the array goes under values. An argument whose static type is JSONArray picks
		 * this overload, while one typed as Object picks the value one.
		 */
		public static JSONArray constructSearchCriteria(String fieldName, Operation.Conditions condition, JSONArray values)
		{
			return constructSearchCriteria(fieldName, condition, values, null, "and", false, "values");
		}


		public static JSONArray constructSearchCriteria(String fieldName, Operation.Conditions condition, Object value, JSONArray previousSearchCriteria, String logicalOperator, boolean addAsChildToLastCriteria)
		{
			return constructSearchCriteria(fieldName, condition, value, previousSearchCriteria, logicalOperator, addAsChildToLastCriteria, "value");
		}


		public static JSONArray constructSearchCriteria(String fieldName, Operation.Conditions condition, JSONArray values, JSONArray previousSearchCriteria, String logicalOperator, boolean addAsChildToLastCriteria)
		{
			return constructSearchCriteria(fieldName, condition, values, previousSearchCriteria, logicalOperator, addAsChildToLastCriteria, "values");
		}

		/**
		 * Appends to previousSearchCriteria in place and returns that same array, or a new one
		 * when it was null.
		 */
		private static JSONArray constructSearchCriteria(String fieldName, Operation.Conditions condition, Object values, JSONArray previousSearchCriteria, String logicalOperator, boolean addAsChildToLastCriteria, String valuesKey)
		{
			JSONArray searchCriteria = previousSearchCriteria;
			JSONObject criteria = new JSONObject().put("field", fieldName).put("condition", condition.getKey()).put(valuesKey, values).put("logical_operator", logicalOperator);
			if (searchCriteria == null)
			{
				searchCriteria = new JSONArray();
			}

			// Nesting needs at least one earlier criterion: with a null or empty array,
			// getJSONObject(-1) throws JSONException. The new criterion joins the last element's
			// children array, which is created on first use.
			if (addAsChildToLastCriteria)
			{
				JSONObject prevSearchCrit = searchCriteria.getJSONObject(searchCriteria.length() - 1);
				JSONArray children = prevSearchCrit.has("children") ? prevSearchCrit.getJSONArray("children") : new JSONArray();
				children.put(criteria);
				prevSearchCrit.put("children", children);
			}
			else
			{
				searchCriteria.put(criteria);
			}

			return searchCriteria;
		}

	}

	/**
	 * Single-record builder; entityID is optional except for UPDATE.
	 */
	public static class CRUDAPICallBuilder extends InternalAPICallBuilder<CRUDAPICallBuilder>
	{

		private CRUDAPICallBuilder()
		{
			super();
		}

		private CRUDAPICallBuilder(Entity entity, Long entityID, Object inputJSON)
		{
			super();
			apiDetail.entity = entity;
			apiDetail.entityID = entityID;
			apiDetail.inputJSON = inputJSON;
		}

		private CRUDAPICallBuilder(String url, Object inputJSON)
		{
			super(url);
			apiDetail.inputJSON = inputJSON;
		}

		public CRUDAPICallBuilder(String module, Class actionDispatcherClass)
		{
			super(module, actionDispatcherClass);
		}

		public CRUDAPICallBuilder setEntityID(Long entityID) {
			checkAndThrowReadOnlyError();
			this.apiDetail.entityID = entityID;
			return (CRUDAPICallBuilder) this;
		}

	}


	/*********Invocation Result*****************/
	protected void addAPIResult(APIRequest request)
	{
		// Wraps the finished request; each addAPIResult overload replaces any earlier result.
		this.internalAPIResult = new InternalAPICallResult(request);
	}
	protected void addAPIResult(IAMSecurityException iamException, String exceptionMessage) {
		// Security failures go into iamException, leaving getOtherException null, so the two kinds
		// of failure can be told apart.
		this.internalAPIResult = new InternalAPICallResult(iamException, exceptionMessage);
	}
	protected void addAPIResult(Exception anyException, String exceptionMessage) {
		this.internalAPIResult = new InternalAPICallResult(anyException, exceptionMessage);
	}
	public InternalAPICallResult getAPIResult() {
		return this.internalAPIResult;
	}


	/**
	 * Wraps either a completed APIRequest or an exception with its message; both exception forms
	 * report FAILED.
	 */
	public static class InternalAPICallResult
	{
		private APIRequest apiRequest;
		private APIResult apiResult;
		private MessageType resultType;
		private JSONObject resultJSON;
		private IAMSecurityException iamException;
		private Exception otherException;
		private String exceptionMessage;
		private Object outputData;



		/**
		 * Status comes from result.er when a result exists, otherwise from the request's own er.
		 * If a result exists but its er is null, resultType stays null and isAPICallSuccessfull
		 * returns false.
		 */
		public InternalAPICallResult(APIRequest apiRequest)
		{
			super();
			this.apiRequest = apiRequest;
			if(apiRequest != null) {
				if(apiRequest.result != null) {
					this.apiResult = apiRequest.result;
					if(apiRequest.result.er != null) {
						resultType = apiRequest.result.er.getFinalStatus();
					}
				}
				else if(apiRequest.er != null) {
					resultType = apiRequest.er.getFinalStatus();
				}
			}

		}


		public InternalAPICallResult(IAMSecurityException iamException, String exceptionMessage)
		{
			super();
			this.iamException = iamException;
			this.exceptionMessage = exceptionMessage;
			resultType = MessageType.FAILED;
		}


		public InternalAPICallResult(Exception otherExceptions, String exceptionMessage)
		{
			super();
			this.otherException = otherExceptions;
			this.exceptionMessage = exceptionMessage;
			resultType = MessageType.FAILED;
		}


		public APIRequest getApiRequest()
		{
			return apiRequest;
		}


		public APIResult getApiResult()
		{
			return apiResult;
		}


		public IAMSecurityException getIamException()
		{
			return iamException;
		}


		public Exception getOtherException()
		{
			return otherException;
		}


		public String getExceptionMessage()
		{
			return exceptionMessage;
		}


		public MessageType getResultType()
		{
			return resultType;
		}

		/**
		 * Only SUCCESS counts; null and every other MessageType give false.
		 */
		public boolean isAPICallSuccessfull() {
			return (resultType != null && resultType == MessageType.SUCCESS);
		}




		/**
		 * Computed once and cached while non-null. It reads apiRequest, so it needs a result built
		 * from a request rather than from an exception.
		 */
		public JSONObject getResultJSON() {
			if(resultJSON == null) {
				if(apiRequest.result != null && apiRequest.result.er != null) {
					resultJSON = apiRequest.result.er.getResultJSON(apiRequest.operation);
				}
				else if(apiRequest.er != null) {
					resultJSON = apiRequest.er.getResultJSON(apiRequest.operation);
				}
			}
			return resultJSON;
		}

		/**
		 * Recomputed on each call from result.er only. For allowed_values and udf_allowed_values,
		 * er is cast to AllowedValues and rendered as JSON; otherwise its raw data is returned.
		 * Without result.er it returns the last value stored, null at first.
		 */
		public Object getOutputData() {
			if(apiRequest.result != null && apiRequest.result.er != null) {
				if(!("allowed_values".equals(apiRequest.convenienceOperationName) || "udf_allowed_values".equals(apiRequest.convenienceOperationName))) {
					outputData = apiRequest.result.er.getData();
				}
				else {
					outputData = ((AllowedValues) (Object) apiRequest.result.er).getAllowedValuesAsJSON();
				}
			}
			return outputData;
		}
	}

}
