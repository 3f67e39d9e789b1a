/*
 * Implements the shared behaviour of an entity's API handler: add, edit, get, list, delete,
 * metrics, allowed values, history and trash for one Entity, with subclasses overriding the
 * protected hooks. Each write loops over the request's items, and each item gets its own
 * EntityMessages and its own beginTxn/commitTxn/endTxn. A failing item is recorded in its messages
 * while the remaining items still run. Within an item the order is: navigation and redirect check,
 * authorization, validation, before-DB listeners, DataObject write, history, sub-requests,
 * re-read, event, then commit. The current APIRequest is shared through APIContext, which
 * conversion, history and scoping code read, and convenience operations are dispatched by name
 * through the DefaultOperations enum.
 */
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
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import java.util.ArrayList;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.message.Message;
import java.io.File;
import java.util.Objects;
import org.apache.commons.lang3.tuple.Pair;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.SDPAPIConstants;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Consumer;
import org.json.JSONException;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.entity.FieldType;
import java.util.LinkedHashMap;
import com.calvodex.sdpod.v3api.utils.SDPersonalityUtil;
import com.calvodex.sdpod.v3api.EntitySysLogger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.entity.metadata.DynamicTableJoinUtil;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import java.util.ListIterator;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
	protected String[][] hiscols = { { "id", "HISTORYID" }, { "operation", "OPERATION" }, { "time", "OPERATIONTIME" }, { "by", "OPERATIONOWNERID" }, { "description", "DESCRIPTION" } };
	/**
	 * Operation names written into history rows and beans. getOperationName and the delete path
	 * use the same three strings, and child entities prefix them with their own name in the
	 * parent's history, for example "task_add".
	 */
	protected static final String CREATE_OPER = "add";
	protected static final String UPDATE_OPER = "edit";
	protected static final String DELETE_OPER = "delete";
	protected static final String SEP = "_";
	
	/**
	 * Maps each history field name shown by the API to its column in the history table.
	 * getHistoryJSON iterates it to build each row, handleHistoryGet uses it to turn a sort field
	 * into a column, and modifyHistoryQuery uses it to find reference columns. Subclasses can
	 * supply another map through getHistoryColumns. Because it is a HashMap, the fields are
	 * visited in hash order, not in the order they were put.
	 */
	protected Map<String,String>  historyColumns  = new HashMap<String, String>();
	
		
	/**
	 * Creates a PreDefaultEntityHandler for the given entity.
	 * @param entity The entity for which operations are done by this handler.
	 */
	public PreDefaultEntityHandler(Entity entity) {
		super(entity);
		// These five entries give the default mapping. "by" must map to the column holding the
		// operation owner's user id, because getHistoryJSON and getPartialObjForHistory read that
		// column as a Long user id.
		historyColumns.put("id", "HISTORYID");
		historyColumns.put("operation", "OPERATION");
		historyColumns.put("time", "OPERATIONTIME");
		historyColumns.put("by", "OPERATIONOWNERID");
		historyColumns.put("description", "DESCRIPTION");
	}
	
	
	@Override
	public String getPluralName(NavigationInfo navigationInfo) {
		// With no navigation (a top-level call), the first token of the current request path is
		// preferred when the entity declares paths, so the response key matches the URL form the
		// client used. Only when that token is missing does the entity's own plural name apply.
		// Under navigation the referring field's name is used instead, for example a parent's
		// "tasks" field.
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
	
	/**
	 * Creates one record per input bean, or a single record for a non-bulk request. Every bean
	 * gets fresh EntityMessages and its own transaction, and any exception is caught per item and
	 * added as a failure. A bad bean therefore never stops the rest of the batch. Bulk initiation
	 * listeners fire once before the loop, and a bulk event is appended after it. Completion
	 * listeners run here only when the request has no collected event list (allEvents is null).
	 */
	@Override
	public void add(APIRequest apiRequest) {
		// The original navigation is kept because the loop overwrites apiRequest.navigationInfo
		// for each item. Each bean's navigation is therefore rebuilt from the caller's navigation,
		// not from the previous item's.
		NavigationInfo originalNavInfo = apiRequest.navigationInfo;
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		EntityMessages messages = null;
		EntityBeanObject[] entityJSONArr = null;
		if(apiRequest.isBulkOperation()){
			entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
		} else {
			entityJSONArr = new EntityBeanObject[] {apiRequest.inputData.getBeanObjectInInput()};
		}
		// Computed once before the loop and then recomputed after the redirect check for each
		// item. modifyNavigationInfo can change the parent chain the id map is derived from.
		Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
		if(apiRequest.isBulkOperation()){
			
			// Bulk initiation listeners see the whole request once, before any item is processed.
			EntityListenerUtil.onBulkInitiationEventListeners(apiRequest);
		}
		for (EntityBeanObject entityJSON : entityJSONArr)
		{
			messages = new EntityMessages();
			try {
				// A null slot in a bulk array fails only its own item, with code 4012 and the
				// entity name. The finally block still adds its messages and ends its transaction.
				if(entityJSON == null)
				{
					throw new  SDPAPIException(4012, entity.getName());
				}
				// The current bean is set before validation and conversion, which read it from
				// inputData rather than from a parameter.
				apiRequest.inputData.setCurrentBeanObject(entityJSON);
				
				// Navigation is recomputed from the original for each item; null is passed as the
				// id because the record does not exist yet.
				navigationInfo = modifyNavigationInfo(null, originalNavInfo);
				
				//in case if PK is set as one of fields only for add, PK should be ignored for individual bean object
				EntityBeanUtil.snipIdForAdd(entityJSON);
				apiRequest.navigationInfo = navigationInfo;
				
				// For a redirected request, redirectRequest handles the bean and continue skips
				// the rest of this item. The finally block still runs endTxn, but skips adding
				// messages because the request is still marked as redirected.
				if (APIFrameworkUtil.isRedirectRequired(apiRequest)) 
				{
					APIFrameworkUtil.redirectRequest(apiRequest, entityJSON, null);
					continue;
				}
				entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
				// Identifier field used both to read the new record's id back from the written
				// DataObject and to fill the history's foreign key.
				Field field = EntityFields.getIdentifierField(this.entity);
				//Authorization is skipped for imports
				if (!apiRequest.requestPolicy.isImport) {
	
					//------ input data authorization check
					AuthInfo authInfo = new AuthInfo(this.entity, EntityOperation.ADD);
					// Authorization sees the parent record and the referring field, so a handler
					// can permit adding a child under one parent but not another.
					authInfo.parentInfo = apiRequest.navigationInfo;
					authInfo.referringField = apiRequest.navigationInfo == null ? null
									: apiRequest.navigationInfo.getRefField();
					apiRequest.authInfo = authInfo;
					// For an add there is no old bean (null), only the new input bean. Failing
					// authorization throws 4002, which the catch turns into a per-item failure.
					if (!isAuthorized(authInfo, null, entityJSON,apiRequest)) {
						throw new SDPAPIException(4002);
					}
				}
				
	
				//------ input data validation and pre-processing
				EntityValidatorUtil.getEntityValidatorInstance(this.entity).validateAndPreProcess(null,entityJSON);
								
				// Before-DB listeners run before the transaction begins and before the tuple-limit
				// check, and imports skip them. An exception they throw fails the item before
				// anything is written.
				if (!apiRequest.requestPolicy.isImport) 
				{	
					EntityEvent evt = EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, messages);
					EntityListenerUtil.beforeDBEventListeners(evt);
				}
	
				// checkTupleLimit counts existing records against the entity's and referring
				// field's tuple properties. A false result fails the item with the error code the
				// entity registers under "tuple_properties".
				if (!checkTupleLimit(apiRequest)) {
					throw new SDPAPIException(this.entity
							.getErrorCode("tuple_properties").intValue());
				}
	
				//begin txn now
				apiRequest.beginTxn();
				
				// The DataObject is built from the current request. History for the add is
				// attached before the write: either as rows added to dobj itself by the row-based
				// method, or as a sub-request queued on apiRequest that runs in the sub-request
				// loop below.
				DataObject dobj = convertToDO(apiRequest);
				String historyDescription = getHistoryDescription(CREATE_OPER,entityJSON);
				addHistoryForOperation(getValue(dobj, field), CREATE_OPER, historyDescription, dobj, null, navigationInfo, null, entityJSON);
				// update returns the written DataObject, which is why the id is read from the
				// returned dobj afterwards and not from the one built above.
				dobj = DataAccessUtil.getInstance().update(dobj);
				// HTML content is stored after the write because handleHTMLContent reads the
				// record id from the written DataObject's identifier row.
				handleHTMLContent(entityJSON, dobj, apiRequest);				
				Long id = (Long) getValue(dobj, field);
	
				EntityBeanObject partialObj = getPartialFieldsForParentHistory(dobj);
				// The parent's history gets the child's partial fields (from
				// getPartialFieldsForParentHistory) but no diff list, since an add has no earlier
				// values.
				propagateHistoryToParent(id, CREATE_OPER, historyDescription, dobj, navigationInfo, null, partialObj, entityIDMap,null);
				
				// Queued events are collected on the request together with the record just added
				// and the navigation it was added under.
				apiRequest.appendQEvent(new QEvent(this.entity, EntityOperation.ADD, entityJSON, apiRequest.navigationInfo));
	
				if (apiRequest.subRequest != null) {
	
					// Each nested request, including a history sub-request queued by
					// addHistoryForOperation, runs inside this item's transaction. When it has a
					// parent field, its navigation is rebuilt to point at the id just created, so
					// children attach to the new record.
					for (APIRequest.SubApiRequest re : apiRequest.subRequest) {
						if(re.parentField != null) {
							re.navigationInfo = new NavigationInfo(this.entity, id, re.parentField, apiRequest.navigationInfo);
						}
						APIHandler handler = re.entity.getHandlerInstance();
						handler.handleAPICall(re);
						// A failed nested request throws, so commitTxn is never reached for this
						// item. With a parent field, the error names that field, and adds the
						// nested result JSON when isSubReqErrorMsgNeeded returns true.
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
				// Imports convert the DataObject just written. Other requests call get(id), which
				// may serve a cached bean or reload the record with all joins and collection rows.
				if (apiRequest.requestPolicy.isImport) {
					resultJSON = get(id, dobj);
				} else {
					resultJSON = get(id);
				}
				// The stored values (generated id, defaults, display forms) are merged into the
				// input bean. The event and system log below therefore see the complete record,
				// not only what the client sent.
				entityJSON.merge(resultJSON);
						
				// The event is appended before commit but after every write, so a failure up to
				// this point leaves no event for the item.
				apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, null));
				apiRequest.commitTxn();
				populateSystemLog(entityJSON, EntityOperation.ADD);
				messages.setEntityID(id);
	
	            // Only a top-level request puts the record into its response. A sub-request's
	            // result would otherwise overwrite the parent's data.
	            if(!apiRequest.isSubRequest()){
					apiRequest.er.setData(resultJSON);
	            }
			}
			catch(Exception apiex){
				// Every exception becomes a failure message for this item. SDPAPIException codes 1
				// and 4510 are logged only at FINER, other SDPAPIExceptions not at all, and other
				// exceptions at SEVERE with their stack trace.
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
				// endTxn runs for every item, including failed, redirected and null-bean ones, so
				// no transaction stays open into the next iteration.
				apiRequest.endTxn();
			}
		}
		if(apiRequest.isBulkOperation()){
			EntityEvent event = new EntityEvent(apiRequest, null, null, null);
			apiRequest.appendBulkEvent(event);
		}
		
		// Completion listeners fire here only when the request keeps no collected event list.
		// Otherwise another part of the framework is left to fire them.
		if(apiRequest.allEvents == null){
			EntityListenerUtil.onBulkCompletionEventListeners(apiRequest);
		}
	}
	
	/**
	 * Reads the first value of the field's column from the DataObject. For a record that spans
	 * several rows this is the value of the first row of that table.
	 */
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
		Criteria writeProtectCrit = this.entity.getWriteProtectCriteria();
		Field identifierField = EntityFields.getIdentifierField(this.entity);
		Iterator iter = doToEdit.getRows(identifierField.getTableName(), writeProtectCrit);
		if(writeProtectCrit != null && iter.hasNext()) {
			throw new SDPAPIException(4002);
		}
	}
	/**
	 * Returns ids in the same order as the input beans, because edit pairs ids[i] with the i-th
	 * bean. For bulk input without an explicit id list, each bean's own id is used; for a single
	 * request it is a one-element array holding the request's entity id.
	 */
	protected Long[] getInputIds(APIRequest apiRequest){
		Long[] ids = null;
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
	
	/**
	 * Updates records one id at a time. For each id it loads the stored record, builds the merged
	 * view (stored values plus input), checks write protection and authorization, validates, and
	 * writes the changed DataObject together with its history. Each id has its own messages and
	 * transaction, and a failure is recorded without stopping later ids. Bulk listeners, the bulk
	 * event and completion listeners follow the same pattern as add.
	 */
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
				// Bean i belongs to id i, so a bulk request's id list and bean array must be in
				// the same order and of at least the same length.
				EntityBeanObject entityBeanObj = entityJSONArr[i];
				if(entityBeanObj == null)
				{
					throw new  SDPAPIException(4012, this.entity.getName());
				}
				apiRequest.inputData.setCurrentBeanObject(entityBeanObj);
				
				// A missing record gives an empty DataObject, not null, and fails the item with
				// 4001 naming the identifier field.
				DataObject oldDO = getEntityDO(id);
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
				// The clone takes the edit in memory while oldDO keeps the stored state. History
				// diffs compare the two, so applying changes to oldDO would leave every diff
				// empty.
				DataObject newDO = (DataObject) oldDO.clone(); // so as to apply the changes to newdo, in memory
				// The stored record is converted as an internal request (internalConvertToJSON
				// sets isInternalReq), so the old bean is built for internal use and not for the
				// client's view.
				EntityBeanObject oldBean = internalConvertToJSON(apiRequest,oldDO);
				// withchanges is the stored record overlaid with the input: the full post-edit
				// view, used for validation, diffs and listeners. entityBeanObj keeps only the
				// fields the client sent.
				EntityBeanObject withchanges = (EntityBeanObject) oldBean.clone();
				withchanges.merge(entityBeanObj);
				// The old bean is marked read-only before it is handed to authorization,
				// validators and listeners, which receive it as the "before" state.
				oldBean.markreadonly(true);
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
				// Imports skip the authorization check; all other edits are checked against the
				// old bean and the input bean.
				if (!apiRequest.requestPolicy.isImport &&
						!isAuthorized(authInfo,null,entityBeanObj,apiRequest)) {
					throw new SDPAPIException(4002);
				}
	
				//------ input data validation and pre-processing
				apiRequest.inputData.setCurrentBeanObject(withchanges);
				EntityValidatorUtil.getEntityValidatorInstance(this.entity).validateAndPreProcess(oldBean,withchanges);
				
				// The diff between the stored record and the merged view is what before-DB
				// listeners see. Unlike in add, these listeners also run for imports.
				Map<String,FieldDiff> fieldDiff = EntityBeanUtil.getDiff(oldBean,withchanges);
				EntityListenerUtil.beforeDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, oldBean, withchanges, fieldDiff, messages));
				 
				apiRequest.beginTxn();
				// Operations queued on the request (DataObjects, update or delete queries,
				// criteria, rows) run first inside the transaction, ahead of the record's own
				// update.
				executePreDBOperations(apiRequest);
				
				updateDOForEdit(apiRequest, newDO);
				handleHTMLContent(withchanges, newDO, apiRequest);
				((WritableDataObject) oldDO).makeImmutable();
	
				// The history operation is the convenience operation's name when the edit came
				// through one, otherwise "edit".
				String hop = getOperationName(apiRequest);
				String  historyDescription = getHistoryDescription(hop,entityBeanObj);
				// Returns the diff list used for the history, which is passed on to the parent's
				// history below.
				List<FieldDiff> diffForHistory  = addHistoryForOperation(id, hop, historyDescription, newDO, oldDO, navigationInfo, oldBean, withchanges);
				
				newDO = DataAccessUtil.getInstance().update(newDO);
				
				// For cacheable entities the cache is refreshed with the merged view so that a
				// following get(id) does not return stale data.
				if (this.entity.isCacheable()) {
					ApiInterfaceUtil.getApiInterfaceImpl().handleCache(this.entity, withchanges, id,
							EntityOperation.UPDATE);
				}
				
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
				// The diff is recomputed against the input merged with the stored result, so the
				// event and system log reflect values as they were written (for example after
				// transformers), not as they were validated.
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
	
	/**
	 * For example a convenience "close" on an update is logged as "close" rather than "edit". With
	 * no convenience name, an ADD request gives "add" and any other operation gives "edit".
	 */
	private String getOperationName(APIRequest request)
	{
		if (request != null && request.convenienceOperationName != null) {
			return request.convenienceOperationName;
		}
		return request.operation == EntityOperation.ADD ? CREATE_OPER : UPDATE_OPER;
	}
	
	
	/**
	 * Hook for handlers that track recently viewed records; null here means getEntity adds no
	 * recent item.
	 */
	public JSONObject getRecentItemInputJSON(Long entityId,EntityBeanObject ebo)	{
		return null;
	}
	
	/**
	 * Adds a "recent_item" record under this record through a separate ADD request whose
	 * navigation uses the entity's "recent_item" field. Every exception is logged and swallowed,
	 * so a failure here never fails the GET that triggered it.
	 */
	public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception{
		try {
			Entity recentItemEntity = Entity.getByName("recent_item");
			JSONObject recentItemJSON = getRecentItemInputJSON(apiRequest.entityId, ebo);
			Field refField = EntityFields.getFieldByName(apiRequest.entity, "recent_item");
			if(recentItemJSON != null)
			{
				APIRequest request = APIRequest.getInstance(new InputData(recentItemJSON, recentItemEntity, (Long)null, false), new NavigationInfo(apiRequest.entity,apiRequest.entityId, refField, null), true, EntityOperation.ADD);
				APIHandler handler = recentItemEntity.getHandlerInstance();
				handler.handleAPICall(request);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error while populating recent item",ex);
		}
	}
	/**
	 * Fetches one record and decorates the response. The record is read before authorization so
	 * isAuthorized can decide on its values. When access is denied, handlers that permit it return
	 * only the partial fields plus a 4002 failure message, and the others throw 4002. Allowed
	 * values and recent items are filled only for authorized reads. Permissions, meta info and
	 * links follow when requested. Any exception becomes a failure message and the method still
	 * returns a result.
	 */
	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest) {
		EntityMessages messages = new EntityMessages(id);
		try
		{	
			Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
			EntityBeanObject obj = null;
			NavigationInfo originalNavInfo = apiRequest.navigationInfo;
			apiRequest.navigationInfo = modifyNavigationInfo(id, originalNavInfo);
			// A redirected GET is answered by redirectRequest. The result is cleared and the
			// response object returned as it stands.
			if (APIFrameworkUtil.isRedirectRequired(apiRequest)) 
			{
				APIFrameworkUtil.redirectRequest(apiRequest);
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
			// Scoping runs on the bean before it is set as the data, so the response carries the
			// scoped form.
			scopeEntityData(apiRequest, obj);
			apiRequest.er.setData(obj);
			
			// An ETag is produced only for a plain GET from a client on an entity with ETags
			// enabled, and it is computed from the bean actually returned.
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
	 * Operations offered in list views: a record id gives edit and delete, and the collection
	 * itself (null id) also offers add.
	 */
	protected List<String> getOperationListForListView(Long eid){
		if(eid != null){
	    	return Arrays.asList(new String[]{"edit","delete"});
	    }
		return Arrays.asList(new String[]{CREATE_OPER,"edit","delete"});
	}



	/**
	 * Links are computed in every case but attached under "_links" only for a record shown in a
	 * list view. Otherwise they are left for the caller to place.
	 */
	protected void addLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView)
			throws Exception {
		JSONArray links = getLinks(eid, apiRequest, eob, forListView);
		if ((eid != null) && forListView) {
			eob.put("_links", links);
		}
	}

	protected boolean canReturnPartialFieldsForUnauthorizedGet() {
		return false;
	}

	protected Object getPermissions(Long entityId, APIRequest apiReq) {
		return null;
	}

	/**
	 * Sets the request into APIContext so conversion code sees it, and removes it in finally, also
	 * when get throws.
	 */
	@Override
	public EntityBeanObject get(APIRequest apiRequest) throws Exception {
		APIContext.setAPIrequest(apiRequest);
		try {
			return get(apiRequest.entityId);
		} finally {
			APIContext.removeAPIRequest();
		}
	}

	/**
	 * For cacheable entities a cache hit is returned as is. On a miss, the record is loaded,
	 * converted and then stored in the cache, so only the first read of an id goes to the
	 * database.
	 */
	@Override
	public EntityBeanObject get(Long id) throws Exception {
		EntityBeanObject toRet = null;
		if (entity.isCacheable()) {
			toRet = (EntityBeanObject) ApiInterfaceUtil.getApiInterfaceImpl().getFromCache(entity, id);
			if (toRet != null) {
				return toRet;
			}
		}
		DataObject dobj = getEntityDO(id);
		toRet = get(id, dobj);
		if (entity.isCacheable()) {
			ApiInterfaceUtil.getApiInterfaceImpl().handleCache(entity, toRet, id, EntityOperation.GET);
		}
		return toRet;
	}

	public EntityBeanObject get(Long id, DataObject dobj) throws Exception {
		// An empty DataObject means no record with that id and fails with 4001 on the identifier
		// field. Conversion uses whatever request APIContext currently holds.
		if (dobj.isEmpty()) {
			throw new SDPAPIException(4001, EntityFields.getIdentifierField(entity).getName());
		}
		EntityBeanObject obj = convertToJSON(APIContext.getAPIRequest(), dobj);
		return obj;
	}

	protected SelectQuery getSelectQueryForPartialData(Entity referringEntity, Field referringField, List<String> partialFieldsRequired) throws Exception {
		// With dynamic table joins, the query joins only the tables of the requested fields, and a
		// null list of required fields leads to the base query form. Otherwise the entity's full
		// base query without select columns is used.
		if (APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
			ListInfo listInfo = new ListInfo();
			listInfo.setFieldsRequired(partialFieldsRequired);
			return getSelectQueryWithRequiredFields(getRequiredFieldsForSelectQuery(listInfo));
		}
		return getSelectQueryWithoutSelectColumns();
	}

	/** The same, for a record's partial object handed on as JSON (a bean of this entity). */
	protected void putInPartialObject(JSONObject obj, String colName, Object value) throws Exception {
		putInPartialObject((EntityBeanObject) obj, colName, value);
	}

	/**
	 * A field referring to another entity becomes a partial bean holding only the referred id (as
	 * a string), or JSON NULL when unset. Any other field goes through the entity's transformer,
	 * as in full conversion.
	 */
	protected void putInPartialObject(EntityBeanObject obj, String colName, Object value) throws Exception {
		Field field = EntityFields.getFieldByName(entity, colName);
		Entity refEntity = field.getRefEntity();
		if (refEntity != null) {
			Long refEntityId = (Long) value;
			if (refEntityId == null) {
				obj.put(field, JSONObject.NULL);
			} else {
				EntityBeanObject refEntityBeanObj = refEntity.getNewBeanObject();
				refEntityBeanObj.setPartialObject(true);
				refEntityBeanObj.put("id", String.valueOf(refEntityId));
				obj.put(field, refEntityBeanObj);
			}
		} else {
			EntityTransformer transformer = entity.getTransformer();
			value = transformer.getTransformedValue(field, value, null);
			obj.put(field, value);
		}
	}

	public JSONArray getPartialData(Long[] ids) throws Exception {
		return getPartialData(ids, EntityFields.getIdentifierField(entity).getName());
	}

	/**
	 * Builds a partial bean from a full bean, for example a cached one, by copying only the
	 * entity's partial fields. Fields the source lacks are put as the null that opt returns.
	 */
	protected EntityBeanObject getPartialDataFromEntityJSON(Long id, JSONObject entityJSON) throws Exception {
		List<Field> partialFields = EntityFields.getPartialFields(entity);
		EntityBeanObject beanObj = entity.getNewBeanObject();
		beanObj.setPartialObject(true);
		for (Field field : partialFields) {
			Object value = entityJSON.opt(field.getName());
			beanObj.put(field, value);
		}
		return beanObj;
	}

	/**
	 * Cacheable entities answer from the cache without a query by cutting the cached bean down to
	 * its partial fields.
	 */
	public EntityBeanObject getPartialData(Long id) throws Exception {
		if (entity.isCacheable()) {
			EntityBeanObject ebo = (EntityBeanObject) ApiInterfaceUtil.getApiInterfaceImpl().getFromCache(entity, id);
			if (ebo != null) {
				return getPartialDataFromEntityJSON(id, ebo);
			}
		}
		return getPartialData(id, EntityFields.getIdentifierField(entity).getName());
	}

	public EntityBeanObject getPartialData(Object val, String fieldName) throws Exception {
		Object[] valArr = new Object[] { val };
		JSONArray entityJSONArr = getPartialData(valArr, fieldName);
		// No matching row gives null. When several records share the value, only the first row of
		// the result is returned.
		if (entityJSONArr.length() == 0) {
			return null;
		}
		return (EntityBeanObject) entityJSONArr.get(0);
	}

	/**
	 * Partial rows for records whose given field has any of the listed values. Rows come back in
	 * query order, not the order of valArr, and values with no record give no row.
	 */
	public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
		List<Field> partialFields = EntityFields.getPartialFields(entity);
		Field critField = EntityFields.getFieldByName(entity, fieldName);
		SelectQuery query = getSelectQueryForPartialData(entity, critField, null);
		JSONArray list = new JSONArray();
		// Without partial fields no query is run: each value becomes a bean with only the lookup
		// field, whether or not such a record exists.
		if (partialFields.size() == 0) {
			// Without partial fields, each row holds only the lookup field value.
			for (int i = 0; i < valArr.length; i++) {
				EntityBeanObject row = entity.getNewBeanObject();
				row.setPartialObject(true);
				row.put(fieldName, valArr[i]);
				list.put(row);
			}
		} else {
			for (Field field : partialFields) {
				// A dynamic partial field's UDF table is joined before its column can be selected.
				if (field.isDynamicField()) {
					UDFValueHandler.appendTableToQuery(query, ((DynamicField) field).getUdfHolder(), field, false);
				}
				Column col = getColumn(field);
				if (col != null) {
					query.addSelectColumn(col);
				}
			}
			Column critCol = Column.getColumn(critField.getTableName(), critField.getColumnName());
			// The lookup criteria are ANDed onto any criteria the base query already has, so
			// entity scoping in the base query still applies.
			Criteria crit = new Criteria(critCol, valArr, 8);
			Criteria origCrit = query.getCriteria();
			if (origCrit == null) {
				query.setCriteria(crit);
			} else {
				query.setCriteria(origCrit.and(crit));
			}
			list = JSONDOConverter.converToJSONArray(query, entity, null, null);
		}
		return list;
	}

	/**
	 * Builds {"id", "name"} objects for the given ids. Records that were found come first, in
	 * query order; ids with no record follow with only "id". With no unique fields, the bean's
	 * "name" is used. Otherwise the unique fields' values are joined with commas, but a field
	 * named "name" replaces the text and stops the loop. For unique fields [code, name] with "A1"
	 * and "Mail": "A1", then "A1,Mail", then "Mail".
	 */
	public JSONObject[] getDisplayText(Long[] ids) throws Exception {
		JSONObject[] toRet = null;
		JSONArray entityJSONArr = getPartialData(ids);
		toRet = new JSONObject[ids.length];
		ArrayList<Long> existingIds = new ArrayList<Long>();
		List<Field> fields = EntityFields.getUniqueFields(entity);
		for (int i = 0; i < entityJSONArr.length(); i++) {
			EntityBeanObject eob = (EntityBeanObject) entityJSONArr.get(i);
			toRet[i] = new JSONObject();
			toRet[i].put("id", eob.getId().toString());
			existingIds.add(eob.getId());
			String displayName = null;
			if (fields == null || fields.size() == 0) {
				displayName = eob.optString("name");
			} else {
				for (Field field : fields) {
					Object val = eob.opt(field);
					if (val != null) {
						displayName = displayName != null ? displayName + "," : "";
						displayName += val.toString();
					}
					if (field.getName().equals("name")) {
						displayName = val != null ? val.toString() : null;
						break;
					}
				}
			}
			if (displayName != null) {
				toRet[i].put("name", displayName);
			}
		}
		int index = entityJSONArr.length();
		for (Long id : ids) {
			if (!existingIds.contains(id)) {
				toRet[index] = new JSONObject();
				toRet[index].put("id", id.toString());
				index++;
			}
		}
		return toRet;
	}

	/**
	 * The count query reuses the list's base query and criteria: scoping rules (with the context's
	 * request), then filter, search and trash criteria, each ANDed in only when non-null. With no
	 * criteria at all, the query's own stays untouched.
	 */
	private SelectQuery getSelectQueryForMetrics(ListInfo input, NavigationInfo navigationInfo) throws Exception {
		SelectQuery query;
		if (APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
			query = getSelectQueryWithRequiredFields(getRequiredFieldsForSelectQuery(input));
		} else {
			query = getSelectQueryWithoutSelectColumns();
		}
		applyScopingRulesForSelectQuery(query, APIContext.getAPIRequest());
		Criteria origCriteria = query.getCriteria();
		Criteria filterCriteria = getFilterCriteria(query, input, navigationInfo);
		if (origCriteria == null) {
			origCriteria = filterCriteria;
		} else {
			if (filterCriteria != null) {
				origCriteria = origCriteria.and(filterCriteria);
			}
		}
		Criteria searchCriteria = getSearchCriteria(input, query);
		if (origCriteria == null) {
			origCriteria = searchCriteria;
		} else {
			if (searchCriteria != null) {
				origCriteria = origCriteria.and(searchCriteria);
			}
		}
		Criteria trashCriteria = getCriteriaForTrashEntities(true);
		if (origCriteria == null) {
			origCriteria = trashCriteria;
		} else {
			if (trashCriteria != null) {
				origCriteria = origCriteria.and(trashCriteria);
			}
		}
		if (origCriteria != null) {
			query.setCriteria(origCriteria);
		}
		return query;
	}

	/**
	 * Counts records matching the list's filter, search and trash criteria; no range is applied.
	 */
	public long getTotalCount(ListInfo input, NavigationInfo navigationInfo) throws Exception {
		SelectQuery query = getSelectQueryForMetrics(input, navigationInfo);
		long total = getTotalCount(query);
		return total;
	}

	/**
	 * Wraps the field's column in an aggregate named by fun, case-insensitively, and aliases it
	 * "field:fun" or "holder.field:fun". For dynamic field "cost" in holder "udf_fields" with
	 * "SUM", the alias is "udf_fields.cost:sum". An unrecognised fun still sets the alias on the
	 * plain column, and a null fun keeps the field's own name as the alias.
	 */
	protected Column getFunctionalColumn(Field field, String fun) {
		Column toRet = Column.getColumn(field.getTableName(), field.getColumnName(), field.getName());
		if (fun != null) {
			fun = fun.toLowerCase();
			if (fun.equals("sum")) {
				toRet = toRet.summation();
			} else if (fun.equals("count")) {
				toRet = toRet.count();
			} else if (fun.equals("avg")) {
				toRet = toRet.average();
			} else if (fun.equals("max")) {
				toRet = toRet.maximum();
			} else if (fun.equals("min")) {
				toRet = toRet.minimum();
			}
			String holderName = null;
			if (field.isDynamicField()) {
				holderName = ((DynamicField) field).getUdfHolder().getName();
			} else if (field.getGroup() != null) {
				holderName = field.getGroup();
			}
			if (holderName == null) {
				toRet.setColumnAlias(field.getName() + ":" + fun);
			} else {
				toRet.setColumnAlias(holderName + "." + field.getName() + ":" + fun);
			}
		}
		return toRet;
	}

	/**
	 * Turns each group-by entry, a dotted path with an optional ":func" per segment, into a
	 * group-by column. For "site.region", the first segment selects the site field and adds its
	 * join. The second, since site refers to another entity, joins that entity's table once, and
	 * then resolves region on it through that entity's handler. The last field becomes a column
	 * aliased "site.region", which is both grouped and selected.
	 */
	private void handleGroupByClause(SelectQuery query, ListInfo input) throws Exception {
		List<String> groupby = input.getGroupByFields();
		List<String> joinedTables = new ArrayList<>();
		// The names of tables already in the query are tracked so that each referred table is
		// joined only once, even when several group-by paths pass through it.
		query.getTableList().stream().map(Table::getTableAlias).forEach(joinedTables::add);
		if (groupby != null) {
			List<Column> gcols = new ArrayList<Column>(groupby.size());
			for (String gfs : groupby) {
				String[] gf = gfs.split("\\.");
				Entity par_entity = entity;
				Field gfield = null;
				String func = null;
				for (String gname : gf) {
					int idx = gname.indexOf(':');
					// A colon at position 0 is not treated as a function marker; idx > 0 needs at
					// least one name character before it.
					if (idx > 0) {
						func = gname.substring(idx + 1);
						gname = gname.substring(0, idx);
					} else {
						func = null;
					}
					if (gfield != null && gfield.getRefEntity() != null) {
						Entity refEntity = gfield.getRefEntity();
						Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
						String[] baseCols = {gfield.getColumnName()};
						String[] childCols = {refEntityIdField.getColumnName()};
						String refEntityTable = refEntityIdField.getTableName();
						if (!joinedTables.contains(refEntityTable)) {
							Join join = new Join(gfield.getTableName(), refEntityTable, baseCols, childCols, 1);
							query.addJoin(join);
							joinedTables.add(refEntityTable);
						}
						par_entity = refEntity;
					} else if (gfield != null && gfield.isUDFFieldHolder()) {
						Field udfGrpbyField = UDFValueHandler.getDynamicField(gfield, gname);
						if (udfGrpbyField == null) {
							throw new SDPAPIException(4001, gfield.getName() + "." + gname);
						}
						String refTableName = udfGrpbyField.getTableName();
						if (!joinedTables.contains(refTableName) && !query.getTableList().contains(Table.getTable(refTableName))) {
							String baseTableName = EntityFields.getIdentifierField(gfield.getEntity()).getTableName();
							String baseColumn = EntityFields.getIdentifierField(gfield.getEntity()).getColumnName();
							String refColumn = gfield.getUdfTemplateTablePK() == null ? par_entity.getIdentifierField().getColumnName() : gfield.getUdfTemplateTablePK();
							Join join = new Join(baseTableName, refTableName, new String[] { baseColumn }, new String[] { refColumn }, 1);
							query.addJoin(join);
							joinedTables.add(refTableName);
						}
						Column column = func != null ? getFunctionalColumn(udfGrpbyField, func) : Column.getColumn(udfGrpbyField.getTableName(), udfGrpbyField.getColumnName(), gfs);
						gcols.add(column);
						query.addSelectColumn(column);
					}
					gfield = EntityFields.getFieldByName(par_entity, gname);
					if (gfield != null) {
						if (par_entity.equals(entity)) {
							addJoinToQuery(query, gfield);
						} else {
							PreDefaultEntityHandler handler = (PreDefaultEntityHandler) par_entity.getHandlerInstance();
							handler.addJoinToQuery(query, gfield);
						}
					}
				}
				// Dummy, tableless and collection fields cannot be grouped and are left out of the
				// group-by.
				if (gfield != null && !gfield.isDummyColumn() && gfield.getTableName() != null && !gfield.isCollection()) {
					Column column = func != null ? getFunctionalColumn(gfield, func) : Column.getColumn(gfield.getTableName(), gfield.getColumnName(), gfs);
					gcols.add(column);
					query.addSelectColumn(column);
				}
			}
			query.setGroupByClause(new GroupByClause(gcols));
		}
	}

	/**
	 * Builds an aggregate query: the list criteria, no default select columns, the group-by
	 * columns, sorting, then the requested aggregates as "field[:fun]" or "holder.field[:fun]".
	 * With no requested fields the only aggregate is a count of the identifier. Any exception
	 * yields an empty response with the failure recorded.
	 */
	public ListResponse getMetrics(ListInfo input, APIRequest apiRequest) {
		ListResponse response = null;
		EntityMessages messages = new EntityMessages();
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		try {
			SelectQuery query = getSelectQueryForMetrics(input, navigationInfo);
			List<Column> cols = query.getSelectColumns();
			// The base query's select columns are removed so that only group-by columns and
			// aggregates are selected, as a grouped query needs.
			for (Column column : cols) {
				query.removeSelectColumn(column);
			}
			handleGroupByClause(query, input);
			handleSortField(input, query);
			List<String> neededFields = input.getRequiredFields();
			if (neededFields != null) {
				Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
				for (int i = 0, len = neededFields.size(); i < len; i++) {
					String colName = neededFields.get(i);
					// "udf_fields.cost:sum" gives fun "sum", and is split again after the colon is
					// cut, into ["udf_fields", "cost"]. A holder or group only counts when exactly
					// two segments follow.
					String[] fNames = colName.split("\\.");
					String fun = null;
					int idx = colName.indexOf(":");
					if (idx > -1) {
						fun = colName.substring(idx + 1);
						colName = colName.substring(0, idx);
						fNames = colName.split("\\.");
					}
					colName = fNames[0];
					Field field = fieldMap.get(colName);
					String holderName = null;
					if (field != null && (field.isUDFFieldHolder() || field.isGroupHolder()) && (fNames.length == 2)) {
						if (field.isGroupHolder()) {
							holderName = field.getName();
							field = fieldMap.get(fNames[1]);
						} else if (field.isUDFFieldHolder()) {
							holderName = field.getName();
							field = UDFValueHandler.getDynamicField(field, fNames[1]);
						}
					}
					if (field == null) {
						throw new SDPAPIException(4001, colName);
					}
					if (!field.isDummyColumn()) {
						query.addSelectColumn(getFunctionalColumn(field, fun));
					}
				}
			} else {
				addDefaultMetricColumns(query);
			}
			Range range = getRangeForMetrics(input, true);
			if (range != null) {
				query.setRange(range);
			}
			addMissingJoins(query);
			JSONArray array = JSONDOConverter.converToJSONArray(query, entity, input, apiRequest);
			boolean hasMoreRows = hasMoreRowsForMetrics(range, array);
			response = new ListResponse(getPluralName(navigationInfo), array, input, messages, array.length(), hasMoreRows);
		} catch (Exception ex) {
			response = new ListResponse(getPluralName(navigationInfo), new JSONArray(), input, messages, 0, false);
			messages.addFailure(ex);
		}
		return response;
	}

	/**
	 * The range asks for one row more than row_count. Getting exactly that many rows means more
	 * exist, and the extra last row is dropped from the array.
	 */
	private boolean hasMoreRowsForMetrics(Range range, JSONArray array) {
		if (range != null) {
			int listLength = array.length();
			int limit = range.getNumberOfObjects();
			if (listLength == limit) {
				array.remove(listLength - 1);
				return true;
			}
		}
		return false;
	}

	/**
	 * No row_count means no range, so every group is returned. Otherwise the range starts at the
	 * list's start index and holds one extra row when requested: row_count 10 from start 1 gives
	 * Range(1, 11).
	 */
	private Range getRangeForMetrics(ListInfo listInput, boolean oneMoreRowRequired) {
		JSONObject listInpObj = listInput.getListInfo();
		if (!listInpObj.has("row_count") || (listInpObj.get("row_count") == null && listInpObj.getInt("row_count") == 0)) {
			return null;
		}
		int limit = oneMoreRowRequired ? listInpObj.getInt("row_count") + 1 : listInpObj.getInt("row_count");
		return new Range(listInput.getStartIndex(), limit);
	}

	/**
	 * With no fields requested, a metric reports the record count, aliased "<id field
	 * name>:count".
	 */
	protected void addDefaultMetricColumns(SelectQuery query) {
		query.addSelectColumn(getFunctionalColumn(EntityFields.getIdentifierField(entity), "count"));
	}

	/**
	 * Lists records. The list info is copied and modified for this call, and installed on
	 * inputData while the query is built; the try block restores the original in finally.
	 * Top-level requests are authorized as a list GET unless skip flags are set or the call lists
	 * allowed values. Group-by requests are answered by getMetrics. One extra row is fetched to
	 * set hasMoreRows, and a total count, links and the response object are added as requested.
	 */
	@Override
	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		navigationInfo = modifyNavigationInfo(null, navigationInfo);
		ListInfo modifiedListInfo = modifyListInfo(input, apiRequest, entity.getName());
		ListInfo originalListInfo = apiRequest.inputData.listInfoObj;
		apiRequest.inputData.listInfoObj = modifiedListInfo;
		if (APIFrameworkUtil.isRedirectRequired(apiRequest)) {
			APIFrameworkUtil.redirectRequest(apiRequest);
			return (ListResponse) apiRequest.er;
		}
		if (!apiRequest.isSubRequest() && !apiRequest.requestPolicy.skipAuthorization && !apiRequest.requestPolicy.skipBasicValidation) {
			AuthInfo authInfo = new AuthInfo(entity, EntityOperation.GET);
			authInfo.isGetList = true;
			authInfo.parentInfo = apiRequest.navigationInfo;
			authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
			apiRequest.authInfo = authInfo;
			if (modifiedListInfo.getAllowedValuesInfo() == null && !isAuthorized(authInfo, null, null, apiRequest)) {
				throw new SDPAPIException(4002);
			}
		}
		if (modifiedListInfo.getGroupByFields() != null) {
			ListResponse resp = getMetrics(modifiedListInfo, apiRequest);
			apiRequest.er = resp;
			return resp;
		}
		EntityMessages messages = new EntityMessages();
		ListResponse response = null;
		try {
			SelectQuery query = getSelectQueryForList(modifiedListInfo, apiRequest, navigationInfo);
			Range range = getRange(modifiedListInfo, true);
			query.setRange(range);
			addMissingJoins(query);
			JSONArray array = converToJSONArray(apiRequest, query, modifiedListInfo);
			// With row_count 10 the range holds 11. If 11 rows return, the last is dropped,
			// hasMoreRows is true and the count reported is 10.
			int limit = range.getNumberOfObjects();
			int listLength = array.length();
			boolean hasMoreRows = false;
			if (listLength == limit) {
				hasMoreRows = true;
				array.remove(listLength - 1);
				listLength--;
			}
			response = new ListResponse(getPluralName(navigationInfo), array, input, messages, listLength, hasMoreRows);
			if (modifiedListInfo.getTotalCount()) {
				long total = getTotalCount(query);
				response.setTotalCount(total);
			}
			// Allowed-value listings build a response for the caller without replacing the
			// request's own response object.
			if (modifiedListInfo.getAllowedValuesInfo() == null) {
				apiRequest.er = response;
			}
			if (apiRequest.inputData.isHateoasNeeded()) {
				JSONArray links = getLinks(null, apiRequest, null, true, null);
				response.setLinks(links);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			response = new ListResponse(getPluralName(navigationInfo), new JSONArray(), input, messages, 0, false);
			messages.addFailure(ex);
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			return response;
		} finally {
			apiRequest.inputData.listInfoObj = originalListInfo;
		}
		return response;
	}

	public SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, APIRequest apiRequest) throws Exception {
		// The base query comes from the five-argument form, with no params. The criteria set here
		// then replace whatever criteria that query had, and any joins the criteria code asked for
		// are added unless already present.
		SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, null, apiRequest);
		// The new criteria replace any on the base query; the joins they name come along.
		ArrayList<Join> joins = new ArrayList<Join>();
		query.setCriteria(propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest, joins));
		for (Join join : joins) {
			if (!query.getJoins().contains(join)) {
				query.addJoin(join);
			}
		}
		return query;
	}

	/**
	 * The criteria that limit this entity's records to the allowed values of the referring field;
	 * the referring entity's handler may then narrow them (modifyCriteriaForReferEntityAllowedValues, given this entity).
	 * An ArrayList current value means a multi-valued field, so thisEntityData must be a JSONArray;
	 * otherwise it must be a JSONObject with a Long value.
	 */
	protected Criteria propagateAllowedValuesCriteria(Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, APIRequest apiRequest, ArrayList<Join> joins) throws Exception {
		Criteria crit = null;
		if (currentValueInDB instanceof ArrayList) {
			crit = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONArray) thisEntityData, (ArrayList) currentValueInDB, apiRequest);
		} else {
			crit = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONObject) thisEntityData, (Long) currentValueInDB, apiRequest);
		}
		crit = getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
		// Only a referring entity whose handler derives from this class can narrow the criteria.
		// For other handlers the criteria stay as this entity computed them.
		if (referringEntity != null && referringEntity.getHandlerInstance() instanceof PreDefaultEntityHandler) {
			crit = ((PreDefaultEntityHandler) referringEntity.getHandlerInstance()).modifyCriteriaForReferEntityAllowedValues(crit, entity, referringEntityId, referringField, thisEntityData, currentValueInDB, joins, apiRequest);
		}
		return crit;
	}

	/**
	 * This entity's say on which of its own records are allowed values of the referring field: the
	 * criteria as they are here.
	 */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		// Data that is not a JSONObject, and current values that are not an ArrayList, reach the
		// overridable form as null. A single Long current value is therefore seen as null there.
		return getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData instanceof JSONObject ? (JSONObject) thisEntityData : null, currentValueInDB instanceof ArrayList ? (ArrayList<Long>) currentValueInDB : null, apiRequest);
	}

	/**
	 * The form that handlers override which take this entity's data as an object and the current values as a list.
	 */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		return crit;
	}

	/**
	 * The referring entity's say on the allowed values of one of its reference fields: the criteria
	 * as they are here.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		// The same narrowing as the typed form below: a JSONArray of referred data, or a single
		// Long current value, is passed on as null.
		return modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData instanceof JSONObject ? (JSONObject) referEntData : null, currentValueInDB instanceof ArrayList ? (ArrayList<Long>) currentValueInDB : null, apiRequest);
	}

	/**
	 * The form that handlers override which take the referred entity's data as an object and the current values as a list.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		return baseCrit;
	}

	/**
	 * Final, so subclasses change which fields are asked for rather than how the query over them
	 * is built.
	 */
	@Override
	protected final SelectQuery getSelectQueryWithRequiredFields(List<Field> fields) throws Exception {
		return super.getSelectQueryWithRequiredFields(fields);
	}


    /**
     * Returns the plain list-view fields named in fields_required (not dynamic, not UDF holders,
     * not groups), or null with no list info, no dynamic joins or no fields_required.
     * parseFieldsRequired also records on listInfo the sub-fields wanted from referred entities,
     * as a side effect.
     */
    private List<Field> getRequiredFieldsForSelectQuery(ListInfo listInfo) throws SDPAPIException {
        if(listInfo != null && APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
            List<String> neededFields = listInfo.getRequiredFields();
            if(neededFields != null) {
                List<Field> requiredFields = new ArrayList();
                parseFieldsRequired(listInfo, (field) -> {
                    if(field.isFieldForListView() && !field.isDynamicField() && !field.isUDFFieldHolder() && !field.isGroupHolder()) {
                        requiredFields.add(field);
                        return;
                    } else {
                        return;
                    }
                });
                return requiredFields;
            }
        }

        return null;
    }

    /** The list info a list is built with: here the requested fields as this handler takes them. */
    protected ListInfo modifyListInfo(ListInfo listInfo, APIRequest apiRequest, String module) throws Exception {
        return modifyListInfo(listInfo);
    }

    /**
     * Works on a copy so the caller's ListInfo stays unchanged, and the handler's
     * getModifiedFieldsRequired may add or drop fields.
     */
    private ListInfo modifyListInfo(ListInfo listInfo) {
        ListInfo modifiedListInfo = new ListInfo(listInfo);
        modifiedListInfo.setFieldsRequired(this.getModifiedFieldsRequired(modifiedListInfo.getRequiredFields()));
        return modifiedListInfo;
    }

    protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired) {
        return fieldsRequired;
    }

    /**
     * Builds the list query in a fixed order: base query (the allowed-values query, or the regular
     * one with scoping rules), entity scope, select columns, then filter, search, global-search
     * and trash criteria merged in. Sorting comes next, and modifyListQuery runs last except for
     * reports. The allowed-values branch does not apply scoping rules here.
     */
    public final SelectQuery getSelectQueryForList(ListInfo input, APIRequest apiRequest, NavigationInfo navigationInfo) throws Exception {
        SelectQuery query = null;
        Criteria filterCriteria = null;
        if(input.getAllowedValuesInfo() != null) {
            ListInfo.AllowedValues allowedValueInfo = input.getAllowedValuesInfo();
            query = this.getSelectQueryForAllowedValues(allowedValueInfo.getReferringEntity(), allowedValueInfo.getReferringField(), allowedValueInfo.getReferringEntityId(), null, allowedValueInfo.getCurrentValueInDB(), apiRequest);
            filterCriteria = this.getFilterCriteria(query, input, navigationInfo);
        } else {
            if(APIFrameworkUtil.isDynamicTableJoinAllowed(this.entity)) {
                query = this.getSelectQueryWithRequiredFields(this.getRequiredFieldsForSelectQuery(input));
            } else {
                query = this.getSelectQueryWithoutSelectColumns();
            }

            this.applyScopingRulesForSelectQuery(query, apiRequest);
            filterCriteria = this.getFilterCriteria(query, input, navigationInfo);
        }

        this.applyEntityScope(query);
        this.addSelectColumnsToSelectQuery(query, input);
        Criteria origCriteria = query.getCriteria();
        origCriteria = APIFrameworkUtil.mergeCriteria(origCriteria, filterCriteria);
        Criteria searchCriteria = this.getSearchCriteria(input, query);
        origCriteria = APIFrameworkUtil.mergeCriteria(origCriteria, searchCriteria);
        Criteria globalSearchCriteria = this.getGlobalSearchCriteria(input, query);
        origCriteria = APIFrameworkUtil.mergeCriteria(origCriteria, globalSearchCriteria);
        if(this.isTrashable()) {
            String filterName = input.getFilterName();
            // Trashed records are excluded unless the list asks for the trash filter by name: a
            // filter named "trash" passes false, and any other name or none passes true.
            Criteria trashCriteria = this.getCriteriaForTrashEntities(filterName == null || !filterName.equals(this.getTrashFilterName()));
            origCriteria = APIFrameworkUtil.mergeCriteria(origCriteria, trashCriteria);
        }

        if(origCriteria != null) {
            query.setCriteria(origCriteria);
        }

        this.handleSortField(input, query);
        if(!apiRequest.requestPolicy.fromReport) {
            query = this.modifyListQuery(input, query, apiRequest);
        }

        return query;
    }

    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
        return query;
    }

    /**
     * Physically removes a record once it has passed delete's checks. Attachment files are
     * collected first, and a failure there is only logged. Personality entities delete the first
     * row of each table in their DataObject. Others delete by a row holding only the identifier,
     * and only this branch writes a system log. The cache, HTML files and history attachment files
     * are cleared after the database write.
     */
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        Field idField = EntityFields.getIdentifierField(this.entity);
        Long id = apiRequest.inputData.getCurrentEntityID();
        ArrayList htmlAttchments = new ArrayList();
        ArrayList historyAttachments = new ArrayList();

        try {
            this.getAttachmentstoDelete((ArrayList)htmlAttchments, historyAttachments);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        if(this.entity.getPersonalityName() != null) {
            List<String> tableNames = entityDO.getTableNames();
            Iterator tableIterator = tableNames.iterator();

            while(tableIterator.hasNext()) {
                String table = (String)tableIterator.next();
                Row rowToBeDeleted = entityDO.getRow(table);
                if(rowToBeDeleted != null) {
                    entityDO.deleteRow(rowToBeDeleted);
                }
            }

            DataAccessUtil.getInstance().update(entityDO);
        } else {
            // A row with only the identifier column set identifies the record's main row for
            // deleteRow.
            Row rowToBeDeleted1 = new Row(idField.getTableName());
            rowToBeDeleted1.set(idField.getColumnName(), id);
            entityDO.deleteRow(rowToBeDeleted1);
            DataAccessUtil.getInstance().update(entityDO);
            this.populateSystemLog(entityJSON, EntityOperation.DELETE);
        }

        if(this.entity.isCacheable()) {
            ApiInterfaceUtil.getApiInterfaceImpl().handleCache(this.entity, entityJSON, id, EntityOperation.DELETE);
        }

        this.deleteHTMLContent(id, apiRequest, htmlAttchments);
        Iterator fileIterator = historyAttachments.iterator();

        while(fileIterator.hasNext()) {
            File file = (File)fileIterator.next();
            // Files are deleted after the database update, so a failed update leaves them in
            // place.
            file.delete();
        }

    }

    protected List<Field> getSubEntitiesWithSaveAsAttachment() {
        return new ArrayList();
    }

    protected void getAttachmentstoDelete(ArrayList<Long> htmlAttchments, ArrayList<File> historyAttachments) throws Exception {
    }

    /**
     * Removes the stored file of each HTML field kept as an attachment.
     */
    protected void deleteHTMLContent(Long id, APIRequest apiRequest, List<Long> attachmentIds) throws Exception {
        List<Field> fields = EntityFields.getHtmlFields(this.entity);
        Iterator fieldIterator = fields.iterator();

        while(fieldIterator.hasNext()) {
            Field field = (Field)fieldIterator.next();
            if(field.saveAsAttchment()) {
                ApiInterfaceUtil.getApiInterfaceImpl().deleteHTMLFile(this.entity, id, field);
            }
        }

    }

    /**
     * Deletes records in two transactions per id. The first (skipped for cascade sub-deletes) runs
     * pre-DB operations and parent history, collects the cascade tree, and marks every cascaded
     * child and the record itself as deleted. The second, in finally, deletes cascaded children,
     * writes history, removes the record, and appends events before committing. Code 4005, a
     * foreign-key failure or data-access code 1016 is reported as a success message with code
     * 4005, and a system log then shows the inactive field set.
     */
    @Override
    public APIResult delete(APIRequest apiRequest) {
        HashMap idResultMap = new HashMap();
        Field idField = EntityFields.getIdentifierField(this.entity);
        boolean success = true;
        DataObject entityDO = null;
        EntityBeanObject beanObj = null;
        InputData inputData = apiRequest.inputData;
        Long[] ids = null;
        if(apiRequest.isBulkOperation()) {
            ids = inputData.getEntityIDs();
        } else {
            ids = new Long[]{apiRequest.entityId};
        }

        NavigationInfo originalNavInfo = apiRequest.navigationInfo;
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
        if(apiRequest.isBulkOperation()) {
            EntityListenerUtil.onBulkInitiationEventListeners(apiRequest);
        }

        EntityMessages messages = null;
        for(Long id : ids) {
            messages = new EntityMessages(id);
            success = true;
            // idResultMap holds the messages of children already deleted by cascade during this
            // call, keyed by child id. A listed id found there reports those messages instead of
            // being deleted again.
            if(idResultMap.containsKey(id)) {
                apiRequest.er.addMessages((List)idResultMap.get(id));
            } else {
                try {
                    apiRequest.inputData.setCurrentEntityID(id);
                    entityDO = this.getEntityDO(id);
                    if(entityDO.isEmpty()) {
                        throw new SDPAPIException(4001, idField.getName());
                    }

                    navigationInfo = this.modifyNavigationInfo(id, originalNavInfo);
                    apiRequest.navigationInfo = navigationInfo;
                    if(APIFrameworkUtil.isRedirectRequired(apiRequest)) {
                        APIFrameworkUtil.redirectRequest(apiRequest, beanObj, id);
                    } else {
                        entityIDMap = APIFrameworkUtil.getEntityIDMap((NavigationInfo)navigationInfo);
                        entityIDMap.put(this.entity.getName(), id);
                        beanObj = this.internalConvertToJSON(apiRequest, entityDO);
                        // Cascade sub-deletes skip both the write-protection check and, below,
                        // authorization, since the parent's delete was already checked.
                        if(apiRequest.requestPolicy.isCascadeDelete || this.checkWriteProtection(beanObj, EntityOperation.DELETE)) {
                            AuthInfo authInfo = new AuthInfo(this.entity, EntityOperation.DELETE);
                            authInfo.parentInfo = apiRequest.navigationInfo;
                            authInfo.oldBean = beanObj;

                            authInfo.referringField = Objects.nonNull(apiRequest.navigationInfo) ? apiRequest.navigationInfo.getRefField() : null;

                            apiRequest.authInfo = authInfo;
                            if(apiRequest.requestPolicy.isCascadeDelete || apiRequest.requestPolicy.isImport || this.isAuthorized(authInfo, null, beanObj, apiRequest)) {
                                EntityListenerUtil.beforeDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, beanObj, null, null, messages));
                                HashMap deleteCascadeData = null;

                                try {
                                    // A cascade sub-delete skips this whole first phase. Its
                                    // parent has already marked it as deleted and written the
                                    // parent's history.
                                    if(!apiRequest.requestPolicy.isCascadeDelete) {
                                        apiRequest.beginTxn();
                                        this.executePreDBOperations(apiRequest);
                                        EntityBeanObject partialObj = this.getPartialFieldsForParentHistory(entityDO);
                                        this.propagateHistoryToParent(id, "delete", null, entityDO, navigationInfo, null, partialObj, entityIDMap, null);
                                        // Maps each child entity to (id, sub-request) pairs for
                                        // every record that would be deleted under this one,
                                        // grandchildren included.
                                        deleteCascadeData = this.getDeleteCascadeData(apiRequest, this.entity, id);
                                        Iterator entryIterator = deleteCascadeData.entrySet().iterator();

                                        // mark every cascaded child as deleted before the parent itself
                                        while(entryIterator.hasNext()) {
                                            Map.Entry entry = (Map.Entry)entryIterator.next();
                                            ArrayList reqList = new ArrayList();
                                            List val = (List)entry.getValue();
                                            int len = val.size();
                                            Long[] idsToMark = new Long[len];

                                            for(int i = 0; i < len; ++i) {
                                                // Each pair's left side is the child's id and its
                                                // right side the prepared DELETE sub-request that
                                                // markAsDeleted uses for events.
                                                idsToMark[i] = (Long)((Pair)val.get(i)).getLeft();
                                                reqList.add(((Pair)val.get(i)).getRight());
                                            }

                                            PreDefaultEntityHandler handler = (PreDefaultEntityHandler)((Entity)entry.getKey()).getHandlerInstance();
                                            handler.markAsDeleted((Entity)entry.getKey(), idsToMark, reqList);
                                        }

                                        // handleSoftDelete writes the DataObject changes made so
                                        // far, before the record's own inactive column is set by
                                        // markAsDeleted.
                                        this.handleSoftDelete(entityDO, beanObj, id, navigationInfo);
                                        List reqList = new ArrayList();
                                        reqList.add(apiRequest);
                                        this.markAsDeleted(this.entity, new Long[]{id}, reqList);
                                        Field deleteField = APIFrameworkUtil.getInactiveField(this.entity);
                                        // This history is written to a separate DataObject and
                                        // only when the handler asks for delete history and the
                                        // entity has an inactive field to mark.
                                        if(this.isHistoryToBeCapturedForDelete() && deleteField != null) {
                                            String historyDescription = this.getHistoryDescription("delete", beanObj);
                                            DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
                                            this.addHistoryForOperation(id, "delete", historyDescription, dataObject, entityDO, navigationInfo, beanObj, null);
                                            DataAccessUtil.getInstance().update(dataObject);
                                        }

                                        apiRequest.commitTxn();
                                    }
                                } catch (SDPAPIException ex) {
                                    // An SDPAPIException in the first phase is only logged; the
                                    // finally block below still runs the second phase.
                                    LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                                } finally {
                                    apiRequest.endTxn();
                                    // The first transaction is ended and a second one begun, so
                                    // the physical deletes commit apart from the marking.
                                    apiRequest.beginTxn();
                                    if(!apiRequest.requestPolicy.isCascadeDelete) {
                                        // deleteCascadeData stays null when the first phase was
                                        // skipped or failed before it was collected, and
                                        // handleDeleteOnCascade then does nothing.
                                        this.handleDeleteOnCascade(this.entity, deleteCascadeData, idResultMap);
                                    }

                                    if(this.isHistoryToBeCapturedForDelete()) {
                                        this.addHistoryForOperation(id, "delete", null, entityDO, null, navigationInfo, beanObj, null);
                                    }

                                    this.handleDelete(entityDO, apiRequest, beanObj);
                                    apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, beanObj, null, null, messages));
                                    apiRequest.appendQEvent(new QEvent(this.entity, EntityOperation.DELETE, beanObj, apiRequest.navigationInfo));
                                    apiRequest.commitTxn();
                                }
                            } else {
                                throw new SDPAPIException(4002);
                            }
                        } else {
                            throw new SDPAPIException(4002);
                        }
                    }
                } catch (SDPAPIException apiex) {
                    LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
                    success = false;
                    // 4005 is reported with a SUCCESS message type, and continue skips addFailure;
                    // the finally block still runs.
                    if(apiex.getErrorCode() == 4005) {
                        messages.addMessageObject(MessageType.SUCCESS, 4005, null, null);
                        continue;
                    }

                    messages.addFailure(apiex);
                } catch (DataAccessException daex) {
                    // With no cause, the literal "null" is used, so only code 1016 can then select
                    // the 4005 path.
                    String er_message = daex.getCause() != null ? daex.getCause().getMessage() : "null";
                    int errorCode = daex.getErrorCode();
                    if(errorCode == 1016 || er_message != null && er_message.contains("a foreign key constraint fails")) {
                        messages.addMessageObject(MessageType.SUCCESS, 4005, null, null);
                    } else {
                        messages.addFailure(daex);
                    }

                    success = false;
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                    success = false;
                    messages.addFailure(ex);
                } finally {
                    // Delete-failed listeners are told about every failed id, including the 4005
                    // cases. A listener exception becomes one more failure message.
                    if(!success) {
                        try {
                            EntityListenerUtil.notifyDeleteFailedEvent(EntityListenerUtil.getEntityEvent(apiRequest, beanObj, null, null, messages));
                        } catch (Exception ex1) {
                            messages.addFailure(ex1);
                        }
                    }

                    if(!APIFrameworkUtil.isRedirectRequired(apiRequest)) {
                        apiRequest.er.addMessages(messages);
                    }

                    apiRequest.endTxn();
                    // When the first message carries 4005, the record is taken as marked deleted
                    // but still present. The system log then records the inactive field going from
                    // the opposite value to the inactive value.
                    if(!success && messages.getMessages().size() > 0 && ((Message)messages.getMessages().get(0)).getErrorCode() == 4005) {
                        try {
                            EntityBeanObject bean = EntityBeanUtil.getTempObject(this.entity, id);
                            Field inactiveField = APIFrameworkUtil.getInactiveField(this.entity);
                            boolean inactiveValue = APIFrameworkUtil.getInactiveValueForField(inactiveField.getName());
                            bean.put(inactiveField.getName(), Boolean.valueOf(inactiveValue));
                            HashMap diffMap = new HashMap(2);
                            diffMap.put(inactiveField.getName(), new FieldDiff(inactiveField.getName(), Boolean.valueOf(!inactiveValue), Boolean.valueOf(inactiveValue)));
                            this.populateSystemLog(bean, EntityOperation.DELETE, diffMap);
                        } catch (Exception e) {
                            // system log for an entity marked as deleted is best effort
                        }
                    }

                }
            }
        }

        if(apiRequest.isBulkOperation()) {
            EntityEvent event = new EntityEvent(apiRequest, null, null, null);
            apiRequest.appendBulkEvent(event);
        }

        if(apiRequest.allEvents == null) {
            EntityListenerUtil.onBulkCompletionEventListeners(apiRequest);
        }

        return new APIResult(apiRequest.er);
    }

    /**
     * Collects, recursively, every record that deleting parentID would cascade to, through the
     * entity's delete-on-cascade fields including UDF ones. Each child gets a DELETE sub-request
     * flagged as cascade, with navigation under the parent. A child's own cascade data is merged
     * in first, skipping ids already queued, and the child is then added unless present. For a
     * ticket with task t1 that has worklogs w1 and w2, the result is {worklog: [w1, w2], task:
     * [t1]}.
     */
    protected HashMap<Entity, List<Pair<Long, APIRequest>>> getDeleteCascadeData(APIRequest apiRequest, Entity parentEntity, Long parentID) throws Exception {
        HashMap deleteCascadeData = new HashMap();
        List deleteOnCascadeFields = EntityFields.getDeleteOnCascadeFields(this.entity);
        List deleteOnCascadeFieldsCopy = new ArrayList(deleteOnCascadeFields);
        deleteOnCascadeFieldsCopy.addAll(EntityFields.getDeleteOnCascadeUDFFields(this.entity));
        Iterator fieldIterator = deleteOnCascadeFieldsCopy.iterator();

        while(fieldIterator.hasNext()) {
            Field field = (Field)fieldIterator.next();
            Entity refEntity = field.getRefEntity();
            if(refEntity == null) {
                continue;
            }

            List childIDs = APIFrameworkUtil.getChildIDsForParent(parentID, parentEntity, field);
            ArrayList childList = new ArrayList();
            Iterator childIterator = childIDs.iterator();

            while(childIterator.hasNext()) {
                Long childID = (Long)childIterator.next();
                EntityHandler handler = (EntityHandler)refEntity.getHandlerInstance();
                InputData refEntityDeleteData = new InputData(null, refEntity, childID);
                APIRequest subRequest = apiRequest.addSubRequest(field, refEntityDeleteData, true);
                subRequest.operation = EntityOperation.DELETE;
                subRequest.requestPolicy.isCascadeDelete = true;
                Object subNavInfo = null;
                if(apiRequest.navigationInfo != null) {
                    // The navigation is cloned before wrapping, so the parent request's navigation
                    // is not changed by its children.
                    subNavInfo = (NavigationInfo)apiRequest.navigationInfo.clone();
                    subNavInfo = new NavigationInfo(this.entity, parentID, field, (NavigationInfo)subNavInfo);
                    subRequest.navigationInfo = (NavigationInfo)subNavInfo;
                } else {
                    subNavInfo = new NavigationInfo(this.entity, parentID, field, null);
                    subRequest.navigationInfo = (NavigationInfo)subNavInfo;
                }

                HashMap deleteCascadeDataForChild = ((PreDefaultEntityHandler)handler).getDeleteCascadeData(subRequest, refEntity, childID);
                Iterator entryIterator = deleteCascadeDataForChild.entrySet().iterator();

                // merge the child's cascade data, skipping ids already queued
                while(entryIterator.hasNext()) {
                    Map.Entry e = (Map.Entry)entryIterator.next();
                    if(deleteCascadeData.containsKey(e.getKey())) {
                        List currentEntryList = (List)deleteCascadeDataForChild.get(e.getKey());
                        Iterator pairIterator = currentEntryList.iterator();

                        while(pairIterator.hasNext()) {
                            Pair pair = (Pair)pairIterator.next();
                            if(!this.isIdPresentForDeletion(deleteCascadeData, (Entity)e.getKey(), (Long)pair.getLeft())) {
                                ((List)deleteCascadeData.get(e.getKey())).add(pair);
                            }
                        }
                    } else {
                        // An entity not yet in the map takes the child's list itself; later
                        // additions for that entity go into that same list object.
                        deleteCascadeData.put((Entity)e.getKey(), (List)e.getValue());
                    }
                }

                if(!this.isIdPresentForDeletion(deleteCascadeData, refEntity, childID)) {
                    childList.add(Pair.of(childID, subRequest));
                }
            }

            if(deleteCascadeData.containsKey(refEntity)) {
                ((List)deleteCascadeData.get(refEntity)).addAll(childList);
            } else {
                deleteCascadeData.put(refEntity, childList);
            }
        }

        return deleteCascadeData;
    }

    /**
     * Linear scan of the pairs for that entity, comparing ids with equals, so Long values compare
     * by value.
     */
    protected boolean isIdPresentForDeletion(HashMap<Entity, List<Pair<Long, APIRequest>>> deleteCascadeData, Entity e, Long idFromPair) {
        List listForAnEntity = (List)deleteCascadeData.get(e);
        if(listForAnEntity != null) {
            Iterator pairIterator = listForAnEntity.iterator();

            while(pairIterator.hasNext()) {
                Pair pairFromDeleteCascadeData = (Pair)pairIterator.next();
                if(idFromPair.equals(pairFromDeleteCascadeData.getLeft())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Deletes the collected children depth first. For each cascade field's entity, that entity's
     * handler first processes its own children still in the map, then this level's pairs are
     * deleted through their prepared requests. A failure fails the parent with 4004 unless the
     * child's messages carry 4005 (marked as deleted) or 4001 (missing). Successes are stored in
     * idResultMap by child id. Each entity is removed from the map once done, so a second field to
     * the same entity deletes nothing more.
     */
    protected void handleDeleteOnCascade(Entity entity, HashMap<Entity, List<Pair<Long, APIRequest>>> deleteCascadeData, HashMap<Long, List<EntityMessages>> idResultMap) throws Exception {
        if(deleteCascadeData != null) {
            List deleteOnCascadeFields = EntityFields.getDeleteOnCascadeFields(entity);
            List deleteOnCascadeFieldsCopy = new ArrayList(deleteOnCascadeFields);
            deleteOnCascadeFieldsCopy.addAll(EntityFields.getDeleteOnCascadeUDFFields(entity));
            if(!deleteOnCascadeFieldsCopy.isEmpty()) {
                Iterator fieldIterator = deleteOnCascadeFieldsCopy.iterator();

                // The do-while skips fields without a referred entity, and the method returns when
                // the field list is used up.
                while(true) {
                    Field field;
                    Entity entityToDelete;
                    do {
                        if(!fieldIterator.hasNext()) {
                            return;
                        }

                        field = (Field)fieldIterator.next();
                        entityToDelete = field.getRefEntity();
                    } while(entityToDelete == null);

                    EntityHandler eHandler = (EntityHandler)entityToDelete.getHandlerInstance();
                    // Self-references are not recursed into, so an entity that cascades to itself
                    // cannot call itself forever here.
                    if(deleteCascadeData.containsKey(entityToDelete) && !entityToDelete.equals(entity)) {
                        ((PreDefaultEntityHandler)eHandler).handleDeleteOnCascade(entityToDelete, deleteCascadeData, idResultMap);
                    }

                    List childData = (List)deleteCascadeData.get(entityToDelete);
                    if(childData != null) {
                        Iterator childIterator = childData.iterator();

                        while(childIterator.hasNext()) {
                            Pair val = (Pair)childIterator.next();
                            APIResult result = eHandler.delete((APIRequest)val.getRight());
                            EntityOrRelationshipResponse er = result.er;
                            // delete appends one EntityMessages per id, so the last entry belongs
                            // to the child just deleted.
                            EntityMessages msgs = (EntityMessages)er.getMessages().get(er.getMessages().size() - 1);
                            if(er.getFinalStatus() == MessageType.FAILED) {
                                // a child that is missing or only marked as deleted does not fail the parent
                                boolean throwError = true;
                                Iterator messageIterator = msgs.getMessages().iterator();

                                while(messageIterator.hasNext()) {
                                    Message m = (Message)messageIterator.next();
                                    if(m.getErrorCode() == 4005 || m.getErrorCode() == 4001) {
                                        throwError = false;
                                    }
                                }

                                if(throwError) {
                                    throw new SDPAPIException(4004);
                                }
                            } else if(er.getFinalStatus() == MessageType.SUCCESS) {
                                idResultMap.put((Long)val.getKey(), er.getMessages());
                            }
                        }
                    }

                    deleteCascadeData.remove(entityToDelete);
                }
            }
        }
    }



    /**
     * Marks ids deleted with one update query that sets the inactive column to the entity's
     * deleted value. Each request of this entity then gets a MARKED_AS_DELETED event with
     * temporary before and after beans and a one-entry diff. A failed update throws 4004, and
     * without an inactive field only an INFO line is logged.
     */
    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
        Field isDeletedField = APIFrameworkUtil.getInactiveField(entity);
        Field idField = EntityFields.getIdentifierField(entity);
        if (isDeletedField != null) {
            UpdateQueryImpl uql = new UpdateQueryImpl(idField.getTableName());

            Criteria cri = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), ids, 8);
            uql.setCriteria(cri);

            uql.setUpdateColumn(isDeletedField.getColumnName(), APIFrameworkUtil.getDeletedFieldColumnValue(isDeletedField));
            try {
                DataAccessUtil.getInstance().update(uql);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                throw new SDPAPIException(4004);
            }

            Map<String, FieldDiff> diffMap = new HashMap<>(1);
            diffMap.put(isDeletedField.getName(), new FieldDiff(isDeletedField.getName(), !(APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName())), APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName())));
            EventType type = EventType.MARKED_AS_DELETED;
            if (reqList.size() > 0) {
                for (APIRequest req : reqList) {
                    if (req.entity.getName().equals(entity.getName())) {
                        EntityBeanObject oldBean = null;
                        EntityBeanObject newBean = null;
                        try {
                            Long id = req.entityId;
                            // Sub-requests built for cascades hold their id in inputData rather
                            // than in entityId.
                            if(id == null) {
                                id = req.inputData.getCurrentEntityID();
                            }
                            oldBean = EntityBeanUtil.getTempObject(entity, id);
                            oldBean.put(isDeletedField.getName(), !(APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName())));

                            newBean = EntityBeanUtil.getTempObject(entity, id);
                            newBean.put(isDeletedField.getName(), APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName()));
                        } catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                            throw new SDPAPIException(4004);
                        }
                        EntityEvent event = new EntityEvent(req, oldBean, newBean, null, type);
                        event.differingValues = diffMap;
                        req.appendEvent(event);
                    }
                }
            }
        } else {
            LOGGER.log(Level.INFO, "Delete field not present for entity");
        }
    }

    /**
     * What is done to a record that is marked deleted (not removed) before it is marked: the changes that handlers
     * made to its DataObject (e.g. mappings dropped) are written.
     */
    protected void handleSoftDelete(DataObject entityDO, EntityBeanObject beanObj, Long id, NavigationInfo navigationInfo) throws Exception {
        DataAccessUtil.getInstance().update(entityDO);
    }

    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        return JSONDOConverter.convertToDO(apiRequest);
    }

    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        JSONDOConverter.updateDOForEdit(apiRequest, dobj);
    }

    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        return JSONDOConverter.converToJSONArray(query, entity, listInfo, apiRequest);
    }

    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        return JSONDOConverter.convertToJSON(dobj, entity, apiRequest);
    }

    /**
     * The request is flagged internal only while this conversion runs.
     */
    private EntityBeanObject internalConvertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {// Internal case
        apiRequest.isInternalReq = true;
        EntityBeanObject entityBeanObject = convertToJSON(apiRequest, dobj);
        apiRequest.isInternalReq = false;
        return entityBeanObject;
    }
	
	protected Criteria removeDummyCriteira(Criteria cri) {
        return cri;
    }

    /**
     * Returning null (or JSON NULL) means the filter adds no criteria;
     * JSONObject.NULL.equals(null) is true, so getFilterCriteria skips both.
     */
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
        // To be implemented by the module handlers.
        return null;
    }

    /**
     * Combines two parts. Under navigation it is the relationship criteria to the parent, then
     * filter_by. filter_by that is not JSON is treated as a name: "open_requests" becomes
     * {"name":"open_requests"}, and that name is stored back on the ListInfo for the trash check.
     * A Criteria from the hook is used as is. A JSON rule is parsed with this entity's validator;
     * a parse error is ignored and the still-null rule is passed to getCriteria.
     */
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        Criteria crit = null;
        if (navigationInfo != null) { //List as a relatedlist for the parent id.
            Entity referringEntity = navigationInfo.getParentEntity();
            Long referringEntityId = navigationInfo.getParentId();
            crit = getCriteriaForRelationship(sq, referringEntity, referringEntityId, navigationInfo.getRefField());
        }
        if (input != null && input.getFilterBy() != null) {
            JSONObject filterBy = null;
            try {
                filterBy = new JSONObject(input.getFilterBy());
            } catch (JSONException ex) {
                filterBy = new JSONObject().put("name", input.getFilterBy()); //NO I18N
            }
            Object critObj = getCriteriaForFilter(filterBy, entity.getName());
            input.setFilterName(filterBy.optString("name")); //NO I18N
            if (!JSONObject.NULL.equals(critObj)) {
                Criteria filterByCriteria = null;
                if (critObj instanceof Criteria) {
                    filterByCriteria = (Criteria) critObj;
                } else {
                    Rule rule = null;
                    try {
                        RuleValidator ruleValidator = getRuleValidatorInstance(entity, null);
                        if (critObj instanceof JSONObject) {
                            rule = RuleParser.getRule((JSONObject) critObj, ruleValidator);
                        } else {
                            rule = RuleParser.getRule((JSONArray) critObj, ruleValidator);
                        }
                    } catch (RuleParserException ex) {}
                    filterByCriteria = getCriteria(rule, sq);
                }
                if (crit == null) {
                    crit = filterByCriteria;
                } else {
                    crit = crit.and(filterByCriteria);
                }
            }
        }
        return crit;
    }

    /**
     * No parent id means no relationship criteria. Without a referring field, this entity's
     * relationship column must equal the parent id. A standalone-CRUD field reads a mapping table:
     * it is joined if absent, and its column referring to the parent (from the parent's handler or
     * the metadata) must equal the parent id. Other fields add nothing here, and any exception
     * becomes 4004.
     */
    protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
        if (referringEntityId == null) {
            return null;
        } //A relationship ID is mandatory.
        Criteria crit = null;
        try {
            if (referringField == null) { //to get the parent data while requesting with ID.
                Field relationshipField = EntityFields.getRelationshipField(entity, referringEntity);
                Column col = Column.getColumn(relationshipField.getTableName(), relationshipField.getColumnName());
                crit = new Criteria(col, referringEntityId, referringEntityId != null ? 0 : 1);
            } else if (referringField != null && referringField.isStandaloneCRUD()) {
                List selTableList = sq.getTableList();
                if(!selTableList.contains(Table.getTable(referringField.getTableName()))){
                    Field identifierField = EntityFields.getIdentifierField(entity);
                    Join join = new Join(identifierField.getTableName(), referringField.getTableName(), new String[]{identifierField.getColumnName()}, new String[]{referringField.getColumnName()}, 2);
                    sq.addJoin(join);
                }
                if(referringEntityId != null){
                    String referringEntityMainTable = EntityFields.getIdentifierField(referringEntity).getTableName();
                    EntityHandler parentHandler = (EntityHandler) referringEntity.getHandlerInstance();
                    String referringColInMappingTable = null;               
                    if (parentHandler instanceof PreDefaultEntityHandler) {
                        referringColInMappingTable = ((PreDefaultEntityHandler) parentHandler).getReferringColumnName(referringField);
                    } else {
                        referringColInMappingTable = SDPMetaDataUtil.getReferringColumnName(referringEntityMainTable, referringField.getTableName(), referringEntity);
                    }
                    Column col = Column.getColumn(referringField.getTableName(), referringColInMappingTable);
                    crit = new Criteria(col, referringEntityId, 0);
                }
            }
            return crit;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4004);
        }
    }
	
	/**
	 * Single-record query on the identifier: a personality query for personality entities,
	 * otherwise every table of the get operation with every join flag set, so that missing
	 * optional rows do not drop the record. UDF holder tables are appended to either form.
	 */
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        Field field = EntityFields.getIdentifierField(entity);
        String tableName = field.getTableName();
        String personalityName = entity.getPersonalityName();
        String colName = field.getColumnName();
        Criteria crit = new Criteria(Column.getColumn(tableName, colName), id, 0);
        SelectQuery query = null;
        if (personalityName != null) {
            query = QueryConstructor.getForPersonality(personalityName, crit);
        } else {
            List<String> allTables = entity.getAllTablesForGetOperation();
            List<String> allTables1 = new ArrayList<>();
            allTables1.addAll(allTables);
            boolean[] isLeftJoins = new boolean[allTables1.size()];
            Arrays.fill(isLeftJoins, Boolean.TRUE);
            query = QueryConstructor.get(allTables1, isLeftJoins, crit);
        }
        List<Field> fields = EntityFields.getUDFHolderFields(entity);
        for (Field udfField : fields) {
            UDFValueHandler.appendTableToQuery(query, udfField, true);
        }
        return query;
    }

    /**
     * Collection rows are loaded and merged separately for non-personality entities, so the
     * returned DataObject holds the record and its mapping rows.
     */
    public DataObject getEntityDO(Long id) throws Exception {
        SelectQuery query = getSelectQueryForEntityGet(id);
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        if (entity.getPersonalityName() == null) {
            fillDOForCollectionFields(dobj, id);
        }
        return dobj;
    }

    /**
     * Runs one query per collection field that has its own table and is not standalone CRUD,
     * merging each result into the record's DataObject.
     */
    protected final void fillDOForCollectionFields(DataObject parentDO, Long id) throws Exception {
        List<Field> refFields = EntityFields.getRefEntityFields(entity);
        for (Field field : refFields) {
            if (!field.isStandaloneCRUD() && field.isCollection() && field.getTableName() != null) {
                SelectQuery query = getSelectQueryForCollectionField(field, id);
                DataObject dobj = DataAccessUtil.getInstance().get(query);
                parentDO.merge(dobj);
            }
        }
    }

    /**
     * Selects mapping rows whose referring column equals id, ANDed with the handler's extra
     * criteria from getCriteriaForCollectionField when non-null.
     */
    protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
        String tableName = field.getTableName();
        String colName = getReferringColumnName(field);
        Criteria baseCriteria = new Criteria(Column.getColumn(tableName, colName), id, 0);
        Criteria criteria = getCriteriaForCollectionField(field, id);
        baseCriteria = criteria != null ? baseCriteria.and(criteria) : baseCriteria;
        SelectQuery query = QueryConstructor.get(tableName, baseCriteria);
        return query;
    }

    public Criteria getCriteriaForCollectionField(Field field, Long id) {
        return null;
    }

	/**
	 * Builds search criteria for one field. A single reference field given a Criteria compares its
	 * column with a sub-query of referred ids matching that Criteria. A collection field nests two
	 * sub-queries: referred ids matching the value, the mapping rows holding them, then this
	 * entity's ids in those rows. A null value for a collection also accepts mapping rows whose
	 * column is null. Other fields go through getAddtionalCriteria.
	 */
	@Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        if (field.isDummyColumn()) {
            throw new IllegalArgumentException(field + " is a dummy column");
        }
        Column c = Column.getColumn(field.getTableName(), field.getColumnName());

        Entity refEntity = field.getRefEntity();
        if (val instanceof Criteria && refEntity != null && !field.isCollection()) {
            Field idField = EntityFields.getIdentifierField(refEntity);
            SelectQuery sq = getSubQueryForRefEntity(refEntity);
            sq.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
            sq.setCriteria((Criteria) val);
            PreDefaultEntityHandler handler = (PreDefaultEntityHandler) (refEntity.getHandlerInstance());
            handler.addMissingJoins(sq);
            DerivedColumn derivedCol = new DerivedColumn(idField.getColumnName(), sq);

            return new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), derivedCol, comparator);
        }
        // Handles filter for collection field
        if (refEntity != null && field.isCollection()) {
            Field idField = EntityFields.getIdentifierField(field.getEntity());//linked entity
            Field refEntityIDField = EntityFields.getIdentifierField(refEntity);//collection entity

            SelectQuery subQuery = getSubQueryForRefEntity(refEntity); //collection select query
            subQuery.setRange(null);
            subQuery.addSelectColumn(Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName())); //setting subquery select column

            if (val instanceof Criteria) {
                subQuery.setCriteria((Criteria) val); // if userQuery then subquery contains use query criteria
            } else {
                subQuery.setCriteria(new Criteria(Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()), val, comparator)); // setting criteria
            }
            PreDefaultEntityHandler handler = (PreDefaultEntityHandler) (refEntity.getHandlerInstance());
            handler.addMissingJoins(subQuery);
            DerivedColumn derivedCol = new DerivedColumn(field.getColumnName(), subQuery); // linked entity.column

            Criteria crit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), derivedCol, 8);
            String refColumn = ((PreDefaultEntityHandler) field.getEntity().getHandlerInstance()).getReferringColumnName(field); // linked entity's referredcolumn
            SelectQuery sq = new SelectQueryImpl(Table.getTable(field.getTableName()));
            sq.addSelectColumn(Column.getColumn(field.getTableName(), refColumn)); //reffercolumn added
            sq.setRange(null);
            if (val == null) {
                Criteria crit2 = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), null, 0); //EQUAL null
                sq.setCriteria(crit.or(crit2));
            } else {
                sq.setCriteria(crit);
            }
            DerivedColumn dc = new DerivedColumn(idField.getColumnName(), sq);
            return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, 8);
        }
        return getAddtionalCriteria(new Criteria(c, val, comparator, false), field);
    }

    
    
     /**
      * The column of refField's table that points back at this entity's main table, found from the
      * metadata; null when refField refers to no entity.
      */
     public String getReferringColumnName(Field refField) throws Exception {
        Field idField = EntityFields.getIdentifierField(entity);
        Entity refEntity = refField.getRefEntity();
        if (refEntity != null) {
            return SDPMetaDataUtil.getReferringColumnName(idField.getTableName(), refField.getTableName(), refEntity);
        } else {
            return null;
        }
    }
	
	/**
	 * Sub-query over the referred entity's base query, used inside criteria. Sort columns and
	 * range are removed, and UDF holder tables are joined so criteria on dynamic fields resolve.
	 * The dynamic-join choice follows this entity's flag, not the referred one's.
	 */
	protected SelectQuery getSubQueryForRefEntity(Entity refEntity) throws Exception {
        PreDefaultEntityHandler deh = (PreDefaultEntityHandler) refEntity.getHandlerInstance();
        SelectQuery subQuery;
        if(APIFrameworkUtil.isDynamicTableJoinAllowed(entity)){
            subQuery = deh.getSelectQueryWithRequiredFields(Collections.singletonList(refEntity.getIdentifierField()));
        }else{
            subQuery = deh.getSelectQueryWithoutSelectColumns();
        }
        List<SortColumn> scols = subQuery.getSortColumns();
        for (SortColumn sc : scols) {
            subQuery.removeSortColumn(sc);
        }
        subQuery.setRange(null);
        List<Field> udfHolderFields = EntityFields.getUDFHolderFields(refEntity);
        for (Field field : udfHolderFields) {
            UDFValueHandler.appendTableToQuery(subQuery, field, false);
        }
        return subQuery;
    }
	
	protected List<String> getFinalTablesForListView(List alreadyAddedTables) throws SDPAPIException {
        return APIFrameworkUtil.addNonCachedRefEntitiesTables(entity, alreadyAddedTables);
    }

    /**
     * Resolves each fields_required entry to a Field. "udf_fields.code" resolves through the
     * holder, and a holder or group with no sub-name is skipped, as are unknown names.
     * "requester.department.name" marks the requester field and records, under key "requester",
     * the referred identifier's name plus "department.name". Plain fields are handed to the
     * consumer at once, reference fields only after all entries.
     */
    private void parseFieldsRequired(ListInfo input, Consumer<Field> fieldConsumer) {
        List<String> neededFields = input.getRequiredFields();
        final Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
        Map<String, List<String>> refEntityNeededFieldsMap = new HashMap<>();
        List<Field> refFieldsToAdd = new ArrayList<>();

        for (String neededField : neededFields) {
            int currentIndex = 0;
            String[] fNames = neededField.split("\\.");
            String columnName = fNames[currentIndex++];
            Field field = fieldMap.get(columnName);
            if (field != null) {
                if (field.isUDFFieldHolder() || field.isGroupHolder()) {
                    if (fNames.length < 2) {
                        continue;
                    }
                    String fieldName = fNames[currentIndex++];
                    columnName = columnName + "." + fieldName;
                    if (field.isGroupHolder()) {
                        field = EntityFields.getFieldFromGroup(entity, field, fieldName);
                    } else {
                        field = UDFValueHandler.getDynamicField(field, fieldName);
                    }
                    if (field == null) {
                        continue;
                    }
                }
                if (field.getRefEntity() != null) {
                    refFieldsToAdd.add(field);
                    // A reference field with nothing after it adds no entry to the map, so its
                    // referred entity's default partial fields apply.
                    if ((fNames.length <= currentIndex)) {
                        continue;
                    }
                    StringBuilder fieldInRef = new StringBuilder();
                    for (int i = currentIndex; i < fNames.length; i++) {
                        fieldInRef.append(fNames[i]).append(".");
                    }
                    fieldInRef.deleteCharAt(fieldInRef.length() - 1);
                    Field finalField = field;
                    refEntityNeededFieldsMap.compute(columnName, (refFieldName, refFields) -> {
                        if (refFields == null) {
                            refFields = new ArrayList<>();
                            refFields.add(finalField.getRefEntity().getIdentifierField().getName());
                        }
                        if (!refFields.contains(fieldInRef.toString())) {
                            refFields.add(fieldInRef.toString());
                        }
                        return refFields;
                    });
                } else {
                    fieldConsumer.accept(field);
                }
            }
        }
        // The map is stored on the ListInfo, where getPartialFieldsRequiredForField reads it while
        // columns are added.
        input.setRefEntityNeededPartialFields(refEntityNeededFieldsMap);
        refFieldsToAdd.forEach(fieldConsumer);
    }
    /**
     * The identifier column is always selected first when fields are requested. Checked exceptions
     * from the consumer are wrapped in a RuntimeException with a marker message and unwrapped
     * again below, so callers see the original exception. With no fields_required, the entity's
     * default list-view fields are selected.
     */
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        Collection<String> neededFields = input.getRequiredFields();
        if (neededFields != null) {
            Field idField = EntityFields.getIdentifierField(entity);
            addColumnInSelectQuery(query, idField);
            try {
                parseFieldsRequired(input, field -> {
                    try {
                        if (!field.isIdentifier()) {
                            addColumnInSelectQuery(query, field);
                        }
                    } catch(Exception e) {
                        throw new RuntimeException("exception_returned_from_lambda", e);
                    }
                });
            } catch(RuntimeException e) {
                if("exception_returned_from_lambda".equals(e.getMessage())) {
                    throw (Exception) e.getCause();
                } else {
                    throw e;
                }
            }
        } else {
            List<Field> defaultFields = EntityFields.getDefaultFieldsForListView(entity);
            for(Field field : defaultFields) {
                addColumnInSelectQuery(query, field);
            }
        }
    }
	/**
	 * UDF holders and dynamic fields have their UDF tables appended. A plain list-view field that
	 * is not standalone CRUD or dummy has its table joined if needed, through a suitable foreign
	 * key. A reference field gets the referred entity's partial columns for reports, for entities
	 * whose data is not cached, or when sub-fields were requested. Otherwise only its own
	 * foreign-key column is selected.
	 */
	protected void addColumnInSelectQuery(SelectQuery query, Field field) throws Exception{
        if (field.isUDFFieldHolder()) {
            UDFValueHandler.appendTableToQuery(query, field, true);
        } else if (field.isDynamicField()) {
            UDFValueHandler.appendTableToQuery(query, ((DynamicField) field).getUdfHolder(), field, true);
        } else if (field.isFieldForListView() && !field.isStandaloneCRUD() && !field.isDummyColumn()) {
            Entity refEntity = field.getRefEntity();
            String tableName = field.getTableName();
            List<Table> selTableList = query.getTableList();
            if (!selTableList.contains(Table.getTable(tableName))) {
                ForeignKeyDefinition fkDefn = getSuitableFK(selTableList, tableName);
                QueryConstructor.addJoin(query, tableName, fkDefn, true);
            }
            if (refEntity != null) {
                APIRequest apiRequest = APIContext.getAPIRequest();
                
                List<String> requiredFieldsList = getPartialFieldsRequiredForField(field , apiRequest != null && apiRequest.inputData != null ? apiRequest.inputData.listInfoObj : null);

                if (apiRequest != null && apiRequest.requestPolicy.fromReport || !APIFrameworkUtil.isEntityDataCached(refEntity) || requiredFieldsList != null) {
                    addPartialDataColumnsForRefEntity(query, refEntity, field);
                } else if (field.getTableName() != null && field.getColumnName() != null) {
                    query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), field.getName()));
                }
            } else {
                if (field.getTableName() != null && field.getColumnName() != null) { //To handle empty table name while dobj to JSON
                    query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), field.getName()));
                }
            }
        }
    }

    /**
     * Looks up the sub-fields recorded for this field, keyed by the holder or group prefix and the
     * field name ("udf_fields.approver"); null when none were recorded.
     */
    private List<String> getPartialFieldsRequiredForField(Field referringField, ListInfo listInfo) throws Exception {
        Map<String, List<String>> refEntityNeededPartialFields = listInfo != null ? listInfo.getRefEntityNeededPartialFields() : null;
        if(refEntityNeededPartialFields != null && !refEntityNeededPartialFields.isEmpty()) {
            String refFieldName = referringField.getName();
            if (referringField.isDynamicField()) {
                refFieldName = ((DynamicField) referringField).getUdfHolder().getName() + "." + refFieldName;
            } else if (referringField.getGroup() != null) {
                refFieldName = (referringField.getGroup() + "." + refFieldName);
            }
            return refEntityNeededPartialFields.get(refFieldName);
        }
        return null;
    }



	/**
	 * Adds the joins and select columns needed for the partial data of the referenced entity, aliased by the referring field name.
	 * */
	protected void addPartialDataColumnsForRefEntity(SelectQuery query, Entity refEntity, Field referringField) throws Exception{


		APIRequest apiRequest = APIContext.getAPIRequest();
		List<Field> partialFields = EntityFields.getPartialFields(refEntity);
		
		//To retrieve only the required partial data fields mentioned in fields_required.
		List<String> requiredFieldsList = getPartialFieldsRequiredForField(referringField, apiRequest.inputData != null ? apiRequest.inputData.listInfoObj:null);
		
		/*Start: The below code will add the join between main table and child (referring) table.
		instead of ref table name we are adding referring field name alias for table to make them unique*/
		
		Field identifierfield = EntityFields.getIdentifierField(refEntity);
		// Aliasing by the referring field keeps two fields that refer to the same entity apart. A
		// field "requester" over table "UserTable" joins it as "requester_UserTable".
		String refAlias = referringField.getName()+"_"+identifierfield.getTableName();
		Table refBaseTable = Table.getTable(identifierfield.getTableName(),refAlias);
		Join j = new Join(Table.getTable(referringField.getTableName()),refBaseTable, new String[] {referringField.getColumnName()}, new String[] {identifierfield.getColumnName()}, 1);
		List<Join> joins = null;
		List<Column> selectColumns = null;
		// check from request policy for new partial fields operation additional fields info required
		if((APIFrameworkUtil.isDynamicTableJoinAllowed(refEntity) && apiRequest.requestPolicy.fromReport) || requiredFieldsList != null) {
			//this will make sure only identifier and required partial fields available in select query thru joins
			if(apiRequest.requestPolicy.fromReport && requiredFieldsList == null){
				requiredFieldsList = new ArrayList<String>();
				requiredFieldsList.add(identifierfield.getName());
			}
			
			
			APIHandler handler = refEntity.getHandlerInstance();
			SelectQuery partialDataSQL = ((PreDefaultEntityHandler) handler).getSelectQueryForPartialData(entity, referringField, requiredFieldsList);
			ListInfo listInfo = new ListInfo();
			InputData inputData = new InputData(refEntity, listInfo);
			listInfo.setFieldsRequired(requiredFieldsList);
			APIRequest tempAPIRequest = APIRequest.getInstance(inputData, null, false, EntityOperation.GET);
			tempAPIRequest.requestPolicy.fromReport = apiRequest.requestPolicy.fromReport; //To make sure it reflect the input is from reports
			try {
				APIContext.setAPIrequest(tempAPIRequest); // temporary GET request for the referenced entity while building its columns
				((PreDefaultEntityHandler) handler).addSelectColumnsToSelectQuery(partialDataSQL, listInfo);				
				joins = partialDataSQL.getJoins();		//This contains all required joins including udf joins
				selectColumns = partialDataSQL.getSelectColumns();
			} finally {
				APIContext.removeAPIRequest();
			}
		}else {
			List<String> partialFieldTables = APIFrameworkUtil.getPartialFieldTables(refEntity);
			joins = QueryConstructor.getJoins(partialFieldTables);	
			for (Field field : partialFields) {
				if(field.isDynamicField()) {
					joins.add(UDFValueHandler.getJoinForDynamicField((DynamicField) field));
				}
			}
		}
		
		/*
		 * Need to alias both reference table name and referred table name with the referring field name to keep them unique.
		 */
		HashMap<String, String> refMap = new HashMap<String, String>();
		refMap.put(identifierfield.getTableName(), refAlias);

		// An identical join already in the query means this referring field was already handled,
		// so nothing is added twice.
		if(!query.getJoins().contains(j)) {
			query.addJoin(j);
			for (int i = 0; i < joins.size(); i++) {
				Join join = joins.get(i);
				// Every table the referred query joins is re-aliased with the field prefix, and
				// the map remembers each new alias so later joins and columns reuse it.
				String baseTable = refMap.get(join.getBaseTableAlias());
				if(baseTable == null) {
					String baseTableAliasName = join.getBaseTableAlias();
					baseTable = referringField.getName()+"_"+baseTableAliasName;
					refMap.put(baseTableAliasName, baseTable);
				}
				String refTable = refMap.get(join.getReferencedTableAlias());
				if(refTable == null) {
					String refTableAliasName = join.getReferencedTableAlias();
					refTable = referringField.getName()+"_"+refTableAliasName;
					refMap.put(refTableAliasName, refTable);
				}
				j = new Join(Table.getTable(join.getBaseTableName(),baseTable),Table.getTable(join.getReferencedTableName(), refTable), join.getBaseTableColumns(),
						join.getReferencedTableColumns(),1);
				query.addJoin(j);
			}
			
			//from report we are handling to select dynamic field as well
			if(selectColumns != null) {
				for (Column column : selectColumns) {
					// Columns are aliased "field#column" (or "holder.field#column" for a dynamic
					// referring field) so the converter can rebuild the nested partial bean.
					String colAlias = referringField.getName()+ "#" + column.getColumnAlias();
					if(referringField.isDynamicField()) {
						colAlias = ((DynamicField) referringField).getUdfHolder().getName() + "." + colAlias;
					}
					query.addSelectColumn(Column.getColumn(refMap.get(column.getTableAlias()), column.getColumnName(), colAlias));
				}
			}else {
				for (Field field:partialFields) {

					String colAlias=  referringField.getName()+"#"+EntityFields.getAbsoluteName(field);
					if(referringField.isDynamicField()) {
						colAlias = ((DynamicField) referringField).getUdfHolder().getName() + "." + colAlias;
					}
					if (field.getRefEntityName() != null){
						// A partial field that refers to yet another entity gets "#<its identifier
						// name>" appended, marking the value as that entity's id.
						colAlias +=  "#"+field.getRefEntity().getIdentifierField().getName();
					}
					String tableName = field.getTableName();
					// Collection partial fields have no single column to select here and are
					// skipped.
					if(tableName != null && !field.isCollection())   // only non-collection fields are selected here
					{ 
						String tabAlias = refMap.get(tableName);
					query.addSelectColumn(Column.getColumn(tabAlias,field.getColumnName(),colAlias));
					}
				}
			}
			
		}

	}

	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException,Exception 
	{
		// A known convenience operation name (history, metrics, allowed_values and the others in
		// the map) is handled by its enum constant; any other name falls through to the
		// superclass.
		DefaultOperations op = DefaultOperations.getOperation(apiRequest.convenienceOperationName);
		if(op!=null)
		{
			return op.doOperation(apiRequest);
		}
		return super.handleOperation(apiRequest);
		
	}
	


	
	
	/**
	 * Copies each allowed value object key by key into a map for the response; a field without
	 * allowed values gives null.
	 */
	protected AllowedValues getAllowedValuesForDynamicField(DynamicField field, ListInfo info) 
	{
		JSONArray allowedValuesArr = field.getAllowedValues();
		if(allowedValuesArr != null && allowedValuesArr != JSONObject.NULL) {
			AllowedValues allowedValues = new AllowedValues(field.getName(), info);
			if(allowedValuesArr!= null) {
				int len = allowedValuesArr.length();
				for (int i = 0; i < len; i++) {
					JSONObject jobj = allowedValuesArr.getJSONObject(i);
					Iterator keys = jobj.keys();
					HashMap<String, Object> tempMap = null;
					tempMap = new HashMap<String, Object>();
					while(keys.hasNext())
					{
						String key = keys.next().toString();
						tempMap.put(key, jobj.opt(key));
					}
					allowedValues.add(tempMap);
				}
			}
			return allowedValues;
		}
		return null;
	}
	protected void fillUDFAllowedValues(Field udfHolder,EntityOrRelationshipResponse er, ListInfo info) throws Exception
	{
		if(udfHolder.isUDFFieldHolder()) {
			Map<String,Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder);
			for (Map.Entry<String,Field> udfEntry : udfFields.entrySet()){
				Field udfField = udfEntry.getValue();
				String listInfoStr = info.getListInfo().toString();
				// Each dynamic field gets its own ListInfo parsed from the serialized JSON, so no
				// field's paging changes another's.
				ListInfo newListInfo = new ListInfo(null, new JSONObject(listInfoStr));
				AllowedValues allowedValues = getAllowedValuesForDynamicField((DynamicField) udfField,newListInfo);
				if(allowedValues != null)
				{
					er.addAllowedValues(((DynamicField)udfField).getName(), allowedValues , udfHolder.getName()); 
				}
			}

		}
	}
	/**
	 * Fills allowed values for the record's fields. UDF holders go through fillUDFAllowedValues.
	 * Reference fields get their referred entity's list, each from a fresh copy of the list info,
	 * with row_count 100 when the input gives none, and their list info goes into the response.
	 * Default values are added when any exist. inputData.listInfoObj ends up as the last field's
	 * copy.
	 */
	protected void fillAllowedValues(InputData inputData,EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws Exception 
	{
		Long id = inputData.getEntityId();
		List<Field> fields = getFieldListToGenerateAllowedValues(thisEntityJSON, id);
		if(inputData.listInfoObj == null)
		{
			inputData.listInfoObj = new ListInfo();
		}
		String listInfo = inputData.getListInfo().getListInfo().toString();
		for (Field field : fields) 
		{
			if(field.isUDFFieldHolder())
			{
				fillUDFAllowedValues(field,er,new ListInfo(null, new JSONObject(listInfo)));
			}else if(field.getRefEntity() != null && field.canFillAllowedValues())
			{

				inputData.listInfoObj = new ListInfo(null, new JSONObject(listInfo));

				if(inputData.getInputJSON() == null || inputData.getInputJSON().getJSONObject("list_info").isNull("row_count"))
				{
					inputData.listInfoObj.setRowCount(100);
				}
				AllowedValues allowedValues = fillAllowedValueForField(inputData, id, entity, field,er,thisEntityJSON);
				er.addAllowedValues(field.getName(), allowedValues,field.getGroup());
				er.addListInfoForAllowedValues(field.getName(), inputData.getListInfo());
			}
		}

		//Fill Default Values
		JSONObject obj = fillDefaultValues(fields);

		if(obj.length() != 0) // avoid to add default value object if there is no default values
		{
			er.addAllowedValues("default_values", obj);
		}
	}
	/**
	 * Only reference fields that fill allowed values and have a default take part. Their
	 * placeholder default is resolved as for an add, and UDF holders add their dynamic fields'
	 * defaults.
	 */
	protected JSONObject fillDefaultValues(List<Field> fields) throws Exception 
	{
		JSONObject obj = new JSONObject();
		for (Field field : fields)
		{
			if(field.isUDFFieldHolder())
			{
				 obj = fillUDFDefaultValues(field,obj);
			}else if(field.hasDefaultValue() && (field.getRefEntity() != null && field.canFillAllowedValues())){
				String placeHolderString = field.getDefaultValue();

				obj.put(field.getName(), ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue(placeHolderString, field, EntityOperation.ADD));
			}
		}
		return obj;
	}
	/**
	 * Each dynamic field with a default appears as {"name": default} under the field's name.
	 */
	protected JSONObject fillUDFDefaultValues(Field udfHolder,JSONObject obj) throws Exception
	{
		Map<String,Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder);
		for (Map.Entry<String,Field> udfEntry : udfFields.entrySet())
		{
			JSONObject udfObj = new JSONObject();
			Field udfField = udfEntry.getValue();
			String name = udfField.getName();
			String defaultValue = udfField.getDefaultValue();
			if (defaultValue != null)
			{
				udfObj.put("name", udfField.getDefaultValue());
				obj.put(name, udfObj);
			}
		}
		return obj;

	}
	protected List<Field> getFieldListToGenerateAllowedValues(EntityBeanObject entityJSON,Long entityID)
	{
		return EntityFields.getFieldsToFillAllowedValues(entity);
	}
	/**
	 * Asks the referred entity's handler for the values. For a single-valued field, the id already
	 * set on this record is passed as the current value. optLong gives 0 when the object has no
	 * "id". Collections, and calls without a bean, pass null.
	 */
	protected AllowedValues fillAllowedValueForField(InputData inputData,Long id,Entity entity,Field field,EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws SDPAPIException 
	{

		EntityHandler handler = (EntityHandler) field.getRefEntity().getHandlerInstance();
		AllowedValues allowedValues = null;
		if(thisEntityJSON != null)
		{
			Object refEntityJSON = thisEntityJSON.opt(field);
			Long refEntityId = null;
			if(refEntityJSON != null && refEntityJSON != JSONObject.NULL && !field.isCollection())
			{
				refEntityId = ((JSONObject)refEntityJSON).optLong("id");
			}
			allowedValues = handler.getAllowedValues(entity,field,id, null, refEntityId, inputData.listInfoObj);
		}
		else
		{
			allowedValues = handler.getAllowedValues(entity,field,id, null, null, inputData.listInfoObj);
		}
		return allowedValues;
	}


	/**
	 * With an id, a temporary bean for that id stands in for the record; without one, no current
	 * values are used.
	 */
	protected APIResult fillAllowedValuesForFields(InputData inputData,EntityOrRelationshipResponse er ) throws Exception
	{
		Long id = inputData.getEntityId();
		EntityBeanObject eob = null;
		if(id != null) {
			eob = EntityBeanUtil.getTempObject(entity, id);
		}
		fillAllowedValues(inputData,er,eob);
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}

	
	/**
	 * Uses the request's list info, or an empty one, so only the requested fields' tables are
	 * joined when dynamic joins are allowed.
	 */
	@Override
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception 
	{
		ListInfo listInfo = null;
		if(apiRequest != null && apiRequest.inputData != null) {
			listInfo = apiRequest.inputData.getListInfo();
		}
		if(listInfo == null) {
			listInfo = new ListInfo();
		}
		if(APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
			return getSelectQueryWithRequiredFields(this.getRequiredFieldsForSelectQuery(listInfo));
		}else {
			return getSelectQueryWithoutSelectColumns();
		}
	}


	/**
	 * Resolves a reference value to a permitted id. A null object means the field is cleared
	 * (null); an empty object fails with 4001. An id equal to the stored value is returned without
	 * a query, so existing values stay valid even if no longer allowed. Otherwise the
	 * allowed-values query, with the identifier column at position 0, must return a row, and the
	 * first row's id is used.
	 */
	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		

		if (thisEntityJSON == null) {
			return null;
		} else if (thisEntityJSON.length() == 0) {
			throw new SDPAPIException(4001, referringField.getName());
		} else {
			Field identifierField = EntityFields.getIdentifierField(entity);
			Long entityId = thisEntityJSON.optLong(identifierField.getName());
			// Compared as strings: input {"id": 42} with a stored 42 returns 42 at once. A missing
			// "id" gives 0 from optLong, which only matches a stored 0.
			if (String.valueOf(entityId).equals(String.valueOf(currentValueInDB))) {
				return currentValueInDB;
			} else {
				try {
					SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB,APIContext.getAPIRequest());
					Field field = EntityFields.getIdentifierField(entity);
					query.addSelectColumn(Column.getColumn(field.getTableName(),field.getColumnName(),field.getName()),0);
					addMissingJoins(query);
					List<Object[]> list = DButilities.getInstance().executeAndGetValueFromDB(query, false);
					if (list.isEmpty()) {
						LOGGER.log(Level.INFO, "Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2},currentvalueindb:{3}", new Object[]{referringEntity, referringField, referringEntityId, currentValueInDB});
						throw new SDPAPIException(4001, referringField.getName());
					}
					Object[] row = list.get(0);
					return (Long) row[0];
				} catch (SDPAPIException apiex) {
						throw apiex;
					} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Error in checkAllowedValueAndGetID", e);
					throw new SDPAPIException(4004);
				}
			}
		}
	}
	
	/**
	 * Ids already stored are kept without a query, and the rest go through the allowed-values
	 * query. Input [5, 7, 9] with stored [5, 6] keeps 5 and queries [7, 9]; the query must return
	 * both, giving three results, or the call fails with 4001. Kept beans come first, so the
	 * output order can differ from the input. Other errors become 4004.
	 */
	@Override
	public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId,  JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception {
		JSONArray jsonArray = new JSONArray();
		try{
			Field identifierField = EntityFields.getIdentifierField(entity);
			JSONArray clonedArray = new JSONArray();
			if(thisEntityJSONArray != null && thisEntityJSONArray.length() > 0 && currentValuesInDB != null && !currentValuesInDB.isEmpty()) {
				int len = thisEntityJSONArray.length();
				for (int i = 0; i < len; i++) {
					EntityBeanObject thisBean = (EntityBeanObject)thisEntityJSONArray.getJSONObject(i);
					Long thisId = thisBean.getId();
					if(currentValuesInDB.contains(thisId)) {
						jsonArray.put(thisBean);
					}else {
						clonedArray.put(thisBean);
					}
				}
			}else {
				clonedArray = thisEntityJSONArray;
			}
			if(thisEntityJSONArray != null && jsonArray.length() != thisEntityJSONArray.length()) {
				
				SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, clonedArray, currentValuesInDB,APIContext.getAPIRequest());
				query.addSelectColumn(Column.getColumn(identifierField.getTableName(),identifierField.getColumnName()));
				DataObject dataObject = DataAccessUtil.getInstance().get(query);
				Iterator iterator = dataObject.getRows(identifierField.getTableName());
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					jsonArray.put(EntityBeanUtil.getTempObject(entity,(Long)row.get(identifierField.getColumnName())));
				}
				if(jsonArray.length() != thisEntityJSONArray.length()) {
					throw new SDPAPIException(4001,referringField.getName());
				}
				return jsonArray;
			}else {
				return jsonArray;
			}
		} catch (SDPAPIException sdpAPIException) {
			throw sdpAPIException;
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE,"Unexpected error occurred in checkAllowedValueAndGetIDs",exception);
			throw new SDPAPIException(4004);
		}
      
	}

	/**
	 * Stores each HTML field that has a DFS module and was sent in the input to a file. The record
	 * id comes from the first row of the identifier table in the written DataObject.
	 */
	protected void handleHTMLContent(EntityBeanObject entityJSON,DataObject dobj,APIRequest apiRequest) throws Exception {

		List<Field> fields = EntityFields.getHtmlFields(entity);
		Field identifierField = EntityFields.getIdentifierField(entity);
		String identifierTable = identifierField.getTableName();
		for (Field field : fields) {
			if(field.getDfsModuleName() != null && entityJSON != null && entityJSON.has(field)){
				Row r = dobj.getFirstRow(identifierTable);
				Long id = (Long) r.get(identifierField.getColumnName());
				ApiInterfaceUtil.getApiInterfaceImpl().storeHTMLContentInFile(entity, id, field, entityJSON);
			}
		}
	}
		
	
	protected String getAttachmentModule() {
	
		return entity.getAttachmentModuleName();
	}
	
	protected String getHistoryDescription(String operation, EntityBeanObject entityJson)
	{
		return null;
	}
	
	@Override
	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception
	{
		// Mapping rows to a parent are added only for adds; other operations leave the mapping
		// table alone.
		if(ep.equals(EntityOperation.ADD)) {
			JSONDOConverter.addMappingRowInMappingTable(navigationInfo, entity, entityDO, idValue);
		}
	}
	
	/**
	 * Finds the first record matching a rule within the entity's scoping rules and scope, and
	 * returns its full bean via get, or null when none match. Only the identifier is selected,
	 * with a small range, since only the first row is read.
	 */
	public EntityBeanObject searchAndGet(Rule rule) throws Exception {
		SelectQuery query = getSelectQueryWithoutSelectColumns();
		applyScopingRulesForSelectQuery(query,null);
		Field idField = EntityFields.getIdentifierField(entity);
		query.addSelectColumn(Column.getColumn(idField.getTableName(),idField.getColumnName(),idField.getName()));
		applyEntityScope(query);
		Criteria origCriteria = query.getCriteria();
		Criteria searchCriteria = null;
		if(rule != null) {
			searchCriteria = getCriteria(rule, query);
		}
		if(origCriteria == null) {
			origCriteria = searchCriteria;
		}else if(searchCriteria != null) {
			origCriteria = origCriteria.and(searchCriteria);
		}
		if(origCriteria != null) {
			query.setCriteria(origCriteria);
		}
		query.setRange(new Range(1,2));
		DataObject dob = DataAccessUtil.getInstance().get(query);
		if(dob.containsTable(idField.getTableName())){
			Long id = (Long)dob.getFirstValue(idField.getTableName(),idField.getColumnName());
			return get(id);
		}

		return null;
		
	}
	
	/**
	 * The history of an edit of a child record (childEntity) under this entity's record (id), written as an edit of
	 * the record itself is: a history row (operation, user, description, additional info; its FK columns from
	 * fillFKMappingsForChildHistory) and a diff row for each changed value. An edit that changed nothing writes none.
	 */
	protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String,Long> entityIDMap, JSONObject additionalInfo) throws Exception{
		String historyTable = entity.getHistoryTable();
		// Nothing is written when the entity keeps no history or sub-entity history, has no
		// history table, or the edit changed nothing.
		if(!entity.isHistoryNeeded() || !entity.isSubEntityHistoryNeeded() || historyTable == null || differingValues == null || differingValues.isEmpty()) {
			return;
		}
		if(desc == null) {
			// Without a description, the child's name (from its DataObject) describes the row.
			desc = getNameFieldValueForEntity(childEntity, newdo, differingValues);
		}
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row r = new Row(historyTable);
		fillHistoryRow(r, operationName, APIContext.getLoggedInUserId(), desc, newdo, null, entityIDMap, additionalInfo);
		setHistoryFKColumns(r, id, operationName, childEntity, entityIDMap);
		dobj.addRow(r);
		String hisdiff = entity.getHistoryDiffTable();
		if(hisdiff != null) {
			for(FieldDiff fieldDiff : differingValues) {
				Row diffRow = new Row(hisdiff);
				diffRow.set("COLUMNNAME", fieldDiff.getFieldOrColName());
				diffRow.set("PREV_VALUE", fieldDiff.getOldValue());
				diffRow.set("CURRENT_VALUE", fieldDiff.getNewValue());
				// Each diff row takes the HISTORYID value the history row holds, and all rows go
				// out in one add, so they stay linked.
				diffRow.set("HISTORYID", r.get("HISTORYID"));
				dobj.addRow(diffRow);
			}
		}
		DataAccessUtil.getInstance().add(dobj);
	}

	/**
	 * The history FK column of a child's history row holds this entity's record (id), and then the columns that
	 * fillFKMappingsForChildHistory names.
	 */
	private void setHistoryFKColumns(Row r, Long id, String operation, Entity childEntity, Map<String,Long> entityIDMap) {
		r.set(entity.getHistoryFKCol(), id);
		JSONObject fkMappings = fillFKMappingsForChildHistory(operation, childEntity.getName(), entityIDMap);
		if(fkMappings != null) {
			Iterator keys = fkMappings.keys();
			while(keys.hasNext()) {
				String column = keys.next().toString();
				r.set(column, fkMappings.get(column));
			}
		}
	}

	/**
	 * The history columns (column to value) that a child's history row under this entity takes beside its FK column,
	 * from the ids of the request's entities (entityIDMap); none by default. A handler whose child history belongs to
	 * an ancestor's record names that record's column here.
	 */
	protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String,Long> entityIDMap) {
		return null;
	}

	/**
	 * The name a record shows in history when no description is given: the value of its entity's name field in the
	 * record's DataObject, or null. entityObj is null for its own records (the handlers' overrides read a non-null one
	 * as a child), or a child entity whose record is added, edited or deleted under this one.
	 */
	protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		return getPrimaryFieldValue(entityObj == null ? entity : entityObj, dataObject, historyDiffValues);
	}

	/** The same hook under the name that some handlers override (the survey's, the module relationships'). */
	protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		// An entity without a "name" field, a dummy one, or a DataObject without its table gives
		// null, and the history row then has no name description.
		Field field = entityObj == null ? null : getNameField(entityObj);
		if(field == null || field.isDummyColumn() || dataObject == null || !dataObject.containsTable(field.getTableName())) {
			return null;
		}
		Object value = dataObject.getFirstValue(field.getTableName(), field.getColumnName());
		return value == null ? null : value.toString();
	}

	protected Field getNameField(Entity entityObj) {
		return EntityFields.getFieldByName(entityObj, "name");
	}
	
	/**
	 * The diff rows of a child's add or delete in this entity's history: one a field of the child's partial object,
	 * under the field's DB column unless the child entity records field names. A handler overrides it to record
	 * other values of the child.
	 */
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws Exception {
		List<FieldDiff> diffs = new ArrayList<FieldDiff>();
		Iterator iter = partialObj.keys();
		while(iter.hasNext()) {
			String key = iter.next().toString();
			// For a child entity that keeps field names, the key is used as is; otherwise it
			// becomes the field's column, so "subject" might be stored as its DB column name.
			String column = childEntity.isFieldNameInHistoryDiff() ? key : EntityFields.getFieldByName(childEntity, key).getColumnName();
			diffs.add(new FieldDiff(column, null, partialObj.get(key)));
		}
		return diffs;
	}

	/**
	 * Writes one history row on this record for a child's add or delete, plus diff rows from the
	 * child's partial object. An operation containing "add" (for example "task_add") fills
	 * CURRENT_VALUE, and any other fills PREV_VALUE. Without a diff table, the child object's JSON
	 * text becomes the description instead.
	 */
	protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj,DataObject childDO,Map<String,Long> entityIDMap) throws Exception{
		if(entity.isHistoryNeeded() && entity.isSubEntityHistoryNeeded()) {
			DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
			Long userId = APIContext.getLoggedInUserId();
			String historyTable = entity.getHistoryTable();
			String hisdiff = entity.getHistoryDiffTable();
			if(historyTable == null) {
				return;
			}
			if(desc == null) {
				desc = getNameFieldValueForEntity(childEntity, childDO, null);
			}
			if(dobj != null) {
				Row r = new Row(historyTable);
				fillHistoryRow(r, operation, userId, hisdiff == null && childObj != null ? childObj.toString() : desc, childDO, childObj,entityIDMap,null);
				setHistoryFKColumns(r, id, operation, childEntity, entityIDMap);
				dobj.addRow(r);
				if(hisdiff != null && childObj != null) {
					for(FieldDiff diff : getHistoryDiffValuesForChildOperation(childEntity, childObj, childDO))
					{
						Row diffRow = new Row(hisdiff);
						diffRow.set("COLUMNNAME",diff.getFieldOrColName());
						Object newVal = diff.getNewValue();
						if(operation.contains("add")) {
							diffRow.set("CURRENT_VALUE",newVal);
						}else {
							diffRow.set("PREV_VALUE",newVal);
						}
						diffRow.set("HISTORYID",r.get("HISTORYID"));
						dobj.addRow(diffRow);
					}
				}
				DataAccessUtil.getInstance().add(dobj);
			}
		}
	}




    /**
     * Propagates a child operation to the parent's history, either as a history
     * entity of the parent or through the parent handler's child history methods.
     *
     * @param historyDiffValues - changed fields in the given child object
     * @param partialObj - additional fields identifying the child entity, shown in the parent
     */
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        if (info != null && info.getParentEntity() != null) {
            if (info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded()) {
                Entity parentEntity = info.getParentEntity();
                Field parentHistoryField = EntityFields.getFieldByName(parentEntity, parentEntity.getHistoryField());
                // Without a history field, the parent's handler writes history rows itself. The id
                // map is copied before this entity's id is added, so the caller's map is
                // unchanged.
                if (parentHistoryField != null) {
                    // The operation is prefixed with the child entity name, so a child entity
                    // "task" doing "add" is logged on the parent as "task_add"
                    // (getOperationNameForHistory).
                    EntityBeanObject histBean = getHistoryBean(parentHistoryField, getOperationNameForHistory(entity, operation, entityIDMap), APIContext.getLoggedInUserId(), desc, null, null, childDO, partialObj, entityIDMap, historyDiffValues);
                    InputData inputData = new InputData(histBean, parentHistoryField.getRefEntity(), null);
                    NavigationInfo navInfo = new NavigationInfo(parentEntity, info.getParentId(), parentHistoryField, null);
                    handleHistoryRequest(inputData, navInfo, operation);
                } else {
                    if (!entityIDMap.containsKey(entity.getName())) {
                        Map tmp = new LinkedHashMap();
                        tmp.putAll(entityIDMap);
                        entityIDMap = tmp;
                        entityIDMap.put(entity.getName(), (Long) id);
                    }
                    APIHandler handler = info.getParentEntity().getHandlerInstance();
                    // "add" and "delete" go through the child-operation path with the partial
                    // object; any other name, for example "edit" or a convenience operation, goes
                    // through the child-update path with the diffs and additional info.
                    if (operation.equals("add") || operation.equals("delete")) {
                        if (handler instanceof PreDefaultEntityHandler) {
                            ((PreDefaultEntityHandler) handler).addHistoryForChildOperation(info.getParentId(), entity, getOperationNameForHistory(entity, operation, entityIDMap), desc, partialObj, childDO, entityIDMap);
                        }
                    } else {
                        if (handler instanceof PreDefaultEntityHandler) {
                            ((PreDefaultEntityHandler) handler).addHistoryForChildUpdate(info.getParentId(), entity, getOperationNameForHistory(entity, operation, entityIDMap), desc, historyDiffValues, childDO, entityIDMap, getAdditionalInfoForHistory((Long) id));
                        }
                    }
                }
            }
        }
    }

    /**
     * A delete's history is added at once by its own ADD request that opens no new transaction,
     * since it runs inside delete's own transaction. Any other operation is queued as an ADD
     * sub-request on the current request, which add and edit then run in their sub-request loop.
     */
    public APIRequest handleHistoryRequest(InputData inputData, NavigationInfo navInfo, String operation) throws Exception {
        APIRequest request;
        if (operation.equals("delete")) {
            request = APIRequest.getInstance(inputData, navInfo, true, EntityOperation.ADD);
            request.beginNewTxn = false;
            APIHandler handler = request.entity.getHandlerInstance();
            handler.handleAPICall(request);
        } else {
            request = APIContext.getAPIRequest().addSubRequest(null, inputData, true);
            request.operation = EntityOperation.ADD;
            request.navigationInfo = navInfo;
        }
        return request;
    }

    /**
     * Map keyed by field name. Encrypted values are compared decrypted but stored in the diff as
     * read; collections are compared as value sets, and only when collection diffs are enabled.
     */
    @Deprecated
    protected Map<String, FieldDiff> getFieldDiff(DataObject olddo, DataObject newdo) throws Exception {
        Map<String, FieldDiff> diffValues = new HashMap<>();
        if (newdo != null && olddo != null) {
            List<Field> list = EntityFields.getFields(entity);
            for (Field field : list) {
                String fieldName = field.getName();
                if ((field.isCollection() == false) && (field.isDummyColumn() == false)) {
                    Object oldVal = null;
                    if (olddo.containsTable(field.getTableName())) {
                        oldVal = (Object) olddo.getFirstValue(field.getTableName(), field.getColumnName());
                    }
                    Object newVal = null;
                    if (newdo.containsTable(field.getTableName())) {
                        newVal = newdo.getFirstValue(field.getTableName(), field.getColumnName());
                    }
                    Object oldValToCheck = oldVal, newValToCheck = newVal;
                    if (field.isEncrypted()) {
                        if (oldValToCheck != null) {
                            oldValToCheck = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(oldValToCheck.toString(), field);  // NO I18N  
                        }
                        if (newValToCheck != null) {
                            newValToCheck = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(newValToCheck.toString(), field);  // NO I18N  
                        }
                    }
                    if (APIFrameworkUtil.valueDiffers(oldValToCheck, newValToCheck, field)) {
                        diffValues.put(fieldName, new FieldDiff(fieldName, oldVal, newVal));
                    }
                } else if (field.isCollection() && field.isCollectionDiffEnabled()) {
                    String tableName = field.getTableName();
                    String columnName = field.getColumnName();
                    ArrayList oldList = new ArrayList();
                    ArrayList newList = new ArrayList();
                    Iterator oldIter = olddo.getRows(tableName);
                    while (oldIter.hasNext()) {
                        Row row = (Row) oldIter.next();
                        oldList.add(row.get(columnName));
                    }
                    Iterator newIter = newdo.getRows(tableName);
                    while (newIter.hasNext()) {
                        Row row = (Row) newIter.next();
                        newList.add(row.get(columnName));
                    }
                    if (isCollectionValueDiffers(oldList, newList)) {
                        diffValues.put(fieldName, new FieldDiff(fieldName, oldList, newList));
                    }
                } else {
                    LOGGER.log(Level.INFO, "Not calculating diff for {0}", field.getName());
                }
            }
        }
        return diffValues;
    }

    /**
     * Lists changed values between two DataObjects. Plain non-HTML fields compare the first row's
     * column. UDF holders compare each dynamic field, decrypting encrypted ones or using the
     * multi-select display form. Collections that are not standalone CRUD give one diff per
     * removed or added value: old [1, 2] and new [2, 3] give (1, null) and (null, 3).
     */
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> historyDiffValues = new ArrayList<>();
        if (newdo != null && olddo != null) {
            List<Field> list = EntityFields.getFields(entity);
            for (Field field : list) {
                if ((field.isCollection() == false) && (field.isDummyColumn() == false) && (field.isHtml() == false)) {
                    Object oldVal = null;
                    if (olddo.containsTable(field.getTableName())) {
                        oldVal = (Object) olddo.getFirstValue(field.getTableName(), field.getColumnName());
                    }
                    Object newVal = null;
                    if (newdo.containsTable(field.getTableName())) {
                        newVal = newdo.getFirstValue(field.getTableName(), field.getColumnName());
                    }
                    String fieldOrColName = null;
                    if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
                        fieldOrColName = getColumnNameForHistoryDiff(field);
                        historyDiffValues.add(new FieldDiff(fieldOrColName, oldVal, newVal));
                    }
                } else if (field.isUDFFieldHolder()) {
                    Map<String, Field> fields = UDFValueHandler.getDynamicFields(field);
                    for (Map.Entry<String, Field> fieldEntry : fields.entrySet()) {
                        Field udfField = fieldEntry.getValue();
                        Object oldVal = null;
                        if (olddo.containsTable(udfField.getTableName())) {
                            oldVal = (Object) olddo.getFirstValue(udfField.getTableName(), udfField.getColumnName());
                        }
                        Object newVal = null;
                        if (newdo.containsTable(udfField.getTableName())) {
                            newVal = newdo.getFirstValue(udfField.getTableName(), udfField.getColumnName());
                        }
                        String fieldOrColName = null;
                        Object oldValToCheck = oldVal, newValToCheck = newVal;
                        if (udfField.isEncrypted()) {
                            if (oldValToCheck != null) {
                                if (FieldType.MULTI_SELECT == udfField.getFieldType()) {
                                    oldValToCheck = FieldType.MULTI_SELECT.getValueToDisplay(oldValToCheck, udfField);
                                } else {
                                    oldValToCheck = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(oldValToCheck.toString(), udfField);  // NO I18N  
                                }
                            }
                            if (newValToCheck != null) {
                                if (FieldType.MULTI_SELECT == udfField.getFieldType()) {
                                    newValToCheck = FieldType.MULTI_SELECT.getValueToDisplay(newValToCheck, udfField);
                                } else {
                                    newValToCheck = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(newValToCheck.toString(), udfField);  // NO I18N  
                                }
                            }
                        } else if (oldValToCheck == null && newValToCheck != null && FieldType.BOOLEAN == udfField.getFieldType()) {
                            oldValToCheck = Boolean.FALSE;
                        }
                        if (APIFrameworkUtil.valueDiffers(oldValToCheck, newValToCheck, field)) {
                            fieldOrColName = ((DynamicField) udfField).getName();
                            historyDiffValues.add(new FieldDiff(fieldOrColName, field.getName(), oldVal, newVal));
                        }
                    }
                } else if (field.isCollection() && field.isStandaloneCRUD() == false && field.getTableName() != null && field.getColumnName() != null) {
                    String tableName = field.getTableName();
                    String columnName = field.getColumnName();
                    ArrayList oldList = new ArrayList();
                    ArrayList newList = new ArrayList();
                    Iterator oldIter = olddo.getRows(tableName);
                    while (oldIter.hasNext()) {
                        Row row = (Row) oldIter.next();
                        oldList.add(row.get(columnName));
                    }
                    Iterator newIter = newdo.getRows(tableName);
                    while (newIter.hasNext()) {
                        Row row = (Row) newIter.next();
                        newList.add(row.get(columnName));
                    }
                    String fieldOrColName = getColumnNameForHistoryDiff(field);
                    for (Object temp : oldList) {
                        if (!newList.contains(temp)) {
                            historyDiffValues.add(new FieldDiff(fieldOrColName, temp, null));
                        }
                    }
                    for (Object temp : newList) {
                        if (!oldList.contains(temp)) {
                           historyDiffValues.add(new FieldDiff(fieldOrColName, null, temp));
                        }
                    }
                }
            }
        }
        return historyDiffValues;
    }

    /**
     * HTML fields are compared after extractTextFromHTML, so only a difference in the extracted
     * text adds a diff, and the diff holds the extracted text, not the markup.
     */
    protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject oldDo, EntityBeanObject newBean, DataObject newDo, List<FieldDiff> diffForHistory) throws Exception {
        if (oldBean != null && newBean != null) {
            List<Field> fields = EntityFields.getHtmlFields(entity);
            for (Field field : fields) {
                String oldVal = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(oldBean.optString(field));
                String newVal = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(newBean.optString(field));
                if (!oldVal.equals(newVal)) {
                    diffForHistory.add(new FieldDiff(field.getName(), oldVal, newVal));
                }
            }
        }
    }

    /**
     * The same comparison for handlers that hold only the beans.
     */
    protected void getDiffForHtmlField(EntityBeanObject oldBean, EntityBeanObject newBean, List<FieldDiff> diffForHistory) throws Exception {
        getDiffForHtmlField(oldBean, null, newBean, null, diffForHistory);
    }

    /**
     * Computes diffs when the entity or its parent keeps history. For an add whose diff rows are
     * kept, the old DataObject is empty, so every set value counts as changed. A navigation passed
     * in must have a parent entity. With a history field, the history bean is queued as an ADD
     * sub-request of the current request (none for deletes or unchanged edits); otherwise rows are
     * added by the row-based method. The diffs are returned for the parent's history.
     */
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        Field historyField = EntityFields.getFieldByName(entity, entity.getHistoryField());
        EntityBeanObject partialObj = getPartialFieldsForParentHistory(newdo);
        Long userId = APIContext.getLoggedInUserId();
        List<FieldDiff> historyDiffValues = null;
        if (entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded())) {
            // An add has no old state; where its diff rows are kept, every value counts as changed.
            historyDiffValues = getDiff(olddo == null && isHistoryDiffRowNeededForAddDeleteOper() ? DataAccessUtil.getInstance().constructDataObject() : olddo, newdo);
            getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
        }
        if (desc == null && entity.isHistoryNeeded() && !operation.equals("delete")) {
            // Deletes get no name description, since their new DataObject may not hold the record.
            desc = getNameFieldValueForEntity(null, newdo, historyDiffValues);
        }
        Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);
        if (entity.isHistoryNeeded()) {
            if (historyField != null && newdo != null) {
                APIRequest apiRequest = APIContext.getAPIRequest();
                if (operation.equals("delete") || ((operation.equals("edit") && historyDiffValues != null) && historyDiffValues.isEmpty())) {
                    // No history for delete, nor for an edit without changes.
                } else {
                    EntityBeanObject historyBean = getHistoryBean(historyField, operation, userId, desc, olddo, newdo, null, partialObj, entityIDMap, historyDiffValues);
                    InputData inputData = new InputData(historyBean, historyField.getRefEntity(), (Long) null, true);
                    APIRequest subRequest = apiRequest.addSubRequest(historyField, inputData, true);
                    subRequest.operation = EntityOperation.ADD;
                }
            } else if (newdo != null) {
                LOGGER.log(Level.INFO, "Adding history as an entity fails. Using old method for history operation");
                return addHistoryForOperation(id, operation, desc, newdo, olddo, entityIDMap, historyDiffValues);
            } else {
                LOGGER.log(Level.INFO, "no new do may be delete. need to check.");
            }
        }
        return historyDiffValues;
    }

    /**
     * Adds the history row to newdo itself, so it is written in the same update as the record.
     */
    private List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, Map<String, Long> entityIDMap, List<FieldDiff> historyDiffValues) throws Exception {
        EntityBeanObject partialObj = getPartialFieldsForParentHistory(newdo);
        Long userId = APIContext.getLoggedInUserId();
        String historyTable = entity.getHistoryTable();
        String hisdiff = entity.getHistoryDiffTable();
        Row r = null;
        if (operation.equals("delete") || (operation.equals("edit") && historyDiffValues.isEmpty())) {
            // No history row for delete, nor for an edit without changes.
        } else {
            r = new Row(historyTable);
            fillHistoryRow(r, operation, userId, desc, newdo, partialObj, entityIDMap, null);
            r.set(entity.getHistoryFKCol(), id);
            newdo.addRow(r);
        }
        // Diff rows are written only when a diff table is configured, a history row was added for
        // them and an old state exists (or the handler keeps the diff rows of an add).
        if (hisdiff != null && r != null && (olddo != null || isHistoryDiffRowNeededForAddDeleteOper())) {
            fillHistoryDiffRow(entity, historyDiffValues, hisdiff, newdo, olddo, r);
        }
        return historyDiffValues;
    }

    /**
     * The diff rows of a history row (historyRow, already in newDO): a row of the diff table for each changed value.
     */
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        // Add a diff row for each changed value.
        for(FieldDiff fieldDiff : historyDiffValues){
            String fieldOrColName = fieldDiff.getFieldOrColName();
            Object oldVal = fieldDiff.getOldValue();
            Object newVal = fieldDiff.getNewValue();
            Row diffRow = new Row(hisDiff);
            diffRow.set("COLUMNNAME", fieldOrColName);
            // The field is looked up by name or column as the entity records it. Values are
            // written in their history text form, and values of unknown fields as they are.
            Field diffField = getFieldForHistoryCol(entityObj, fieldOrColName);
            diffRow.set("PREV_VALUE", getFieldValueForHistory(entityObj, diffField, oldVal));
            diffRow.set("CURRENT_VALUE", getFieldValueForHistory(entityObj, diffField, newVal));
            diffRow.set("HISTORYID", historyRow.get("HISTORYID"));  // NO I18N  
            if (diffField != null) {
                List<String> columns = diffRow.getColumns();
                // The ISENCRYPTED flag is set only when the diff table has that column.
                if (columns.contains("ISENCRYPTED")) {
                    diffRow.set("ISENCRYPTED", diffField.isEncrypted());
                }
            }
            newDO.addRow(diffRow);
        }
    }

    protected EntityBeanObject getDiffBean(Field diffField, String fieldOrColName, String udfHolder, Object oldVal, Object newVal, boolean isEncrypted) throws Exception {
        EntityBeanObject historyDiffBean = EntityBeanObject.getNewBeanObject(diffField.getRefEntity());
        historyDiffBean.trackUserGivenJSONKeys(true);
        historyDiffBean.put("field", fieldOrColName);
        historyDiffBean.put("previous_value", oldVal);
        historyDiffBean.put("current_value", newVal);
        historyDiffBean.put("is_encrypted", isEncrypted);
        historyDiffBean.trackUserGivenJSONKeys(false);
        return historyDiffBean;
    }

    /**
     * Builds the history entity's bean: owner {"id": userId} (userId must be non-null), operation
     * and description. When the entity has a diff field and a diff table, it also holds an array
     * of diff beans. UDF diffs are named "holder.field", and values are converted to their history
     * text form.
     */
    protected EntityBeanObject getHistoryBean(Field historyField, String operation, Long userId, String desc, DataObject oldDo, DataObject newDo, DataObject childDo, EntityBeanObject partialObj, Map<String, Long> entityIDMap, List<FieldDiff> historyDiffValues) throws Exception {
        EntityBeanObject historyBean = EntityBeanObject.getNewBeanObject(historyField.getRefEntity());
        historyBean.trackUserGivenJSONKeys(true);
        JSONObject userObj = new JSONObject();
        userObj.put("id", userId.toString());
        historyBean.put("by", userObj);
        historyBean.put("operation", operation);
        historyBean.put("description", desc);
        historyBean.trackUserGivenJSONKeys(false);
        Field diffField = EntityFields.getFieldByName(historyField.getRefEntity(), entity.getHistoryDiffField());
        if (historyDiffValues != null && diffField != null && entity.getHistoryDiffTable() != null) {
            JSONArray diffArray = new JSONArray();
            for (FieldDiff fieldDiff : historyDiffValues) {
                String fieldOrColName = fieldDiff.getFieldOrColName();
                String udfHolder = fieldDiff.getUDFHolder();
                if (udfHolder != null) {
                    fieldOrColName = udfHolder + "." + fieldOrColName;
                }
                Object oldVal = fieldDiff.getOldValue();
                Object newVal = fieldDiff.getNewValue();
                Field dField = getFieldForHistoryCol(entity, fieldOrColName);
                EntityBeanObject diffBean = getDiffBean(diffField, fieldOrColName, udfHolder, getFieldValueForHistory(entity, dField, oldVal), getFieldValueForHistory(entity, dField, newVal), dField != null && (dField.isEncrypted()));  // NO I18N  
                diffArray.put(diffBean);
            }
            historyBean.put(entity.getHistoryDiffField(), diffArray);
        }
        return historyBean;
    }

    /**
     * Finds the Field for a name stored in history, by name or by column as the entity records it,
     * falling back to a dynamic field. Any exception is logged and gives null.
     */
    private Field getFieldForHistoryCol(Entity entity, String fieldName) {
        try {
            Field diffField = null;
            if (entity.isFieldNameInHistoryDiff()) {
                diffField = EntityFields.getFieldByName(entity, fieldName);
            } else {
                diffField = EntityFields.getFieldByColumnName(entity, fieldName);
            }
            if (diffField == null) {
                diffField = APIFrameworkUtil.getDynamicField(fieldName, entity);
            }
            return diffField;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex, () -> String.format("Exception in getting history value for field: %s", fieldName));  // NO I18N  
            return null;
        }
    }

    /** What a history row shows for a value of a field that refers to another entity (the referred record's id). */
    protected Object getNameForReferEntity(Object id, Field field) throws Exception {
        return field.getFieldType().getTextFormattedValueForHistoryOrMail(id, field);
    }

    /**
     * Without a field the value is kept as is. Referred ids go through getNameForReferEntity,
     * other values through the field type's history text form, and on any exception the raw value
     * is returned.
     */
    private Object getFieldValueForHistory(Entity entity, Field field, Object value) {
        try {
            if (field == null) {
                return value;
            }
            if (field.getRefEntity() != null) {
                return getNameForReferEntity(value, field);
            }
            return field.getFieldType().getTextFormattedValueForHistoryOrMail(value, field);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex, () -> String.format("Exception in getting history value for field: %s", field));  // NO I18N  
            return value;
        }
    }

    protected JSONArray getJSONForHistoryDiff(String operationName, List<FieldDiff> differingFieldValues) throws Exception {
        JSONArray arr = new JSONArray();
        for (FieldDiff diff : differingFieldValues) {
            String fieldOrColName = diff.getFieldOrColName();
            Object oldVal = diff.getOldValue();
            Object newVal = diff.getNewValue();
            // getJSONForDiffRow takes the current value before the previous one, so the order here
            // is intended.
            JSONObject diffRow = getJSONForDiffRow(fieldOrColName, newVal, oldVal);
            if (diffRow != null) {
                arr.put(diffRow);
            }
        }
        return arr;
    }

    /**
     * Only partial fields whose table is in the DataObject are filled, each from the first row of
     * that table.
     */
    protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception {
        EntityBeanObject partialObject = EntityBeanObject.getNewBeanObject(entity);
        List<Field> partialFields = EntityFields.getPartialFields(entity);
        for (Field field : partialFields) {
            if (newdo.containsTable(field.getTableName())) {
                Object val = newdo.getFirstValue(field.getTableName(), field.getColumnName());
                partialObject.put(field, val);
            }
        }
        return partialObject;
    }

    /**
     * Sets the common columns of a history row. The DataObject, partial object and id map are not
     * read here; they are passed for subclasses that set more columns.
     */
    protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        r.set("OPERATION", operation);
        r.set("OPERATIONOWNERID", userId);
        r.set("DESCRIPTION", desc);
        r.set("OPERATIONTIME", getOperTimeForHistory());
        if (additionalInfo != null) {
            r.set("ADDITIONAL_INFO", additionalInfo.toString());
        }
    }

    protected Map<String, String> getHistoryColumns() {
        return historyColumns;
    }

    /**
     * Maps an API sort field such as "time" to its history column; unknown fields give null and
     * are not sorted on.
     */
    private String getHistoryColmnName(String field) {
        Map<String, String> historyCols = getHistoryColumns();
        if (historyCols != null) {
            return historyCols.get(field);
        }
        return null;
    }

    /**
     * For imports, takes the created date or time given in the input; otherwise the current time.
     */
    protected long getOperTimeForHistory() {
        // For imports, every top-level input key is checked, and each key's "created_date" or
        // "created_time" value overwrites the time, so the last key examined wins. An input
        // {"request": {"created_time": {"value": 1000}}} gives 1000. A non-object value throws and
        // falls back to the current time.
        try {
            APIRequest apiReq = APIContext.getAPIRequest();
            boolean isImport = apiReq.requestPolicy.isImport;
            Long time = null;
            if (isImport) {
                JSONObject inputJSON = apiReq.inputData.getInputJSON();
                if (inputJSON != null) {
                    Iterator it = inputJSON.keys();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        JSONObject entityJSON = inputJSON.getJSONObject(key);
                        if (entityJSON != null) {
                            time = entityJSON.has("created_date") ? Long.valueOf(entityJSON.getJSONObject("created_date").optLong("value")) : null;
                            if (time == null) {
                                time = entityJSON.has("created_time") ? Long.valueOf(entityJSON.getJSONObject("created_time").optLong("value")) : null;
                            }
                        }
                    }
                }
            }
            if (time == null) {
                time = System.currentTimeMillis();
            }
            return time;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "error while get operation time for history", e);
            return System.currentTimeMillis();
        }
    }




    /**
     * Builds {field, previous_value, current_value} for one diff. The field is resolved by name or
     * column as the entity records it, then as a dynamic field. Known fields show their
     * transformed values (a failed transform keeps the raw value), and missing values become JSON
     * NULL.
     */
    protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {
        EntityTransformer transformer = entity.getTransformer();
        String fieldName = null;
        Field diffField;

        if (entity.isFieldNameInHistoryDiff()) {
            diffField = EntityFields.getFieldByName(entity, fieldOrColName);
        } else {
            diffField = EntityFields.getFieldByColumnName(entity, fieldOrColName);
        }
        if (diffField == null) {
            diffField = APIFrameworkUtil.getDynamicField(fieldOrColName, entity);
        }
        JSONObject diffObj = new JSONObject();
        if (diffField != null) {
            fieldName = diffField.getName();
            if (prevVal != null) {
                Object temp = null;
                try {
                    temp = transformer.getTransformedValue(diffField, prevVal, null);
                } catch (Exception e) {
                } finally {
                    if (temp != null) {
                        prevVal = temp;
                    }
                }
            }
            if (curVal != null) {
                Object temp = null;
                try {
                    temp = transformer.getTransformedValue(diffField, curVal, null);
                } catch (Exception e) {
                } finally {
                    if (temp != null) {
                        curVal = temp;
                    }
                }
            }
            diffObj.put("field", fieldName);
        } else {
            diffObj.put("field", fieldOrColName);
        }

        if (prevVal != null) {
            diffObj.put("previous_value", prevVal);
        } else {
            diffObj.put("previous_value", JSONObject.NULL);
        }
        if (curVal != null) {
            diffObj.put("current_value", curVal);
        } else {
            diffObj.put("current_value", JSONObject.NULL);
        }
        return diffObj;

    }

    protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal, Row row) throws Exception {
        return getJSONForDiffRow(fieldOrColName, curVal, prevVal);
    }

    protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        return transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    /**
     * Encrypted values are decrypted for display. On failure the error is logged and the stored
     * values are shown as they are.
     */
    protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) {
        JSONObject obj = new JSONObject();
        obj.put("COLUMNNAME", fieldOrColumnName);

        try {
            if (isEncrypted) {
                if (previousValue != null) {
                    previousValue = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(previousValue.toString());
                }
                if (currentValue != null) {
                    currentValue = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(currentValue.toString());
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Decrypting failed in history", ex);
        }

        obj.put("PREV_VALUE", previousValue);
        obj.put("CURRENT_VALUE", currentValue);
        return obj;
    }

    protected String transformOperationName(String operationName, DataObject historyDiffDO) {
        return operationName;
    }

    protected String transformHistoryValue(String hisField, Object val) {

        return String.valueOf(val);
    }

    /**
     * Converts history rows into JSON. Each row takes every mapped column: "by" as a user object
     * cached per user id, "_entity" fields as the referred record's partial data, and "time" as a
     * date object. When listing across records, each row also gets the record's partial data,
     * cached per record id. ADDITIONAL_INFO keys are merged in, and a missing or unparsable value
     * is ignored. The entity's own operations get diff rows here, while "_add", "_edit" and
     * "_delete" operations hand their diffs to the child entity's handler.
     */
    protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
        Iterator<Row> iter = dob.getRows(historyTable);
        JSONArray list = new JSONArray();
        Map<String, JSONObject> partialDataHolder = new HashMap();
        String historyFKColumnName = getHistoryFKColumnName();

        while (iter.hasNext()) {
            Row r = iter.next();
            JSONObject row = new JSONObject();
            String operationName = null;
            Map<String, String> historyCols = getHistoryColumns();
            Iterator<String> hisIter = historyCols.keySet().iterator();
            while (hisIter.hasNext()) {
                String hisField = hisIter.next();
                String colName = historyCols.get(hisField);
                Object val = r.get(colName);

                if (hisField.equals("by")) {
                    if (historyCols.get("by").equals(colName)) {
                        // The owner column must hold a value, since it is unboxed to a long.
                        long userId = (long) r.get(historyCols.get("by"));
                        if (partialDataHolder.get("user_partial_data" + userId) != null) {
                            val = partialDataHolder.get("user_partial_data" + userId);
                        } else {
                            val = getPartialObjForHistory(dob, historyTable, colName, r, null);

                            partialDataHolder.put("user_partial_data" + userId, (JSONObject) val);
                        }
                    } else {
                        val = getPartialObjForHistory(dob, historyTable, colName, r, null);
                    }
                } else if (hisField.contains("_entity")) {
                    Entity refEntity = APIFrameworkUtil.getRefEntityInHistory(hisField);
                    hisField = APIFrameworkUtil.getFieldNameForHistory(hisField);
                    val = getPartialObjForHistory(dob, historyTable, colName, r, refEntity);
                } else {
                    val = transformHistoryValue(hisField, val);
                }

                if (hisField.equals("operation")) {
                    operationName = (String) val;
                } else if (hisField.equals("time")) {
                    val = APIFrameworkUtil.getDateTimeObject(val);
                }
                if (val != null) {
                    row.put(hisField, val);
                }
            }
            if (partialFields != null) {
                Long id = (Long) r.get(historyFKColumnName);
                if (partialDataHolder.get(entity.getName() + "_" + id) != null) {
                    row.put(entity.getName(), partialDataHolder.get(entity.getName() + "_" + id));
                } else {
                    JSONObject tempObj = new JSONObject();
                    for (Field pField : partialFields) {
                        String pFieldTable = pField.getTableName();
                        String pFieldCol = pField.getColumnName();

                        Criteria partialDataCriteria = new Criteria(Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()), r.get(entity.getHistoryFKCol()), 0);
                        Row pRow = dob.getRow(pFieldTable, partialDataCriteria);

                        if (pRow != null) {
                            Object tempVal = pRow.get(pFieldCol);
                            tempObj.put(pField.getName(), APIFrameworkUtil.convertDataType(tempVal));
                        }
                    }
                    if (tempObj.length() > 0) {
                        row.put(entity.getName(), tempObj);
                        partialDataHolder.put(entity.getName() + "_" + id, tempObj);
                    }
                }
            }

            try {
                JSONObject additionalInfo = new JSONObject(r.get("ADDITIONAL_INFO").toString());
                Iterator keys = additionalInfo.keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    row.put(key, additionalInfo.get(key));
                }
            } catch (Exception e) {
            }
            // Each row's own diff rows (by HISTORYID) are passed so transformOperationName can
            // rename an operation from what changed.
            operationName = transformOperationName(operationName, (historyDiffDO != null && !historyDiffDO.isEmpty() ? historyDiffDO.getDataObject(hisdiff, new Criteria(Column.getColumn(hisdiff, "HISTORYID"), r.get("HISTORYID"), 0)) : null));
            row.put("operation", operationName);

            if (historyDiffDO != null && !historyDiffDO.isEmpty()) {
                Iterator<Row> diffiter = historyDiffDO.getRows(hisdiff, r);
                JSONArray diff = null;
                if (!operationName.contains("_add") && !operationName.contains("_edit") && !operationName.contains("_delete")) {
                    diff = new JSONArray();
                    while (diffiter.hasNext()) {

                        Row diffrow = diffiter.next();
                        String colName = (String) diffrow.get("COLUMNNAME");
                        Object prevVal = diffrow.get("PREV_VALUE");
                        Object curVal = diffrow.get("CURRENT_VALUE");
                        List<String> columns = diffrow.getColumns();
                        boolean isEncrypted = false;
                        if (columns.contains("ISENCRYPTED") && diffrow.get("ISENCRYPTED") != null) {
                            isEncrypted = (boolean) diffrow.get("ISENCRYPTED");
                        }
                        Object transformedObj = transformHistoryDiffRow(diffrow, operationName, colName, prevVal, curVal, isEncrypted);

                        if (transformedObj instanceof JSONObject) {
                            JSONObject dr = getJSONForDiffRow(((JSONObject) transformedObj).getString("COLUMNNAME"), ((JSONObject) transformedObj).opt("CURRENT_VALUE"), ((JSONObject) transformedObj).opt("PREV_VALUE"), diffrow);
                            if (dr != null) {
                                diff.put(dr);
                            }

                        } else if (transformedObj instanceof JSONArray) {
                            JSONArray tempArr = (JSONArray) transformedObj;
                            for (int i = 0; i < tempArr.length(); i++) {
                                JSONObject tempObj = tempArr.getJSONObject(i);
                                JSONObject dr = getJSONForDiffRow(tempObj.getString("COLUMNNAME"), tempObj.opt("CURRENT_VALUE"), tempObj.opt("PREV_VALUE"), diffrow);
                                if (dr != null) {
                                    diff.put(dr);
                                }
                            }
                        }
                    }
                } else {
                    List<FieldDiff> differingValues = new ArrayList();
                    while (diffiter.hasNext()) {
                        Row diffrow = diffiter.next();
                        String colName = (String) diffrow.get("COLUMNNAME");
                        Object prevVal = diffrow.get("PREV_VALUE");
                        Object curVal = diffrow.get("CURRENT_VALUE");
                        List<String> columns = diffrow.getColumns();
                        boolean isEncrypted = false;
                        if (columns.contains("ISENCRYPTED") && diffrow.get("ISENCRYPTED") != null) {
                            isEncrypted = (boolean) diffrow.get("ISENCRYPTED");
                        }
                        Object transformedObj = transformHistoryDiffRow(diffrow, operationName, colName, prevVal, curVal, isEncrypted);

                        if (transformedObj instanceof JSONObject) {
                            FieldDiff fDiff = new FieldDiff(((JSONObject) transformedObj).getString("COLUMNNAME"), ((JSONObject) transformedObj).opt("PREV_VALUE"), ((JSONObject) transformedObj).opt("CURRENT_VALUE"));
                            differingValues.add(fDiff);

                        } else if (transformedObj instanceof JSONArray) {
                            JSONArray tempArr = (JSONArray) transformedObj;
                            for (int i = 0; i < tempArr.length(); i++) {
                                JSONObject tempObj = tempArr.getJSONObject(i);
                                FieldDiff fDiff = new FieldDiff(tempObj.getString("COLUMNNAME"), tempObj.opt("PREV_VALUE"), tempObj.opt("CURRENT_VALUE"));
                                differingValues.add(fDiff);
                            }
                        }
                    }

                    // operation names look like "<entity>_<action>"; the diff is built by the child entity's handler
                    int index = operationName.lastIndexOf('_');
                    // For "task_edit", the child entity is "task"; an unknown name falls back to
                    // this handler's getJSONForHistoryDiff.
                    String childEntityName = operationName.substring(0, index);
                    Entity childEntity = Entity.getByName(childEntityName);
                    if (childEntity != null && childEntity.getHandlerInstance() instanceof PreDefaultEntityHandler) {
                        diff = ((PreDefaultEntityHandler) childEntity.getHandlerInstance()).getJSONForHistoryDiff(operationName, differingValues);
                    } else {
                        diff = this.getJSONForHistoryDiff(operationName, differingValues);

                    }
                }
                row.put("diff", diff);
            }

            list.put(transformHistoryJson(row, r));
        }
        return list;
    }

    protected String getHistoryFKColumnName() {
        return this.entity.getIdentifierField().getColumnName();
    }

    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
        return historyJson;
    }

    protected JSONObject getUserObject(DataObject dobj, Long userId) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("id", userId);
        return obj;
    }

    /**
     * For the owner column, the result is the user object from getUserObject. Otherwise it is the
     * referred entity's row linked to this history row in the DataObject, with its partial fields
     * as strings, or null when no such row exists.
     */
    protected JSONObject getPartialObjForHistory(DataObject dobj, String historyTable, String historyCol, Row historyRow, Entity refEntity) throws Exception {
        JSONObject obj = new JSONObject();
        Map<String, String> historyCols = getHistoryColumns();
        if (historyCols.containsKey("by") && historyCols.get("by").equals(historyCol)) {
            Long userId = (Long) historyRow.get(historyCols.get("by"));
            obj = getUserObject(dobj, userId);
        } else {
            Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
            Row row = dobj.getRow(refEntityIdField.getTableName(), historyRow);
            if (row == null) {
                return null;
            }
            List<Field> partialFields = EntityFields.getPartialFields(refEntity);
            for (Field field : partialFields) {
                if (field.getTableName() != null) {
                    Object val = row.get(field.getColumnName());
                    obj.put(field.getName(), val != null ? String.valueOf(val) : val);
                }
            }
        }
        return obj;
    }

    @Deprecated
    protected void modifyHistoryUserQuery(Map historyColumns, SelectQuery query) {
    }

    /**
     * Joins the main table of each entity referred to by a history field, once, and selects its
     * partial fields; the owner column is then handed to modifyHistoryUserQuery.
     */
    @Deprecated
    protected final void modifyHistoryQuery(SelectQuery query) {

        String historyTable = entity.getHistoryTable();
        Map<String, String> historyColumns = getHistoryColumns();
        Iterator<String> iter = historyColumns.keySet().iterator();
        while (iter.hasNext()) {
            String historyField = iter.next();
            Entity refEntity = APIFrameworkUtil.getRefEntityInHistory(historyField);
            if (refEntity != null) {
                Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
                String refEntityMainTable = refEntityIdField.getTableName();
                String[] historyColumn = {historyColumns.get(historyField)};
                String[] refEntityJoinCol = {refEntityIdField.getColumnName()};
                Table table = Table.getTable(refEntityMainTable);
                if (!query.getTableList().contains(table)) {
                    query.addJoin(new Join(historyTable, refEntityMainTable, historyColumn, refEntityJoinCol, 1));
                }
                List<Field> partialFields = EntityFields.getPartialFields(refEntity);
                for (Field field : partialFields) {
                    if (field.getTableName() != null) {
                        query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()));
                    }
                }
            }
        }

        if (historyColumns.containsKey("by")) {
            modifyHistoryUserQuery(historyColumns, query);
        }
    }

    /**
     * Pages history in two queries. The first selects distinct HISTORYIDs with the record, filter
     * and scope criteria, the sort and a range holding one extra row. The second loads the full
     * history, diff and record rows for those ids only, so paging counts history entries rather
     * than diff rows. No ids gives an empty response; any exception gives an empty response with
     * the failure recorded.
     */
    protected ListResponse handleHistoryGet(ListInfo input, Long entityId, NavigationInfo navigationInfo) {
        EntityMessages messages = new EntityMessages();
        ListResponse response = null;

        try {
            Map<String, String> historyTables = getHistoryTables(navigationInfo);
            String historyTable = historyTables != null ? historyTables.get("historyTable") : entity.getHistoryTable();
            String hisdiff = historyTables != null ? historyTables.get("historyDiffTable") : entity.getHistoryDiffTable();
            Field field = EntityFields.getIdentifierField(entity);
            List<String> tlist = new ArrayList<>();
            if (historyTables != null && historyTables.containsKey("additionalTable")) {
                tlist.add(historyTables.get("additionalTable"));
            }
            tlist.add(historyTable);
            // An empty diff table name is treated like none.
            if (hisdiff != null && !"".equals(hisdiff)) {
                tlist.add(hisdiff);
            }
            SelectQuery histIdQuery = buildHistorySelectQuery(tlist, navigationInfo);
            histIdQuery.addSelectColumn(Column.getColumn(historyTable, "HISTORYID").distinct());
            Criteria c = null;
            if (entityId != null) {
                c = new Criteria(Column.getColumn(historyTable, entity.getHistoryFKCol()), entityId, 0);
            }
            Criteria histC = getHistoryFilterCriteria(input, entityId, navigationInfo);
            c = APIFrameworkUtil.mergeCriteria(c, histC);
            c = APIFrameworkUtil.mergeCriteria(c, getHistoryScopeCriteria(navigationInfo));
            if (c != null) {
                histIdQuery.setCriteria(c);
            }
            Range range = getRange(input, true);
            histIdQuery.setRange(range);
            if (input.getSortField() != null) {
                String histColName = this.getHistoryColmnName(input.getSortField());
                if (histColName != null) {
                    histIdQuery.addSortColumn(new SortColumn(Column.getColumn(historyTable, histColName), input.isAscending()));
                }
            }
            List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(histIdQuery, false);
            Iterator<Object[]> idRows = resultObj.iterator();
            if (resultObj.size() == 0) {
                return new ListResponse("history", new JSONArray(), input, messages, 0, false);
            }
            Long[] histIds = new Long[resultObj.size()];
            int i = 0;
            while (idRows.hasNext()) {
                histIds[i++] = Long.parseLong(String.valueOf(idRows.next()[0]));
            }
            Criteria histIDSCriteria = new Criteria(Column.getColumn(historyTable, "HISTORYID"), histIds, 8);

            // The record's table is joined in the second query so partial and referred data can be
            // read with the history.
            tlist.add(field.getTableName());
            SelectQuery histDiffQuery = buildHistorySelectQuery(tlist, navigationInfo);
            histDiffQuery.addSelectColumn(Column.getColumn(historyTable, "*"));
            if (hisdiff != null && !"".equals(hisdiff)) {
                histDiffQuery.addSelectColumn(Column.getColumn(hisdiff, "*"));
            }

            modifyHistoryQuery(histDiffQuery);
            List<Field> partialFields = null;
            // Record partial data is selected only when listing across all records (no entity id),
            // where each row must show which record it belongs to.
            if (entityId == null) {
                partialFields = EntityFields.getPartialFields(entity);
                for (Field pField : partialFields) {
                    if (!pField.getTableName().equals(field.getTableName())) {
                        tlist.add(pField.getTableName());
                    }
                    histDiffQuery.addSelectColumn(Column.getColumn(pField.getTableName(), pField.getColumnName()));
                }
            }
            Criteria origCriteria = histDiffQuery.getCriteria();
            origCriteria = APIFrameworkUtil.mergeCriteria(origCriteria, histIDSCriteria);
            if (origCriteria != null) {
                histDiffQuery.setCriteria(origCriteria);
            }

            List<SortColumn> sortColumns = new ArrayList<>();
            if (input.getSortField() != null) {
                String histColName = this.getHistoryColmnName(input.getSortField());
                if (histColName != null) {
                    sortColumns.add(new SortColumn(Column.getColumn(historyTable, histColName), input.isAscending()));
                }
            }
            histDiffQuery.addSortColumns(getHistoryDiffSortColumn(input, histDiffQuery, sortColumns));

            DataObject dob = DataAccessUtil.getInstance().get(histDiffQuery);
            DataObject historyDiffDO = null;
            if (hisdiff != null && !"".equals(hisdiff)) {
                historyDiffDO = dob;
            }
            JSONArray list = getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
            try {
                // a full page means more rows exist; the extra last row is dropped
                int limit = range.getNumberOfObjects();
                int historyRowCount = list.length();
                boolean hasMoreRows = false;
                if (historyRowCount == limit) {
                    hasMoreRows = true;
                    list.remove(historyRowCount - 1);
                    historyRowCount--;
                }
                response = new ListResponse("history", list, input, messages, historyRowCount, hasMoreRows);
                if (input.getTotalCount()) {
                    // The total counts distinct HISTORYIDs over the first query's criteria, not
                    // its rows.
                    long total = getTotalCount(histIdQuery, Column.getColumn(historyTable, "HISTORYID").distinct());
                    response.setTotalCount(total);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        } catch (Exception ex) {
            response = new ListResponse("history", new JSONArray(), input, messages, 0, false);
            messages.addFailure(ex);
        }

        return response;
    }

    /**
     * Joins the entity's main table to its history table, using the known join between the two or
     * else the history FK column matched by the same name on both, then the history table to the
     * diff table.
     */
    private SelectQuery getHistoryDiffSelectQuery(Entity entity) throws Exception {
        String historyTable = entity.getHistoryTable();
        String historyDiffTable = entity.getHistoryDiffTable();
        Field idField = EntityFields.getIdentifierField(entity);
        String historyFkCol = entity.getHistoryFKCol();
        SelectQuery historyDiffQuery = new SelectQueryImpl(Table.getTable(idField.getTableName()));
        Join historyTableJoin = SDPersonalityUtil.getJoinBetweenTwoTables(idField.getTableName(), historyTable);
        if (historyTableJoin == null) {
            historyDiffQuery.addJoin(new Join(idField.getTableName(), historyTable, new String[]{historyFkCol}, new String[]{historyFkCol}, 1));
        } else {
            historyDiffQuery.addJoin(historyTableJoin);
        }
        if (historyDiffTable != null) {
            historyDiffQuery.addJoin(SDPersonalityUtil.getJoinBetweenTwoTables(historyTable, historyDiffTable));
        }
        return historyDiffQuery;
    }

    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {

        return null;
    }

    protected JSONObject getAdditionalInfoForHistory(Long entityId) throws Exception {
        return null;
    }


    /**
     * Set-like comparison: order and repeats are ignored, so [1, 1, 2] and [2, 1] are treated as
     * equal.
     */
    private boolean isCollectionValueDiffers(ArrayList oldList, ArrayList newList) {
        Object temp;
        Iterator oldlistIterator = oldList.iterator();
        while (oldlistIterator.hasNext()) {
            temp = oldlistIterator.next();
            if (!newList.contains(temp)) {
                return true;
            }
        }
        Iterator newlistIterator = newList.iterator();
        while (newlistIterator.hasNext()) {
            temp = newlistIterator.next();
            if (!oldList.contains(temp)) {
                return true;
            }
        }
        return false;
    }

    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {}

	
	/**
	 * Resolves the object referred to by a dotted user or group field path.
	 * @param  entityObj entity bean to read from
	 * @param  userOrGroupField field path, e.g. group or entity.group.name
	 * @return the resolved object, or null
	 */
	protected Object getOwnerOrGroupObject(EntityBeanObject entityObj, String userOrGroupField) throws Exception 
	{
		if(userOrGroupField ==null)
		{
			return null;
		}
		int index = userOrGroupField.indexOf(".");
		if(index !=-1)//Handles paths of up to three levels, like temp.group.name
		{
			String firstEntityName = userOrGroupField.substring(0,index);
			EntityBeanObject first = null;
			// The first segment may name the bean's own entity ("request.group.name" on a request)
			// or a field of it; a path without a dot is read directly.
			if(firstEntityName.equals(entityObj.getEntityOrRelationName()))
			{
				first = entityObj;
			}
			else
			{
				first = (EntityBeanObject)entityObj.opt(firstEntityName);
			}
			if(first !=null)
			{
				String secondEntityName = userOrGroupField.substring(index+1);
				index = secondEntityName.indexOf(".");
				if(index == -1)
				{
					EntityBeanObject userOrGrp = (EntityBeanObject)first.opt(secondEntityName);
					return userOrGrp;
				}
				else
				{
					String second = secondEntityName.substring(0, index);
					String third = secondEntityName.substring(index+1);
					EntityBeanObject obj2 = (EntityBeanObject)first.opt(second);
					if(obj2 !=null)
					{
						return obj2.opt(third);
					}
				}
			}
		}
		return entityObj.opt(userOrGroupField);
	}
	
	protected void addOtherPropsToNotify(Long id, EntityBeanObject entityObject, EntityBeanObject notifyJson) throws Exception
	{
	}
	
	protected String getNotifyType(String type)
	{
		return type;
	}

	
	/**
	 * Matches ${name} placeholders; group 1 is the text between the braces.
	 */
	private static Pattern varPat = Pattern.compile("\\$\\{([^\\}]+)\\}");
	/**
	 * Copies the template, replacing each ${...} in order. Names ending in "link" go to
	 * generateLink and others to getValueToReplace. "Hi ${requester.name}!" becomes "Hi " plus the
	 * requester's name plus "!". Text without placeholders is returned unchanged.
	 */
	public String replaceVariables(Long eid, String toReplace, EntityBeanObject entityObj, boolean encode) throws Exception 
	{
	    StringBuilder sb = new StringBuilder(toReplace.length());
	    int prevMatchPosn = 0;
	    Matcher matcher = varPat.matcher(toReplace);
	    int matchPosn = 0;
	    while(matcher.find(prevMatchPosn))
	    {
	        matchPosn = matcher.start();
	        if(matchPosn != prevMatchPosn)
	        {
	            sb.append(toReplace.substring(prevMatchPosn, matchPosn));
	        }
	        String colName = matcher.group(1);
	        String value = "";
	        if(colName.endsWith("link"))
	        {
				value = generateLink(eid, colName, entityObj);
	        }
	        else
	        {
	        	value = getValueToReplace(colName, entityObj, encode);
	        }
	        sb.append(value);
	        prevMatchPosn = matcher.end();
	    }
	    if(prevMatchPosn != toReplace.length())
	    {
	        sb.append(toReplace.substring(prevMatchPosn));
	    }
	    return sb.toString();
	}

	/**  
	 * Traverse.
	 * @param path path String[] 
	 * @param pos pos int
	 * @param field field Field 
	 * @param obj JSONObject
	 * @return Object 
	 */
	protected Object traverse(String[] path, int pos, Field field, JSONObject obj)
	{
	    Object toRet = null;
	    if(path.length>pos)
	    {
			toRet = obj.opt(path[pos++]);
			if(toRet!=null)
			{
				if(toRet instanceof JSONArray)
		    	{
					JSONArray tempArr = (JSONArray)toRet;
					return tempArr.length()>0 ? tempArr.toString() : null;
		    	}
				if(path.length>pos && toRet instanceof JSONObject)
				{
		    		toRet = traverse(path, pos, field, (JSONObject)toRet); 
				}
			}
	    }
	    return toRet;
	}
	 
	/**  
	 * Method to generate a link for a variable
	 * @param id id Long 
	 * @param fieldName fieldName String 
	 * @param entityObj Entity Bean Object
	 * @return String
	 */ 	
	protected String generateLink(Long id,String fieldName, EntityBeanObject entityObj)
	{
		return "";
	}
	   
	/**  
	 * Method to get Value to Replace
	 * @param colName colName String 
	 * @param entityObj Entity Bean Object
	 * @param encode whether to HTML encode the value
	 * @return Value to Replace
	 * @throws Exception 
	 */
	protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception
	{
		String[] cols = colName.split("\\.");
		int length = cols.length;
		int pos = 0;
		if(cols[0].equals(entity.getName()))
		{
			pos++;
		}
		Field field = null;
		if(pos<length)
		{
			String fieldName = cols[pos];//No I18N
			field = EntityFields.getFieldByName(entity, fieldName);
		}
		if(field !=null && pos+1<length)			
		{
			if(field.isGroupHolder())
			{
				field = EntityFields.getFieldByName(entity, cols[pos+1]);//No I18N
			}
			else if(field.isUDFFieldHolder())
			{
				field = UDFValueHandler.getDynamicField(field, cols[pos+1]);
			}
		}
		Object value = traverse(cols, pos, field,entityObj);
		// JSON object values, e.g. users, are replaced by their name
		if(! (value == null || value == JSONObject.NULL))
		{
			if(field != null)
			{
				value = entity.getTransformer().getTransformedValueForMail(field, value);
			}
			if(value instanceof JSONObject)
			{
				JSONObject flv = (JSONObject) value;
				value = flv.optString("name");//No I18N
			}
			if(encode)
			{
				if(field ==null || !"html".equals(field.getType()))
				{
					value = APIFrameworkUtil.encodeHTML(value);
				}
			}
			else
			{
				if(field !=null && "html".equals(field.getType()))
				{
					value = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(String.valueOf(value));
				}
			}
		}
		else
		{
			value = "";
		}
		return String.valueOf(value);
	}

	/**
	 * Populate System Log.
	 * @param resultJSON
	 * @param operation
	 */
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation)
    {
    	populateSystemLog(resultJSON, operation,null);
    }
    
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff )
    {
	}
    
    /**
     * Builds the module, sub-module and message for a system log entry, or null for a null bean.
     * When the only change is the inactive field, the message becomes "<entity> with id <id> has
     * been marked as deleted." or "... as active.", depending on whether the new value equals the
     * inactive value.
     */
    protected HashMap<String, String>  getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) 
    {
    	if(resultJSON == null)
    	{
    		return null;
    	}
		HashMap<String, String> sysLogInfo = new HashMap<String, String>();
		sysLogInfo.put("module", entity.getSysLogModule());
		sysLogInfo.put("sub_module", entity.getName());
		if(fieldDiff == null)
		{
			sysLogInfo.put("message", EntitySysLogger.getDefaultMessageForLogging(entity, resultJSON));
		}
		else
		{
			sysLogInfo.put("message", EntitySysLogger.getDefaultMessageForLogging(entity, resultJSON,fieldDiff));
		}
		
		if(fieldDiff != null && fieldDiff.size() == 1)
		{
			Field inactiveField = APIFrameworkUtil.getInactiveField(entity);
			if( inactiveField!= null)
			{
				if( fieldDiff.containsKey(inactiveField.getName()))
				{
					FieldDiff diff =fieldDiff.get(inactiveField.getName());
					boolean inactiveValue = APIFrameworkUtil.getInactiveValueForField(inactiveField.getName());
					if(diff.getNewValue().equals(inactiveValue))
					{
						sysLogInfo.put("message", entity.getName()+" with id "+resultJSON.getId()+" has been marked as deleted.");
					}
					else
					{
						sysLogInfo.put("message", entity.getName()+" with id "+resultJSON.getId()+" has been marked as active.");
					}
				}
			}
		}
		return sysLogInfo;
	}

	@Override
    protected boolean isTrashable()
    {
    	return false;
    }

	@Override
    public boolean isTrashedInstance(EntityBeanObject ebo)
    {
    	return false;
    }

	/**
	 * Whether the record of the id is in the trash, as its bean tells.
	 */
	public boolean isTrashedInstance(Long id) throws Exception
	{
		return isTrashedInstance(get(id));
	}

	protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest request, boolean moveToTrash) throws Exception
	{
	}
	
	/**
	 * Moves records to or from trash in two phases. Each id is first checked on its own: it must
	 * exist, not already be in the requested state, be authorized, and pass the before-DB
	 * listeners. Those that pass are then handled together by handleTrash in a single transaction,
	 * and a failure there marks every one of them failed. Successful records are re-read into the
	 * response, and messages are added in id order.
	 */
	private void doTrashOperation(APIRequest request, boolean moveToTrash)
	{
		EntityMessages messages = null;
		DataObject entityDO = null;
		Field idField = EntityFields.getIdentifierField(entity);
		NavigationInfo navigationInfo = request.navigationInfo;
		EntityBeanObject beanObj = null;
		Long[] ids;
		if(request.isBulkOperation())
		{
			ids = request.inputData.getEntityIDs();
		}
		else
		{
			ids = new Long[]{request.inputData.getEntityId()};
		}
		Map<Long, Pair<EntityBeanObject, DataObject>> entityData = new LinkedHashMap<>();
		Map<Long, EntityMessages> entityMessages = new LinkedHashMap<>();
		for(Long id: ids)
		{
			messages = new EntityMessages(id);
			try
			{
				request.inputData.setCurrentEntityID(id);
				entityDO = getEntityDO(id);
				if(entityDO.isEmpty())
				{
					throw new SDPAPIException(4001,idField.getName());
				}
				navigationInfo = modifyNavigationInfo(id, navigationInfo);
				beanObj = convertToJSON(request, entityDO);
				boolean trashedInstance = isTrashedInstance(beanObj);
				// A record whose trash state already equals the target fails with 4016 when moving
				// to trash, and with 4017 when restoring.
				if(!(trashedInstance ^ moveToTrash)) // already in the requested trash state
				{
					int errorCode = moveToTrash ? 4016 : 4017;
					throw new SDPAPIException(errorCode);
				}
				AuthInfo authInfo = new AuthInfo(entity, request.operation);
				authInfo.parentInfo = navigationInfo;
				authInfo.referringField = navigationInfo != null ? navigationInfo.getRefField() : null;
				authInfo.operationName = request.convenienceOperationName;
				if(!isAuthorized(authInfo, null , beanObj, request))
				{
					throw new SDPAPIException(4002);
				}
				EntityListenerUtil.beforeDBEventListeners(EntityListenerUtil.getEntityEvent(request, null, beanObj, null, messages));
				entityData.put(id, Pair.of(beanObj, entityDO));
			}
			catch(Exception apiex)
			{
				messages.addFailure(apiex);
				LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
			}
			finally
			{
				entityMessages.put(id, messages);
			}
		}
		try
		{
			request.beginTxn();
			this.handleTrash(entityData, entityMessages, request, moveToTrash);
			for(Long id: entityData.keySet())
			{
				request.appendEvent(EntityListenerUtil.getEntityEvent(request, null, entityData.get(id).getLeft(), null, messages));
			}
			request.commitTxn();
		}
		catch (Exception e)
		{
			for(Long id: entityData.keySet())
			{
				EntityMessages msg = entityMessages.get(id);
				msg.addFailure(e);
			}
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		finally
		{
			request.endTxn();
		}
		for(Long id: entityData.keySet())
		{
			EntityMessages msg = entityMessages.get(id);
			try
			{
				if(msg.getFinalStatus().equals(MessageType.SUCCESS))
				{
					EntityBeanObject resultJSON = this.get(id);
					beanObj = (EntityBeanObject) entityData.get(id).getLeft();
					beanObj.merge(resultJSON);
					request.er.setData(resultJSON);
				}
			}
			catch (Exception ex)
			{
				msg.addFailure(ex);
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
		for(Map.Entry<Long, EntityMessages> entry: entityMessages.entrySet())
		{
			EntityMessages msg = entry.getValue();
			if(msg !=null)
			{
				request.er.addMessages(msg);
			}
		}
	}

	@Override
    protected void moveToTrash(APIRequest request)
    {
    	doTrashOperation(request, true);
    }
    
	@Override
    protected void restoreFromTrash(APIRequest request)
    {
		doTrashOperation(request, false);
    }

	@Override
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria)
    {
	    // Null means trash adds no criteria; only trashable handlers return real ones.
	    return null;
    }
	
	public Entity getRefferedEntity(EntityBeanObject beanObj)
	{
		return entity;

	}

	/**
	 * Get Trash Filter Name.
	 */
	public String getTrashFilterName()
	{
		return "trash";
	}

	public List<String> getPreRequisiteTables(String tableName)
	{
		return new ArrayList<String>();
	}

	/**
	 * Convenience operations every handler of this class supports, looked up by name in
	 * OPERATIONS_MAP. Each checks authorization (trash operations through isTrashable) before
	 * doing its work.
	 */
	public enum DefaultOperations
	{
		ALLOWED_VALUES
		{
			@Override
			public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception
			{
				JSONObject params = apiRequest.inputData.getInputJSON();
				Entity refEntity = null;
				Long refEntityId = null;
				Field referringField = null;
				Object currentValue = null;
				Long referredEntityId = null;
				Entity referredEntity = null;
				boolean isListOperation = true;
				if (apiRequest.navigationInfo != null)
				{
					refEntity = apiRequest.navigationInfo.getParentEntity();
					refEntityId = apiRequest.navigationInfo.getParentId();
					referringField = apiRequest.navigationInfo.getRefField();
					if (referringField.isUDFFieldHolder())
					{
						String[] convenienceOperationParams = apiRequest.convenienceOperationParam.split(",");
						referringField = UDFValueHandler.getDynamicField(referringField, convenienceOperationParams[0]);
						if (convenienceOperationParams.length == 2)
						{
							referredEntityId = Long.valueOf(convenienceOperationParams[1]);
							isListOperation = false;
						}
					}
					else if (apiRequest.convenienceOperationParam != null)
					{
						referredEntityId = Long.valueOf(apiRequest.convenienceOperationParam);
						isListOperation = false;
					}

					if (refEntityId != null)
					{
						currentValue = handler.getCurrentValueInDb(refEntity, referringField, refEntityId);
					}
				}
				AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, isListOperation);
				authInfo.referringField = referringField;
				if (!handler.isAuthorized(authInfo, null, null, apiRequest))
				{
					throw new SDPAPIException(4002);
				}
				if (referredEntityId != null)
				{
					return handler.getAllowedValue(refEntity, referringField, refEntityId, referredEntityId, currentValue, apiRequest);
				}
				handler.getListInfo(apiRequest);
				AllowedValues er = null;
				if (currentValue == null)
				{
					er = handler.getAllowedValues(refEntity, referringField, refEntityId, params, (Long) currentValue, apiRequest.inputData.listInfoObj);
				}
				else
				{
					er = handler.getAllowedValues(refEntity, referringField, refEntityId, params, currentValue, apiRequest.inputData.listInfoObj);
				}
				er.addMessages(new EntityMessages());
				return new APIResult(er);
			}
		},
		HISTORY
		{
			@Override
			public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception
			{
				AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
				EntityBeanObject bean = null;
				if (apiRequest.entityId != null)
				{
					bean = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
				}
				if (!handler.isAuthorized(authInfo, null, bean, apiRequest))
				{
					throw new SDPAPIException(4002);
				}
				return new APIResult(handler.handleHistoryGet(handler.getListInfo(apiRequest), apiRequest.inputData.getEntityId(), apiRequest.navigationInfo));
			}
		},
		ALLOWED_VALUES_FOR_FIELDS
		{
			@Override
			public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception
			{
				AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
				if (!handler.isAuthorized(authInfo, null, null, apiRequest))
				{
					throw new SDPAPIException(4002);
				}
				return handler.fillAllowedValuesForFields(apiRequest.inputData, apiRequest.er);
			}
		},
		METRICS
		{
			@Override
			public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception
			{
				AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
				if (!handler.isAuthorized(authInfo, null, null, apiRequest))
				{
					throw new SDPAPIException(4002);
				}
				return new APIResult(handler.getMetrics(handler.getListInfo(apiRequest), apiRequest));
			}
		},
		METAINFO
		{
			@Override
			public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception
			{
				AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
				if (!handler.isAuthorized(authInfo, null, null, apiRequest))
				{
					throw new SDPAPIException(4002);
				}
				EntityOrRelationshipResponse res = new EntityOrRelationshipResponse("metainfo");
				res.setData(handler.getMetaInfoFor(apiRequest));
				if (apiRequest.requestPolicy.fromClient)
				{
					List<Field> udfFields = EntityFields.getUDFHolderFields(apiRequest.entity);
					List<String> tablesForCacheInvalidation = null;
					if (udfFields != null && !udfFields.isEmpty())
					{
						tablesForCacheInvalidation = handler.getTableListForMetaInfoCache(udfFields.get(0).getUdfModuleName());
					}
					res.setETag(ETagStore.getETag((JSONObject) res.getData(), apiRequest.entity.getName(), null, apiRequest.convenienceOperationName, apiRequest.navigationInfo, tablesForCacheInvalidation));
				}
				res.addMessages(new EntityMessages());
				return new APIResult(res);
			}
		},
		RESTORE_FROM_TRASH
		{
			@Override
			public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception
			{
				if (!handler.isTrashable())
				{
					throw new SDPAPIException(4007);
				}
				handler.restoreFromTrash(apiRequest);
				return new APIResult(apiRequest.er);
			}
		},
		MOVE_TO_TRASH
		{
			@Override
			public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception
			{
				if (!handler.isTrashable())
				{
					throw new SDPAPIException(4007);
				}
				handler.moveToTrash(apiRequest);
				return new APIResult(apiRequest.er);
			}
		},
		TOTAL_COUNT
		{
			@Override
			public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception
			{
				if (apiRequest.inputData.getEntityId() != null)
				{
					throw new SDPAPIException(4007);
				}
				if (!apiRequest.isSubRequest() && !apiRequest.requestPolicy.skipAuthorization && !apiRequest.requestPolicy.skipBasicValidation)
				{
					AuthInfo authInfo = new AuthInfo(apiRequest.entity, EntityOperation.GET);
					authInfo.isGetList = true;
					authInfo.parentInfo = apiRequest.navigationInfo;
					authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
					apiRequest.authInfo = authInfo;
					if (!handler.isAuthorized(authInfo, null, null, apiRequest))
					{
						throw new SDPAPIException(4002);
					}
				}
				ListInfo input = handler.getListInfo(apiRequest);
				SelectQuery query = handler.getSelectQueryForList(input, apiRequest, apiRequest.navigationInfo);
				long total = handler.getTotalCount(query);
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_total_count");
				JSONObject data = new JSONObject();
				data.put(handler.getPluralName(apiRequest.navigationInfo), total);
				er.setData(data);
				return new APIResult(er);
			}
		};
		
		/**
		 * Maps each convenience operation name from the URL to its constant.
		 */
		public static final Map<String, DefaultOperations> OPERATIONS_MAP;

		static
		{
			Map<String, DefaultOperations> tempMap = new HashMap<>();
			tempMap.put("allowed_values", ALLOWED_VALUES);
			tempMap.put("history", HISTORY);
			tempMap.put("allowed_values_for_fields", ALLOWED_VALUES_FOR_FIELDS);
			tempMap.put("metrics", METRICS);
			tempMap.put("metainfo", METAINFO);
			tempMap.put("restore_from_trash", RESTORE_FROM_TRASH);
			tempMap.put("move_to_trash", MOVE_TO_TRASH);
			tempMap.put("_total_count", TOTAL_COUNT);

			OPERATIONS_MAP = Collections.unmodifiableMap(tempMap);
		}

		public static DefaultOperations getOperation(String operationName)
		{
			return OPERATIONS_MAP.get(operationName);
		}

		public abstract APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception;

		/**
		 * Modifies the navigation first. A redirected request runs on the referred entity's
		 * handler, and the request's entity is put back afterwards in every case.
		 */
		public APIResult doOperation(APIRequest apiRequest) throws Exception
		{
			PreDefaultEntityHandler handler = (PreDefaultEntityHandler) apiRequest.entity.getHandlerInstance();
			apiRequest.navigationInfo = handler.modifyNavigationInfo(apiRequest.entityId, apiRequest.navigationInfo);
			// Redirected requests are handled by the referred entity's handler
			if (APIFrameworkUtil.isRedirectRequired(apiRequest))
			{
				try
				{
					apiRequest.entity = apiRequest.navigationInfo.getRefField().getRefEntity();
					APIHandler entityHandler = apiRequest.entity.getHandlerInstance();
					return ((PreDefaultEntityHandler) entityHandler).handleOperation(apiRequest);
				}
				finally
				{
					apiRequest.entity = handler.entity;
				}
			}

			return doOperation(apiRequest, handler);
		}
	}


  /**
   * Returns one allowed record as the response data, with the referred entity's internal fields
   * removed.
   */
  protected APIResult getAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValue, APIRequest apiRequest) throws Exception
  {
    Entity referredEntity = referringField.getRefEntity();
    DataObject dobj = getEntityDOForAllowedValue(referringEntity, referringField, referringEntityId, referredEntityId, currentValue, apiRequest);
    EntityBeanObject ebo = get(referredEntityId, dobj);

    apiRequest.er.setData(ebo);
    apiRequest.er.removeInternalFields(referredEntity);
    apiRequest.er.addMessages(new EntityMessages());
    return new APIResult(apiRequest.er);
  }

  protected DataObject getEntityDOForAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValue, APIRequest apiRequest) throws Exception
  {
    DataObject dobj = getEntityDO(referredEntityId);
    return dobj;
  }

  /**
   * Returns a Long for a single reference and an ArrayList of ids for a collection, or null when
   * unset. That type decides which branch propagateAllowedValuesCriteria takes.
   */
  protected Object getCurrentValueInDb(Entity referEntity, Field referringField, Long refEntityId) throws Exception {
    EntityBeanObject eob = null;
    Object currentValue = null;
    eob = EntityBeanUtil.getTempObject(referEntity, refEntityId);
    Object refEntityJSON = eob.opt(referringField);
    if ((refEntityJSON != null) && (refEntityJSON != JSONObject.NULL) && (!referringField.isCollection()))
    {
      currentValue = ((JSONObject)refEntityJSON).optLong("id");
    }
    else if ((refEntityJSON != null) && (refEntityJSON != JSONObject.NULL) && (referringField.isCollection()))
    {
      for (int i = 0; i < ((JSONArray)refEntityJSON).length(); i++)
      {
        Long refId = ((JSONArray)refEntityJSON).optJSONObject(i).optLong("id");
        if ((currentValue == null) && (refId != null))
        {
          currentValue = new ArrayList();
          ((ArrayList)currentValue).add(refId);
        }
        else if (refId != null)
        {
          ((ArrayList)currentValue).add(refId);
        }
      }
    }

    return currentValue;
  }

  protected List<String> getTableListForMetaInfoCache(String module)
  {
    return null;
  }

  /**
   * True when at least one of the ids exists within the entity scope, not when all do: for [1,
   * 999] with only 1 present it returns true. Any exception gives false.
   */
  @Override
  public boolean isValidEntity(Long[] ids) throws Exception
  {
    try
    {
      Field idField = EntityFields.getIdentifierField(this.entity);
      String table = idField.getTableName();
      String column = idField.getColumnName();
      if ((table == null) || (column == null))
      {
        return false;
      }
      SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
      Column idColumn = Column.getColumn(table, column);
      sq.addSelectColumn(idColumn);
      Criteria crit = new Criteria(idColumn, ids, 8);
      applyEntityScope(sq);
      sq.setCriteria(crit.and(sq.getCriteria()));
      DataObject dobj = DataAccessUtil.getInstance().get(sq);
      int size = dobj.size(table);
      return size > 0;
    }
    catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception while checking valid entity", e); }
    return false;
  }

  public boolean isSubReqErrorMsgNeeded()
  {
    return false;
  }

  /**
   * ORs a search expression for every global-search field that can take the input. An entity
   * without global-search fields rejects the search with 4001.
   */
  protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
    Criteria toRet = null;
    if ((input != null) && (input.getGlobalSearchString() != null) && (!"".equals(input.getGlobalSearchString())))
    {
      List<Field> gSearchFields = this.entity.getGlobalSearchFields();
      if (gSearchFields != null)
      {
        List<Expression> searchExpressions = new ArrayList();
        for (Field field : gSearchFields) {
          searchExpressions.addAll(getSearchExpressionsForGlobalSearch(field, field.getName(), input.getGlobalSearchString()));
        }
        toRet = getSearchCriteriaFromSearchExpressions(searchExpressions, false, query);
      }
      else
      {
        throw new SDPAPIException("Global search is not enabled for this entity", 4001);
      }
    }
    return toRet;
  }

  /**
   * When the field type's valueOf throws for the input, the field is skipped. Reference fields
   * search their ".name", and text and HTML fields use one comparator while numeric fields use
   * another. UDF holders recurse over their dynamic fields as "holder.field"; other types add
   * nothing.
   */
  private List<Expression> getSearchExpressionsForGlobalSearch(Field field, String fieldName, String inputString)
    throws Exception
  {
    List<Expression> expressions = new ArrayList();
    FieldType fieldType = field.getFieldType();
    JSONObject searchJSON = null;
    Object value = inputString;
    try {
      value = fieldType.valueOf(field, inputString);
    } catch (Exception e) {
      // input cannot be converted to this field's type, so the field is skipped
      return expressions;
    }
    switch (fieldType) {
    case REFERED_FIELD:
      searchJSON = RuleParser.getCriteriaObject(fieldName + ".name", value, 12);
      expressions.add(RuleParser.fromJSONObject(searchJSON));
      break;
    case UNKNOWN:
      if (field.isUDFFieldHolder()) {
        Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
        for (Map.Entry<String, Field> udfFieldEntry : udfFields.entrySet()) {
          Field udfField = udfFieldEntry.getValue();
          expressions.addAll(getSearchExpressionsForGlobalSearch(udfField, field.getName() + "." + udfField.getName(), inputString));
        }
      }
      break;
    case I18N_STRING:
    case STRING:
    case HTML:
      searchJSON = RuleParser.getCriteriaObject(fieldName, value, 12);
      expressions.add(RuleParser.fromJSONObject(searchJSON));
      break;
    case LONG:
    case INT:
    case SEQUENCE_NUMBER:
    case FLOAT:
    case DOUBLE:
      searchJSON = RuleParser.getCriteriaObject(fieldName, value, 0);
      expressions.add(RuleParser.fromJSONObject(searchJSON));
      break;
    default:
      break;
    }
    return expressions;
  }

  /**
   * Runs queued operations in queue order, dispatching on type, and removes each after it runs so
   * it does not run again. Objects of other types are removed without running, and a
   * DataAccessException stops the queue with 4004.
   */
  private void executePreDBOperations(APIRequest apiRequest) throws SDPAPIException {
    Iterator<Object> iterator = (ListIterator) apiRequest.getPreDBOperationsIterator();
    try {
      while (iterator.hasNext()) {
        Object o = iterator.next();
        if ((o instanceof DataObject))
        {
          DataAccessUtil.getInstance().update((DataObject)o);
        }
        else if ((o instanceof UpdateQuery))
        {
          DataAccessUtil.getInstance().update((UpdateQueryImpl)o);
        }
        else if ((o instanceof DeleteQuery))
        {
          DataAccessUtil.getInstance().delete((DeleteQuery)o);
        }
        else if ((o instanceof Criteria))
        {
          DataAccessUtil.getInstance().delete((Criteria)o);
        }
        else if ((o instanceof Row))
        {
          DataAccessUtil.getInstance().delete((Row)o);
        }
        iterator.remove();
      }
    } catch (DataAccessException dae) {
      LOGGER.log(Level.SEVERE, dae.getMessage(), dae);
      throw new SDPAPIException(4004);
    }
  }

  /**
   * Checks the tuple properties of the referring field (only under a parent) and of the entity.
   * For each property whose rule matches the current bean, existing records are counted through a
   * "_total_count" request with the rule as search. Once the count reaches the minimum, the
   * modified limit must lie in (min, max] and exceed the count. With min 5, max 10 and limit 8, a
   * count of 7 passes and 8 fails; when min equals max, reaching min fails. Exceptions are logged
   * and allow the add.
   */
  protected final boolean checkTupleLimit(APIRequest request)
  {
    String TOTAL_COUNT = "_total_count";
    ListInfo orgListInfo = request.inputData.listInfoObj;
    NavigationInfo origNavInfo = request.navigationInfo;
    try
    {
      Field refField = (origNavInfo != null) ? origNavInfo.getRefField() : null;
      Long parentEntityId = (origNavInfo != null) ? origNavInfo.getParentId() : null;
      Entity entity = request.entity;
      EntityBeanObject ebo = request.inputData.getCurrentBeanObject();
      List<TupleProperty> tuplePropertyList = new ArrayList();
      if ((refField != null) && (parentEntityId != null) && (refField.getTuplePropertyList() != null)) {
        tuplePropertyList.addAll(refField.getTuplePropertyList());
      }
      if (entity.getTuplePropertyList() != null) {
        tuplePropertyList.addAll(entity.getTuplePropertyList());
      }
      if (tuplePropertyList.isEmpty())
      {
        return true;
      }
      for (TupleProperty tupleProperty : tuplePropertyList){
        boolean isRuleMatched = true;
        ListInfo totolCountListInfo = new ListInfo();
        if (tupleProperty.getRule() != null)
        {
          Rule rule = tupleProperty.getRule();
          EntityDOHolder holder = new EntityDOHolder(entity, null, ebo);
          isRuleMatched = rule.eval(holder);
          totolCountListInfo.setSearchRule(rule);
        }
        if (isRuleMatched == true) {
          request.navigationInfo = (tupleProperty.isFromRefEntity() ? origNavInfo : null);
          APIRequest totalCountRequest = APIRequest.getInstance(new InputData(entity, totolCountListInfo), request.navigationInfo, false, EntityOperation.GET);
          totalCountRequest.convenienceOperationName = "_total_count";
          entity.getHandlerInstance().handleAPICall(totalCountRequest);
          APIResult result = totalCountRequest.result;
          // The count is read under the same key TOTAL_COUNT writes: the referring field's name
          // when counted under the parent, else the entity's plural name.
          String pluralName = ((refField != null) && (tupleProperty.isFromRefEntity())) ? refField.getName() : entity.getPluralName();
          long count = ((JSONObject)result.er.getData()).getLong(pluralName);
          if (count >= tupleProperty.getMinimumLimit()) {
            long minLimit = tupleProperty.getMinimumLimit();
            long maxLimit = tupleProperty.getMaximumLimit();
            long limit = minLimit != maxLimit ? ApiInterfaceUtil.getApiInterfaceImpl().getTupleLimit(tupleProperty) : -1L;
            LOGGER.log(Level.FINE, "Debug Log for Tuple limit: minLimit: {0}, maxLimit: {1}, modifiedLimit: {2}, recordCount: {3}, isFromRefEntity: {4}, rule: {5}", new Object[] { Long.valueOf(minLimit), Long.valueOf(maxLimit), Long.valueOf(limit), Long.valueOf(count), Boolean.valueOf(tupleProperty.isFromRefEntity()), tupleProperty.getRule() });
            // only a modified limit within (minLimit, maxLimit] that is not yet reached allows more tuples
            if ((limit < 0L) || (limit <= minLimit) || (limit > maxLimit) || (count >= limit)) {
              return false;
            }
          }
        }
      }

      return true; } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception while getting total count of tuples for checking Tuple Limit", e);
    }
    finally {
      // The list info and navigation are restored in every case, since the count requests change
      // the request's navigation.
      request.inputData.listInfoObj = orgListInfo;
      request.navigationInfo = origNavInfo;
    }
    return true;
  }

  public String getParentColumnName(Field identifierField, String parentTable, String childTable)
  {
    return null;
  }

  protected boolean isHistoryToBeCapturedForDelete()
  {
    return false;
  }

  /**
   * After the requested sort, the entity's default sort field is added unless already present. It
   * is also written back into the input, so the response reports the sort actually used.
   */
  @Override
  protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
    super.handleSortField(input, query);
    if (this.entity.getDefaultSortField() != null) {
      Field defaultSortField = this.entity.getDefaultSortField();
      Column col = getColumn(defaultSortField);
      boolean isColumnPresent = false;
      List<SortColumn> sortColumns = query.getSortColumns();
      for (SortColumn sortColumn : sortColumns) {
        if (col.equals(sortColumn.getColumn())) {
          isColumnPresent = true;
          break;
        }
      }
      if (!isColumnPresent) {
        boolean ascending = getDefaultSortOrder() == SDPAPIConstants.SortOrder.ASC;
        input.setSortField(defaultSortField.getName());
        input.setAscending(ascending);
        query.addSortColumn(new SortColumn(col, ascending));
      }
    }
  }

  /**
   * With dynamic joins, every table named by the criteria or select columns but not yet in the
   * query is joined through DynamicTableJoinUtil. Tables it cannot join are collected and passed
   * to addJoinForTableAliases.
   */
  private void addMissingJoins(SelectQuery selectQuery) throws Exception {
    if (APIFrameworkUtil.isDynamicTableJoinAllowed(this.entity)) {
      Set<String> alreadyJoinedTablesAndTableAlias = (Set)selectQuery.getTableList().stream().flatMap(table -> Stream.of(new String[] { table.getTableAlias(), table.getTableAlias() })).collect(Collectors.toSet());

      List<String> needToJoinTables = new ArrayList();
      Consumer<String> addTOAddTables = tableName -> {
        if (!(alreadyJoinedTablesAndTableAlias.contains(tableName))) {
          try {
            DynamicTableJoinUtil.addJoinToSelectQueryUsingTables(selectQuery, this.entity, Collections.singletonList(tableName));
          } catch (Exception ignored) {
            needToJoinTables.add(tableName);
          }
        }
      };
      DynamicTableJoinUtil.getColumnTableAliases(selectQuery.getCriteria(), addTOAddTables, Integer.valueOf(0));
      DynamicTableJoinUtil.getColumnTableAliases(selectQuery.getSelectColumns(), addTOAddTables);
      addJoinForTableAliases(selectQuery, needToJoinTables);
    }
  }

  /**
   * Any table still unjoined fails the query with 4004, after logging the tables and entity name;
   * subclasses may join them instead.
   */
  protected void addJoinForTableAliases(SelectQuery selectQuery, List<String> tables) throws Exception
  {
    if (!(tables.isEmpty()))
    {
      LOGGER.log(Level.SEVERE, "no way to add join for table {0} having entity name {1}", new String[] { tables.toString(), this.entity.getName() });

      throw new SDPAPIException(4004);
    }
  }

  public void applyEntityScope(SelectQuery query)
  {
  }

  /**
   * The validator works on the entity chosen by the rule entity's handler's getRefferedEntity,
   * with the current bean as context.
   */
  public RuleValidator getRuleValidatorInstance(Entity entityForRule, EntityBeanObject currentBean)
    throws SDPAPIException
  {
    EntityHandler handler = (EntityHandler)entityForRule.getHandlerInstance();
    return new EntityRuleValidator(((PreDefaultEntityHandler)handler).getRefferedEntity(currentBean), currentBean);
  }

  /**
   * The validator of a rule that a field of the record holds; the field does not change it here, a
   * handler whose fields' rules are on other entities (ModuleRelationshipHandler) chooses by it.
   */
  public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean)
    throws SDPAPIException
  {
    return getRuleValidatorInstance(entityForRule, currentBean);
  }

  /** As above, for a rule of the given context. */
  public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext)
    throws SDPAPIException
  {
    return getRuleValidatorInstance(entityForRule, field, currentBean);
  }

  /**
   * Whether an update may skip the validation of its field differences: never here.
   */
  protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean, EntityBeanObject withChanges)
  {
    return false;
  }

  /**
   * The order of the entity's default sort field when a list gives no sort of its own
   * (handleSortField): ascending here.
   */
  protected SDPAPIConstants.SortOrder getDefaultSortOrder()
  {
    return SDPAPIConstants.SortOrder.ASC;
  }

  /**
   * The query over a history listing's tables (handleHistoryGet): with the entity's own table in the
   * list, the records' rows joined to their history and its diff rows (getHistoryDiffSelectQuery);
   * otherwise the given tables joined by their keys. Handlers whose history is kept elsewhere join
   * it their own way.
   */
  protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception
  {
    Field idField = EntityFields.getIdentifierField(entity);
    if (idField != null && tableList.contains(idField.getTableName()) && tableList.contains(entity.getHistoryTable())) {
      return getHistoryDiffSelectQuery(entity);
    }
    return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tableList);
  }

  /**
   * The history rows that the user may see in a listing, ANDed with its filter: all of them here
   * (null).
   */
  protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception
  {
    return null;
  }

  /** The name a changed field is kept under in the history diff: its name or its column, as the entity says. */
  protected String getColumnNameForHistoryDiff(Field field)
  {
    return entity.isFieldNameInHistoryDiff() ? field.getName() : field.getColumnName();
  }

  /** The operation a child entity's operation is logged as in its parent's history, e.g. "task_add". */
  protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap)
  {
    return entityObj.getName() + "_" + operation;
  }

  /** Whether an add keeps a diff row for each value it sets: no, only edits have diff rows here. */
  protected boolean isHistoryDiffRowNeededForAddDeleteOper()
  {
    return false;
  }

  /**
   * The tables of a history listing ("historyTable", "historyDiffTable" and an optional
   * "additionalTable" joined before them), or null for the entity's own history tables.
   */
  protected Map<String, String> getHistoryTables(NavigationInfo navigationInfo) throws Exception
  {
    return null;
  }

  /** API names of the history diff's columns, for searches on a history listing. */
  protected Map<String, String> historyDiffColumns = new HashMap<>(Map.of("field", "COLUMNNAME", "previous_value", "PREV_VALUE", "current_value", "CURRENT_VALUE"));

  /** The order of the rows of a history listing's detail query: the sort columns given. */
  protected List<SortColumn> getHistoryDiffSortColumn(ListInfo listInfo, SelectQuery selectQuery, List<SortColumn> sortColumns) throws Exception
  {
    return sortColumns;
  }

  /**
   * Whether the entity's user-defined fields are kept in the additional-fields tables (the new
   * flow) rather than in its own holder tables: not here.
   */
  protected boolean isNewUDFFlow()
  {
    return false;
  }
}
