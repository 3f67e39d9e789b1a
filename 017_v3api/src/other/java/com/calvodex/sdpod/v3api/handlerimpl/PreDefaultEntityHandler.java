/*
 * Provides the default create, read, list, edit, delete, history and trash behaviour that entity
 * handlers inherit, working through select and update queries and data objects. add and edit loop
 * over one or many input beans. Each bean gets its own transaction and goes through authorization,
 * validation, before-DB listeners, conversion to a data object, history rows, the write, any
 * sub-requests and a reload before commit. getList, getMetrics and the total-count operation build
 * one select query by merging scoping, relationship, filter, search, global-search and trash
 * criteria. delete first collects a cascade tree and marks rows inactive, then removes them
 * deepest first. Named convenience operations go through the nested DefaultOperations enum, and
 * per-request state travels on the APIRequest (navigationInfo, authInfo, er, inputData's current
 * bean and id) and on the thread-bound APIContext.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.EntitySysLogger;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses tailor behaviour by overriding the many protected hooks below, most of which return
 * null, false or nothing by default. Cascade delete, history propagation, sub-queries and the
 * convenience operations cast handlers of related entities obtained from EntityLocator to this
 * type, so those paths throw ClassCastException when a related entity's handler does not extend
 * it.
 */
public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

    protected boolean systemLogEnabled;

    /**
     * Pairs of API history field name and history-table column, matching the five pairs the
     * constructor puts into historyColumns.
     */
    protected String[][] hiscols = {{"id", "HISTORYID"}, {"operation", "OPERATION"}, {"time", "OPERATIONTIME"}, {"by", "OPERATIONOWNERID"}, {"description", "DESCRIPTION"}};

    /**
     * Operation names written into the OPERATION column of history rows; getOperationName also
     * picks between add and edit from these constants.
     */
    protected static final String CREATE_OPER = "add";
    protected static final String UPDATE_OPER = "edit";
    protected static final String DELETE_OPER = "delete";
    /**
     * Joins a child entity name to an operation for parent history: a child entity named
     * change_task that is added is recorded on its parent as change_task_add, and getHistoryJSON
     * later splits that at the last underscore to find change_task again.
     */
    protected static final String SEP = "_";

    /**
     * Default mapping from API history field name to history-table column, served by
     * getHistoryColumns. getHistoryJSON and modifyHistoryQuery iterate over its keys, and because
     * it is a HashMap that order is not fixed; keys containing _entity are treated as references
     * to another entity.
     */
    protected Map<String, String> historyColumns = new HashMap<>();

    /**
     * Fills historyColumns with the five default mappings before any history read or write can
     * consult it.
     */
    public PreDefaultEntityHandler(Entity entity) {
        super(entity);
        historyColumns.put("id", "HISTORYID");
        historyColumns.put("operation", "OPERATION");
        historyColumns.put("time", "OPERATIONTIME");
        historyColumns.put("by", "OPERATIONOWNERID");
        historyColumns.put("description", "DESCRIPTION");
    }

    /**
     * With no navigation, the first path token of the current request wins when the entity
     * declares paths, so the response is keyed by the token the request came in on. Otherwise the
     * plural name is used. For a nested request the parent's reference field name is used, e.g. a
     * child list reached through a field named tasks is keyed tasks.
     */
    @Override
    protected String getPluralName(NavigationInfo navigationInfo) {
        if (navigationInfo == null) {
            if (entity.getPaths() != null && APIContext.getAPIRequest() != null) {
                String pathStr = APIContext.getAPIRequest().firstTokenInPath;
                if (pathStr != null) {
                    return pathStr;
                }
            }
            return entity.getPluralName();
        }
        return navigationInfo.getRefField().getName();
    }

    /**
     * Each input bean runs in its own try block and transaction: authorize, validate, fire
     * before-DB listeners, convert, attach history, write, store HTML, propagate history, run
     * sub-requests, reload, commit. A failure for one bean is recorded in that bean's messages and
     * the loop moves on to the next bean, so a bulk add can partly succeed.
     */
    @Override
    public void add(APIRequest apiRequest) {
        // The untouched navigation is kept so every iteration derives its navigation from the same
        // starting point rather than from the previous bean's modified value.
        NavigationInfo originalNavInfo = apiRequest.navigationInfo;
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        EntityMessages messages = null;
        EntityBeanObject[] entityJSONArr = null;
        // A single add is wrapped in a one-element array so one loop serves both the bulk and the
        // single case.
        if (apiRequest.isBulkOperation()) {
            entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
        } else {
            entityJSONArr = new EntityBeanObject[]{apiRequest.inputData.getBeanObjectInInput()};
        }

        Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);

        for (EntityBeanObject entityJSON : entityJSONArr) {
            try {
                // Marks which input bean this iteration works on, so calls below that receive only
                // apiRequest can reach it through inputData.
                apiRequest.inputData.setCurrentBeanObject(entityJSON);
                // The id is null because the row does not exist yet; the ID map is recomputed from
                // the request after its navigation is replaced.
                navigationInfo = modifyNavigationInfo(null, originalNavInfo);
                apiRequest.navigationInfo = navigationInfo;
                entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
                // A fresh message holder per bean; the finally block appends it to the response
                // even when this bean fails.
                messages = new EntityMessages();
                Field field = EntityFields.getIdentifierField(entity);

                // Import requests skip both the authorization check and the before-DB listeners,
                // but still pass through validation below.
                if (!apiRequest.isImport) {
                    AuthInfo authInfo = new AuthInfo(this.entity, EntityOperation.ADD);
                    authInfo.parentInfo = apiRequest.navigationInfo;
                    apiRequest.authInfo = authInfo;
                    // A refused check throws error code 4002, which the catch below records as
                    // this bean's failure.
                    if (!isAuthorized(authInfo, null, entityJSON, apiRequest)) {
                        throw new SDPAPIException(4002);
                    }
                }

                // The old bean is null because an add has no previous state; the validator may
                // change entityJSON before conversion.
                EntityValidatorUtil.getEntityValidatorInstance(entity).validateAndPreProcess(null, entityJSON);

                if (!apiRequest.isImport) {
                    // Listeners run before the transaction opens, so work they do is not part of
                    // this bean's write.
                    EntityEvent evt = EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, messages);
                    EntityListenerUtil.beforeDBEventListeners(evt);
                }

                // The transaction opens only after authorization, validation and listeners have
                // passed; the matching endTxn is in the finally block.
                apiRequest.beginTxn();
                // History rows are attached to the same data object, so they are written by the
                // single update call that follows.
                DataObject dobj = convertToDO(apiRequest);
                String historyDescription = getHistoryDescription(CREATE_OPER, entityJSON);
                // The id argument is whatever the data object holds in the identifier column
                // before the write.
                addHistoryForOperation(dobj.getFirstValue(field.getTableName(), field.getColumnName()), PreDefaultEntityHandler.CREATE_OPER, historyDescription, dobj, null, navigationInfo, null, entityJSON);
                // The returned data object is the persisted one, and its identifier column is read
                // next as the new id.
                dobj = DataAccessUtil.getInstance().update(dobj);
                // Must follow the write because handleHTMLContent reads the id from the first row
                // of the identifier table in dobj.
                handleHTMLContent(entityJSON, dobj);

                Long id = (Long) dobj.getFirstValue(field.getTableName(), field.getColumnName());
                EntityBeanObject partialObj = getPartialFieldsForParentHistory(dobj);
                // The parent's history gets only the partial fields of the new row, taken from the
                // persisted data object.
                propagateHistoryToParent(id, PreDefaultEntityHandler.CREATE_OPER, historyDescription, dobj, navigationInfo, null, partialObj, entityIDMap, null);

                // Each sub-request is pointed at this new record as its parent before it runs. A
                // failed sub-request throws error code 4001 with the field name, and with the
                // response JSON too when isSubReqErrorMsgNeeded is true. That skips commitTxn for
                // this bean and lands in the catch.
                if (apiRequest.subRequest != null) {
                    for (APIRequest.SubApiRequest re : apiRequest.subRequest) {
                        re.navigationInfo = new NavigationInfo(entity, id, re.parentField, apiRequest.navigationInfo);
                        APIHandler handler = EntityLocator.getEntityHandler(re.entity);
                        handler.handleAPICall(re);

                        if (re.er.getFinalStatus() == MessageType.FAILED) {
                            if (isSubReqErrorMsgNeeded()) {
                                throw new SDPAPIException(4001, re.parentField.getName(), re.er.getResultJSON(re.operation));
                            } else {
                                throw new SDPAPIException(4001, re.parentField.getName());
                            }
                        }
                    }
                }

                // The stored record is read back and merged into the input bean, so the event and
                // system log see values set by the database and listeners, not just what the
                // client sent.
                EntityBeanObject resultJSON = get(id);
                entityJSON.merge(resultJSON);
                // The event is queued on the request before commit instead of being fired here.
                apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, null));
                apiRequest.commitTxn();
                // Runs after commit; the default populateSystemLog does nothing.
                populateSystemLog(entityJSON, EntityOperation.ADD);
                messages.setEntityID(id);

                // Only top-level requests put the record into the response; sub-requests leave the
                // parent's response data alone.
                if (!apiRequest.isSubRequest()) {
                    apiRequest.er.setData(resultJSON);
                }
            } catch (Exception apiex) {
                messages.addFailure(apiex);
                if (apiex instanceof SDPAPIException) {
                    if (((SDPAPIException) apiex).getErrorCode() == 1) {
                        LOGGER.log(Level.FINER, "STOP_AND_CONSUME_EXECUTION thrown for entity: " + apiRequest.entity.getName());
                    } else if (((SDPAPIException) apiex).getErrorCode() == 4510) {
                        LOGGER.log(Level.FINER, "ABORT thrown for entity: " + apiRequest.entity.getName());
                    }
                } else {
                    LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
                }
            } finally {
                // Runs for success and failure alike, so each bean contributes exactly one message
                // group and its transaction is always ended.
                apiRequest.er.addMessages(messages);
                apiRequest.endTxn();
            }
        }
    }

    /**
     * Throws error code 4002 when any row of the identifier table in the data object matches the
     * entity's write-protect criteria.
     */
    @Deprecated
    protected void checkWriteProtection(DataObject doToEdit, EntityOperation operation) throws Exception {
        Criteria writeProtectCrit = entity.getWriteProtectCriteria();
        Field identifierField = EntityFields.getIdentifierField(entity);
        Iterator iter = doToEdit.getRows(identifierField.getTableName(), writeProtectCrit);

        if (writeProtectCrit != null) {
            if (iter.hasNext()) {
                throw new SDPAPIException(4002);
            }
        }
    }

    /**
     * Bulk requests take the explicit id list when one is given, otherwise the id of each input
     * bean in array order; a single request yields a one-element array holding the request's
     * entity id. The result is indexed in step with the bean array in edit.
     */
    protected Long[] getInputIds(APIRequest apiRequest) {
        Long[] ids = null;
        if (apiRequest.isBulkOperation()) {
            if (apiRequest.inputData.getEntityIDs() != null) {
                ids = apiRequest.inputData.getEntityIDs();
            } else {
                EntityBeanObject[] inputObj = apiRequest.inputData.getBeanObjectArrayInInput();
                ids = new Long[apiRequest.inputData.getBeanObjectArrayInInput().length];
                for (int i = 0; i < inputObj.length; i++) {
                    ids[i] = inputObj[i].getId();
                }
            }
        } else {
            ids = new Long[]{apiRequest.inputData.getEntityId()};
        }
        return ids;
    }

    /**
     * For each id: load the stored row, build the old bean, check write protection and
     * authorization, merge the input over the old bean and validate. Then fire listeners, write
     * inside a transaction with history, update the cache, propagate history, run sub-requests,
     * reload and commit. Like add, each id has its own messages and transaction, so one failure
     * does not stop the others.
     */
    @Override
    public void edit(APIRequest apiRequest) {
        NavigationInfo originalNavInfo = apiRequest.navigationInfo;
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        EntityBeanObject[] entityJSONArr = null;

        if (apiRequest.isBulkOperation()) {
            entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
        } else {
            entityJSONArr = new EntityBeanObject[]{apiRequest.inputData.getBeanObjectInInput()};
        }

        EntityMessages messages = null;
        // ids and entityJSONArr are paired by index, so a bulk request with an explicit id list
        // must list beans in the same order as the ids.
        Long[] ids = getInputIds(apiRequest);
        Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);

        for (int i = 0; i < ids.length; i++) {
            try {

                Long id = ids[i];
                // Messages carry the id from the start, so a failure is reported against the
                // record it concerns.
                messages = new EntityMessages(id);
                apiRequest.inputData.setCurrentEntityID(id);

                EntityBeanObject entityBeanObj = entityJSONArr[i];
                apiRequest.inputData.setCurrentBeanObject(entityBeanObj);
                // A missing record is reported as error code 4001 with the identifier field's
                // name.
                DataObject oldDO = getEntityDO(id);
                if (oldDO.isEmpty()) {
                    throw new SDPAPIException(4001, EntityFields.getIdentifierField(entity).getName());
                }
                // The navigation and ID map are rebuilt from the original navigation with this id;
                // the entity's own id is added because getEntityIDMap(navigationInfo) takes only
                // the navigation.
                navigationInfo = modifyNavigationInfo(id, originalNavInfo);
                apiRequest.navigationInfo = navigationInfo;
                entityIDMap = APIFrameworkUtil.getEntityIDMap(navigationInfo);
                entityIDMap.put(entity.getName(), id);

                // All changes go into the clone while oldDO stays as the stored state, so the
                // history diff can compare the two.
                DataObject newDO = (DataObject) oldDO.clone();
                EntityBeanObject oldBean = convertToJSON(apiRequest, oldDO);
                // The old bean is made read-only because it is handed to validators, listeners and
                // authorization as the reference state.
                oldBean.markreadonly(true);
                // A false result from the bean-based write-protection check throws error code
                // 4002.
                if (!checkWriteProtection(oldBean, EntityOperation.UPDATE)) {
                    throw new SDPAPIException(4002);
                }
                // An AuthInfo already on the request is reused; one is built only when none
                // exists. Once set, the same AuthInfo stays on apiRequest for later ids of a bulk
                // edit.
                AuthInfo authInfo = apiRequest.authInfo;

                if (authInfo == null) {
                    authInfo = new AuthInfo(entity, EntityOperation.UPDATE, oldBean);
                    authInfo.parentInfo = apiRequest.navigationInfo;
                    apiRequest.authInfo = authInfo;
                }
                if (!isAuthorized(authInfo, null, entityBeanObj, apiRequest)) {
                    throw new SDPAPIException(4002);
                }

                // The validator and listeners see the full record after the change, old values
                // plus input, rather than only the fields the client sent.
                EntityBeanObject withchanges = (EntityBeanObject) oldBean.clone();
                withchanges.merge(entityBeanObj);
                apiRequest.inputData.setCurrentBeanObject(withchanges);
                EntityValidatorUtil.getEntityValidatorInstance(entity).validateAndPreProcess(oldBean, withchanges);
                // This diff is for the before-DB listeners; it is recomputed after the reload for
                // the event and system log.
                Map<String, FieldDiff> fieldDiff = EntityBeanUtil.getDiff(oldBean, withchanges);
                EntityListenerUtil.beforeDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, oldBean, withchanges, fieldDiff, messages));
                // The transaction starts after listeners, so queued pre-DB operations and the
                // entity update commit or end together.
                apiRequest.beginTxn();
                // Queued operations run before the entity update and are removed from the queue as
                // they run.
                executePreDBOperations(apiRequest);
                // The input is applied onto the cloned data object; handleHTMLContent then stores
                // HTML fields using the id held in newDO.
                updateDOForEdit(apiRequest, newDO);
                handleHTMLContent(withchanges, newDO);
                ((WritableDataObject) oldDO).makeImmutable();
                // A convenience operation name, when present, is recorded instead of edit.
                String hop = getOperationName(apiRequest);
                String historyDescription = getHistoryDescription(hop, entityBeanObj);
                // History rows are added into newDO so the same update writes them; the returned
                // diff list is reused for parent history.
                List<FieldDiff> diffForHistory = addHistoryForOperation(id, hop, historyDescription, newDO, oldDO, navigationInfo, oldBean, withchanges);
                newDO = DataAccessUtil.getInstance().update(newDO);

                // The cached copy is replaced with the merged bean after the database write.
                if (entity.isCacheable()) {
                    ApiInterfaceUtil.getApiInterfaceImpl().handleCache(entity, withchanges, id, EntityOperation.UPDATE);
                }

                // Parent history gets this edit's diff list instead of partial fields.
                propagateHistoryToParent(id, hop, historyDescription, newDO, navigationInfo, diffForHistory, null, entityIDMap, null);

                // Unlike add, a sub-request without a parent field keeps its existing navigation.
                if (apiRequest.subRequest != null) {
                    for (APIRequest.SubApiRequest re : apiRequest.subRequest) {
                        if (re.parentField != null) {
                            re.navigationInfo = new NavigationInfo(entity, id, re.parentField, apiRequest.navigationInfo);
                        }
                        APIHandler handler = EntityLocator.getEntityHandler(re.entity);
                        handler.handleAPICall(re);

                        if (re.er.getFinalStatus() == MessageType.FAILED) {
                            if (isSubReqErrorMsgNeeded()) {
                                throw new SDPAPIException(4001, re.parentField.getName(), re.er.getResultJSON(re.operation));
                            } else {
                                throw new SDPAPIException(4001, re.parentField.getName());
                            }
                        }
                    }
                }

                // The reload is merged into the input bean, and the diff is recomputed against the
                // old bean so the event and system log carry the final stored differences.
                EntityBeanObject resultJSON = get(id);
                entityBeanObj.merge(resultJSON);
                fieldDiff = EntityBeanUtil.getDiff(oldBean, entityBeanObj);
                apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, oldBean, entityBeanObj, fieldDiff, messages));
                // The event was queued before commit; the system log runs only after a successful
                // commit.
                apiRequest.commitTxn();
                populateSystemLog(entityBeanObj, EntityOperation.UPDATE, fieldDiff);

                if (!apiRequest.isSubRequest()) {
                    apiRequest.er.setData(resultJSON);
                }
            } catch (Exception apiex) {
                messages.addFailure(apiex);
                if (apiex instanceof SDPAPIException) {
                    if (((SDPAPIException) apiex).getErrorCode() == 1) {
                        LOGGER.log(Level.FINER, "STOP_AND_CONSUME_EXECUTION thrown for entity: " + apiRequest.entity.getName());
                    } else if (((SDPAPIException) apiex).getErrorCode() == 4510) {
                        LOGGER.log(Level.FINER, "ABORT thrown for entity: " + apiRequest.entity.getName());
                    }
                } else {
                    LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
                }
            } finally {
                apiRequest.er.addMessages(messages);
                apiRequest.endTxn();
            }
        }
    }

    /**
     * A convenience operation name wins, e.g. a request named close records close in history;
     * otherwise ADD gives add and any other operation gives edit.
     */
    private String getOperationName(APIRequest request) {
        if (request != null && request.convenienceOperationName != null) {
            return request.convenienceOperationName;
        }
        return request.operation == EntityOperation.ADD ? CREATE_OPER : UPDATE_OPER;
    }

    /**
     * Hook for subclasses; the default null means handleRecentItem adds nothing.
     */
    public JSONObject getRecentItemInputJSON(Long entityId, EntityBeanObject ebo) {
        return null;
    }

    /**
     * Adds a recent_item record pointing at the entity being read, through a normal ADD
     * sub-request. Any error is logged and swallowed so the read itself never fails because of it.
     */
    public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
        // override to add custom handling for recent item.

        try{
            Entity recentItemEntity = Entity.getByName("recent_item");
            JSONObject recentItemJSON = getRecentItemInputJSON(apiRequest.entityId,ebo);
            Field refField = EntityFields.getFieldByName(apiRequest.entity,"recent_item");

            if(recentItemJSON != null){
                // The navigation makes the current entity and id the parent of the new
                // recent_item, reached through this entity's recent_item field.
                APIRequest request = APIRequest.getInstance(new InputData(recentItemJSON, recentItemEntity, (Long) null, false), new NavigationInfo(apiRequest.entity, apiRequest.entityId, refField, null), true, EntityOperation.ADD);
                APIHandler handler = EntityLocator.getEntityHandler(recentItemEntity);
                handler.handleAPICall(request);
            }
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE,"Error while populating recent item",ex);
        }
    }

    /**
     * Loads the record, then authorizes against it. When refused it either returns partial fields
     * with a failure message, if the subclass allows that, or fails. When allowed it adds allowed
     * values and the recent item if requested, then permissions, meta info, scoping and an ETag.
     * Errors are recorded as messages, and a result is always returned.
     */
    @Override
    public APIResult getEntity(Long id, APIRequest apiRequest) {
        EntityMessages messages = new EntityMessages(id);
        try {
            Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
            EntityBeanObject obj = null;

            NavigationInfo originalNavInfo = apiRequest.navigationInfo;
            // The request's navigation is replaced with one built for this id, so later steps that
            // read apiRequest.navigationInfo see the resolved parent chain.
            apiRequest.navigationInfo = modifyNavigationInfo(id, originalNavInfo);
            entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest.navigationInfo);
            entityIDMap.put(apiRequest.entity.getName(), apiRequest.entityId);

            // The record is loaded before authorization so isAuthorized can inspect the actual
            // data.
            obj = get(id);
            AuthInfo authInfo = new AuthInfo(this.entity, EntityOperation.GET);
            authInfo.parentInfo = apiRequest.navigationInfo;
            apiRequest.authInfo = authInfo;

            boolean isAuthorized = isAuthorized(authInfo, null, obj, apiRequest);
            if (!isAuthorized) {
                // Returns partial data together with error code 4002 in the messages instead of
                // failing outright.
                if (canReturnPartialFieldsForUnauthorizedGet()) {
                    obj = getPartialData(id);
                    messages.addFailure(new SDPAPIException(4002));
                } else {
                    throw new SDPAPIException(4002);
                }
            } else {
                // Allowed values and the recent-item entry are added only for authorized reads.
                if (apiRequest.inputData.isAllowedValuesNeeded()) {
                    fillAllowedValues(apiRequest.inputData, apiRequest.er, obj);
                }
                if(apiRequest.inputData.isAddRecentItemEnabled()) {
                    handleRecentItem(apiRequest, obj);
                }
            }

            // Permissions and meta info are added whether or not the full record was authorized.
            if (apiRequest.inputData.isPermissionsNeeded()) {
                Object permissions = getPermissions(id, apiRequest);
                apiRequest.er.setPermissions(permissions);
            }


            if (apiRequest.inputData.isMetaInfoNeeded()) {
                apiRequest.er.setMetaInfo(getMetaInfoFor(apiRequest));
            }
            apiRequest.er.addMessages(messages);
            // The scoping hook may change obj before it becomes the response data.
            scopeEntityData(apiRequest, obj);
            apiRequest.er.setData(obj);

            // An ETag is attached only for client GET requests on entities with ETags enabled.
            if (entity.etagEnabled() && apiRequest.fromClient && apiRequest.operation == EntityOperation.GET) {
                apiRequest.er.setETag(ETagStore.getETag(obj));
            }

            return new APIResult(apiRequest.er);
        } catch (Exception apiex) {
            messages.addFailure(apiex);
            apiRequest.er.addMessages(messages);
        }
        return new APIResult(apiRequest.er);
    }

    /**
     * With an id only edit and delete apply; without one add is offered as well.
     */
    protected List<String> getOperationListForListView(Long eid) {
        if (eid != null) {
            return Arrays.asList(new String[]{"edit", "delete"});
        }
        return Arrays.asList(new String[]{"add", "edit", "delete"});
    }

    /**
     * Links are computed in every case but attached as _links only for an identified record in
     * list view.
     */
    protected void addLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView) throws Exception {
        JSONArray links = getLinks(eid, apiRequest, eob, forListView);
        if (eid != null) {
            if (forListView) {
                eob.put("_links", links);
            }
        }
    }

    /**
     * Hook: returning true lets an unauthorized get return partial fields plus a failure message
     * instead of only an error.
     */
    protected boolean canReturnPartialFieldsForUnauthorizedGet() {
        return false;
    }

    /**
     * Hook for the permissions block of a get; the default null is what setPermissions receives.
     */
    protected Object getPermissions(Long entityId, APIRequest apiReq) {
        return null;
    }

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
     * A cacheable entity is served from the cache first; on a miss the record is loaded, converted
     * and then stored in the cache with the GET operation.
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

    /**
     * An empty data object means no record with that id, reported as error code 4001 with the
     * identifier field's name.
     */
    public EntityBeanObject get(Long id, DataObject dobj) throws Exception {
        if (dobj.isEmpty()) {
            throw new SDPAPIException(4001, EntityFields.getIdentifierField(entity).getName());
        }

        // Conversion uses whatever request is currently bound to APIContext, which may be null for
        // calls made outside a request.
        EntityBeanObject obj = convertToJSON(APIContext.getAPIRequest(), dobj);
        return obj;
    }

    /**
     * Hook for the base query behind partial data; the default is the handler's list query without
     * select columns.
     */
    protected SelectQuery getSelectQueryForPartialData() throws Exception {
        return getSelectQueryWithoutSelectColumns();
    }

    /**
     * colName must resolve as a field name of this entity. Reference fields become a partial bean
     * holding only the id as a string, e.g. 42 becomes {id:"42"}, a null reference becomes JSON
     * null, and other values go through the entity's transformer.
     */
    protected void putInPartialObject(JSONObject obj, String colName, Object value) throws Exception {
        Field field = EntityFields.getFieldByName(entity, colName);

        Entity refEntity = field.getRefEntity();
        if (refEntity != null) {
            Long refEntityId = (Long) value;
            if (refEntityId == null) {
                obj.put(field.getName(), JSONObject.NULL);
            } else {
                EntityBeanObject refEntityBeanObj = refEntity.getNewBeanObject();
                refEntityBeanObj.setPartialObject(true);
                refEntityBeanObj.put("id", String.valueOf(refEntityId));
                obj.put(field.getName(), refEntityBeanObj);
            }
        } else {
            EntityTransformer transformer = entity.getTransformer();
            value = transformer.getTransformedValue(field, value, null);
            obj.put(field.getName(), value);
        }
    }

    /**
     * Cacheable entities are fetched one at a time so each can be a cache hit, and ids with no
     * result are skipped; others use one IN query on the identifier field.
     */
    public JSONArray getPartialData(Long[] ids) throws Exception {
        if (entity.isCacheable()) {
            JSONArray array = new JSONArray();
            for (Long id : ids) {
                EntityBeanObject ebo = getPartialData(id);
                if (ebo != null) {
                    array.put(ebo);
                }
            }
            return array;
        }
        return getPartialData(ids, EntityFields.getIdentifierField(entity).getName());
    }

    /**
     * Copies only the partial fields from a full cached object into a bean flagged as partial.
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
     * Cache hit: reduce the cached object to its partial fields; miss: query by identifier, which
     * gives null when no row exists.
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

    /**
     * Wraps one value in an array and returns the first result, or null when the query finds
     * nothing.
     */
    public EntityBeanObject getPartialData(Object val, String fieldName) throws Exception {
        Object[] valArr = {val};
        JSONArray entityJSONArr = getPartialData(valArr, fieldName);
        if (entityJSONArr.length() == 0) {
            return null;
        }
        return (EntityBeanObject) entityJSONArr.get(0);
    }

    /**
     * Selects the entity's partial fields for all rows whose fieldName column is one of valArr.
     * The IN criteria is ANDed onto any criteria the base query already has. Rows come back in
     * database order, and values with no row simply do not appear. Any failure while querying is
     * logged and turned into error code 4004, and the data set and connection are closed in
     * finally.
     */
    public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
        SelectQuery query = getSelectQueryForPartialData();
        List<Field> partialFields = EntityFields.getPartialFields(entity);
        Field critField = EntityFields.getFieldByName(entity, fieldName);
        JSONArray list = new JSONArray();
        // Without partial fields there is nothing to select, so each value becomes a bean
        // containing only that value under fieldName, and no query checks that it exists.
        if (partialFields.size() == 0) {
            for (int i = 0; i < valArr.length; i++) {
                EntityBeanObject row = entity.getNewBeanObject();
                row.setPartialObject(true);
                row.put(fieldName, valArr[i]);
                list.put(row);
            }
        } else {
            // A field whose getColumn result is null contributes no column.
            for (Field field : partialFields) {
                Column col = getColumn(field);
                if (col != null) {
                    query.addSelectColumn(col);
                }
            }
            Column critCol = Column.getColumn(critField.getTableName(), critField.getColumnName());
            Criteria crit = new Criteria(critCol, valArr, Criteria.IN);

            Criteria origCrit = query.getCriteria();
            if(origCrit == null){
                query.setCriteria(crit);
            }else{
                query.setCriteria(origCrit.and(crit));
            }

            // A raw connection is used and released in finally by DButilities.safeClose, whether
            // or not the query succeeded.
            Connection c = null;
            DataSet ds = null;
            try {
                LOGGER.info(RelationalAPI.getInstance().getSelectSQL(query));
                c = RelationalAPI.getInstance().getConnection();
                ds = RelationalAPI.getInstance().executeQuery(query, c);
                while (ds.next()) {
                    EntityBeanObject row = entity.getNewBeanObject();
                    row.setPartialObject(true);

                    // Every returned column is mapped back by its name through putInPartialObject,
                    // so column names must match field names.
                    int colCount = ds.getColumnCount();
                    for (int i = 1; i <= colCount; i++) {
                        String colName = ds.getColumnName(i);
                        Object value = ds.getValue(i);
                        putInPartialObject(row, colName, value);
                    }

                    list.put(row);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                throw new SDPAPIException(4004);
            } finally {
                DButilities.safeClose(ds, null, null, c);
            }
        }
        return list;
    }

    /**
     * Builds one JSON object per requested id: found records first, in query order, with id and a
     * display name, then every id that was not found with only its id. The array is sized to
     * ids.length.
     */
    public JSONObject[] getDisplayText(Long[] ids) throws Exception {
        JSONObject[] toRet = null;
        JSONArray entityJSONArr = getPartialData(ids);
        toRet = new JSONObject[ids.length];
        ArrayList<Long> existingIds = new ArrayList<>();
        List<Field> fields = EntityFields.getUniqueFields(entity);
        for (int i = 0; i < entityJSONArr.length(); i++) {
            EntityBeanObject eob = (EntityBeanObject) entityJSONArr.get(i);
            toRet[i] = new JSONObject();
            toRet[i].put("id", eob.getId().toString());
            existingIds.add(eob.getId());
            String displayName = null;
            // With no unique fields the name property is used. Otherwise the non-null unique
            // values are joined with commas until a field named name is reached, whose value then
            // replaces everything. Fields code A1 and serial S9 give A1,S9; fields code A1 and
            // name Printer give Printer.
            if (fields == null || fields.size() == 0) {
                displayName = eob.optString("name");
            } else {
                for (Field field : fields) {
                    Object val = eob.opt(field);
                    if (val != null) {
                        displayName = (displayName != null ? (displayName + ",") : "") + val.toString();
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
        // Missing ids fill the slots after the found ones; existingIds is matched with
        // List.contains, which compares Long values with equals.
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
     * Applies scoping, then ANDs filter, search and trash criteria onto the base query's criteria,
     * skipping any that are null. Trash criteria are always requested with true, which getList
     * passes only when the filter is not the trash filter.
     */
    private SelectQuery getSelectQueryForMetrics(ListInfo input, NavigationInfo navigationInfo) throws Exception {
        SelectQuery query = getSelectQueryWithoutSelectColumns();
        applyScopingRulesForSelectQuery(query, APIContext.getAPIRequest());
        Criteria origCriteria = query.getCriteria();
        Criteria filterCriteria = getFilterCriteria(query, input, navigationInfo);
        if (origCriteria == null) {
            origCriteria = filterCriteria;
        } else if (filterCriteria != null) {
            origCriteria = origCriteria.and(filterCriteria);
        }
        Criteria searchCriteria = getSearchCriteria(input, query);
        if (origCriteria == null) {
            origCriteria = searchCriteria;
        } else if (searchCriteria != null) {
            origCriteria = origCriteria.and(searchCriteria);
        }

        Criteria trashCriteria = getCriteriaForTrashEntities(true);
        if (origCriteria == null) {
            origCriteria = trashCriteria;
        } else if (trashCriteria != null) {
            origCriteria = origCriteria.and(trashCriteria);
        }
        if (origCriteria != null) {
            query.setCriteria(origCriteria);
        }
        return query;
    }

    /**
     * Counts rows matching the same criteria the metrics query uses.
     */
    public long getTotalCount(ListInfo input, NavigationInfo navigationInfo) throws Exception {
        SelectQuery query = getSelectQueryForMetrics(input, navigationInfo);
        long total = getTotalCount(query);
        return total;
    }

    /**
     * Selects the field's column aliased by field name. A function name, matched
     * case-insensitively, wraps it in sum, count, avg, max or min and changes the alias to
     * name:function: cost with SUM becomes a summation aliased cost:sum. An unknown function
     * leaves the column plain but still renames it.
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
            toRet.setColumnAlias(field.getName() + ":" + fun);
        }
        return toRet;
    }

    /**
     * Each group-by entry is a dotted path. Each step past a reference field adds one LEFT JOIN
     * from that field's table to the referenced entity's main table, at most once per table name.
     * Only the last segment's :function suffix is kept, because func is reset for every segment.
     * Accepted columns go into both the select list and the group-by clause, aliased by the whole
     * path when no function is given.
     */
    private void handleGroupByClause(SelectQuery query, ListInfo input) {
        List<String> groupby = input.getGroupByFields();
        List<String> joinedTables = new ArrayList<>();
        if (groupby != null) {
            List<Column> gcols = new ArrayList<>(groupby.size());
            for (String gfs : groupby) {
                String gf[] = gfs.split("\\.");
                Entity par_entity = entity;
                Field gfield = null;
                String func = null;
                for (String gname : gf) {
                    // Before resolving the next segment, the previous segment's reference entity
                    // becomes the entity to look names up in; site.region resolves region on the
                    // entity that site refers to.
                    if (gfield != null && gfield.getRefEntity() != null) {
                        Entity refEntity = gfield.getRefEntity();
                        Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
                        String[] baseCols = {gfield.getColumnName()};
                        String[] childCols = {refEntityIdField.getColumnName()};
                        String refEntityTable = refEntityIdField.getTableName();
                        if (!joinedTables.contains(refEntityTable)) {
                            Join join = new Join(gfield.getTableName(), refEntityTable, baseCols, childCols, Join.LEFT_JOIN);
                            query.addJoin(join);
                            joinedTables.add(refEntityTable);
                        }
                        par_entity = refEntity;
                    }
                    int idx = gname.indexOf(':');
                    if (idx > 0) {
                        func = gname.substring(idx + 1);
                        gname = gname.substring(0, idx);
                    } else {
                        func = null;
                    }
                    gfield = EntityFields.getFieldByName(par_entity, gname);
                }
                // Dummy, table-less and collection fields are skipped silently, so such a path
                // adds nothing to the query.
                if (gfield != null && !gfield.isDummyColumn() && gfield.getTableName() != null && !gfield.isCollection()) {
                    Column column = (func != null) ? getFunctionalColumn(gfield, func) : Column.getColumn(gfield.getTableName(), gfield.getColumnName(), gfs);
                    gcols.add(column);
                    query.addSelectColumn(column);
                }
            }
            query.setGroupByClause(new GroupByClause(gcols));
        }
    }

    /**
     * Starts from the metrics query with its select columns removed, adds the group-by columns,
     * then each requested field with an optional :function suffix, or a count of the identifier
     * when no fields were requested. An unknown requested field throws error code 4001. Any
     * failure yields an empty list with the failure recorded. The row count is the array length,
     * and hasMoreRows is always false.
     */
    public ListResponse getMetrics(ListInfo input, APIRequest apiRequest) {
        ListResponse response = null;
        EntityMessages messages = new EntityMessages();
        NavigationInfo navigationInfo = apiRequest.navigationInfo;

        try {
            SelectQuery query = getSelectQueryForMetrics(input, navigationInfo);
            // Existing select columns are removed so only group-by and requested aggregate columns
            // reach the result.
            List<Column> cols = query.getSelectColumns();
            for (Column column : cols) {
                query.removeSelectColumn(column);
            }
            handleGroupByClause(query, input);
            List<String> neededFields = input.getRequiredFields();
            if (neededFields != null) {
                Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
                int len = neededFields.size();
                for (int i = 0; i < len; i++) {
                    String colName = neededFields.get(i);
                    String fun = null;
                    int idx = colName.indexOf(":");
                    if (idx > -1) {
                        fun = colName.substring(idx + 1);
                        colName = colName.substring(0, idx);
                    }
                    Field field = fieldMap.get(colName);
                    if (field == null) {
                        throw new SDPAPIException(4001, colName);
                    }
                    if (!field.isDummyColumn()) {
                        query.addSelectColumn(getFunctionalColumn(field, fun));
                    }
                }
            } else {
                // Default when the request names no fields; subclasses can change which aggregate
                // columns appear.
                addDefaultMetricColumns(query);
            }
            JSONArray array = JSONDOConverter.converToJSONArray(query, entity, input, apiRequest);
            response = new ListResponse(getPluralName(navigationInfo), array, input, messages, array.length(), false);
        } catch (Exception ex) {
            response = new ListResponse(getPluralName(navigationInfo), new JSONArray(), input, messages, 0, false);
            messages.addFailure(ex);
        }
        return response;
    }

    /**
     * Adds a count of identifiers aliased by the identifier field name plus :count.
     */
    protected void addDefaultMetricColumns(SelectQuery query) {
        query.addSelectColumn(getFunctionalColumn(EntityFields.getIdentifierField(entity), "count"));
    }

    /**
     * Authorizes top-level client requests, except allowed-values lookups, which skip the check.
     * Group-by requests are handed to getMetrics. Otherwise one select query is built from either
     * the allowed-values query and its current-value criteria or the scoped base query and filter
     * criteria. Search, global search and trash criteria are then merged in before sorting,
     * paging, conversion and the has-more check.
     */
    @Override
    public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        navigationInfo = modifyNavigationInfo(null, navigationInfo);
        if (!apiRequest.isSubRequest() && apiRequest.fromClient) {

            AuthInfo authInfo = new AuthInfo(entity, EntityOperation.GET);
            authInfo.isGetList = true;
            authInfo.parentInfo = apiRequest.navigationInfo;
            apiRequest.authInfo = authInfo;
            // Allowed-values lookups skip the list authorization check.
            if (input.getAllowedValuesInfo() == null) {
                if (!isAuthorized(authInfo, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
            }
        }
        // A group-by request becomes a metrics response, which also replaces apiRequest.er.
        if (input.getGroupByFields() != null) {
            ListResponse resp = getMetrics(input, apiRequest);
            apiRequest.er = resp;
            return resp;
        }
        EntityMessages messages = new EntityMessages();
        ListResponse response = null;
        String pluralName = entity.getPluralName();
        if (navigationInfo != null) {
            pluralName = navigationInfo.getRefField().getName();
        }
        try {
            SelectQuery query = null;
            Criteria currentValueDBcrit = null;
            Criteria filterCriteria = null;
            // For allowed-values lookups, the current value stored in the database shapes extra
            // criteria. A list value is a collection field's ids and a single Long is a scalar
            // reference, and each calls a differently typed overload.
            if (input.getAllowedValuesInfo() != null) {
                query = getSelectQueryForAllowedValues(input.getAllowedValuesInfo().getReferringEntity(), input.getAllowedValuesInfo().getReferringField(), input.getAllowedValuesInfo().getReferringEntityId(), null, apiRequest);
                Object allowedValuesCurrentValueInDB = input.getAllowedValuesInfo().getCurrentValueInDB();
                if (allowedValuesCurrentValueInDB instanceof ArrayList) {
                    currentValueDBcrit = getCriteriaForAllowedValues(input.getAllowedValuesInfo().getReferringEntity(), input.getAllowedValuesInfo().getReferringField(), input.getAllowedValuesInfo().getReferringEntityId(), null, (ArrayList) input.getAllowedValuesInfo().getCurrentValueInDB(), apiRequest);
                } else {
                    currentValueDBcrit = getCriteriaForAllowedValues(input.getAllowedValuesInfo().getReferringEntity(), input.getAllowedValuesInfo().getReferringField(), input.getAllowedValuesInfo().getReferringEntityId(), null, (Long) input.getAllowedValuesInfo().getCurrentValueInDB(), apiRequest);
                }
            } else {
                // Normal lists start from the handler's base query with scoping rules and
                // relationship or filter criteria.
                query = getSelectQueryWithoutSelectColumns();
                applyScopingRulesForSelectQuery(query, apiRequest);
                filterCriteria = getFilterCriteria(query, input, navigationInfo);
            }
            // Select columns come from the requested fields, or from the list-view defaults when
            // none are requested.
            addSelectColumnsToSelectQuery(query, input);
            Criteria origCriteria = query.getCriteria();
            // mergeCriteria ANDs only the non-null parts, so any of these may be missing without
            // clearing the others.
            origCriteria = mergeCriteria(origCriteria, filterCriteria);
            origCriteria = mergeCriteria(origCriteria, currentValueDBcrit);
            Criteria searchCriteria = getSearchCriteria(input, query);
            origCriteria = mergeCriteria(origCriteria, searchCriteria);
            Criteria globalSearchCriteria = getGlobalSearchCriteria(input, query);
            origCriteria = mergeCriteria(origCriteria, globalSearchCriteria);
            // Trash filtering applies only to trashable handlers; anything other than the trash
            // filter passes true. When the handler offers no criteria object, the deprecated
            // query-mutating form is called instead.
            if (isTrashable()) {
                String filterName = input.getFilterName();
                Criteria trashCriteria = getCriteriaForTrashEntities(filterName == null || (!filterName.equals(getTrashFilterName())));
                if (trashCriteria == null) {
                    addCriteriaForTrashEntities(query, filterName == null || (!filterName.equals(getTrashFilterName())));
                }
                origCriteria = mergeCriteria(origCriteria, trashCriteria);
            }
            if (origCriteria != null) {
                query.setCriteria(origCriteria);
            }
            handleSortField(input, query);
            Range range = getRange(input, true);
            // getRange is called with true and its number of objects is compared to the returned
            // length below.
            query.setRange(range);
            JSONArray array = converToJSONArray(apiRequest, query, input);
            int to = range.getStartIndex() + array.length() - 1;
            int limit = range.getNumberOfObjects();
            int listLength = array.length();
            boolean hasMoreRows = false;
            // A page that comes back exactly full loses its last row and sets hasMoreRows: a range
            // of 11 returning 11 rows yields 10 rows and more=true, while 7 rows yields 7 rows and
            // more=false.
            if (listLength == limit) {
                hasMoreRows = true;
                array.remove((listLength - 1));
                listLength--;
            }

            response = new ListResponse(getPluralName(navigationInfo), array, input, messages, listLength, hasMoreRows);
            // The total is counted with the same query and criteria as the page.
            if (input.getTotalCount()) {
                long total = getTotalCount(query);

                response.setTotalCount(total);
            }
            //modify the er only if the request is not for allowed values
            if (input.getAllowedValuesInfo() == null) {
                apiRequest.er = response;
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            response = new ListResponse(getPluralName(navigationInfo), new JSONArray(), input, messages, 0, false);
            messages.addFailure(ex);
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }

        return response;
    }

    /**
     * ANDs two criteria, treating null as no constraint: (null, b) gives b, (a, null) gives a.
     */
    private Criteria mergeCriteria(Criteria crit1, Criteria crit2) {
        Criteria newCriteria = null;
        if (crit1 == null) {
            newCriteria = crit2;
        } else if (crit2 == null) {
            newCriteria = crit1;
        } else {
            newCriteria = crit1.and(crit2);
        }
        return newCriteria;
    }

    /**
     * Personality-based entities delete the first row returned by getRow for each table in the
     * data object and write it back. Other entities delete by an identifier criteria and write the
     * system log. Either way the cache entry is then evicted, and stored HTML files of HTML fields
     * with a DFS module name are deleted.
     */
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        Field idField = EntityFields.getIdentifierField(entity);
        Long id = apiRequest.inputData.getCurrentEntityID();
        // Only one row per table, the one getRow(table) returns, is marked for deletion in this
        // branch.
        if (entity.getPersonalityName() != null) {
            List<String> tableNames = entityDO.getTableNames();
            for (String table : tableNames) {
                Row rowToBeDeleted = entityDO.getRow(table);
                if (rowToBeDeleted != null) {
                    entityDO.deleteRow(rowToBeDeleted);
                }
            }
            DataAccessUtil.getInstance().update(entityDO);
        } else {
            // The system log is written only in this branch, not for personality-based entities.
            Criteria crit = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), id, Criteria.EQUAL);
            DataAccessUtil.getInstance().delete(crit);
            populateSystemLog(entityJSON, EntityOperation.DELETE);
        }

        if (entity.isCacheable()) {
            ApiInterfaceUtil.getApiInterfaceImpl().handleCache(entity, entityJSON, id, EntityOperation.DELETE);
        }

        List<Field> fields = EntityFields.getFields(entity);
        for (Field field : fields) {
            if (field.isHtml() && field.getDfsModuleName() != null) {
                ApiInterfaceUtil.getApiInterfaceImpl().deleteHTMLFile(entity, id, field);
            }
        }

    }

    /**
     * Works per id in two stages. The first stage, for non-cascade requests only, runs pre-DB
     * operations, collects the whole cascade tree, marks every descendant and this record
     * inactive, and commits. The second stage, in finally, opens a new transaction, hard-deletes
     * descendants deepest first, deletes this record, queues the event and commits. Failures are
     * recorded per id and trigger the delete-failed listeners.
     */
    @Override
    public APIResult delete(APIRequest apiRequest) {
        EntityOrRelationshipResponse er = apiRequest.er;
        Field idField = EntityFields.getIdentifierField(entity);
        boolean success = true;
        DataObject entityDO = null;

        EntityBeanObject beanObj = null;
        InputData inputData = apiRequest.inputData;
        Long[] ids = null;
        if (apiRequest.isBulkOperation()) {
            ids = inputData.getEntityIDs();
        } else {
            ids = new Long[]{apiRequest.entityId};
        }

        NavigationInfo originalNavInfo = apiRequest.navigationInfo;
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);

        // success is reset per id so the failed-delete notification in finally reflects only the
        // current id.
        for (Long id : ids) {
            EntityMessages messages = null;
            success = true;
            try {
                apiRequest.inputData.setCurrentEntityID(id);
                messages = new EntityMessages(id);
                entityDO = getEntityDO(id);
                if (entityDO.isEmpty()) {
                    throw new SDPAPIException(4001, idField.getName());
                }
                // Navigation and the ID map are rebuilt for this id from the original navigation,
                // as in edit.
                navigationInfo = modifyNavigationInfo(id, originalNavInfo);
                apiRequest.navigationInfo = navigationInfo;
                entityIDMap = APIFrameworkUtil.getEntityIDMap(navigationInfo);
                entityIDMap.put(entity.getName(), id);

                beanObj = convertToJSON(apiRequest, entityDO);
                // Cascade deletes skip write protection and authorization; those checks apply to
                // the record the client asked to delete.
                if (!apiRequest.isCascadeDelete && !checkWriteProtection(beanObj, EntityOperation.DELETE)) {
                    throw new SDPAPIException(4002);
                }

                AuthInfo authInfo = new AuthInfo(entity, EntityOperation.DELETE);
                authInfo.parentInfo = apiRequest.navigationInfo;
                authInfo.oldBean = beanObj;
                apiRequest.authInfo = authInfo;
                if (!apiRequest.isCascadeDelete) {
                    if (!isAuthorized(authInfo, null, beanObj, apiRequest)) {
                        throw new SDPAPIException(4002);
                    }
                }

                // The parent's history is written before deletion, from the still-loaded data
                // object, and only for the top-level record.
                if (!apiRequest.isCascadeDelete) {
                    EntityBeanObject partialObj = getPartialFieldsForParentHistory(entityDO);
                    propagateHistoryToParent(id, PreDefaultEntityHandler.DELETE_OPER, null, entityDO, navigationInfo, null, partialObj, entityIDMap, null);
                }

                EntityListenerUtil.beforeDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, beanObj, null, null, messages));

                HashMap<Entity, List<Pair<Long, APIRequest>>> deleteCascadeData = null;
                try {
                    // Cascade sub-requests skip this stage because the top-level request already
                    // collected and marked them.
                    if (!apiRequest.isCascadeDelete) {
                        apiRequest.beginTxn();
                        executePreDBOperations(apiRequest);
                        // Returns every descendant grouped by entity, each with its own prepared
                        // DELETE sub-request.
                        deleteCascadeData = getDeleteCascadeData(apiRequest, entity, id);
                        for (Map.Entry<Entity, List<Pair<Long, APIRequest>>> entry : deleteCascadeData.entrySet()) {
                            List<APIRequest> reqList = new ArrayList<>();
                            List<Pair<Long, APIRequest>> val = entry.getValue();
                            Long[] idsToMark = new Long[val.size()];
                            for (int i = 0, len = val.size(); i < len; i++) {
                                idsToMark[i] = val.get(i).getLeft();
                                reqList.add(val.get(i).getRight());
                            }
                            PreDefaultEntityHandler handler = (PreDefaultEntityHandler) EntityLocator.getEntityHandler(entry.getKey());
                            handler.markAsDeleted(entry.getKey(), idsToMark, reqList);
                        }
                        List<APIRequest> reqList = new ArrayList<>();
                        reqList.add(apiRequest);
                        // The record itself is marked inactive last in this stage, with the same
                        // request, so its UPDATE event is queued on apiRequest.
                        markAsDeleted(entity, new Long[]{id}, reqList);
                        apiRequest.commitTxn();
                    }
                } catch (SDPAPIException ex) {
                    LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                }
                finally {
                    apiRequest.endTxn();
                    apiRequest.beginTxn();
                    if (!apiRequest.isCascadeDelete) {
                        // Descendants are deleted through their own handlers before this record,
                        // so child rows are gone before the parent row.
                        handleDeleteOnCascade(entity, deleteCascadeData);
                    }
                    handleDelete(entityDO, apiRequest, beanObj);
                    apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, beanObj, null, null, messages));
                    apiRequest.commitTxn();
                }

            } catch (SDPAPIException apiex) {
                LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
                success = false;
                messages.addFailure(apiex);
            } catch (DataAccessException daex) {
                // A DataAccessException with code 1015, or whose cause message contains the shown
                // foreign key text, becomes error code 4005 with the identifier name; a missing
                // cause is treated as the text null.
                String er_message = daex.getCause() != null ? daex.getCause().getMessage() : "null";
                int errorCode = daex.getErrorCode();
                if (errorCode == 1015 || er_message != null && er_message.contains("a foreign key constraint fails")) {
                    messages.addFailure(4005, idField.getName());
                } else {
                    messages.addFailure(daex);
                }
                success = false;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                success = false;
                messages.addFailure(ex);
            } finally {
                // Delete-failed listeners run only when this id failed; an error from them is
                // added to the same messages.
                if (!success) {
                    try {
                        EntityListenerUtil.notifyDeleteFailedEvent(EntityListenerUtil.getEntityEvent(apiRequest, beanObj, null, null, messages));
                    } catch (Exception ex) {
                        messages.addFailure(ex);
                    }
                }
                apiRequest.er.addMessages(messages);
                apiRequest.endTxn();
            }
        }

        return new APIResult(apiRequest.er);
    }

    /**
     * Recursively collects, for each delete-on-cascade reference field of this entity, the child
     * ids that refer to parentID. Each child gets a DELETE sub-request marked isCascadeDelete
     * whose navigation names this entity and id as parent. Grandchildren found by the child
     * handler's own call are merged into the same map, appending to the list of an entity already
     * present.
     */
    protected HashMap<Entity, List<Pair<Long, APIRequest>>> getDeleteCascadeData(APIRequest apiRequest, Entity parentEntity, Long parentID) throws Exception {
        HashMap<Entity, List<Pair<Long, APIRequest>>> deleteCascadeData = new HashMap<>();
        List<Field> deleteOnCascadeFields = EntityFields.getDeleteOnCascadeFields(entity);
        for (Field field : deleteOnCascadeFields) {
            Entity refEntity = field.getRefEntity();
            // Fields without a reference entity cannot own children and are skipped.
            if (refEntity == null) {
                continue;
            }
            List<Long> childIDs = APIFrameworkUtil.getChildIDsForParent(parentID, parentEntity, field);
            List<Pair<Long, APIRequest>> childList = new ArrayList<>();
            for (Long childID : childIDs) {
                EntityHandler handler = (EntityHandler) EntityLocator.getEntityHandler(refEntity);
                InputData refEntityDeleteData = new InputData(null, refEntity, childID);
                APIRequest subRequest = apiRequest.addSubRequest(field, refEntityDeleteData, true);
                subRequest.operation = EntityOperation.DELETE;
                subRequest.isCascadeDelete = true;
                NavigationInfo subNavInfo = null;
                // The sub-request's navigation is the parent's navigation, cloned when present,
                // extended by one level for this field.
                if (apiRequest.navigationInfo != null) {
                    subNavInfo = (NavigationInfo) apiRequest.navigationInfo.clone();
                    subNavInfo = new NavigationInfo(entity, parentID, field, subNavInfo);
                    subRequest.navigationInfo = subNavInfo;
                } else {
                    subNavInfo = new NavigationInfo(entity, parentID, field, null);
                    subRequest.navigationInfo = subNavInfo;
                }
                childList.add(Pair.of(childID, subRequest));
                HashMap<Entity, List<Pair<Long, APIRequest>>> deleteCascadeDataForChild = ((PreDefaultEntityHandler) handler).getDeleteCascadeData(subRequest, refEntity, childID);

                // Lists for an entity already in the map are extended rather than replaced, so
                // descendants of the same type reached through different children all stay in one
                // list.
                for (Map.Entry<Entity, List<Pair<Long, APIRequest>>> entry : deleteCascadeDataForChild.entrySet()) {
                    Entity e = entry.getKey();
                    if (deleteCascadeData.containsKey(e)) {
                        deleteCascadeData.get(e).addAll(entry.getValue());
                    } else {
                        deleteCascadeData.put(e, entry.getValue());
                    }
                }
            }
            deleteCascadeData.put(refEntity, childList);
        }
        return deleteCascadeData;
    }

    /**
     * Deletes descendants depth first. For each cascade field, the referenced entity's own
     * descendants are handled by its handler first, then each collected child is deleted through
     * its handler's delete. Afterwards the entity's entry is removed from the map so it is not
     * deleted a second time. A null map or field list does nothing.
     */
    protected void handleDeleteOnCascade(Entity entity, HashMap<Entity, List<Pair<Long, APIRequest>>> deleteCascadeData) throws Exception {
        if (deleteCascadeData == null) {
            return;
        }
        List<Field> deleteOnCascadeFields = EntityFields.getDeleteOnCascadeFields(entity);
        if (deleteOnCascadeFields == null) {
            return;
        }
        for (Field field : deleteOnCascadeFields) {
            Entity entityToDelete = field.getRefEntity();
            EntityHandler eHandler = (EntityHandler) EntityLocator.getEntityHandler(entityToDelete);
            if (entityToDelete == null) {
                continue;
            }
            // Recursing before deleting this level means grandchildren are removed before their
            // parents.
            if (deleteCascadeData.containsKey(entityToDelete)) {
                ((PreDefaultEntityHandler) eHandler).handleDeleteOnCascade(entityToDelete, deleteCascadeData);
            }
            List<Pair<Long, APIRequest>> childData = deleteCascadeData.get(entityToDelete);
            if (childData == null) {
                continue;
            }
            for (Pair<Long, APIRequest> val : childData) {
                APIResult result = eHandler.delete(val.getRight());
                EntityOrRelationshipResponse er = result.er;
                // delete appends one message group per id, so the last group belongs to the child
                // just deleted.
                EntityMessages msgs = (EntityMessages) er.getMessages().get(er.getMessages().size() - 1);
                if (er.getFinalStatus() == MessageType.FAILED) {
                    boolean throwError = true;
                    for (Message m : msgs.getMessages()) {
                        // Failures carrying code 4005 or 4001 are tolerated; any other failed
                        // child throws error code 4004, stopping the cascade.
                        if (m.getErrorCode() == 4005 || m.getErrorCode() == 4001) {
                            throwError = false;
                        }
                    }
                    if (throwError) {
                        throw new SDPAPIException(4004);
                    }
                }
            }
            deleteCascadeData.remove(entityToDelete);
        }
    }

    /**
     * This operation can be done only for those entities that has an inactive
     * field
     */
    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
        // Sets the inactive column to the deleted value for all ids with one UPDATE ... IN
        // statement, then queues an UPDATE event on every request in reqList that targets this
        // entity. Each event has temporary old and new beans differing only in the inactive field.
        // A database failure becomes error code 4004, and an entity without an inactive field is
        // only logged.
        Field isDeletedField = APIFrameworkUtil.getInactiveField(entity);
        Field idField = EntityFields.getIdentifierField(entity);

        if (isDeletedField != null) {
            UpdateQueryImpl uql = new UpdateQueryImpl(idField.getTableName());
            Criteria cri = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), ids, Criteria.IN);
            uql.setCriteria(cri);
            uql.setUpdateColumn(isDeletedField.getColumnName(), APIFrameworkUtil.getDeletedFieldColumnValue(isDeletedField));
            try {
                DataAccessUtil.getInstance().update(uql);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                throw new SDPAPIException(4004);
            }

            Map<String, FieldDiff> diffMap = new HashMap<>(1);
            // The diff flips the inactive value: when the inactive value is true the old value is
            // false and the new one true.
            diffMap.put(isDeletedField.getName(), new FieldDiff(isDeletedField.getName(), !APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName()), APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName())));

            EventType type = EventType.UPDATE;
            if (reqList.size() > 0) {
                for (APIRequest req : reqList) {
                    if (req.entity.getName().equals(entity.getName())) {
                        EntityBeanObject oldBean = null;
                        EntityBeanObject newBean = null;
                        try {
                            Long id = req.entityId;
                            // Cascade sub-requests may have no entityId, so the id falls back to
                            // the current entity id held in inputData.
                            if (id == null) {
                                id = req.inputData.getCurrentEntityID();
                            }
                            oldBean = EntityBeanUtil.getTempObject(entity, id);
                            oldBean.put(isDeletedField.getName(), !APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName()));
                            newBean = EntityBeanUtil.getTempObject(entity, id);
                            newBean.put(isDeletedField.getName(), APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName()));
                        } catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                            throw new SDPAPIException(4004);
                        }
                        // The event is appended to the sub-request, so it is delivered along with
                        // that request's other queued events.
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
     * Override point for turning the request's input into a data object for add.
     */
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        return JSONDOConverter.convertToDO(apiRequest);
    }

    /**
     * Override point for applying the input onto the cloned data object during edit.
     */
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        JSONDOConverter.updateDOForEdit(apiRequest, dobj);
    }

    /**
     * Override point for running a list query and turning its rows into JSON.
     */
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        return JSONDOConverter.converToJSONArray(query, entity, listInfo, apiRequest);
    }

    /**
     * Override point for converting a loaded data object into a bean; the request is passed so the
     * converter can read request settings.
     */
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        return JSONDOConverter.convertToJSON(dobj, entity, apiRequest);
    }

    /**
     * Returns the criteria unchanged by default.
     */
    protected Criteria removeDummyCriteira(Criteria cri) {
        return cri;
    }

    /**
     * Hook returning a rule definition as JSONObject or JSONArray for a named filter; null means
     * filter_by adds no criteria, though the filter name is still recorded.
     */
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) {
        return null;
    }

    /**
     * Combines the parent relationship criteria with the criteria of the filter_by input. Text
     * that is not valid JSON is taken as a filter name, e.g. open_items becomes
     * {"name":"open_items"}. The filter name is written back to the ListInfo, where getList and
     * the total-count operation compare it with the trash filter name. A RuleParserException is
     * swallowed, leaving rule null when getCriteria is called.
     */
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        Criteria crit = null;
        if (navigationInfo != null) {
            Entity referringEntity = navigationInfo.getParentEntity();
            Long referringEntityId = navigationInfo.getParentId();
            crit = getCriteriaForRelationship(sq, referringEntity, referringEntityId, navigationInfo.getRefField());
        }
        if (input != null && input.getFilterBy() != null) {
            JSONObject filterBy = null;
            try {
                filterBy = new JSONObject(input.getFilterBy());
            } catch (JSONException ex) {
                filterBy = new JSONObject();
                filterBy.put("name", input.getFilterBy());
            }
            Object critJSON = getCriteriaForFilter(filterBy, entity.getName());
            input.setFilterName(filterBy.optString("name"));
            if (critJSON != null) {
                Rule rule = null;
                try {
                    if (critJSON instanceof JSONObject) {
                        rule = RuleParser.getRule((JSONObject) critJSON, new EntityRuleValidator(entity, null));
                    } else {
                        rule = RuleParser.getRule((JSONArray) critJSON, new EntityRuleValidator(entity, null));
                    }
                } catch (RuleParserException e) {
                }
                Criteria filterByCriteria = getCriteria(rule, sq);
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
     * Restricts rows to those belonging to the parent, with no restriction when there is no parent
     * id. A direct relationship field gives an equality on its column. A standalone-CRUD referring
     * field instead inner-joins its mapping table on the identifier, once, and filters on the
     * mapping column that points at the parent. Every exception, including SDPAPIException, is
     * logged and rethrown as error code 4004.
     */
    protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
        if (referringEntityId == null) {
            return null;
        }
        Criteria crit = null;
        try {
            Field relationshipField = EntityFields.getRelationshipField(entity, referringEntity);

            if (relationshipField != null) {
                Column col = Column.getColumn(relationshipField.getTableName(), relationshipField.getColumnName());
                crit = new Criteria(col, referringEntityId, (referringEntityId != null) ? Criteria.EQUAL : 1);
            } else if (referringField != null && referringField.isStandaloneCRUD()) {

                List selTableList = sq.getTableList();
                if (!selTableList.contains(Table.getTable(referringField.getTableName()))) {
                    Field identifierField = EntityFields.getIdentifierField(entity);
                    Join join = new Join(identifierField.getTableName(), referringField.getTableName(), new String[]{identifierField.getColumnName()}, new String[]{referringField.getColumnName()}, Join.INNER_JOIN);
                    sq.addJoin(join);
                }

                if (referringEntityId != null) {
                    String referringEntityMainTable = EntityFields.getIdentifierField(referringEntity).getTableName();
                    EntityHandler parentHandler = (EntityHandler) EntityLocator.getEntityHandler(referringEntity);
                    String referringColInMappingTable = null;
                    // The mapping column is asked of the parent's handler when it extends this
                    // class, so a subclass override of getReferringColumnName applies; otherwise
                    // it comes from metadata.
                    if (parentHandler instanceof PreDefaultEntityHandler) {
                        referringColInMappingTable = ((PreDefaultEntityHandler) parentHandler).getReferringColumnName(referringField);
                    } else {
                        referringColInMappingTable = SDPMetaDataUtil.getReferringColumnName(referringEntityMainTable, referringField.getTableName(), referringEntity);
                    }
                    Column col = Column.getColumn(referringField.getTableName(), referringColInMappingTable);
                    crit = new Criteria(col, referringEntityId, Criteria.EQUAL);
                }
            }

            return crit;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Personality-based entities use their personality query. Others left-join every table of the
     * entity, so a missing row in a secondary table does not hide the main row. UDF value tables
     * are appended in both cases.
     */
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        Field field = EntityFields.getIdentifierField(entity);
        String tableName = field.getTableName();
        String personalityName = entity.getPersonalityName();
        String colName = field.getColumnName();
        Criteria crit = new Criteria(Column.getColumn(tableName, colName), id, Criteria.EQUAL);
        SelectQuery query = null;

        if (personalityName != null) {
            query = QueryConstructor.getForPersonality(personalityName, crit);
        } else {
            List<String> allTables = entity.getAllTables();
            // A copy of the table list is what QueryConstructor receives, leaving the entity's
            // list out of the call.
            List<String> allTables1 = new ArrayList<>();
            allTables1.addAll(allTables);
            boolean[] isLeftJoins = new boolean[allTables1.size()];
            Arrays.fill(isLeftJoins, true);
            query = QueryConstructor.get(allTables1, isLeftJoins, crit);
        }
        List<Field> fields = EntityFields.getUDFHolderFields(entity);
        for (Field udfField : fields) {
            UDFValueHandler.appendTableToQuery(query, udfField, true);
        }
        return query;
    }

    /**
     * Returns an empty data object when no row matches; callers check isEmpty and report error
     * code 4001.
     */
    public DataObject getEntityDO(Long id) throws Exception {
        SelectQuery query = getSelectQueryForEntityGet(id);
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        return dobj;
    }

    /**
     * Builds the criteria for one field. A Criteria value on a non-collection field becomes a
     * comparison against a subquery selecting the referenced entity's ids that match it. A
     * referenced collection becomes identifier IN (the mapping table's referring column where the
     * field column IN the matching referenced ids). When val is null, mapping rows with a null
     * field column also count. Anything else is a plain column criteria passed through
     * getAddtionalCriteria.
     */
    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        Column criCol = Column.getColumn(field.getTableName(), field.getColumnName());
        Entity refEntity = field.getRefEntity();

        if ((val instanceof Criteria) && (refEntity == null || !field.isCollection())) {
            Field idField = EntityFields.getIdentifierField(refEntity);

            SelectQuery sq = getSubQueryForRefEntity(refEntity);

            sq.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));

            sq.setCriteria((Criteria) val);

            DerivedColumn derivedCol = new DerivedColumn(idField.getColumnName(), sq);

            return new Criteria(criCol, derivedCol, comparator);
        }

        if (refEntity != null && field.isCollection()) {
            Field idField = EntityFields.getIdentifierField(entity);
            Field refEntityIDField = EntityFields.getIdentifierField(refEntity);

            SelectQuery subQuery = getSubQueryForRefEntity(refEntity);
            // The range is cleared so the whole subquery result takes part in the IN.
            subQuery.setRange(null);
            subQuery.addSelectColumn(Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()));
            if (val instanceof Criteria) {
                subQuery.setCriteria((Criteria) val);
            } else {
                subQuery.setCriteria(new Criteria(Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()), val, comparator));
            }

            DerivedColumn derivedCol = new DerivedColumn(field.getColumnName(), subQuery);
            Criteria crit = new Criteria(criCol, derivedCol, Criteria.IN);

            String refColumn = getReferringColumnName(field);
            SelectQuery sq = new SelectQueryImpl(Table.getTable(field.getTableName()));
            sq.addSelectColumn(Column.getColumn(field.getTableName(), refColumn));
            sq.setRange(null);
            if (val == null) {
                Criteria crit2 = new Criteria(criCol, null, Criteria.EQUAL);
                sq.setCriteria(crit.or(crit2));
            } else {
                sq.setCriteria(crit);
            }

            DerivedColumn dc = new DerivedColumn(idField.getColumnName(), sq);
            return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, Criteria.IN);
        }
        // The last argument false is handed to the Criteria constructor as given;
        // getAddtionalCriteria may wrap the result.
        return getAddtionalCriteria(new Criteria(criCol, val, comparator, false), field);
    }

    /**
     * Column in the reference field's table that points back to this entity's main table; null for
     * a field without a reference entity.
     */
    public String getReferringColumnName(Field refField) throws Exception {
        Field idField = EntityFields.getIdentifierField(entity);
        Entity refEntity = refField.getRefEntity();
        if (refEntity != null) {
            return SDPMetaDataUtil.getReferringColumnName(idField.getTableName(), refField.getTableName(), refEntity);
        }
        return null;
    }

    /**
     * The referenced entity's list query with its sort columns and range removed, so it can serve
     * as an unpaged IN subquery.
     */
    protected SelectQuery getSubQueryForRefEntity(Entity refEntity) throws Exception {
        PreDefaultEntityHandler deh = (PreDefaultEntityHandler) EntityLocator.getEntityHandler(refEntity);
        SelectQuery subQuery = deh.getSelectQueryWithoutSelectColumns();
        List<SortColumn> scols = subQuery.getSortColumns();
        for (SortColumn sc : scols) {
            subQuery.removeSortColumn(sc);
        }
        subQuery.setRange(null);
        return subQuery;
    }

    @Override
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        return super.getSelectQueryWithoutSelectColumns();
    }

    /**
     * Adds tables of referenced entities whose data is not cached to the given table list.
     */
    protected List<String> getFinalTablesForListView(List alreadyAddedTables) throws SDPAPIException {
        return APIFrameworkUtil.addNonCachedRefEntitiesTables(entity, alreadyAddedTables);
    }

    /**
     * A requested name may have two dotted parts: a group holder name selects the second part as a
     * field of this entity, and a UDF holder name selects that dynamic field. Other names use only
     * the first part. An unknown name throws error code 4001. The identifier is always added when
     * id was not requested, and with no requested fields the list-view defaults are used.
     */
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        List<String> neededFields = input.getRequiredFields();
        if (neededFields != null) {
            Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
            int len = neededFields.size();
            boolean hasId = false;
            for (int i = 0; i < len; i++) {
                String fNamesStr = neededFields.get(i);
                String[] fNames = fNamesStr.split("\\.");
                String colName = fNames[0];
                if (colName.equals("id")) {
                    hasId = true;
                }
                Field field = fieldMap.get(colName);
                if (field != null && (field.isUDFFieldHolder() || field.isGroupHolder()) && fNames.length == 2) {
                    if (field.isGroupHolder()) {
                        field = fieldMap.get(fNames[1]);
                    } else if (field.isUDFFieldHolder()) {
                        field = UDFValueHandler.getDynamicField(field, fNames[1]);
                    }
                }
                if (field == null) {
                    throw new SDPAPIException(4001, colName);
                }
                addColumnInSelectQuery(query, field);

            }
            if (!hasId) {
                Field idField = EntityFields.getIdentifierField(entity);
                addColumnInSelectQuery(query, idField);
            }
        } else {
            List<Field> defaultFields = EntityFields.getDefaultFieldsForListView(entity);
            for (Field field : defaultFields) {
                addColumnInSelectQuery(query, field);
            }
        }

    }

    /**
     * UDF holders add all their value tables and dynamic fields add their own column. For
     * list-view fields, standalone-CRUD and dummy fields add nothing. A reference to an entity
     * whose data is not cached brings in its partial columns through joins. A self-referencing
     * field selects its raw column aliased name#id, and anything else selects its column aliased
     * by field name. Fields with no table or column add nothing.
     */
    protected void addColumnInSelectQuery(SelectQuery query, Field field) throws Exception {
        if (field.isUDFFieldHolder()) {
            UDFValueHandler.appendTableToQuery(query, field, true);
        } else if (field.isDynamicField()) {
            UDFValueHandler.appendTableToQuery(query, ((DynamicField) field).getUdfHolder(), field, true);

        } else if (field.isFieldForListView()) {
            if (!field.isStandaloneCRUD() && !field.isDummyColumn()) {
                Entity refEntity = field.getRefEntity();
                if (refEntity != null && !APIFrameworkUtil.isEntityDataCached(refEntity)) {
                    addPartialDataColumnsForRefEntity(query, refEntity, field);
                } else {
                    if (field.isSelfReferencing()) {
                        String colAlias = field.getName() + "#id"; // No I18N
                        query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), colAlias));
                    } else {
                        if (field.getTableName() == null || field.getColumnName() == null) {
                            return;
                        } else {
                            query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), field.getName()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Left-joins the referenced entity's main table under an alias built from the referring field,
     * so the same table can be joined once per referring field. The referenced entity's
     * partial-field joins are copied with aliases prefixed the same way. Each partial field is
     * then selected as referringField#fieldName. A field site pointing at table SiteDefinition
     * joins it as site_SiteDefinition and selects site#name.
     */
    protected void addPartialDataColumnsForRefEntity(SelectQuery query, Entity refEntity, Field referringField) throws Exception {

        List<Field> partialFields = EntityFields.getPartialFields(refEntity);

        Field identifierfield = EntityFields.getIdentifierField(refEntity);

        String refAlias = referringField.getName() + "_" + identifierfield.getTableName();

        Table refBaseTable = Table.getTable(identifierfield.getTableName(), refAlias);

        Join j = new Join(Table.getTable(referringField.getTableName()), refBaseTable, new String[]{referringField.getColumnName()}, new String[]{identifierfield.getColumnName()}, Join.LEFT_JOIN);
        query.addJoin(j);

        List refTables = APIFrameworkUtil.getPartialFieldTables(refEntity);
        List joins = QueryConstructor.getJoins(refTables);
        HashMap<String, String> refMap = new HashMap<>();
        refMap.put(identifierfield.getTableName(), refAlias);

        // refMap holds the alias of every table already joined for this field, so each base or
        // referenced table gets a prefixed alias once and later joins reuse it.
        for (int i = 0; i < joins.size(); i++) {
            Join join = (Join) joins.get(i);
            String baseTable = refMap.get(join.getBaseTableName());
            if (baseTable == null) {
                baseTable = referringField.getName() + "_" + join.getBaseTableName();
                refMap.put(join.getBaseTableName(), baseTable);
            }
            String refTable = refMap.get(join.getReferencedTableName());
            if (refTable == null) {
                refTable = referringField.getName() + "_" + join.getReferencedTableName();
                refMap.put(join.getReferencedTableName(), refTable);
            }
            j = new Join(Table.getTable(join.getBaseTableName(), baseTable), Table.getTable(join.getReferencedTableName(), refTable), join.getBaseTableColumns(), join.getReferencedTableColumns(), Join.LEFT_JOIN);
            query.addJoin(j);
        }
        for (Field field : partialFields) {
            String colAlias = referringField.getName() + "#" + field.getName(); // No I18N

            String tableName = field.getTableName();
            // Partial fields without a table are not stored columns and are skipped.
            if (tableName == null) {
                continue;
            }
            String tabAlias = refMap.get(tableName);
            query.addSelectColumn(Column.getColumn(tabAlias, field.getColumnName(), colAlias));
        }

    }

    /**
     * A convenience operation name found in DefaultOperations is handled here; any other name
     * falls through to the superclass.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        DefaultOperations op = DefaultOperations.getOperation(apiRequest.convenienceOperationName);
        if (op != null) {
            return op.doOperation(apiRequest);
        }
        return super.handleOperation(apiRequest);
    }

    /**
     * Scans the holder's dynamic fields for the one with the given id and returns its allowed
     * values; null when the field is not a UDF holder or no id matches.
     */
    private AllowedValues getAllowedValuesForUDFId(Entity referringEntity, Field udfHolder, Long udfFieldID) throws Exception {
        if (!udfHolder.isUDFFieldHolder()) {
            return null;
        }
        Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder);
        AllowedValues allowedValues = null;
        for (Map.Entry<String, Field> udfEntry : udfFields.entrySet()) {
            Field udfField = udfEntry.getValue();
            Long id = ((DynamicField) udfField).getId();
            if (udfFieldID.equals(id)) {
                allowedValues = getAllowedValuesForDynamicField((DynamicField) udfField);
                break;
            }
        }
        return allowedValues;

    }

    /**
     * Null when the dynamic field has no allowed values; otherwise each JSON object becomes one
     * map of its keys and values inside the result.
     */
    private AllowedValues getAllowedValuesForDynamicField(DynamicField field) {
        AllowedValues allowedValues = new AllowedValues(field.getName(), null);

        JSONArray allowedValuesArr = getAllowedValues(field);

        if (allowedValuesArr == null || allowedValuesArr == JSONObject.NULL || allowedValuesArr.length() == 0) {
            return null;
        }

        if (allowedValuesArr != null) {
            for (int i = 0, len = allowedValuesArr.length(); i < len; i++) {
                JSONObject jobj = allowedValuesArr.getJSONObject(i);
                Iterator keys = jobj.keys();
                HashMap<String, Object> tempMap = null;
                tempMap = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next().toString();
                    tempMap.put(key, (Object) jobj.opt(key));
                }
                allowedValues.add(tempMap);
            }
        }
        return allowedValues;
    }

    /**
     * Adds allowed values for each dynamic field that has any, grouped under the holder's name;
     * non-holder fields add nothing.
     */
    private void fillUDFAllowedValues(Field udfHolder, EntityOrRelationshipResponse er) throws Exception {
        if (!udfHolder.isUDFFieldHolder()) {
            return;
        }
        Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder);
        for (Map.Entry<String, Field> udfEntry : udfFields.entrySet()) {
            Field udfField = udfEntry.getValue();
            AllowedValues allowedValues = getAllowedValuesForDynamicField((DynamicField) udfField);
            if (allowedValues != null) {
                er.addAllowedValues(((DynamicField) udfField).getName(), allowedValues, udfHolder.getName());
            }
        }

    }

    /**
     * UDF holders contribute their dynamic fields' values. Reference fields that allow it get
     * values from the referenced entity's handler, grouped by the field's group. The list info is
     * saved as text, and before each field a fresh ListInfo is parsed from it, so each field
     * starts from the request's original settings even if an earlier call changed listInfoObj.
     */
    protected void fillAllowedValues(InputData inputData, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws Exception {
        Long id = inputData.getEntityId();
        List<Field> fields = getFieldListToGenerateAllowedValues(thisEntityJSON, id);
        String listInfo = inputData.getListInfo().getListInfo().toString();
        for (Field field : fields) {
            if (field.isUDFFieldHolder()) {
                fillUDFAllowedValues(field, er);
                continue;
            }
            if (field.getRefEntity() != null && field.canFillAllowedValues()) {
                inputData.listInfoObj = new ListInfo(null, new JSONObject(listInfo));
                AllowedValues allowedValues = fillAllowedValueForField(inputData, id, this.entity, field, er, thisEntityJSON);
                er.addAllowedValues(field.getName(), allowedValues, field.getGroup());
            }
        }
    }

    /**
     * Hook choosing which fields get allowed values; the default ignores the bean and id.
     */
    protected List<Field> getFieldListToGenerateAllowedValues(EntityBeanObject entityJSON, Long entityID) {
        return EntityFields.getFieldsToFillAllowedValues(this.entity);
    }

    /**
     * For a non-collection field, the id of the currently referenced record is passed as the
     * current value. optLong gives 0 when the referenced object has no id, and collections or
     * absent values pass null.
     */
    protected AllowedValues fillAllowedValueForField(InputData inputData, Long id, Entity entity, Field field, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws SDPAPIException {
        EntityHandler handler = (EntityHandler) EntityLocator.getEntityHandler(field.getRefEntity());
        AllowedValues allowedValues = null;
        if (thisEntityJSON != null) {
            Object refEntityJSON = thisEntityJSON.opt(field);
            Long refEntityId = null;
            if (refEntityJSON != null && refEntityJSON != JSONObject.NULL && !field.isCollection()) {
                refEntityId = ((JSONObject) refEntityJSON).optLong("id");
            }
            allowedValues = handler.getAllowedValues(entity, field, id, null, refEntityId, inputData.listInfoObj);
        } else {
            allowedValues = handler.getAllowedValues(entity, field, id, null, null, inputData.listInfoObj);
        }
        return allowedValues;
    }

    /**
     * With an entity id, a temporary bean for that id is passed so current references count;
     * without one, nothing is current. A fresh empty message set marks the result.
     */
    protected APIResult fillAllowedValuesForFields(InputData inputData, EntityOrRelationshipResponse er) throws Exception {
        Long id = inputData.getEntityId();
        EntityBeanObject eob = null;
        if (id != null) {
            eob = EntityBeanUtil.getTempObject(entity, id);
        }
        fillAllowedValues(inputData, er, eob);
        er.addMessages(new EntityMessages());
        return new APIResult(er);
    }

    /**
     * Default allowed-values query: the handler's list query with no extra restriction.
     */
    @Override
    protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
        return getSelectQueryWithoutSelectColumns();
    }

    /**
     * Checks that a referenced object is an allowed value and returns its id. Null input gives
     * null, and an empty object throws error code 4001. An id equal to the value already stored is
     * returned without a query, e.g. id 5 with current value 5 gives 5. Otherwise the
     * allowed-values query and criteria are run with the identifier as the first select column,
     * and the first row's value is returned. No row gives error code 4001, and other failures give
     * error code 4004.
     */
    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        if (thisEntityJSON == null) {
            return null;
        }
        if (thisEntityJSON.length() == 0) {
            throw new SDPAPIException(4001, referringField.getName());
        }

        Field identifierField = EntityFields.getIdentifierField(entity);
        // optLong returns 0 when the identifier is absent, which never equals a null current value
        // because that prints as null.
        Long entityId = thisEntityJSON.optLong(identifierField.getName());

        if (String.valueOf(entityId).equals(String.valueOf(currentValueInDB))) {
            return currentValueInDB;
        }

        Connection conn = null;
        DataSet ds = null;
        try {
            SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, APIContext.getAPIRequest());
            Criteria crit = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, (Long) null, APIContext.getAPIRequest());
            Criteria origCrit = query.getCriteria();
            if (origCrit == null) {
                query.setCriteria(crit);
            } else {
                query.setCriteria(origCrit.and(crit));
            }
            Field field = EntityFields.getIdentifierField(entity);
            // Inserting the identifier at position 0 makes ds.getValue(1) below read it.
            query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), field.getName()), 0);
            LOGGER.info(RelationalAPI.getInstance().getSelectSQL(query));
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(query, conn);
            if (ds.next()) {
                Object value = ds.getValue(1);
                return (Long) value;
            }
            LOGGER.log(Level.INFO, "Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2},currentvalueindb:{3}", new Object[]{referringEntity, referringField, referringEntityId, currentValueInDB});

            throw new SDPAPIException(4001, referringField.getName());
        } catch (SDPAPIException apiex) {
            throw apiex;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in checkAllowedValueAndGetID", e);
            throw new SDPAPIException(4004);
        } finally {
            DButilities.safeClose(ds, null, null, conn);
        }
    }

    /**
     * For each HTML field with a DFS module name that the input contains, the content is stored in
     * a file keyed by the id read from the first identifier-table row of dobj, so the data object
     * must already hold the id.
     */
    protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj) throws Exception {
        List<Field> fields = EntityFields.getFields(entity);
        Field identifierField = EntityFields.getIdentifierField(entity);
        String identifierTable = identifierField.getTableName();
        for (Field field : fields) {
            if (field.isHtml() && field.getDfsModuleName() != null && entityJSON != null && entityJSON.has(field)) {
                Row r = dobj.getFirstRow(identifierTable);
                Long id = (Long) r.get(identifierField.getColumnName());
                ApiInterfaceUtil.getApiInterfaceImpl().storeHTMLContentInFile(entity, id, field, entityJSON);
            }
        }
    }

    /**
     * Attachment module declared by the entity.
     */
    protected String getAttachmentModule() {
        return entity.getAttachmentModuleName();
    }

    /**
     * Hook supplying the DESCRIPTION written to history; the default null leaves it empty.
     */
    protected String getHistoryDescription(String operation, EntityBeanObject entityJson) {
        return null;
    }

    /**
     * Only ADD adds a mapping-table row linking the sub-entity to its parent; other operations
     * change nothing.
     */
    @Override
    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {
        if (ep.equals(EntityOperation.ADD)) {
            JSONDOConverter.addMappingRowInMappingTable(navigationInfo, entity, entityDO, idValue);
        }
    }

    /**
     * Applies scoping with no request, ANDs the rule's criteria when given, limits the query with
     * Range(1, 2), and returns the full bean of the first matching id. Null means no match.
     */
    public EntityBeanObject searchAndGet(Rule rule) throws Exception {
        SelectQuery query = getSelectQueryWithoutSelectColumns();
        applyScopingRulesForSelectQuery(query, null);
        Field idField = EntityFields.getIdentifierField(entity);
        query.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName(), idField.getName()));
        Criteria origCriteria = query.getCriteria();
        Criteria searchCriteria = null;
        if (rule != null) {
            searchCriteria = getCriteria(rule, query);
        }
        if (origCriteria == null) {
            origCriteria = searchCriteria;
        } else if (searchCriteria != null) {
            origCriteria = origCriteria.and(searchCriteria);
        }
        if (origCriteria != null) {
            query.setCriteria(origCriteria);
        }
        query.setRange(new Range(1, 2));
        DataObject dob = DataAccessUtil.getInstance().get(query);
        if (dob.containsTable(idField.getTableName())) {
            Long id = (Long) dob.getFirstValue(idField.getTableName(), idField.getColumnName());
            return get(id);
        }
        return null;
    }


    /**
     * Hook for recording a child's edit on this parent's history; the default records nothing.
     */
    protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {

    }

    /**
     * When this entity keeps history for sub-entities, writes one history row keyed to the parent
     * id. Its description is the child bean's text when there is no diff table, otherwise desc.
     * With a diff table, each key of the child bean adds a diff row. The value goes to
     * CURRENT_VALUE when the operation contains add and to PREV_VALUE otherwise, so a deleted
     * child shows its last values. History and diff rows are written together in one data object.
     */
    protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        if (entity.isHistoryNeeded() && entity.isSubEntityHistoryNeeded()) {
            DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
            Long userId = APIContext.getLoggedInUserId();
            String historyTable = entity.getHistoryTable();
            String hisdiff = entity.getHistoryDiffTable();

            if (historyTable == null) {
                return;
            }

            if (dobj != null) {
                Row r = new Row(historyTable);
                fillHistoryRow(r, operation, userId, hisdiff == null && childObj != null ? childObj.toString() : desc, childDO, childObj, entityIDMap, null);
                r.set(entity.getHistoryFKCol(), id);
                dobj.addRow(r);

                if (hisdiff != null && childObj != null) {
                    Iterator iter = childObj.keys();
                    while (iter.hasNext()) {
                        String key = iter.next().toString();
                        Row diffRow = new Row(hisdiff);
                        // The diff stores either the child's column name or its field name,
                        // according to the child entity's setting.
                        if (!childEntity.isFieldNameInHistoryDiff()) {
                            Field field = EntityFields.getFieldByName(childEntity, key);
                            diffRow.set("COLUMNNAME", field.getColumnName());
                        } else {
                            diffRow.set("COLUMNNAME", key);
                        }

                        Object newVal = childObj.get(key);
                        if (operation.contains(PreDefaultEntityHandler.CREATE_OPER)) {
                            diffRow.set("CURRENT_VALUE", newVal);
                        } else {
                            diffRow.set("PREV_VALUE", newVal);
                        }
                        // HISTORYID is taken from the history row before the add, so both rows go
                        // out together in one data object.
                        diffRow.set("HISTORYID", r.get("HISTORYID"));
                        dobj.addRow(diffRow);
                    }
                }
                DataAccessUtil.getInstance().add(dobj);
            }
        }
    }

    /**
     * Only acts when the parent entity keeps history for sub-entities. Add and delete record the
     * child's partial fields through addHistoryForChildOperation, and any other operation records
     * the diff list through addHistoryForChildUpdate. Both use the operation name
     * entityName_operation.
     */
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        if (info != null && info.getParentEntity() != null && info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded()) {
            // The ID map is copied into a new LinkedHashMap before this entity's id is added,
            // leaving the caller's map unchanged.
            if (!entityIDMap.containsKey(this.entity)) {
                Map tmp = new LinkedHashMap<>();
                tmp.putAll(entityIDMap);
                entityIDMap = tmp;
                entityIDMap.put(entity.getName(), (Long) id);
            }
            APIHandler handler = EntityLocator.getEntityHandler(info.getParentEntity());

            if (operation.equals(PreDefaultEntityHandler.CREATE_OPER) || operation.equals(PreDefaultEntityHandler.DELETE_OPER)) {
                if (handler instanceof PreDefaultEntityHandler) {
                    ((PreDefaultEntityHandler) handler).addHistoryForChildOperation(info.getParentId(), entity, entity.getName() + PreDefaultEntityHandler.SEP + operation, desc, partialObj, childDO, entityIDMap);
                }
            } else {
                if (handler instanceof PreDefaultEntityHandler) {
                    ((PreDefaultEntityHandler) handler).addHistoryForChildUpdate(info.getParentId(), this.entity, this.entity.getName() + PreDefaultEntityHandler.SEP + operation, desc, historyDiffValues, childDO, entityIDMap, getAdditionalInfoForHistory((Long) id));
                }
            }
        }
    }

    /**
     * Keyed by field name. Scalar fields compare their first stored values; collection fields with
     * diff enabled compare their value lists ignoring order; other fields are only logged.
     */
    @Deprecated
    protected Map<String, FieldDiff> getFieldDiff(DataObject olddo, DataObject newdo) throws Exception {
        Map<String, FieldDiff> diffValues = new HashMap<>();
        if (newdo != null && olddo != null) {
            List<Field> list = EntityFields.getFields(entity);
            for (Field field : list) {
                String fieldName = field.getName();
                if (!field.isCollection() && !field.isDummyColumn()) {
                    Object oldVal = null;
                    if (olddo.containsTable(field.getTableName())) {
                        oldVal = olddo.getFirstValue(field.getTableName(), field.getColumnName());
                    }

                    Object newVal = null;
                    if (newdo.containsTable(field.getTableName())) {
                        newVal = newdo.getFirstValue(field.getTableName(), field.getColumnName());
                    }
                    if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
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
                    LOGGER.log(Level.INFO, "Not calculating diff for " + field.getName());
                }
            }
        }

        return diffValues;
    }

    /**
     * Returns history diffs for scalar fields, dynamic UDF fields and non-standalone collections.
     * HTML fields are diffed separately. Names are field or column names according to the entity's
     * setting, and dynamic fields always use their own name. A collection yields one entry per
     * removed value, old to null, and one per added value, null to new: [1,2] changed to [2,3]
     * gives (1,null) and (null,3). Either data object being null gives an empty list.
     */
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> historyDiffValues = new ArrayList<>();
        if (newdo != null && olddo != null) {
            List<Field> list = EntityFields.getFields(entity);
            for (Field field : list) {
                if (!field.isCollection() && !field.isDummyColumn() && !field.isHtml() /* html diff is generated separately */) {

                    Object oldVal = null;
                    if (olddo.containsTable(field.getTableName())) {
                        oldVal = olddo.getFirstValue(field.getTableName(), field.getColumnName());
                    }

                    Object newVal = null;
                    if (newdo.containsTable(field.getTableName())) {
                        newVal = newdo.getFirstValue(field.getTableName(), field.getColumnName());
                    }
                    String fieldOrColName = null;

                    if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
                        if (entity.isFieldNameInHistoryDiff()) {
                            fieldOrColName = field.getName();
                        } else {
                            fieldOrColName = field.getColumnName();
                        }
                        historyDiffValues.add(new FieldDiff(fieldOrColName, oldVal, newVal));
                    }

                } else if (field.isUDFFieldHolder()) {
                    Map<String, Field> fields = UDFValueHandler.getDynamicFields(field);

                    for (Map.Entry<String, Field> fieldEntry : fields.entrySet()) {
                        Field udfField = fieldEntry.getValue();

                        Object oldVal = null;
                        if (olddo.containsTable(udfField.getTableName())) {
                            oldVal = olddo.getFirstValue(udfField.getTableName(), udfField.getColumnName());
                        }
                        Object newVal = null;
                        if (newdo.containsTable(udfField.getTableName())) {
                            newVal = newdo.getFirstValue(udfField.getTableName(), udfField.getColumnName());
                        }
                        String fieldOrColName = null;
                        // Dynamic fields are compared with valueDiffers using the holder field as
                        // the field argument.
                        if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
                            fieldOrColName = ((DynamicField) udfField).getName();
                            historyDiffValues.add(new FieldDiff(fieldOrColName, oldVal, newVal));
                        }
                    }

                } else if (field.isCollection() && !field.isStandaloneCRUD() && field.getTableName() != null && field.getColumnName() != null) {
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
                    String fieldOrColName = null;
                    if (entity.isFieldNameInHistoryDiff()) {
                        fieldOrColName = field.getName();
                    } else {
                        fieldOrColName = field.getColumnName();
                    }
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
     * Compares HTML fields by their extracted plain text, so changes that leave that text the same
     * produce no entry; found differences are appended to the given list.
     */
    protected void getDiffForHtmlField(EntityBeanObject oldBean, EntityBeanObject newBean, List<FieldDiff> diffForHistory) throws Exception {
        if (oldBean != null && newBean != null) {
            List<Field> fields = EntityFields.getFields(entity);
            for (Field field : fields) {
                if (field.isHtml()) {
                    String oldVal = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(oldBean.optString(field));
                    String newVal = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(newBean.optString(field));
                    if (!oldVal.equals(newVal)) {
                        diffForHistory.add(new FieldDiff(field.getName(), oldVal, newVal));
                    }
                }
            }
        }
    }

    /**
     * The diff is computed when this entity or its parent keeps history, so parent propagation can
     * use it even when this entity keeps none. A history row is added for adds and for edits that
     * changed something, never for deletes. Diff rows are added only with a diff table and an old
     * data object, i.e. for edits. All rows go into newdo so the entity's own update writes them.
     * The returned list is null when no history is kept at either level.
     */
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        EntityBeanObject partialObj = getPartialFieldsForParentHistory(newdo);
        Long userId = APIContext.getLoggedInUserId();
        String historyTable = entity.getHistoryTable();
        String hisdiff = entity.getHistoryDiffTable();
        String fieldOrColName;
        List<FieldDiff> historyDiffValues = null;

        if (entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded())) {
            historyDiffValues = getDiff(olddo, newdo);
            getDiffForHtmlField(oldBean, newBean, historyDiffValues);
        }

        Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);

        if (entity.isHistoryNeeded()) {
            if (newdo != null) {
                Row r = null;
                // An edit with an empty diff records no history row, as does a delete.
                if (operation.equals(PreDefaultEntityHandler.DELETE_OPER) || (operation.equals(PreDefaultEntityHandler.UPDATE_OPER) && historyDiffValues.isEmpty())) {
                    // no need to add row
                } else {
                    r = new Row(historyTable);
                    fillHistoryRow(r, operation, userId, desc, newdo, partialObj, entityIDMap, null);
                    r.set(entity.getHistoryFKCol(), id);
                    newdo.addRow(r);
                }

                if (hisdiff != null && olddo != null) {
                    for (FieldDiff fieldDiff : historyDiffValues) {
                        fieldOrColName = fieldDiff.getFieldOrColName();
                        Object oldVal = fieldDiff.getOldValue();
                        Object newVal = fieldDiff.getNewValue();
                        Row diffRow = new Row(hisdiff);
                        diffRow.set("COLUMNNAME", fieldOrColName);

                        diffRow.set("PREV_VALUE", oldVal);
                        diffRow.set("CURRENT_VALUE", newVal);

                        diffRow.set("HISTORYID", r.get("HISTORYID"));
                        newdo.addRow(diffRow);
                    }
                }
            } else {
                LOGGER.log(Level.INFO, "no new do may be delete. need to check.");
            }
        }

        return historyDiffValues;
    }

    /**
     * Turns each diff into a display row through getJSONForDiffRow; rows that come back null are
     * left out.
     */
    protected JSONArray getJSONForHistoryDiff(String operationName, List<FieldDiff> differingFieldValues) throws Exception {
        JSONArray arr = new JSONArray();
        for (FieldDiff diff : differingFieldValues) {
            String fieldOrColName = diff.getFieldOrColName();
            Object oldVal = diff.getOldValue();
            Object newVal = diff.getNewValue();
            JSONObject diffRow = getJSONForDiffRow(fieldOrColName, newVal, oldVal);
            if (diffRow != null) {
                arr.put(diffRow);
            }
        }
        return arr;
    }

    /**
     * Only partial fields whose table is present in the data object are copied; others are absent
     * rather than null.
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
     * Sets the standard columns, adding ADDITIONAL_INFO only when given; the remaining parameters
     * are there for subclasses that fill extra columns.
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
     * Maps an API history field to its column, null when unknown or when there is no mapping.
     */
    private String getHistoryColmnName(String field) {
        Map<String, String> historyCols = getHistoryColumns();
        if (historyCols != null) {
            return historyCols.get(field);
        }
        return null;
    }

    /**
     * For imports, each top-level input key is read as an entity object, taking created_date.value
     * and else created_time.value. A later key overwrites an earlier one's time, and an object
     * present without value gives 0. Anything without a time uses the current clock.
     */
    protected long getOperTimeForHistory() {
        APIRequest apiReq = APIContext.getAPIRequest();
        boolean isImport = apiReq.isImport;
        Long time = null;
        if (isImport) {
            JSONObject inputJSON = apiReq.inputData.getInputJSON();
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

        if (time == null) {
            time = System.currentTimeMillis();
        }
        return time;
    }

    /**
     * Returns the dynamic field with that name from the first UDF holder that has it, or null.
     */
    private Field getDynamicField(String fieldName) throws Exception {
        List<Field> udfFieldHolders = EntityFields.getUDFHolderFields(entity);
        for (Field udfFieldHolder : udfFieldHolders) {
            Field udfField = UDFValueHandler.getDynamicField(udfFieldHolder, fieldName);
            if (udfField != null) {
                return udfField;
            }
        }
        return null;
    }

    /**
     * Builds a display row. The field is resolved by name or column name according to the entity's
     * setting, then by dynamic UDF name. The label is the dynamic field's display name or the
     * field name. Values go through the transformer, keeping the raw value when it throws or
     * returns null, and an unresolved field keeps the stored name and raw values. Nulls become
     * JSON null, and the argument order is current value before previous value.
     */
    private JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {
        EntityTransformer transformer = entity.getTransformer();

        String fieldName = null;
        Field diffField = null;
        if (entity.isFieldNameInHistoryDiff()) {
            diffField = EntityFields.getFieldByName(entity, fieldOrColName);
        } else {
            diffField = EntityFields.getFieldByColumnName(entity, fieldOrColName);
        }
        if (diffField == null) {
            // check for UDF names in the UDF holders
            diffField = getDynamicField(fieldOrColName);
        }
        JSONObject diffObj = new JSONObject();
        if (diffField != null) {
            if ((diffField instanceof DynamicField)) {
                fieldName = ((DynamicField) diffField).getDisplay_name();
            } else {
                fieldName = diffField.getName();
            }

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

    /**
     * Hook over one stored diff row. The default returns one object with the three column keys; a
     * JSONArray of such objects lets one stored row show as several diffs.
     */
    protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue) {
        JSONObject obj = new JSONObject();
        obj.put("COLUMNNAME", fieldOrColumnName);
        obj.put("PREV_VALUE", previousValue);
        obj.put("CURRENT_VALUE", currentValue);
        return obj;
    }

    /**
     * Default keeps the operation name as stored.
     */
    protected String transformOperationName(String operationName, DataObject historyDiffDO) {
        return operationName;
    }

    /**
     * Turns history rows into JSON. Each configured history column becomes a property: by becomes
     * a user object, _entity keys a partial referenced object under the derived field name, time a
     * date object, and the rest text, so a null column reads null. List mode adds the entity's
     * partial fields, and ADDITIONAL_INFO is merged in when it parses, with any failure ignored.
     * Child operations have their diffs rendered by the child's handler, other operations by this
     * handler.
     */
    protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
        EntityTransformer transformer = entity.getTransformer();
        Iterator<Row> iter = dob.getRows(historyTable);
        JSONArray list = new JSONArray();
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
                    val = getPartialObjForHistory(dob, historyTable, colName, r, null);
                } else if (hisField.contains("_entity")) {
                    Entity refEntity = APIFrameworkUtil.getRefEntityInHistory(hisField);
                    String fieldName = APIFrameworkUtil.getFieldNameForHistory(hisField);
                    hisField = fieldName;
                    val = getPartialObjForHistory(dob, historyTable, colName, r, refEntity);
                } else {
                    val = String.valueOf(val);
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
                JSONObject tempObj = new JSONObject();
                for (Field pField : partialFields) {
                    String pFieldTable = pField.getTableName();
                    String pFieldCol = pField.getColumnName();
                    Row pRow = dob.getRow(pFieldTable, r);
                    Object tempVal = pRow.get(pFieldCol);
                    tempObj.put(pField.getName(), APIFrameworkUtil.convertDataType(tempVal));
                }
                row.put(entity.getName(), tempObj);
            }
            try {
                JSONObject additionalInfo = new JSONObject(r.get("ADDITIONAL_INFO").toString());
                for (Iterator keys = additionalInfo.keys(); keys.hasNext();) {
                    String key = keys.next().toString();
                    row.put(key, (Object) additionalInfo.get(key));
                }
            } catch (Exception e) {
            }

            row.put("operation", operationName);
            if (historyDiffDO != null && !historyDiffDO.isEmpty()) {
                Iterator<Row> diffiter = historyDiffDO.getRows(hisdiff, r);
                JSONArray diff = null;
                // Operations containing _add, _edit or _delete are child records written by
                // propagateHistoryToParent; the child name is everything before the last
                // underscore, so change_task_add gives change_task.
                if (operationName.contains(PreDefaultEntityHandler.SEP + PreDefaultEntityHandler.CREATE_OPER) || operationName.contains(PreDefaultEntityHandler.SEP + PreDefaultEntityHandler.UPDATE_OPER) || operationName.contains(PreDefaultEntityHandler.SEP + PreDefaultEntityHandler.DELETE_OPER)) {
                    List<FieldDiff> differingValues = new ArrayList<>();
                    while (diffiter.hasNext()) {
                        Row diffrow = diffiter.next();
                        String colName = (String) diffrow.get("COLUMNNAME");
                        Object prevVal = (Object) diffrow.get("PREV_VALUE");
                        Object curVal = (Object) diffrow.get("CURRENT_VALUE");
                        Object transformedObj = transformHistoryDiffRow(operationName, colName, prevVal, curVal);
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
                    int index = operationName.lastIndexOf('_');
                    String childEntityName = operationName.substring(0, index);
                    Entity childEntity = Entity.getByName(childEntityName);
                    if (EntityLocator.getEntityHandler(childEntity) instanceof PreDefaultEntityHandler) {
                        diff = ((PreDefaultEntityHandler) EntityLocator.getEntityHandler(childEntity)).getJSONForHistoryDiff(operationName, differingValues);
                    } else {
                        diff = getJSONForHistoryDiff(operationName, differingValues);
                    }
                } else {
                    // For this entity's own operations each stored diff row is rendered directly,
                    // dropping null results.
                    diff = new JSONArray();
                    while (diffiter.hasNext()) {
                        Row diffrow = diffiter.next();
                        String colName = (String) diffrow.get("COLUMNNAME");
                        Object prevVal = (Object) diffrow.get("PREV_VALUE");
                        Object curVal = (Object) diffrow.get("CURRENT_VALUE");
                        Object transformedObj = transformHistoryDiffRow(operationName, colName, prevVal, curVal);
                        if (transformedObj instanceof JSONObject) {
                            JSONObject dr = getJSONForDiffRow(((JSONObject) transformedObj).getString("COLUMNNAME"), ((JSONObject) transformedObj).opt("CURRENT_VALUE"), ((JSONObject) transformedObj).opt("PREV_VALUE"));
                            if (dr != null) {
                                diff.put(dr);
                            }
                        } else if (transformedObj instanceof JSONArray) {
                            JSONArray tempArr = (JSONArray) transformedObj;
                            for (int i = 0; i < tempArr.length(); i++) {
                                JSONObject tempObj = tempArr.getJSONObject(i);
                                JSONObject dr = getJSONForDiffRow(tempObj.getString("COLUMNNAME"), tempObj.opt("CURRENT_VALUE"), tempObj.opt("PREV_VALUE"));
                                if (dr != null) {
                                    diff.put(dr);
                                }
                            }
                        }
                    }
                }
                row.put("diff", diff);
            }
            list.put(row);
        }
        return list;
    }

    /**
     * Hook for extra criteria on the history query; the default adds none.
     */
    protected void applyHistoryFilterCriteria(SelectQuery query, ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
    }

    /**
     * Default user object holds only the id; subclasses can add details from the data object.
     */
    protected JSONObject getUserObject(DataObject dobj, Long userId) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("id", userId);
        return obj;
    }

    /**
     * The by column becomes a user object. Any other column is resolved to the row of the
     * referenced entity's main table linked to this history row, with partial fields as strings.
     * Null is returned when no linked row exists.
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

    /**
     * Hook for joining user details into the history query; called only when a by column is
     * configured.
     */
    protected void modifyHistoryUserQuery(Map historyColumns, SelectQuery query) {
    }

    /**
     * For every history column that names a referenced entity, left-joins that entity's main table
     * on the column, unless it is already in the query, and selects its partial fields.
     */
    protected void modifyHistoryQuery(SelectQuery query) {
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
                    query.addJoin(new Join(historyTable, refEntityMainTable, historyColumn, refEntityJoinCol, Join.LEFT_JOIN));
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
     * Reads history rows joined with the entity's main table: those of one record when entityId is
     * given, otherwise across all records with the entity's partial fields selected. Sorting,
     * paging and has-more work as in getList. Diff rows for the page are then loaded in one IN
     * query on the history ids. A failure in the paging step is only logged, while any earlier
     * failure yields an empty list with the error recorded.
     */
    protected ListResponse handleHistoryGet(ListInfo input, Long entityId, NavigationInfo navigationInfo) {
        EntityMessages messages = new EntityMessages();
        ListResponse response = null;
        try {
            String historyTable = entity.getHistoryTable();
            String hisdiff = entity.getHistoryDiffTable();

            Field field = EntityFields.getIdentifierField(entity);

            List tlist = new ArrayList();
            tlist.add(historyTable);
            tlist.add(field.getTableName());
            SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tlist);
            query.addSelectColumn(Column.getColumn(historyTable, "*"));

            modifyHistoryQuery(query);

            Criteria origCriteria = query.getCriteria();
            Criteria filterCriteria = null;
            List<Field> partialFields = null;
            if (entityId != null) {
                filterCriteria = new Criteria(Column.getColumn(historyTable, entity.getHistoryFKCol()), entityId, Criteria.EQUAL);
            } else {
                partialFields = EntityFields.getPartialFields(entity);
                for (Field pField : partialFields) {
                    if (!pField.getTableName().equals(field.getTableName())) {
                        tlist.add(pField.getTableName());
                    }
                    query.addSelectColumn(Column.getColumn(pField.getTableName(), pField.getColumnName()));
                }
            }

            if (origCriteria == null) {
                origCriteria = filterCriteria;
            } else if (filterCriteria != null) {
                origCriteria = origCriteria.and(filterCriteria);
            }
            if (origCriteria != null) {
                query.setCriteria(origCriteria);
            }
            Range range = getRange(input, true);
            query.setRange(range);
            if (input.getSortField() != null) {
                // The sort field is an API history field name translated to its column through
                // getHistoryColumns.
                query.addSortColumn(new SortColumn(Column.getColumn(historyTable, getHistoryColmnName(input.getSortField())), input.isAscending()));
            }

            applyHistoryFilterCriteria(query, input, entityId, navigationInfo);
            DataObject dob = DataAccessUtil.getInstance().get(query);
            DataObject historyDiffDO = null;

            if (hisdiff != null) {
                // Diff rows are read only for the history ids on this page.
                Long[] historyIds = APIFrameworkUtil.getHistoryIds(dob, historyTable, getHistoryColumns().get("id"));
                String historyIdCol = SDPMetaDataUtil.getReferringColumnName(historyTable, hisdiff);
                Criteria crit = new Criteria(Column.getColumn(hisdiff, historyIdCol), historyIds, Criteria.IN);
                historyDiffDO = DataAccessUtil.getInstance().get(hisdiff, crit);
            }
            JSONArray list = getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
            try {
                LOGGER.info(RelationalAPI.getInstance().getSelectSQL(query));

                int limit = range.getNumberOfObjects();
                int historyRowCount = list.length();
                boolean hasMoreRows = false;
                if (historyRowCount == limit) {
                    hasMoreRows = true;
                    list.remove((historyRowCount - 1));
                    historyRowCount--;
                }
                response = new ListResponse("history", list, input, messages, historyRowCount, hasMoreRows);
                if (input.getTotalCount()) {
                    long total = getTotalCount(query, Column.getColumn(historyTable, "HISTORYID"));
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
     * Hook for ADDITIONAL_INFO on parent history of child edits; null adds nothing.
     */
    protected JSONObject getAdditionalInfoForHistory(Long entityId) throws Exception {
        return null;
    }

    /**
     * Compares as sets, ignoring order and repeats: [1,2,2] and [2,1] do not differ, while [1] and
     * [1,3] do.
     */
    private boolean isCollectionValueDiffers(ArrayList oldList, ArrayList newList) {
        for (Object temp : oldList) {
            if (!newList.contains(temp)) {
                return true;
            }
        }
        for (Object temp : newList) {
            if (!oldList.contains(temp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hook for restricting queries to what the current user may see; the default adds nothing.
     */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
    }

    /**
     * Resolves a path of up to three dotted segments. The first segment is the bean itself when it
     * matches the bean's entity or relation name, otherwise the bean's property of that name. The
     * next segments are read from it in turn. For a request bean, request.technician reads
     * technician from the bean itself. When the first step finds nothing, the whole string is read
     * as a top-level property.
     */
    protected Object getOwnerOrGroupObject(EntityBeanObject entityObj, String userOrGroupField) throws Exception {
        if (userOrGroupField == null) {
            return null;
        }
        int index = userOrGroupField.indexOf(".");
        if (index != -1) {
            String firstEntityName = userOrGroupField.substring(0, index);
            EntityBeanObject first = null;
            if (firstEntityName.equals(entityObj.getEntityOrRelationName())) {
                first = entityObj;
            } else {
                first = (EntityBeanObject) entityObj.opt(firstEntityName);
            }
            if (first != null) {
                String secondEntityName = userOrGroupField.substring(index + 1);
                index = secondEntityName.indexOf(".");
                if (index == -1) {
                    EntityBeanObject userOrGrp = (EntityBeanObject) first.opt(secondEntityName);
                    return userOrGrp;
                } else {
                    String second = secondEntityName.substring(0, index);
                    String third = secondEntityName.substring(index + 1);
                    EntityBeanObject obj2 = (EntityBeanObject) first.opt(second);
                    if (obj2 != null) {
                        return obj2.opt(third);
                    }
                }
            }
        }
        return entityObj.opt(userOrGroupField);
    }

    /**
     * Hook for adding properties to a notification bean; default adds none.
     */
    protected void addOtherPropsToNotify(Long id, EntityBeanObject entityObject, EntityBeanObject notifyJson) throws Exception {

    }

    /**
     * Hook mapping a notification type; the default keeps it.
     */
    protected String getNotifyType(String type) {
        return type;
    }

    /**
     * Matches ${...} and captures everything up to the first closing brace.
     */
    private static Pattern varPat = Pattern.compile("\\$\\{([^\\}]+)\\}");

    /**
     * Copies text between placeholders unchanged and substitutes each placeholder. Names ending in
     * link go through generateLink and all others through getValueToReplace. With name Ann, Hi
     * ${name}! becomes Hi Ann!, and an unclosed ${x stays as literal text.
     */
    public String replaceVariables(Long eid, String toReplace, EntityBeanObject entityObj, boolean encode) throws Exception {

        StringBuilder sb = new StringBuilder(toReplace.length());
        int prevMatchPosn = 0;
        Matcher matcher = varPat.matcher(toReplace);
        int matchPosn = 0;
        while (matcher.find(prevMatchPosn)) {
            matchPosn = matcher.start();
            if (matchPosn != prevMatchPosn) {
                sb.append(toReplace.substring(prevMatchPosn, matchPosn));
            }
            String colName = matcher.group(1);
            String value = "";

            if (colName.endsWith("link")) {
                value = generateLink(eid, colName, entityObj);
            } else {
                value = getValueToReplace(colName, entityObj, encode);
            }

            sb.append(value);
            prevMatchPosn = matcher.end();
        }

        if (prevMatchPosn != toReplace.length()) {
            sb.append(toReplace.substring(prevMatchPosn));
        }

        return sb.toString();
    }

    /**
     * Follows path from pos through nested objects. An array stops the walk and returns its JSON
     * text, or null when empty, and a missing key gives null.
     */
    protected Object traverse(String[] path, int pos, Field field, JSONObject obj) {
        Object toRet = null;
        if (path.length > pos) {
            toRet = obj.opt(path[pos++]);
            if (toRet != null) {
                if (toRet instanceof JSONArray) {
                    JSONArray tempArr = (JSONArray) toRet;
                    return tempArr.length() > 0 ? tempArr.toString() : null;
                } else if (path.length > pos && toRet instanceof JSONObject) {
                    toRet = traverse(path, pos, field, (JSONObject) toRet);
                }
            }
        }
        return toRet;
    }

    /**
     * Hook for link placeholders; the default substitutes an empty string.
     */
    protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
        return "";
    }

    /**
     * A leading segment equal to the entity name is skipped. A group holder takes the next segment
     * as the field used for formatting, while the value is still read along the full path. Values
     * are transformed for mail and objects reduced to their name. With encode, non-HTML values are
     * HTML-encoded; without it, HTML fields become plain text. Missing values become an empty
     * string.
     */
    protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception {
        String[] cols = colName.split("\\.");
        int pos = 0;
        if (cols[0].equals(entity.getName())) {
            pos++;
        }
        String fieldName = cols[pos];
        Field field = EntityFields.getFieldByName(entity, fieldName);
        if (field!=null && field.isGroupHolder()) {
            field = EntityFields.getFieldByName(entity, cols[pos + 1]);
        }
        Object value = traverse(cols, pos, field, entityObj);

        if (value == null || value == JSONObject.NULL) {
            value = "";
        } else {
            if (field != null) {
                EntityTransformer transformer = entity.getTransformer();
                value = transformer.getTransformedValueForMail(field, value);
            }
            if (value instanceof JSONObject) {
                value = ((JSONObject) value).optString("name");
            }
            if (encode) {
                if (field == null || !"html".equals(field.getType())) {
                    value = APIFrameworkUtil.encodeHTML(value);
                }
            } else if (field != null && "html".equals(field.getType())) {
                value = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(String.valueOf(value));
            }
        }
        return String.valueOf(value);
    }

    /**
     * Shorthand for logging without a field diff.
     */
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation) {
        populateSystemLog(resultJSON, operation, null);
    }

    /**
     * Hook for writing a system log entry; the default does nothing.
     */
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {

    }

    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation) {
        return getSysLogInfo(resultJSON, operation, null);
    }

    /**
     * Returns module, sub_module and message entries, with the diff-based message when a diff is
     * given; a null bean gives null.
     */
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {

        if (resultJSON == null) {
            return null;
        }

        HashMap<String, String> sysLogInfo = new HashMap<>();

        sysLogInfo.put("module", entity.getSysLogModule());
        sysLogInfo.put("sub_module", entity.getName());
        if (fieldDiff == null) {
            sysLogInfo.put("message", EntitySysLogger.getDefaultMessageForLogging(entity, resultJSON));
        } else {
            sysLogInfo.put("message", EntitySysLogger.getDefaultMessageForLogging(entity, resultJSON, fieldDiff));
        }
        return sysLogInfo;
    }

    /**
     * Default is not trashable: the trash operations answer error code 4007 and getList adds no
     * trash criteria.
     */
    @Override
    protected boolean isTrashable() {
        return false;
    }

    @Override
    protected boolean isTrashedInstance(EntityBeanObject ebo) {
        return false;
    }

    /**
     * Hook that moves into or out of trash only the records that passed all checks; messages for
     * each id are provided for reporting.
     */
    protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest request, boolean moveToTrash) throws Exception {
    }

    /**
     * Checks each id first: it must exist, be in the right state, pass authorization and pass the
     * before-DB listeners. The passing records then go to handleTrash together in one transaction.
     * A failure there adds the exception to every passing record's messages. Records whose
     * messages end in success are reloaded into the response, and all messages are added in id
     * order.
     */
    private void doTrashOperation(APIRequest request, boolean moveToTrash) {
        EntityMessages messages = null;
        DataObject entityDO = null;
        Field idField = EntityFields.getIdentifierField(entity);
        NavigationInfo navigationInfo = request.navigationInfo;
        EntityBeanObject beanObj = null;
        Long[] ids;
        if (request.isBulkOperation()) {
            ids = request.inputData.getEntityIDs();
        } else {
            ids = new Long[]{request.inputData.getEntityId()};
        }
        Map<Long, Pair<EntityBeanObject, DataObject>> entityData = new LinkedHashMap<>();
        Map<Long, EntityMessages> entityMessages = new LinkedHashMap<>();
        for (Long id : ids) {
            try {
                messages = new EntityMessages(id);
                request.inputData.setCurrentEntityID(id);
                entityDO = getEntityDO(id);
                if (entityDO.isEmpty()) {
                    throw new SDPAPIException(4001, idField.getName());
                }
                navigationInfo = modifyNavigationInfo(id, navigationInfo);
                beanObj = convertToJSON(request, entityDO);
                boolean trashedInstance = isTrashedInstance(beanObj);
                // Moving requires an untrashed record and restoring a trashed one: moving an
                // already trashed record gives true XOR true, false, and error code 4016;
                // restoring an untrashed one gives error code 4017.
                if (!(trashedInstance ^ moveToTrash)) {
                    int errorCode = moveToTrash ? 4016 : 4017;
                    throw new SDPAPIException(errorCode);
                }
                AuthInfo authInfo = new AuthInfo(this.entity, request.operation);
                authInfo.parentInfo = navigationInfo;
                authInfo.operationName = request.convenienceOperationName;
                if (!isAuthorized(authInfo, null, beanObj, request)) {
                    throw new SDPAPIException(4002);
                }
                EntityListenerUtil.beforeDBEventListeners(EntityListenerUtil.getEntityEvent(request, null, beanObj, null, messages));
                entityData.put(id, Pair.of(beanObj, entityDO));
            } catch (Exception apiex) {
                messages.addFailure(apiex);
                LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
            } finally {
                entityMessages.put(id, messages);
            }
        }
        try {
            request.beginTxn();
            handleTrash(entityData, entityMessages, request, moveToTrash);
            for (Long id : entityData.keySet()) {
                request.appendEvent(EntityListenerUtil.getEntityEvent(request, null, entityData.get(id).getLeft(), null, messages));
            }
            request.commitTxn();
        } catch (Exception e) {
            for (Long id : entityData.keySet()) {
                EntityMessages msg = entityMessages.get(id);
                msg.addFailure(e);
            }
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            request.endTxn();
        }
        // Only records whose messages end in success are reloaded; a reload failure is added to
        // that record's messages.
        for (Long id : entityData.keySet()) {
            EntityMessages msg = entityMessages.get(id);
            try {
                if (msg.getFinalStatus().equals(MessageType.SUCCESS)) {
                    EntityBeanObject resultJSON = get(id);
                    beanObj = (EntityBeanObject) entityData.get(id).getLeft();
                    beanObj.merge(resultJSON);
                    request.er.setData(resultJSON);
                }
            } catch (Exception ex) {
                msg.addFailure(ex);
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        // LinkedHashMap keeps the ids in request order, failed ones included.
        for (Map.Entry<Long, EntityMessages> entry : entityMessages.entrySet()) {
            EntityMessages msg = entry.getValue();
            if (msg != null) {
                request.er.addMessages(msg);
            }
        }
    }

    @Override
    protected void moveToTrash(APIRequest request) {
        doTrashOperation(request, true);
    }

    @Override
    protected void restoreFromTrash(APIRequest request) {
        doTrashOperation(request, false);
    }

    @Override
    @Deprecated
    protected void addCriteriaForTrashEntities(SelectQuery sq, boolean excludeTrashCriteria) {
    }

    @Override
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
        return null;
    }

    /**
     * Hook naming the entity a bean refers to; default is this handler's entity.
     */
    public Entity getRefferedEntity(EntityBeanObject beanObj) {
        return this.entity;
    }

    /**
     * Filter name that getList and the total-count operation compare against to include trashed
     * records.
     */
    public String getTrashFilterName() {
        return "trash";
    }

    /**
     * Hook for tables needed before another table; default is an empty list.
     */
    public List<String> getPreRequisiteTables(String tableName) {
        return new ArrayList<>();
    }

    /**
     * One constant per convenience operation, looked up by name in OPERATIONS_MAP. The
     * one-argument doOperation finds the handler of the request's entity, rewrites the navigation
     * for the request's entity id and then calls the constant's handler-specific doOperation.
     */
    enum DefaultOperations {

        /**
         * Works out the parent entity, referring field and current value from the navigation. The
         * current value is a single id for scalar fields and a list of ids for collections, read
         * from the parent's stored data. With an operation parameter, that one referred record is
         * fetched with a GET sub-request. Otherwise the allowed values come from this handler.
         */
        ALLOWED_VALUES {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception {
                JSONObject params = (JSONObject) apiRequest.inputData.getInputJSON();
                Entity refEntity = null;
                Long refEntityId = null;
                Field referringField = null;
                Object currentValue = null;
                Long referredEntityId = null;
                Entity referredEntity = null;
                if (apiRequest.convenienceOperationParam != null) {
                    // The operation parameter must be numeric; Long.valueOf throws
                    // NumberFormatException otherwise.
                    referredEntityId = Long.valueOf(apiRequest.convenienceOperationParam);
                }
                if (apiRequest.navigationInfo != null) {
                    refEntity = apiRequest.navigationInfo.getParentEntity();
                    refEntityId = apiRequest.navigationInfo.getParentId();
                    referringField = apiRequest.navigationInfo.getRefField();
                    if (refEntityId != null) {
                        EntityBeanObject eob = EntityBeanUtil.getTempObject(refEntity, refEntityId);
                        Object refEntityJSON = eob.opt(referringField);
                        if (refEntityJSON != null && refEntityJSON != JSONObject.NULL && !referringField.isCollection()) {
                            currentValue = ((JSONObject) refEntityJSON).optLong("id");
                        } else if (refEntityJSON != null && refEntityJSON != JSONObject.NULL && referringField.isCollection()) {
                            // Collection values gather every element's id: [{id:3},{id:7}] gives a
                            // current value of [3,7].
                            for (int i = 0; i < ((JSONArray) refEntityJSON).length(); i++) {
                                Long refId = ((JSONArray) refEntityJSON).optJSONObject(i).optLong("id");
                                if (currentValue == null && refId != null) {
                                    currentValue = new ArrayList();
                                    ((ArrayList) currentValue).add(refId);
                                } else if (refId != null) {
                                    ((ArrayList) currentValue).add(refId);
                                }
                            }
                        }
                    }
                }

                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);

                if (!handler.isAuthorized(authInfo, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }

                ListInfo input = apiRequest.inputData.getListInfo();

                // A missing ListInfo is replaced with an empty one stored on inputData, so
                // getAllowedValues always receives one.
                if (input == null) {
                    input = new ListInfo();
                    apiRequest.inputData.listInfoObj = input;
                }
                if (referredEntityId != null) {
                    referredEntity = referringField.getRefEntity();
                    APIRequest refRequest = APIRequest.getInstance(new InputData(null, referredEntity, referredEntityId), apiRequest.navigationInfo, false, EntityOperation.GET);
                    handler.handleAPICall(refRequest);
                    return new APIResult(refRequest.er);
                } else {
                    AllowedValues er = null;
                    // The null branch passes a Long-typed argument and the other branch an Object,
                    // so the two calls are resolved against different parameter types.
                    if (currentValue == null) {
                        er = handler.getAllowedValues(refEntity, referringField, refEntityId, params, (Long) currentValue, apiRequest.inputData.listInfoObj);
                    } else {
                        er = handler.getAllowedValues(refEntity, referringField, refEntityId, params, currentValue, apiRequest.inputData.listInfoObj);
                    }
                    er.addMessages(new EntityMessages());
                    return new APIResult(er);
                }
            }
        },
        /**
         * Authorizes with a temporary bean for the entity id, when there is one, and returns the
         * history list for that id or for all records.
         */
        HISTORY {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception {
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
                EntityBeanObject bean = null;
                if (apiRequest.entityId != null) {
                    bean = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
                }
                if (!handler.isAuthorized(authInfo, null, bean, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                return new APIResult(handler.handleHistoryGet(handler.getListInfo(apiRequest), apiRequest.inputData.getEntityId(), apiRequest.navigationInfo));
            }
        },
        /**
         * Authorizes the operation, makes sure a ListInfo exists, then returns allowed values for
         * every eligible field.
         */
        ALLOWED_VALUES_FOR_FIELDS {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception {
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (!handler.isAuthorized(authInfo, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                ListInfo input = apiRequest.inputData.getListInfo();

                if (input == null) {
                    input = new ListInfo();
                    apiRequest.inputData.listInfoObj = input;
                }

                return handler.fillAllowedValuesForFields(apiRequest.inputData, apiRequest.er);
            }
        },
        /**
         * Authorizes the operation and returns the grouped or aggregated list from getMetrics.
         */
        METRICS {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception {
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);

                if (!handler.isAuthorized(authInfo, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                return new APIResult(handler.getMetrics(handler.getListInfo(apiRequest), apiRequest));
            }
        },
        /**
         * Returns the entity's meta info. For client requests an ETag is attached, and when the
         * entity has UDF holders the udf_field entity's tables are passed as the tables for cache
         * invalidation.
         */
        METAINFO {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception {
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (!handler.isAuthorized(authInfo, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                EntityOrRelationshipResponse res = new EntityOrRelationshipResponse("metainfo");
                res.setData(handler.getMetaInfoFor(apiRequest));
                if (apiRequest.fromClient) {
                    List<Field> udfFields = EntityFields.getUDFHolderFields(apiRequest.entity);
                    List<String> tablesForCacheInvalidation = null;
                    if (udfFields != null && !udfFields.isEmpty()) {
                        tablesForCacheInvalidation = Entity.getByName("udf_field").getAllTables();
                    }
                    res.setETag(ETagStore.getETag(((JSONObject) res.getData()), apiRequest.entity.getName(), null, apiRequest.convenienceOperationName, apiRequest.navigationInfo, tablesForCacheInvalidation));
                }
                return new APIResult(res);
            }
        },
        /**
         * The operation parameter is a UDF field id; an id matching no dynamic field of the
         * referring field gives error code 4007.
         */
        UDF_ALLOWED_VALUES {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception {
                Entity refEntity = null;
                Long refEntityId = null;
                Field referringField = null;
                if (apiRequest.navigationInfo != null) {
                    refEntity = apiRequest.navigationInfo.getParentEntity();
                    refEntityId = apiRequest.navigationInfo.getParentId();
                    referringField = apiRequest.navigationInfo.getRefField();
                }
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (!handler.isAuthorized(authInfo, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                AllowedValues allowedValues = handler.getAllowedValuesForUDFId(refEntity, referringField, Long.valueOf(apiRequest.convenienceOperationParam));
                if (allowedValues == null) {
                    throw new SDPAPIException(4007);
                }
                allowedValues.addMessages(new EntityMessages());
                return new APIResult(allowedValues);
            }
        },
        /**
         * Restoring is allowed only for trashable handlers; otherwise error code 4007.
         */
        RESTORE_FROM_TRASH {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception {
                if (!handler.isTrashable()) {
                    throw new SDPAPIException(4007);
                }
                handler.restoreFromTrash(apiRequest);
                return new APIResult(apiRequest.er);
            }
        },
        /**
         * Moving to trash is allowed only for trashable handlers; otherwise error code 4007.
         */
        MOVE_TO_TRASH {

            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception {
                if (!handler.isTrashable()) {
                    throw new SDPAPIException(4007);
                }
                handler.moveToTrash(apiRequest);
                return new APIResult(apiRequest.er);
            }
        },
        /**
         * Rejects requests for a single id with error code 4007 and authorizes top-level client
         * calls like getList. It then counts rows with the same scoping, filter, search,
         * global-search and trash criteria, without sorting or paging. The result is {pluralName:
         * total} under _total_count.
         */
        TOTAL_COUNT {

            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception {
                if (apiRequest.inputData.getEntityId() != null) {
                    throw new SDPAPIException(4007);
                }
                if (!apiRequest.isSubRequest() && apiRequest.fromClient) {
                    AuthInfo authInfo = new AuthInfo(apiRequest.entity, EntityOperation.GET);
                    authInfo.isGetList = true;
                    authInfo.parentInfo = apiRequest.navigationInfo;
                    apiRequest.authInfo = authInfo;
                    if (!handler.isAuthorized(authInfo, null, null, apiRequest)) {
                        throw new SDPAPIException(4002);
                    }
                }
                String pluralName = apiRequest.entity.getPluralName();
                if (apiRequest.navigationInfo != null) {
                    pluralName = apiRequest.navigationInfo.getRefField().getName();
                }
                SelectQuery query = handler.getSelectQueryWithoutSelectColumns();
                handler.applyScopingRulesForSelectQuery(query, apiRequest);
                Criteria origCriteria = query.getCriteria();
                Criteria filterCriteria = handler.getFilterCriteria(query, apiRequest.inputData.getListInfo(), apiRequest.navigationInfo);
                origCriteria = handler.mergeCriteria(origCriteria, filterCriteria);
                Criteria searchCriteria = handler.getSearchCriteria(apiRequest.inputData.getListInfo(), query);
                origCriteria = handler.mergeCriteria(origCriteria, searchCriteria);
                Criteria globalSearchCriteria = handler.getGlobalSearchCriteria(apiRequest.inputData.getListInfo(), query);
                origCriteria = handler.mergeCriteria(origCriteria, globalSearchCriteria);
                if (handler.isTrashable()) {
                    String filterName = null;
                    if (apiRequest.inputData != null && apiRequest.inputData.getListInfo() != null) {
                        filterName = apiRequest.inputData.getListInfo().getFilterName();
                    }
                    Criteria trashCriteria = handler.getCriteriaForTrashEntities(filterName == null || (!filterName.equals(handler.getTrashFilterName())));
                    if (trashCriteria == null) {
                        handler.addCriteriaForTrashEntities(query, filterName == null || (!filterName.equals(handler.getTrashFilterName())));
                    }
                    origCriteria = handler.mergeCriteria(origCriteria, trashCriteria);
                }
                if (origCriteria != null) {
                    query.setCriteria(origCriteria);
                }
                long total = handler.getTotalCount(query);
                EntityMessages messages = null;
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_total_count");
                JSONObject data = new JSONObject();
                data.put(handler.getPluralName(apiRequest.navigationInfo), total);
                er.setData(data);
                return new APIResult(er);
            }
        };
        /**
         * Maps each convenience operation name to its handler; the map is unmodifiable, and a null
         * or unknown name finds nothing, sending the request to the superclass.
         */
        static final Map<String, DefaultOperations> OPERATIONS_MAP;

        static {
            Map<String, DefaultOperations> tempMap = new HashMap<>();
            tempMap.put("allowed_values", ALLOWED_VALUES);
            tempMap.put("history", HISTORY);
            tempMap.put("allowed_values_for_fields", ALLOWED_VALUES_FOR_FIELDS);
            tempMap.put("metrics", METRICS);
            tempMap.put("metainfo", METAINFO);
            tempMap.put("udf_allowed_values", UDF_ALLOWED_VALUES);
            tempMap.put("restore_from_trash", RESTORE_FROM_TRASH);
            tempMap.put("move_to_trash", MOVE_TO_TRASH);
            tempMap.put("_total_count", TOTAL_COUNT);

            OPERATIONS_MAP = Collections.unmodifiableMap(tempMap);
        }

        public static DefaultOperations getOperation(String operationName) {
            return OPERATIONS_MAP.get(operationName);
        }

        public abstract APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception;

        public APIResult doOperation(APIRequest apiRequest) throws Exception {
            PreDefaultEntityHandler handler = (PreDefaultEntityHandler) EntityLocator.getEntityHandler(apiRequest.entity);
            apiRequest.navigationInfo = handler.modifyNavigationInfo(apiRequest.entityId, apiRequest.navigationInfo);
            return doOperation(apiRequest, handler);
        }
    }

    /**
     * True only when every id has a row. IN returns each row once, so duplicate ids make it false:
     * [5,5] finds one row against two ids.
     */
    @Override
    public boolean isValidEntity(Long[] ids) throws Exception {
        Field idField = EntityFields.getIdentifierField(entity);
        String table = idField.getTableName();
        String columnName = idField.getColumnName();

        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        Column column = Column.getColumn(table, columnName);
        sq.addSelectColumn(column);
        Criteria crit = new Criteria(column, ids, Criteria.IN);
        sq.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        int size = dobj.size(table);
        return size == ids.length;

    }

    /**
     * When false, a failed sub-request is reported with only the field name; true adds the
     * sub-request's response JSON to the error.
     */
    public boolean isSubReqErrorMsgNeeded() {
        return false;
    }

    /**
     * Builds search inputs from the entity's global search fields. Reference fields match by name,
     * and string and HTML fields match the text. Numeric and sequence fields are used only when
     * the text is numeric, and UDF dynamic fields skip datetime ones and, for non-numeric text,
     * long ones. 123 searches text and numeric fields, while abc skips the numeric ones. An empty
     * or missing search string gives null.
     */
    protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
        Criteria toRet = null;
        if (input != null && input.getGlobalSearchString() != null && !"".equals(input.getGlobalSearchString())) {
            List<Field> gSearchFields = entity.getGlobalSearchFields();
            List<ListInfo.SearchInput> searchInputs = new ArrayList<>();

            for (Field field : gSearchFields) {
                if (field.getRefEntity() != null) {
                    JSONObject refEntitySearchJSON = new JSONObject();
                    refEntitySearchJSON.put("name", input.getGlobalSearchString());
                    searchInputs.add(new ListInfo.SearchInput(field.getName(), refEntitySearchJSON));
                } else if (field.isUDFFieldHolder()) {
                    Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
                    for (Map.Entry<String, Field> udfFieldEntry : udfFields.entrySet()) {
                        if(!udfFieldEntry.getValue().getType().equals("datetime") &&
                           !(udfFieldEntry.getValue().getType().equals("long") && !NumberUtils.isNumber(input.getGlobalSearchString()))){
                            JSONObject inputJSON = new JSONObject();
                            inputJSON.put(udfFieldEntry.getKey(), input.getGlobalSearchString());
                            searchInputs.add(new ListInfo.SearchInput(field.getName(), inputJSON));
                        }
                    }
                }else if("string".equalsIgnoreCase(field.getType()) || "html".equalsIgnoreCase(field.getType())){
                    searchInputs.add(new ListInfo.SearchInput(field.getName(),input.getGlobalSearchString()));
                }else if(("sequence_number".equalsIgnoreCase(field.getType()) || "long".equalsIgnoreCase(field.getType()) || "int".equalsIgnoreCase(field.getType())) && NumberUtils.isNumber(input.getGlobalSearchString())){
                    searchInputs.add(new ListInfo.SearchInput(field.getName(),input.getGlobalSearchString()));
                }
            }
            toRet = getSearchCriteriaFromSearchInputs(searchInputs, false, query);
        }
        return toRet;
    }

    /**
     * Runs queued operations in queue order: data objects and update queries are written, criteria
     * and rows are deleted, and anything else is dropped. Each one is removed after it runs, so a
     * second call does not repeat finished work. A DataAccessException becomes error code 4004 and
     * leaves the rest in the queue.
     */
    private void executePreDBOperations(APIRequest apiRequest) throws SDPAPIException {
        ListIterator dbOperObjs = (ListIterator) apiRequest.getPreDBOperationsIterator();
        try {
            while (dbOperObjs.hasNext()) {
                Object o = dbOperObjs.next();
                if (o instanceof DataObject) {
                    DataAccessUtil.getInstance().update((DataObject) o);
                } else if (o instanceof UpdateQuery) {
                    DataAccessUtil.getInstance().update((UpdateQueryImpl) o);
                } else if (o instanceof Criteria) {
                    DataAccessUtil.getInstance().delete((Criteria) o);
                } else if(o instanceof Row) {
                    DataAccessUtil.getInstance().delete((Row) o);
                }
                dbOperObjs.remove();
            }
        } catch (DataAccessException dae) {
            LOGGER.log(Level.SEVERE, dae.getMessage(), dae);
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Hook for the parent column name; default null.
     */
    public String getParentColumnName(Field identifierField) {
        return null;
    }
}
