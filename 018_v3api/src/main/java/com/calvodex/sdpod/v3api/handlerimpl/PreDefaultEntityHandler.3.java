package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {
    protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

    /**
     * Returns null when there is no list info, dynamic joins are not allowed, or no fields were
     * requested. Otherwise it keeps only list-view fields that are not dynamic, UDF holders or
     * group holders.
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

    private ListInfo modifyListInfo(ListInfo listInfo) {
        ListInfo modifiedListInfo = new ListInfo(listInfo);
        modifiedListInfo.setFieldsRequired(this.getModifiedFieldsRequired(modifiedListInfo.getRequiredFields()));
        return modifiedListInfo;
    }

    protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired) {
        return fieldsRequired;
    }

    /**
     * Criteria are merged in a fixed order: the query's own, then filter, search, global search
     * and trash. Scoping rules are applied only when the list is not for allowed values.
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
            // This passes true for any filter other than the trash filter, including no filter at
            // all.
            Criteria trashCriteria = this.getCriteriaForTrashEntities(filterName == null || !filterName.equals(this.getTrashFilterName()));
            origCriteria = APIFrameworkUtil.mergeCriteria(origCriteria, trashCriteria);
        }

        if(origCriteria != null) {
            query.setCriteria(origCriteria);
        }

        this.handleSortField(input, query);
        // Subclass changes from modifyListQuery are not applied to report requests.
        if(!apiRequest.requestPolicy.fromReport) {
            query = this.modifyListQuery(input, query, apiRequest);
        }

        return query;
    }

    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
        return query;
    }

    /**
     * Removes the entity's rows and then its files. Errors from the attachment lookup are only
     * logged, so they never block the delete. Files are removed after the database update, so a
     * failed update leaves them in place.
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

        // For an entity with a personality, the row that getRow returns for each table of the
        // loaded object is deleted. Otherwise only the identifier row is deleted, and only that
        // branch writes a system log.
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
            Row rowToBeDeleted1 = new Row(idField.getTableName());
            rowToBeDeleted1.set(idField.getColumnName(), id);
            entityDO.deleteRow(rowToBeDeleted1);
            DataAccessUtil.getInstance().update(entityDO);
            this.populateSystemLog(entityJSON, EntityOperation.DELETE);
        }

        // The cache changes only after the database update has returned.
        if(this.entity.isCacheable()) {
            ApiInterfaceUtil.getApiInterfaceImpl().handleCache(this.entity, entityJSON, id, EntityOperation.DELETE);
        }

        this.deleteHTMLContent(id, apiRequest, htmlAttchments);
        Iterator fileIterator = historyAttachments.iterator();

        while(fileIterator.hasNext()) {
            File file = (File)fileIterator.next();
            file.delete();
        }

    }

    protected List<Field> getSubEntitiesWithSaveAsAttachment() {
        return new ArrayList();
    }

    /**
     * In the base class this collects nothing, so handleDelete removes no files unless a subclass
     * fills the lists.
     */
    protected void getAttachmentstoDelete(ArrayList<Long> htmlAttchments, ArrayList<File> historyAttachments) throws Exception {
    }

    /**
     * Only HTML fields stored as attachments have a file removed.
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
            // Messages and status are reset per id, so one failure does not mark later ids.
            messages = new EntityMessages(id);
            success = true;
            // An id already deleted earlier in this call, as a cascaded child of another id, is
            // not deleted again. The messages recorded by handleDeleteOnCascade are reused.
            if(idResultMap.containsKey(id)) {
                apiRequest.er.addMessages((List)idResultMap.get(id));
            } else {
                try {
                    apiRequest.inputData.setCurrentEntityID(id);
                    entityDO = this.getEntityDO(id);
                    if(entityDO.isEmpty()) {
                        throw new SDPAPIException(4001, idField.getName());
                    }

                    // Navigation is rebuilt from the request's original for every id, so changes
                    // for one id do not carry into the next.
                    navigationInfo = this.modifyNavigationInfo(id, originalNavInfo);
                    apiRequest.navigationInfo = navigationInfo;
                    if(APIFrameworkUtil.isRedirectRequired(apiRequest)) {
                        APIFrameworkUtil.redirectRequest(apiRequest, beanObj, id);
                    } else {
                        // The id map is rebuilt from this id's navigation and gets the current id
                        // under the entity name.
                        entityIDMap = APIFrameworkUtil.getEntityIDMap((NavigationInfo)navigationInfo);
                        entityIDMap.put(this.entity.getName(), id);
                        beanObj = this.internalConvertToJSON(apiRequest, entityDO);
                        // Cascaded children skip the write-protection check and, below,
                        // authorization. Imports skip authorization only.
                        if(apiRequest.requestPolicy.isCascadeDelete || this.checkWriteProtection(beanObj, EntityOperation.DELETE)) {
                            AuthInfo authInfo = new AuthInfo(this.entity, EntityOperation.DELETE);
                            authInfo.parentInfo = apiRequest.navigationInfo;
                            authInfo.oldBean = beanObj;

                            authInfo.referringField = Objects.nonNull(apiRequest.navigationInfo) ? apiRequest.navigationInfo.getRefField() : null;

                            apiRequest.authInfo = authInfo;
                            if(apiRequest.requestPolicy.isCascadeDelete || apiRequest.requestPolicy.isImport || this.isAuthorized(authInfo, null, beanObj, apiRequest)) {
                                // Before-DB listeners run before the marking transaction starts.
                                EntityListenerUtil.beforeDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, beanObj, null, null, messages));
                                HashMap deleteCascadeData = null;

                                try {
                                    // Cascaded children skip this phase because the top-level
                                    // parent already marked them and collected their cascade data.
                                    // deleteCascadeData stays null for them.
                                    if(!apiRequest.requestPolicy.isCascadeDelete) {
                                        apiRequest.beginTxn();
                                        this.executePreDBOperations(apiRequest);
                                        EntityBeanObject partialObj = this.getPartialFieldsForParentHistory(entityDO);
                                        this.propagateHistoryToParent(id, "delete", null, entityDO, navigationInfo, null, partialObj, entityIDMap, null);
                                        deleteCascadeData = this.getDeleteCascadeData(apiRequest, this.entity, id);
                                        Iterator entryIterator = deleteCascadeData.entrySet().iterator();

                                        // mark every cascaded child as deleted before the parent itself
                                        while(entryIterator.hasNext()) {
                                            Map.Entry entry = (Map.Entry)entryIterator.next();
                                            ArrayList reqList = new ArrayList();
                                            List val = (List)entry.getValue();
                                            int len = val.size();
                                            // idsToMark and reqList are parallel: position i holds
                                            // a child id and its sub-request.
                                            Long[] idsToMark = new Long[len];

                                            for(int i = 0; i < len; ++i) {
                                                idsToMark[i] = (Long)((Pair)val.get(i)).getLeft();
                                                reqList.add(((Pair)val.get(i)).getRight());
                                            }

                                            PreDefaultEntityHandler handler = (PreDefaultEntityHandler)((Entity)entry.getKey()).getHandlerInstance();
                                            handler.markAsDeleted((Entity)entry.getKey(), idsToMark, reqList);
                                        }

                                        List reqList = new ArrayList();
                                        reqList.add(apiRequest);
                                        this.markAsDeleted(this.entity, new Long[]{id}, reqList);
                                        Field deleteField = APIFrameworkUtil.getInactiveField(this.entity);
                                        if(this.isHistoryToBeCapturedForDelete() && deleteField != null) {
                                            String historyDescription = this.getHistoryDescription("delete", beanObj);
                                            DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
                                            this.addHistoryForOperation(id, "delete", historyDescription, dataObject, entityDO, navigationInfo, beanObj, null);
                                            DataAccessUtil.getInstance().update(dataObject);
                                        }

                                        apiRequest.commitTxn();
                                    }
                                } catch (SDPAPIException ex) {
                                    LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                                } finally {
                                    // The marking transaction is committed or abandoned by now. A
                                    // fresh transaction holds the cascade and the hard delete, so
                                    // marks written above stay even when the hard delete below
                                    // fails. This block also runs after an SDPAPIException from
                                    // the marking phase, which is only logged.
                                    apiRequest.endTxn();
                                    apiRequest.beginTxn();
                                    if(!apiRequest.requestPolicy.isCascadeDelete) {
                                        this.handleDeleteOnCascade(this.entity, deleteCascadeData, idResultMap);
                                    }

                                    if(this.isHistoryToBeCapturedForDelete()) {
                                        this.addHistoryForOperation(id, "delete", null, entityDO, null, navigationInfo, beanObj, null);
                                    }

                                    this.handleDelete(entityDO, apiRequest, beanObj);
                                    // Events are appended only after the hard delete returned
                                    // without error.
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
                    // 4005 is reported as a success message, not a failure. The continue still
                    // runs the finally block, which fires the delete-failed event and writes the
                    // system log for the marked entity.
                    if(apiex.getErrorCode() == 4005) {
                        messages.addMessageObject(MessageType.SUCCESS, 4005, null, null);
                        continue;
                    }

                    messages.addFailure(apiex);
                } catch (DataAccessException daex) {
                    String er_message = daex.getCause() != null ? daex.getCause().getMessage() : "null";
                    int errorCode = daex.getErrorCode();
                    // Error 1016 or a foreign key failure means the row is still referenced. The
                    // id is reported with 4005 as a success message, keeps the mark set above, and
                    // gets a system log entry in the finally block.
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
                    if(!success) {
                        try {
                            EntityListenerUtil.notifyDeleteFailedEvent(EntityListenerUtil.getEntityEvent(apiRequest, beanObj, null, null, messages));
                        } catch (Exception ex1) {
                            messages.addFailure(ex1);
                        }
                    }

                    // Redirected requests add no messages here.
                    if(!APIFrameworkUtil.isRedirectRequired(apiRequest)) {
                        apiRequest.er.addMessages(messages);
                    }

                    apiRequest.endTxn();
                    // Only an id kept and reported with 4005 gets this log entry, showing the
                    // inactive field changing to its inactive value. For an inactive value of true
                    // the diff is false to true.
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

        // A bulk delete appends one event after all ids, in addition to the per-id events.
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
     * Collects the child records of every delete-on-cascade field of this entity, including all
     * deeper levels, as (child id, cascade-delete sub-request) pairs keyed by child entity. Fields
     * without a referenced entity are skipped. An entity with no such fields yields an empty map.
     */
    protected HashMap<Entity, List<Pair<Long, APIRequest>>> getDeleteCascadeData(APIRequest apiRequest, Entity parentEntity, Long parentID) throws Exception {
        HashMap deleteCascadeData = new HashMap();
        List deleteOnCascadeFields = EntityFields.getDeleteOnCascadeFields(this.entity);
        // The list is copied before the UDF fields are added, so the list returned by
        // getDeleteOnCascadeFields is not changed here.
        List deleteOnCascadeFieldsCopy = new ArrayList(deleteOnCascadeFields);
        deleteOnCascadeFieldsCopy.addAll(EntityFields.getDeleteOnCascadeUDFFields(this.entity));
        Iterator fieldIterator = deleteOnCascadeFieldsCopy.iterator();

        while(fieldIterator.hasNext()) {
            Field field = (Field)fieldIterator.next();
            Entity refEntity = field.getRefEntity();
            if(refEntity == null) {
                continue;
            }

            // Child ids are looked up against parentEntity, while the fields come from this
            // handler's entity.
            List childIDs = APIFrameworkUtil.getChildIDsForParent(parentID, parentEntity, field);
            ArrayList childList = new ArrayList();
            Iterator childIterator = childIDs.iterator();

            while(childIterator.hasNext()) {
                Long childID = (Long)childIterator.next();
                EntityHandler handler = (EntityHandler)refEntity.getHandlerInstance();
                InputData refEntityDeleteData = new InputData(null, refEntity, childID);
                APIRequest subRequest = apiRequest.addSubRequest(field, refEntityDeleteData, true);
                subRequest.operation = EntityOperation.DELETE;
                // A cascade-delete sub-request makes its delete() skip marking, the
                // write-protection check and authorization.
                subRequest.requestPolicy.isCascadeDelete = true;
                Object subNavInfo = null;
                // This wraps a clone of the current navigation with this parent and field. Without
                // a current navigation the chain starts at this parent.
                if(apiRequest.navigationInfo != null) {
                    subNavInfo = (NavigationInfo)apiRequest.navigationInfo.clone();
                    subNavInfo = new NavigationInfo(this.entity, parentID, field, (NavigationInfo)subNavInfo);
                    subRequest.navigationInfo = (NavigationInfo)subNavInfo;
                } else {
                    subNavInfo = new NavigationInfo(this.entity, parentID, field, null);
                    subRequest.navigationInfo = (NavigationInfo)subNavInfo;
                }

                // Recursing with the sub-request makes each grandchild's navigation chain run
                // through this child and this parent.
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
                        // When the entity is new to this map, the child's own list object is
                        // stored, so later additions for that entity also change that list.
                        deleteCascadeData.put((Entity)e.getKey(), (List)e.getValue());
                    }
                }

                // A child already queued through a deeper path is not added twice.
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
     * This is a linear scan by id, so the cost grows with the number of records queued for that
     * entity.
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
     * Deletes the queued children of each cascade field through their own handlers, deepest level
     * first. It does nothing when the map is null or the entity has no cascade fields.
     */
    protected void handleDeleteOnCascade(Entity entity, HashMap<Entity, List<Pair<Long, APIRequest>>> deleteCascadeData, HashMap<Long, List<EntityMessages>> idResultMap) throws Exception {
        if(deleteCascadeData != null) {
            List deleteOnCascadeFields = EntityFields.getDeleteOnCascadeFields(entity);
            List deleteOnCascadeFieldsCopy = new ArrayList(deleteOnCascadeFields);
            deleteOnCascadeFieldsCopy.addAll(EntityFields.getDeleteOnCascadeUDFFields(entity));
            if(!deleteOnCascadeFieldsCopy.isEmpty()) {
                Iterator fieldIterator = deleteOnCascadeFieldsCopy.iterator();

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
                    // Recursing first deletes grandchildren before children. A self-referencing
                    // field is skipped here, since recursing on the same entity with the same map
                    // would never end.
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
                            // Only the last EntityMessages of the child result is inspected, the
                            // one added for this child's delete.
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
                                    // This is thrown from inside delete's finally block, reaches
                                    // delete's outer catch and fails the parent id.
                                    throw new SDPAPIException(4004);
                                }
                            } else if(er.getFinalStatus() == MessageType.SUCCESS) {
                                // This is keyed by the child id alone, not its entity, so delete()
                                // skips any id in its own list with the same value.
                                idResultMap.put((Long)val.getKey(), er.getMessages());
                            }
                        }
                    }

                    // Removing the entry stops a later field pointing at the same entity, or an
                    // enclosing call, from deleting these children again.
                    deleteCascadeData.remove(entityToDelete);
                }
            }
        }
    }
}
