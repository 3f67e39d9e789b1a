package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PreDefaultEntityHandler is the base implementation for entity handlers.
 *
 * It drives the CRUD operations of objects and has separate methods for each CRUD operation.
 *   
 * It performs the authorization checks, input validation and pre-processing, history population,
 * listener invocation and result generation for an entity.
 * 
 * Derived handlers override the methods where their entity has different business logic.
 *
 */
public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {
	protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());  
	protected boolean systemLogEnabled;
	/**
	 * Maps the same API keys to history columns as historyColumns.
	 */
	protected String[][] hiscols = { { "id", "HISTORYID" }, { "operation", "OPERATION" }, { "time", "OPERATIONTIME" }, { "by", "OPERATIONOWNERID" }, { "description", "DESCRIPTION" } };
	protected static final String CREATE_OPER = "add";
	protected static final String UPDATE_OPER = "edit";
	protected static final String DELETE_OPER = "delete";
	protected static final String SEP = "_";
	
	protected Map<String,String>  historyColumns  = new HashMap<String, String>();
	
		
	/**
	 * Creates a PreDefaultEntityHandler for the given entity.
	 * @param entity The entity for which operations are done by this handler.
	 */
	public PreDefaultEntityHandler(Entity entity) {
		super(entity);
		historyColumns.put("id", "HISTORYID");
		historyColumns.put("operation", "OPERATION");
		historyColumns.put("time", "OPERATIONTIME");
		historyColumns.put("by", "OPERATIONOWNERID");
		historyColumns.put("description", "DESCRIPTION");
	}
	
	
	@Override
	protected String getPluralName(NavigationInfo navigationInfo) {
		// Top-level requests use the first path token when the entity defines paths. Nested
		// requests use the referring field's name.
		if(navigationInfo==null){
			if(this.entity.getPaths() != null && APIContext.getAPIRequest()!=null)
			{
				String pathStr = APIContext.getAPIRequest().firstTokenInPath;
				if(pathStr != null) {
					return pathStr;
				}
			}
			return this.entity.getPluralName();
		}
		else{
			return navigationInfo.getRefField().getName();
		}
	}
	
	@Override
	public void add(APIRequest apiRequest) {
		NavigationInfo originalNavInfo = apiRequest.navigationInfo;
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		EntityMessages messages = null;
		EntityBeanObject[] entityJSONArr = null;
		// A single request is wrapped as a one-element array. A null bean becomes a 4012 failure
		// inside the loop.
		if(apiRequest.isBulkOperation()){
			entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
		} else {
			entityJSONArr = new EntityBeanObject[] {apiRequest.inputData.getBeanObjectInInput()};
		}
		Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
		if(apiRequest.isBulkOperation()){
			
			// Bulk initiation listeners run once, before any item is processed.
			EntityListenerUtil.onBulkInitiationEventListeners(apiRequest);
		}
		for (EntityBeanObject entityJSON : entityJSONArr)
		{
			messages = new EntityMessages();
			try {
				if(entityJSON == null)
				{
					throw new  SDPAPIException(4012, entity.getName());
				}
				apiRequest.inputData.setCurrentBeanObject(entityJSON);
				
				// Each item starts again from the request's original navigation, so one item's
				// change does not carry into the next.
				navigationInfo = modifyNavigationInfo(null, originalNavInfo);
				
				//in case if PK is set as one of fields only for add, PK should be ignored for individual bean object
				EntityBeanUtil.snipIdForAdd(entityJSON);
				apiRequest.navigationInfo = navigationInfo;
				
				if (APIFrameworkUtil.isRedirectRequired(apiRequest)) 
				{
					APIFrameworkUtil.redirectRequest(apiRequest, entityJSON, null);
					continue;
				}
				// Recomputed because navigationInfo was replaced for this item.
				entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
				Field field = EntityFields.getIdentifierField(this.entity);
				//Authorization is skipped for imports
				if (!apiRequest.requestPolicy.isImport) {
	
					//------ input data authorization check
					AuthInfo authInfo = new AuthInfo(this.entity, EntityOperation.ADD);
					authInfo.parentInfo = apiRequest.navigationInfo;
					authInfo.referringField = apiRequest.navigationInfo == null ? null
									: apiRequest.navigationInfo.getRefField();
					apiRequest.authInfo = authInfo;
					if (!isAuthorized(authInfo, null, entityJSON,apiRequest)) {
						throw new SDPAPIException(4002);
					}
				}
				
	
				//------ input data validation and pre-processing
				EntityValidatorUtil.getEntityValidatorInstance(this.entity).validateAndPreProcess(null,entityJSON);
								
				// Before-DB listeners are skipped for imports here, while edit always runs them.
				if (!apiRequest.requestPolicy.isImport) 
				{	
					EntityEvent evt = EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, messages);
					EntityListenerUtil.beforeDBEventListeners(evt);
				}
	
				// The tuple limit is checked before the transaction begins, so a rejected item
				// opens no transaction.
				if (!checkTupleLimit(apiRequest)) {
					throw new SDPAPIException(this.entity
							.getErrorCode("tuple_properties").intValue());
				}
	
				//begin txn now
				apiRequest.beginTxn();
				
				DataObject dobj = convertToDO(apiRequest);
				String historyDescription = getHistoryDescription(CREATE_OPER,entityJSON);
				// Called before update, so anything it places on dobj is written by the same
				// update call.
				addHistoryForOperation(getValue(dobj, field), CREATE_OPER, historyDescription, dobj, null, navigationInfo, null, entityJSON);
				dobj = DataAccessUtil.getInstance().update(dobj);
				handleHTMLContent(entityJSON, dobj, apiRequest);				
				// The id is read after update, from the DO that update returned.
				Long id = (Long) getValue(dobj, field);
	
				EntityBeanObject partialObj = getPartialFieldsForParentHistory(dobj);
				propagateHistoryToParent(id, CREATE_OPER, historyDescription, dobj, navigationInfo, null, partialObj, entityIDMap,null);
				
				apiRequest.appendQEvent(new QEvent(this.entity, EntityOperation.ADD, entityJSON, apiRequest.navigationInfo));
	
				// Sub-requests run inside this item's open transaction. A failed one throws before
				// commitTxn, failing the parent item. The error is 4001 naming the parent field,
				// or 4004 when the sub-request has no parent field.
				if (apiRequest.subRequest != null) {
	
					for (APIRequest.SubApiRequest re : apiRequest.subRequest) {
						if(re.parentField != null) {
							re.navigationInfo = new NavigationInfo(this.entity, id, re.parentField, apiRequest.navigationInfo);
						}
						APIHandler handler = re.entity.getHandlerInstance();
						handler.handleAPICall(re);
						if (re.er.getFinalStatus() == MessageType.FAILED) {
							if (re.parentField != null) {
								if (isSubReqErrorMsgNeeded())
								{
									throw new SDPAPIException(4001,
													re.parentField.getName(),
													re.er.getResultJSON(re.operation));
								}
								else 
								{
									throw new SDPAPIException(4001,re.parentField.getName());
								}
							}
							throw new SDPAPIException(4004);
						}
					}
				}
				//merge either one of to/via fields or value from DO
				EntityBeanObject resultJSON = null;
				// Imports build the result from the DO in hand. Other requests fetch it again
				// through get(id).
				if (apiRequest.requestPolicy.isImport) {
					resultJSON = get(id, dobj);
				} else {
					resultJSON = get(id);
				}
				// The input is enriched with the stored values, so the event and system log see
				// the full record.
				entityJSON.merge(resultJSON);
						
				apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, null));
				// The event is queued before commit. The system log is written only after a
				// successful commit.
				apiRequest.commitTxn();
				populateSystemLog(entityJSON, EntityOperation.ADD);
				messages.setEntityID(id);
	
	            // Sub-requests do not set response data. In a bulk request each successful item
	            // overwrites it, so the last one wins.
	            if(!apiRequest.isSubRequest()){
					apiRequest.er.setData(resultJSON);
	            }
			}
			catch(Exception apiex){
				// Any failure is recorded against this item only, and the loop goes on to the next
				// bean. Codes 1 and 4510 are logged at FINER, other SDPAPIExceptions are not
				// logged, and all other exceptions are logged at SEVERE.
				messages.addFailure(apiex);
				if (apiex instanceof SDPAPIException) {
					if (((SDPAPIException) apiex).getErrorCode() == 1) {
						LOGGER.log(Level.FINER, "STOP_AND_CONSUME_EXECUTION thrown for entity: {0}", apiRequest.entity.getName());
					} else if (((SDPAPIException) apiex).getErrorCode() == 4510) {
						LOGGER.log(Level.FINER, "ABORT thrown for entity: {0}", apiRequest.entity.getName());
					}
				}
				else {
					LOGGER.log(Level.SEVERE,apiex.getMessage(),apiex);
				}
			}
			finally
			{
				// Runs for every item, including one left by "continue" after a redirect, so a
				// redirected item adds no messages of its own. endTxn also runs for items that
				// failed before beginTxn was reached.
				if(!APIFrameworkUtil.isRedirectRequired(apiRequest)){
					apiRequest.er.addMessages(messages);
				}
				apiRequest.endTxn();
			}
		}
		if(apiRequest.isBulkOperation()){
			EntityEvent event = new EntityEvent(apiRequest, null, null, null);
			apiRequest.appendBulkEvent(event);
		}
		
		// Bulk completion listeners run only when no events were collected on the request.
		if(apiRequest.allEvents == null){
			EntityListenerUtil.onBulkCompletionEventListeners(apiRequest);
		}
	}
	
	protected Object getValue(DataObject dObj,Field field) throws DataAccessException{
		Object value=dObj.getFirstValue(field.getTableName(),field.getColumnName());
		return value;
	}
	
	
	/**
	 * Checks if an entity is writeProtected. If yes, throws an SDPAPIException with code 4002.
	 * @param doToEdit The dataobject that is about to be changed.
	 * @throws Exception
	 */
	@Deprecated
	protected void checkWriteProtection(DataObject doToEdit, EntityOperation operation) throws Exception {
		// Throws only when a criteria exists and at least one row of the identifier table matches
		// it.
		Criteria writeProtectCrit = this.entity.getWriteProtectCriteria();
		Field identifierField = EntityFields.getIdentifierField(this.entity);
		Iterator iter = doToEdit.getRows(identifierField.getTableName(), writeProtectCrit);
		if(writeProtectCrit != null && iter.hasNext()) {
			throw new SDPAPIException(4002);
		}
	}
	protected Long[] getInputIds(APIRequest apiRequest){
		Long[] ids = null;
		// In a bulk request, explicit entity ids take priority. Otherwise each bean supplies its
		// own id, which may be null.
		if(apiRequest.isBulkOperation()){
			if(apiRequest.inputData.getEntityIDs() != null){
				ids = apiRequest.inputData.getEntityIDs();
			} 
			else {
				EntityBeanObject[] inputObj = apiRequest.inputData.getBeanObjectArrayInInput();
				ids = new Long[apiRequest.inputData.getBeanObjectArrayInInput().length];
				for(int i=0; i< inputObj.length;i++){
					ids[i] = inputObj[i].getId();
				}
			}
		}
		else{
			ids = new Long[]{apiRequest.inputData.getEntityId()};
		}
		return ids;
	}
	
	@Override
	public void edit(APIRequest apiRequest) {
		NavigationInfo originalNavInfo = apiRequest.navigationInfo;
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		EntityBeanObject[] entityJSONArr = null;
		if(apiRequest.isBulkOperation()){
			entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
		}
		else{
			entityJSONArr = new EntityBeanObject[] {apiRequest.inputData.getBeanObjectInInput()};
		}
		EntityMessages messages = null;
		Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
		if(apiRequest.isBulkOperation()){
			EntityListenerUtil.onBulkInitiationEventListeners(apiRequest);
		}
		
		Long[] ids = getInputIds(apiRequest);
		for (int i = 0; i < ids.length; i++) 
		{
			Long id= ids[i];
			messages = new EntityMessages(id);
			try {
				//initialize the input data spec for the current item.
				apiRequest.inputData.setCurrentEntityID(id); 
				// ids[i] is paired with entityJSONArr[i], so getInputIds must return ids in the
				// same order and count as the bean array.
				EntityBeanObject entityBeanObj = entityJSONArr[i];
				if(entityBeanObj == null)
				{
					throw new  SDPAPIException(4012, this.entity.getName());
				}
				apiRequest.inputData.setCurrentBeanObject(entityBeanObj);
				
				DataObject oldDO = getEntityDO(id);
				// An id with no stored record fails as 4001, naming the identifier field.
				if (oldDO.isEmpty()) {
					throw new SDPAPIException(4001, EntityFields
							.getIdentifierField(this.entity).getName());
				}
				navigationInfo = modifyNavigationInfo(id, originalNavInfo);				
				apiRequest.navigationInfo = navigationInfo;
				if (APIFrameworkUtil.isRedirectRequired(apiRequest)) 
				{
					APIFrameworkUtil.redirectRequest(apiRequest, entityBeanObj, id);
					continue;
				}
				entityIDMap = APIFrameworkUtil.getEntityIDMap(navigationInfo);
				entityIDMap.put(entity.getName(),id);
				// The clone takes the changes, so oldDO stays the before-image that history
				// compares against.
				DataObject newDO = (DataObject) oldDO.clone(); // so as to apply the changes to newdo, in memory
				EntityBeanObject oldBean = internalConvertToJSON(apiRequest,oldDO);
				// withchanges is the stored record overlaid with the input. entityBeanObj stays
				// the partial input that history, the merge and the final diff use.
				EntityBeanObject withchanges = (EntityBeanObject) oldBean.clone();
				withchanges.merge(entityBeanObj);
				// Locks the before-image so validators and listeners working on withchanges cannot
				// alter what the diff compares against.
				oldBean.markreadonly(true);
				// This is the bean overload, which reports a failure by returning false. Unlike
				// authorization, it still applies to imports.
				if (!checkWriteProtection(oldBean, EntityOperation.UPDATE)) {
					throw new SDPAPIException(4002);
				}
	
				//------ input data authorization check
				AuthInfo authInfo = apiRequest.authInfo;
				if (authInfo == null) {
					authInfo = new AuthInfo(this.entity, EntityOperation.UPDATE,oldBean);
					authInfo.referringField = apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getRefField();
					apiRequest.authInfo = authInfo;
				}
				entityBeanObj.setId(id);
				authInfo.oldBean = oldBean;
				authInfo.parentInfo = apiRequest.navigationInfo;
				// Imports skip authorization on edit but still go through write protection and
				// validation.
				if (!apiRequest.requestPolicy.isImport &&
						!isAuthorized(authInfo,null,entityBeanObj,apiRequest)) {
					throw new SDPAPIException(4002);
				}
	
				//------ input data validation and pre-processing
				apiRequest.inputData.setCurrentBeanObject(withchanges);
				EntityValidatorUtil.getEntityValidatorInstance(this.entity).validateAndPreProcess(oldBean,withchanges);
				
				// This diff is taken before the DB write for the before-DB listeners. It is
				// recomputed after the merge with the fetched result.
				Map<String,FieldDiff> fieldDiff = EntityBeanUtil.getDiff(oldBean,withchanges);
				EntityListenerUtil.beforeDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, oldBean, withchanges, fieldDiff, messages));
				 
				apiRequest.beginTxn();
				executePreDBOperations(apiRequest);
				
				updateDOForEdit(apiRequest, newDO);
				handleHTMLContent(withchanges, newDO, apiRequest);
				((WritableDataObject) oldDO).makeImmutable();
	
				// oldDO was made immutable just above, so history diffing reads a fixed
				// before-image.
				String hop = getOperationName(apiRequest);
				String  historyDescription = getHistoryDescription(hop,entityBeanObj);
				List<FieldDiff> diffForHistory  = addHistoryForOperation(id, hop, historyDescription, newDO, oldDO, navigationInfo, oldBean, withchanges);
				
				newDO = DataAccessUtil.getInstance().update(newDO);
				
				// The cache is updated after the DB write but before commit.
				if (this.entity.isCacheable()) {
					ApiInterfaceUtil.getApiInterfaceImpl().handleCache(this.entity, withchanges, id,
							EntityOperation.UPDATE);
				}
				
				// Edit passes the field diff and no partial object, the reverse of add.
				propagateHistoryToParent(id, hop, historyDescription, newDO, navigationInfo, diffForHistory, null, entityIDMap, null);
				apiRequest.appendQEvent(new QEvent(this.entity, EntityOperation.UPDATE, withchanges, apiRequest.navigationInfo));
	
				if (apiRequest.subRequest != null) {
					for (APIRequest.SubApiRequest re : apiRequest.subRequest) {
						if(re.parentField != null) {
							re.navigationInfo = new NavigationInfo(this.entity, id, re.parentField, apiRequest.navigationInfo);
						}
						APIHandler handler = re.entity.getHandlerInstance();
						handler.handleAPICall(re);
						if (re.er.getFinalStatus() == MessageType.FAILED) {
							if (re.parentField != null) {
								if(isSubReqErrorMsgNeeded())
								{
									throw new SDPAPIException(
											4001,
													re.parentField.getName(),
													re.er.getResultJSON(re.operation));
								}
								else 
								{
									throw new SDPAPIException(4001,re.parentField.getName());
								}
							}
							throw new SDPAPIException(4004);
						}
					}
				}
	
				//merge either one of to/via fields or value from DO
				EntityBeanObject resultJSON = null;
				if (apiRequest.requestPolicy.isImport) {
					resultJSON = get(id,newDO);
				} else {
					resultJSON = get(id);
				}
				entityBeanObj.merge(resultJSON);
				fieldDiff = EntityBeanUtil.getDiff(oldBean,entityBeanObj);
				apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, oldBean, entityBeanObj, fieldDiff, messages));
				apiRequest.commitTxn();
				populateSystemLog(entityBeanObj, EntityOperation.UPDATE, fieldDiff);
	            if(!apiRequest.isSubRequest()){
					apiRequest.er.setData(resultJSON);
	            }
			}
			catch(Exception apiex){
				messages.addFailure(apiex);
				if (apiex instanceof SDPAPIException) {
					if (((SDPAPIException) apiex).getErrorCode() == 1) {
						LOGGER.log(Level.FINER, "STOP_AND_CONSUME_EXECUTION thrown for entity: {0}", apiRequest.entity.getName());
					} else if (((SDPAPIException) apiex).getErrorCode() == 4510) {
						LOGGER.log(Level.FINER, "ABORT thrown for entity: {0}", apiRequest.entity.getName());
					}
				}
				else {
					LOGGER.log(Level.SEVERE,apiex.getMessage(),apiex);
				}
			}
			finally
			{
				if(!APIFrameworkUtil.isRedirectRequired(apiRequest)){
					apiRequest.er.addMessages(messages);
				}
				apiRequest.endTxn();
			}
		}
		
		if(apiRequest.isBulkOperation()){
			EntityEvent event = new EntityEvent(apiRequest, null, null, null);
			apiRequest.appendBulkEvent(event);
		}
		if(apiRequest.allEvents == null){
			EntityListenerUtil.onBulkCompletionEventListeners(apiRequest);
		}
	}
	
	private String getOperationName(APIRequest request)
	{
		if (request != null && request.convenienceOperationName != null) {
			return request.convenienceOperationName;
		}
		// convenienceOperationName wins. Otherwise only ADD maps to "add", and every other
		// operation maps to "edit".
		return request.operation == EntityOperation.ADD ? CREATE_OPER : UPDATE_OPER;
	}
	
	
	/**
	 * Returning null makes handleRecentItem do nothing. Handlers that track recent items supply
	 * the JSON.
	 */
	public JSONObject getRecentItemInputJSON(Long entityId,EntityBeanObject ebo)	{
		return null;
	}
	
	/**
	 * Failures are logged and swallowed, so recording a recent item never fails the GET.
	 */
	public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception{
		try {
			Entity recentItemEntity = Entity.getByName("recent_item");
			JSONObject recentItemJSON = getRecentItemInputJSON(apiRequest.entityId, ebo);
			Field refField = EntityFields.getFieldByName(apiRequest.entity, "recent_item");
			if(recentItemJSON != null)
			{
				// The recent item is added as a child of this entity's record, using the request's
				// entityId.
				APIRequest request = APIRequest.getInstance(new InputData(recentItemJSON, recentItemEntity, (Long)null, false), new NavigationInfo(apiRequest.entity,apiRequest.entityId, refField, null), true, EntityOperation.ADD);
				APIHandler handler = recentItemEntity.getHandlerInstance();
				handler.handleAPICall(request);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error while populating recent item",ex);
		}
	}
	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest) {
		EntityMessages messages = new EntityMessages(id);
		try
		{	
			Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
			EntityBeanObject obj = null;
			NavigationInfo originalNavInfo = apiRequest.navigationInfo;
			// The modified navigation stays on the request for the rest of this GET.
			apiRequest.navigationInfo = modifyNavigationInfo(id, originalNavInfo);
			if (APIFrameworkUtil.isRedirectRequired(apiRequest)) 
			{
				APIFrameworkUtil.redirectRequest(apiRequest);
				// Result is cleared on redirect, and the response carries only what the redirected
				// call put in er.
				apiRequest.result = null;
				return new APIResult(apiRequest.er);
			}
			entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest.navigationInfo);
			entityIDMap.put(apiRequest.entity.getName(), apiRequest.entityId);
	        
			obj = get(id);
			AuthInfo authInfo = new AuthInfo(this.entity, EntityOperation.GET);
			authInfo.parentInfo = apiRequest.navigationInfo;
			authInfo.referringField = apiRequest.navigationInfo == null ? null
					: apiRequest.navigationInfo.getRefField();
			apiRequest.authInfo = authInfo;
			// Authorization sees the fully fetched object. When refused, the record is either
			// replaced by partial data with a 4002 failure message, or the call fails outright.
			boolean isAuthorized = isAuthorized(authInfo,null,obj,apiRequest);
	        if (!isAuthorized) {
	        	if (canReturnPartialFieldsForUnauthorizedGet()) {
					obj = getPartialData(id);
					messages.addFailure(new SDPAPIException(4002));
					}
	        	else {
	        		throw new SDPAPIException(4002);
	        	}	
			} else {
				// Allowed values and recent items are handled only for authorized reads.
				if (apiRequest.inputData.isAllowedValuesNeeded()) {
					fillAllowedValues(apiRequest.inputData,
							apiRequest.er, obj);
				}
				if(apiRequest.inputData.isAddRecentItemEnabled()){
					handleRecentItem(apiRequest,obj);
				}
			}
			
	        if(apiRequest.inputData.isPermissionsNeeded()){
	        	Object permissions = getPermissions(id, apiRequest);
	    		apiRequest.er.setPermissions(permissions);
	        }
	        if(apiRequest.inputData.isMetaInfoNeeded()){
	    		apiRequest.er.setMetaInfo(getMetaInfoFor(apiRequest));
	    	}
			if(apiRequest.inputData.isHateoasNeeded()){
				JSONArray links = getLinks(id,apiRequest,obj,false,null);
				apiRequest.er.setLinks(links);
			}
			apiRequest.er.addMessages(messages);
			scopeEntityData(apiRequest, obj);
			apiRequest.er.setData(obj);
			
			// ETags are set only for client GETs of entities with ETags enabled.
			if(this.entity.etagEnabled() && apiRequest.requestPolicy.fromClient && apiRequest.operation == EntityOperation.GET)
			{
				apiRequest.er.setETag(ETagStore.getETag(obj));
			}
		}
		catch(Exception apiex){
			messages.addFailure(apiex);
			apiRequest.er.addMessages(messages);
		}
		return new APIResult(apiRequest.er);
	}
	
	/**
	 * With an id present, the "add" operation is left out of the list.
	 */
	protected List<String> getOperationListForListView(Long eid){
		if(eid != null){
	    	return Arrays.asList(new String[]{"edit","delete"});
	    }
		return Arrays.asList(new String[]{CREATE_OPER,"edit","delete"});
	}
}
