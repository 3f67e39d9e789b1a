/*
 * Serves create, delete, edit and list requests for a many-to-many relationship table, plus two
 * special GET operations, allowed values and metainfo. The add, delete and edit methods each walk
 * the input beans (one bean, or an array in bulk mode) one at a time. For each bean they check
 * authorization, run the before-listeners, write to the database through ResourcesUtil, append
 * history and events, and run the after-listeners, collecting any failure into that bean's own
 * messages. Listing builds a query over the relationship table and the tables that hold the
 * partial fields of every referenced entity, then adds sort, search and parent-navigation
 * criteria, and fetches one extra row to tell whether more rows exist. History, response
 * post-processing and trash handling are no-op hooks for subclasses to override.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.MtoNJSONDOConverter;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.MtoNRelationshipHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The inherited relationship and entity fields drive every query, conversion and authorization
 * check below; this class declares no instance state of its own.
 */
public class MtoNRelationshipHandlerImpl extends MtoNRelationshipHandler {
    /**
     * Used by delete to note a missing relationship row, and by getTotalCount to log a failed
     * count query before it rethrows.
     */
    private static final Logger LOGGER = Logger.getLogger(MtoNRelationshipHandlerImpl.class.getName());

    /**
     * Hands the relationship to the superclass, which holds it in the inherited relationship field
     * that every table-name lookup here reads.
     */
    public MtoNRelationshipHandlerImpl(ManyToManyRelationship relationship) {
        super(relationship);
    }

    /**
     * A failure in one bean is caught and recorded in that bean's messages, and the loop moves on,
     * so in bulk mode the other beans are still processed.
     */
    public void add(APIRequest apiRequest) {
        EntityBeanObject[] entityJSONArr = null;
        if (apiRequest.isBulkOperation()) {
            entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
        } else {
            entityJSONArr = new EntityBeanObject[]{apiRequest.inputData.getBeanObjectInInput()};
        }
        for (EntityBeanObject entityJSON : entityJSONArr) {
            // The current bean is set before convertToDO, which receives only apiRequest, so each
            // pass converts the bean of that pass.
            apiRequest.inputData.setCurrentBeanObject(entityJSON);
            EntityMessages messages = new EntityMessages() ;
            try {
                AuthInfo authInfo = new AuthInfo(entity, apiRequest.operation);
                authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
                authInfo.parentInfo = apiRequest.navigationInfo;
                // An unauthorized bean throws here, before any listener or database call, and the
                // catch below records it as that bean's failure.
                if (!isAuthorized(authInfo, null, entityJSON, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                // The before-listeners get the same messages object that is later added to the
                // response, so anything they add is reported for this bean; if they throw, nothing
                // is inserted.
                EntityEvent evt = EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, messages);
                EntityListenerUtil.beforeDBEventListeners(evt);
                DataObject dobj = convertToDO(apiRequest);
                // The insert comes before history, events and after-listeners, so those run only
                // once the insert has succeeded.
                ResourcesUtil.getInstance().add(dobj);
                appendAssociationHistory(apiRequest, true, dobj);
                // The event queued on the request is built without messages, while the one given
                // to the after-listeners below carries this bean's messages.
                apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null,null));
                EntityListenerUtil.afterDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, messages));
                // The response hook runs only after a successful insert; the default hook returns
                // the bean unchanged.
                entityJSON = processEntityJSONForResponse(entityJSON, apiRequest);
                apiRequest.er.setData(entityJSON);
            } catch (Exception apiex) {
                messages.addFailure(apiex);
            } finally {
                // Runs on both success and failure, so every input bean contributes exactly one
                // messages entry to the response.
                apiRequest.er.addMessages(messages);
            }
        }
        // The bulk history hook runs once after the loop, with TRUE for association, whatever the
        // outcome of the single beans.
        if (apiRequest.isBulkOperation()) {
            addHistoryForBulkOperation(apiRequest, Boolean.TRUE);
        }
    }

    /**
     * Unlike add, delete loads the stored relationship through getRelationshipDO rather than
     * converting the input. It returns the shared response wrapped in an APIResult.
     */
    public APIResult delete(APIRequest apiRequest) {
        EntityBeanObject[] entityJSONArr = null;
        if (apiRequest.isBulkOperation()) {
            entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
        } else {
            entityJSONArr = new EntityBeanObject[]{apiRequest.inputData.getBeanObjectInInput()};
        }
        for (EntityBeanObject entityJSON : entityJSONArr) {
            EntityMessages messages = new EntityMessages();
            try {
                apiRequest.inputData.setCurrentBeanObject(entityJSON);
                AuthInfo authInfo = new AuthInfo(entity, apiRequest.operation);
                authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
                authInfo.parentInfo = apiRequest.navigationInfo;
                if (!isAuthorized(authInfo, null, entityJSON, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                EntityEvent evt = EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, messages);
                EntityListenerUtil.beforeDBEventListeners(evt);
                DataObject dobj = getRelationshipDO(apiRequest);
                // An empty lookup result means no stored association matched, and it is reported
                // as SDPAPIException(4001) for this bean.
                if (dobj.isEmpty()) {
                    throw new SDPAPIException(4001);
                }
                Row row = dobj.getRow(relationship.getTableName());
                // A non-empty DataObject that lacks a row of the relationship table is only logged
                // at INFO. The bean then gets no failure message, and no history, event or
                // after-listener call.
                if (row != null) {
                    ResourcesUtil.getInstance().delete(row);
                    // History receives the DataObject that was loaded before the delete, with
                    // FALSE to mark a disassociation.
                    appendAssociationHistory(apiRequest, false, dobj);
                    apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null,null));
                    EntityListenerUtil.afterDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, messages));
                } else {
                    LOGGER.log(Level.INFO, "Relationship not available: {0}", entityJSON);
                }
            } catch (Exception apiex) {
                messages.addFailure(apiex);
            } finally {
                apiRequest.er.addMessages(messages);
            }
        }
        // In bulk mode the history hook is called once, with FALSE, after all beans were tried.
        if (apiRequest.isBulkOperation()) {
            addHistoryForBulkOperation(apiRequest, Boolean.FALSE);
        }
        return new APIResult(apiRequest.er);
    }


    /**
     * Loads the stored relationship, merges the input into it through updateDOForEdit, and writes
     * the merged DataObject back with update. Failures are kept per bean, as in add.
     */
    public void edit(APIRequest apiRequest) {
        EntityBeanObject[] entityJSONArr = null;
        if (apiRequest.isBulkOperation()) {
            entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
        } else {
            entityJSONArr = new EntityBeanObject[]{apiRequest.inputData.getBeanObjectInInput()};
        }
        for (EntityBeanObject entityJSON : entityJSONArr) {
            EntityMessages messages = new EntityMessages();
            try {
                apiRequest.inputData.setCurrentBeanObject(entityJSON);
                AuthInfo authInfo = new AuthInfo(entity, apiRequest.operation);
                authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
                authInfo.parentInfo = apiRequest.navigationInfo;
                if (!isAuthorized(authInfo, null, entityJSON, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                EntityEvent evt = EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, messages);
                EntityListenerUtil.beforeDBEventListeners(evt);
                DataObject dobj = getRelationshipDO(apiRequest);
                // Editing needs an existing association; with none found, the bean fails with
                // SDPAPIException(4001) and updateDOForEdit is never reached.
                if (dobj.isEmpty()) {
                    throw new SDPAPIException(4001);
                }
                updateDOForEdit(apiRequest, dobj);
                // Only for the entity named priority_matrix is the history hook called. It runs on
                // the merged DataObject, after updateDOForEdit but before the update is written.
                if ("priority_matrix".equals(entity.getName())) {
                    appendAssociationHistory(apiRequest, false, dobj);
                }
                ResourcesUtil.getInstance().update(dobj);
                apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null,null));
                EntityListenerUtil.afterDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, messages));
                entityJSON = processEntityJSONForResponse(entityJSON, apiRequest);
                apiRequest.er.setData(entityJSON);
            } catch (Exception apiex) {
                messages.addFailure(apiex);
            } finally {
                apiRequest.er.addMessages(messages);
            }
        }
    }

    // POST processing before sending the output.
    protected EntityBeanObject processEntityJSONForResponse(EntityBeanObject entityJSON, APIRequest apiRequest) throws Exception {
        return entityJSON;
    }

    /**
     * A nested listing reached through a parent is keyed in the response by the referring field's
     * name; a top-level listing uses the relationship's plural name.
     */
    protected String getPluralName(NavigationInfo navigationInfo) {
        if (navigationInfo == null) {
            return relationship.getPluralName();
        }
        return navigationInfo.getRefField().getName();
    }

    /**
     * With a known parent entity and parent id, the listing is narrowed to rows whose column
     * referring to the parent's identifier table holds parentId. That condition is ANDed with
     * orig, or used alone when orig is null. If either parent value is null, orig comes back
     * unchanged.
     */
    protected Criteria appendCriteriaForNavInfo(ListInfo input,NavigationInfo navInfo, Criteria orig) throws Exception {
        if (navInfo == null) {
            return orig;
        }
        Entity parentEntity = navInfo.getParentEntity();
        Long parentId = navInfo.getParentId();
        if (parentEntity != null && parentId != null) {
            Field parentIdField = EntityFields.getIdentifierField(parentEntity);
            String parentTable = parentIdField.getTableName();
            // Finds which column of the relationship table refers to the parent's table, so the
            // filter works whichever side of the relationship the parent is on.
            String colName = SDPMetaDataUtil.getReferringColumnName(parentTable, relationship.getTableName(), parentEntity);
            Column col = Column.getColumn(relationship.getTableName(), colName);
            Criteria crit = new Criteria(col, parentId, 0);
            orig = orig == null ? crit : orig.and(crit);
        }
        return orig;
    }

    /**
     * Builds the list query in a fixed order: sort, select columns, search criteria, parent
     * criteria, and finally an AND with any criteria the base query already holds. Any exception,
     * including one from the total count, replaces the response with an empty list that carries
     * the failure.
     */
    public ListResponse getList(ListInfo input, APIRequest apiRequest) {
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        ListResponse response = null;
        EntityMessages messages = new EntityMessages();
        try {
            AuthInfo authInfo = new AuthInfo(entity, apiRequest.operation);
            authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
            authInfo.parentInfo = apiRequest.navigationInfo;
            // Marks the check as a list request; no bean is passed, since none is being changed.
            authInfo.isGetList =true;
            if (!isAuthorized(authInfo, null, null, apiRequest)) {
                throw new SDPAPIException(4002);
            }
            SelectQuery query = getSelectQuery();
            handleSortField(input, query);
            addSelectColumns(query, input);
            Criteria crit = getSearchCriteria(input,navigationInfo,query);
            crit = appendCriteriaForNavInfo(input, navigationInfo, crit);
            Criteria origCrit = query.getCriteria();
            if (origCrit != null) {
                origCrit = origCrit.and(crit);
            } else {
                origCrit = crit;
            }
            query.setCriteria(origCrit);
            // Asks for one row more than the page size, so that a full result shows whether
            // another page exists.
            Range range = getRange(input, true);
            query.setRange(range);
            JSONArray array = convertToJSONArray(apiRequest, query, relationship, input);
            int to = range.getStartIndex() + array.length() - 1;
            int limit = range.getNumberOfObjects();
            int listLength = array.length();
            boolean hasMoreRows = false;
            // Example: with row_count 10 the range asks for 11 rows. If 11 come back, hasMoreRows
            // becomes true and the eleventh is dropped, leaving 10. If 7 come back, all 7 are kept
            // and hasMoreRows stays false.
            if (listLength == limit) {
                hasMoreRows = true;
                array.remove(listLength - 1);
                listLength = listLength - 1;
            }
            response = new ListResponse(getPluralName(navigationInfo), array, input, messages, listLength, hasMoreRows);
            // The count comes after the rows are fetched, because getTotalCount strips select and
            // sort columns from this same query object.
            if (input.getTotalCount()) {
                long total = getTotalCount(query);
                response.setTotalCount(total);
            }
        } catch (Exception ex) {
            response = new ListResponse(getPluralName(navigationInfo), new JSONArray(), input, messages, 0, false);
            messages.addFailure(ex);
        }
        return response;
    }

    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        super.handleSortField(input, query);
        Field defaultSortField = entity.getDefaultSortField() != null ? entity.getDefaultSortField() :
            entity.getIdentifierField();
        // When grouping is requested, the first group-by field replaces the default sort field, so
        // rows of the same group sort together.
        if (input.getGroupByFields() != null && !input.getGroupByFields().isEmpty()) {
            defaultSortField = EntityFields.getFieldByName(entity, (String) input.getGroupByFields().get(0));
        }
        Column col;
        // When no field was found, whether because the entity has neither a default sort field nor
        // an identifier or because the group-by name matched no field, the first primary-key
        // column of the query's first table is used instead.
        if( defaultSortField == null){
            TableDefinition tf = MetaDataUtil.getTableDefinitionByName( ( (Table) query.getTableList().get( 0 ) ).getTableName());
            PrimaryKeyDefinition pk = tf.getPrimaryKey();
            col = new Column( pk.getTableName(), (String) pk.getColumnList().get( 0 ) );
        }
        else{
            col = getColumn(defaultSortField);
        }
        boolean isColumnPresent = false;
        List<SortColumn> sortColumns = query.getSortColumns();
        for (SortColumn sortColumn : sortColumns) {
            if (col.equals(sortColumn.getColumn())) {
                isColumnPresent = true;
                break;
            }
        }
        // The column is added, ascending, only if the requested sorting does not already include
        // it, so it is never sorted twice.
        if (!isColumnPresent) {
            query.addSortColumn(new SortColumn(col, true));
        }
    }

    /**
     * Example: start index 21 and row count 25 give Range(21, 25), or Range(21, 26) when
     * oneExtraRow is set.
     */
    protected Range getRange(ListInfo input, boolean oneExtraRow) {
        int from = input.getStartIndex();
        int limit = input.getRowCount();
        if (oneExtraRow) {
            limit += 1;
        }
        return new Range(from, limit);
    }

    /**
     * Each key of the ref-entity search object names a field of the referenced entity, and its
     * value is read with optString. One criterion is built per key with comparator 22 and the flag
     * false, and all of them are ANDed. An empty object yields null.
     */
    protected Criteria getSearchCriteriaForRefEntity(Entity refEntity, ListInfo.SearchInput searchInput) throws Exception {
        JSONObject refEntityJson = searchInput.getRefEntitySearch();
        Criteria crit = null;
        Iterator keys = refEntityJson.keys();
        while (keys.hasNext()) {
            Criteria tmpcrit = null;
            String refEntityFieldName = (String) keys.next();
            String value = refEntityJson.optString(refEntityFieldName);
            Field field = EntityFields.getFieldByName(refEntity, refEntityFieldName);
            Column col = Column.getColumn(field.getTableName(), field.getColumnName());
            tmpcrit = new Criteria(col, value, 22, false);
            if (crit == null) {
                crit = tmpcrit;
            } else {
                crit = crit.and(tmpcrit);
            }
        }
        return crit;
    }

    /**
     * Field-wise search inputs take precedence: the search rule is used only when the list of
     * search inputs is null. The criteria of all inputs are ANDed, and an empty input list yields
     * null.
     */
    protected Criteria getSearchCriteria(ListInfo input,NavigationInfo navInfo, SelectQuery sq) throws Exception {
        Criteria toRet = null;
        List<ListInfo.SearchInput> searchInputs = input.getSearchInput();
        if (searchInputs != null) {
            for (ListInfo.SearchInput searchInput : searchInputs) {
                String fieldName = searchInput.getFieldName();
                Field field = EntityFields.getFieldByName(relationship, fieldName);
                Entity refEntity = field.getRefEntity();
                // Searching on an attribute of the referenced entity needs both a ref-entity
                // search object and a field that actually references an entity; any other input is
                // matched on the field's own column.
                if (searchInput.getRefEntitySearch() != null && refEntity != null) {
                    JSONObject refEntityJson = searchInput.getRefEntitySearch();
                    // When the search value is the JSONObject.NULL sentinel, the else branch
                    // matches against null, on the field's column in the relationship table if one
                    // exists, or else on the field's own table and column.
                    if(refEntityJson != null && refEntityJson != JSONObject.NULL){
                        Criteria crit = getSearchCriteriaForRefEntity(refEntity, searchInput);
                        toRet = toRet == null ? crit : toRet.and(crit);
                    }
                    else{
                        //this is search for null
                        String colNameInRelTable = field.getColumnName();
                        Criteria crit = null;
                        if(colNameInRelTable != null) {
                            crit = new Criteria(Column.getColumn(relationship.getTableName(),colNameInRelTable),null,0);
                        }
                        else{
                            Column column = Column.getColumn(field.getTableName(), field.getColumnName());
                            crit = new Criteria(column, null, 0);
                        }
                        toRet = toRet == null ? crit : toRet.and(crit);
                    }
                } else {
                    // A plain value goes through getCriteria, which chooses the comparison for the
                    // field and value.
                    String fieldValue = searchInput.getFieldValue();
                    Column scol =  Column.getColumn(field.getTableName(), field.getColumnName());
                    Criteria sc = getCriteria(field, scol, fieldValue);
                    toRet = toRet == null ? sc : toRet.and(sc);
                }
            }

        } else if (input.getSearchRule() != null) {
            Criteria c = getCriteria(input.getSearchRule(), sq);
            toRet = c;
        }
        return toRet;
    }

    /**
     * Example: a refEntity of requester and a fieldName of name give the alias requester#name.
     */
    private String getColumnAliasName(String refEntity, String fieldName) {
        return refEntity + "#" + fieldName;
    }

    /**
     * Adds each non-dummy partial field of the referenced entity as a select column. The alias is
     * prefixed with the referring field name, so two references to entities with the same field
     * names stay apart in the result.
     */
    protected void appendRefEntityPartialFields(SelectQuery query, Entity refEntity, String refFieldName) throws Exception {
        List<Field> fields = EntityFields.getPartialFields(refEntity);
        for (Field field : fields) {
            if (field.isDummyColumn()) {
                continue;
            }
            Column col = new Column(field.getTableName(), field.getColumnName(), getColumnAliasName(refFieldName, field.getName()));
            query.addSelectColumn(col);
        }
    }

    /**
     * A field that references an entity adds that entity's partial fields in place of its own
     * column; a plain field is selected under its field name as alias. Dummy fields have no column
     * and are skipped.
     */
    protected void addSelectColumns(SelectQuery query, ListInfo info) throws Exception {
        List<Field> fields = EntityFields.getFields(relationship);
        if (fields != null) {
            for (Field field : fields) {
                if (field.isDummyColumn()) {
                    continue;
                }
                if (field.getRefEntity() != null) {
                    appendRefEntityPartialFields(query, field.getRefEntity(), field.getName());
                    continue;
                }
                query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), field.getName()));
            }
        }
    }

    /**
     * The table list is the relationship table followed by the partial-field tables of every
     * referenced entity. The query is built without select columns, which addSelectColumns adds
     * later.
     */
    protected SelectQuery getSelectQuery() throws Exception {
        final String tableName = relationship.getTableName();
        List<String> tablesList = new ArrayList<>();
        tablesList.add(tableName);
        List<Field> fields = EntityFields.getRefEntityFields(relationship);
        if (fields != null) {
            for (Field field : fields) {
                tablesList.addAll(APIFrameworkUtil.getPartialFieldTables(field.getRefEntity()));
            }
        }
        return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tablesList);
    }

    /**
     * Converting input to a DataObject is delegated to MtoNJSONDOConverter through overridable
     * methods, so a subclass can change how rows are built without touching the add, edit and list
     * flows.
     */
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception{
        return MtoNJSONDOConverter.convertToDO(apiRequest);
    }
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        MtoNJSONDOConverter.updateDOForEdit(apiRequest,dobj);
    }
    /**
     * Both history hooks are no-ops here; add, delete and edit call them at fixed points so that
     * subclasses can record associations.
     */
    protected void addHistoryForBulkOperation(APIRequest apiRequest,Boolean isAssociation){};
    protected void appendAssociationHistory(APIRequest apirequest,Boolean isAssociation,DataObject entityDO) throws Exception{};
    public JSONArray convertToJSONArray(APIRequest apiRequest,SelectQuery query,ManyToManyRelationship relationship,ListInfo listInfo) throws Exception {
        return MtoNJSONDOConverter.convertToJSONArray(apiRequest,query,relationship,listInfo);
    }
    public DataObject getRelationshipDO(APIRequest apiRequest) throws Exception {
        return MtoNJSONDOConverter.getRelationshipDO(apiRequest);
    }
    /**
     * Returns the same query as getSelectQuery. getSubQueryForRefEntity uses it when dynamic joins
     * are not allowed for the referenced entity.
     */
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        return getSelectQuery();
    }

    public Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB, APIRequest apiRequest) throws Exception {
        return null;
    }
    /**
     * For each field that references an entity and may fill allowed values, the referenced
     * entity's handler supplies the values. They are added to the response under the field's name
     * and group.
     */
    protected void fillAllowedValues(InputData inputData, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws Exception {
        Long id = inputData.getEntityId();
        List<Field> fields = EntityFields.getFieldsToFillAllowedValues(entity);
        for (Field field : fields) {
            if (field.getRefEntity() != null && field.canFillAllowedValues()) {
                AllowedValues allowedValues = fillAllowedValueForField(inputData, id, entity, field, er, thisEntityJSON);
                er.addAllowedValues(field.getName(), allowedValues, field.getGroup());
            }
        }
    }

    /**
     * When a bean is given, the id of its current reference is passed to the handler; optLong
     * yields 0 when the reference object has no id. Without a bean, null is passed in its place.
     */
    protected AllowedValues fillAllowedValueForField(InputData inputData, Long id, Entity entity, Field field, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws SDPAPIException {
        EntityHandler handler = (EntityHandler) field.getRefEntity().getHandlerInstance();
        AllowedValues allowedValues = null;
        if(thisEntityJSON != null){
            JSONObject refEntityJSON = thisEntityJSON.optJSONObject(field);
            Long refEntityId = null;
            if(refEntityJSON != null){
                refEntityId = refEntityJSON.optLong("id");
            }
            allowedValues = handler.getAllowedValues(entity,field,id,null,refEntityId,inputData.listInfoObj);
        }
        else{
            allowedValues = handler.getAllowedValues(entity,field,id,null,null,inputData.listInfoObj);
        }
        return allowedValues;
    }

    /**
     * Passes no bean, so allowed values are computed without any current selection.
     */
    protected APIResult fillAllowedValuesForFields(InputData inputData, EntityOrRelationshipResponse er) throws Exception{
        fillAllowedValues(inputData,er,null);
        return new APIResult(er);
    }

    public JSONObject get(APIRequest apiRequest) throws Exception {
        return null;
    }

    public APIResult getEntity(Long id, APIRequest apiRequest) {
        return null;
    }

    public JSONObject get(Long id) throws Exception {
        return null;
    }
    /**
     * Two GET convenience operations are answered here; every other operation, and any other
     * method with those names, goes to the superclass.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException,Exception{
        EntityOperation operation = apiRequest.operation;
        InputData inputdata = apiRequest.inputData;
        String operationName = apiRequest.convenienceOperationName;
        if("allowed_values_for_fields".equals(operationName) && operation == EntityOperation.GET){
            return fillAllowedValuesForFields(inputdata,apiRequest.er);
        }
        else if ("metainfo".equals(operationName) && operation == EntityOperation.GET) //Special handling for metainfo
        {
            // The metainfo request is authorized as a custom operation, not through the entity's
            // own AuthInfo.
            AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, operation, apiRequest.navigationInfo, operationName, false);
            if (!isAuthorized(authInfo, null, null, apiRequest)) {
                throw new SDPAPIException(4002);
            }
            EntityOrRelationshipResponse res = new EntityOrRelationshipResponse("metainfo");
            res.setData(getMetaInfoFor(apiRequest));
            // The ETag is derived from the metainfo data, the entity name, the operation name and
            // all tables of the udf_field entity.
            res.setETag(ETagStore.getETag((JSONObject) res.getData(), entity.getName(), null, operationName, Entity.getByName("udf_field").getAllTables()));
            return new APIResult(res);
        } else {
            return super.handleOperation(apiRequest);
        }
    }

    /**
     * Dummy fields are rejected because they have no column to filter on. A Criteria value on a
     * single-valued reference becomes a subquery: it selects the referenced entity's ids that
     * match the Criteria, and the field's column is compared against that derived column.
     */
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception{
        if(field.isDummyColumn()){
            throw new IllegalArgumentException(field+" is a dummy column");
        }
        Entity refEntity = field.getRefEntity();
        if(val instanceof Criteria && refEntity != null && !field.isCollection()){
            Field idField = EntityFields.getIdentifierField(refEntity);
            SelectQuery sq = getSubQueryForRefEntity(refEntity);
            sq.addSelectColumn(Column.getColumn(idField.getTableName(),idField.getColumnName()));
            sq.setCriteria((Criteria)val);
            DerivedColumn derivedCol = new DerivedColumn(idField.getColumnName(),sq);
            return new Criteria(Column.getColumn(field.getTableName(),field.getColumnName()),derivedCol,comparator);
        }
        Column c = Column.getColumn(field.getTableName(), field.getColumnName());
        return new Criteria(c, val, comparator, false);
    }
    /**
     * A referenced entity that allows dynamic joins gets a query of its identifier field only;
     * otherwise the base query is reused. Sort columns and range are stripped because the result
     * is embedded as a derived column.
     */
    protected SelectQuery getSubQueryForRefEntity(Entity refEntity) throws Exception{
        SelectQuery subQuery;
        if (APIFrameworkUtil.isDynamicTableJoinAllowed(refEntity)) {
            subQuery = getSelectQueryWithRequiredFields(Collections.singletonList(refEntity.getIdentifierField()));
        } else {
            subQuery = getSelectQueryWithoutSelectColumns();
        }
        List<SortColumn> scols = subQuery.getSortColumns();
        for (SortColumn sc : scols) {
            subQuery.removeSortColumn(sc);
        }
        subQuery.setRange(null);
        return subQuery;
    }

    // To enable move to trash for an entity, return true
    protected boolean isTrashable() {
        return false;
    }

    //Return true if the input BeanObject is a trashed instance
    public boolean isTrashedInstance( EntityBeanObject ebo){
        return false;
    }

    /**
     * Both trash hooks do nothing, in line with isTrashable returning false.
     */
    protected void moveToTrash(APIRequest request){}

    protected void restoreFromTrash(APIRequest request){}

    // Default impl returns null; subclasses can return a criteria for trashed entities
    protected Criteria getCriteriaForTrashEntities( boolean excludeTrashCriteria){
        return null;
    }

    /**
     * Counts rows through the first non-dummy field of the entity. It throws SDPAPIException(4004)
     * when there is none, and also when the query fails. The query passed in is changed in place:
     * its select columns, sort columns and range are removed before COUNT is applied.
     */
    protected long getTotalCount(SelectQuery sq) throws SDPAPIException {
        Field countField = null;
        List<Field> fields = EntityFields.getFields(entity);
        for (Field field : fields) {
            if (field.isDummyColumn() == false) {
                countField = field;
                break;
            }
        }
        if (countField == null) {
            throw new SDPAPIException(4004);
        }
        List<Column> selectColumns = sq.getSelectColumns();
        for (Column column : selectColumns) {
            sq.removeSelectColumn(column);
        }
        List<SortColumn> sortCols = sq.getSortColumns();
        for (Iterator iterator = sortCols.iterator(); iterator.hasNext(); ) {
            SortColumn sortCol = (SortColumn) iterator.next();
            sq.removeSortColumn(sortCol);
        }
        try {
            sq.addSelectColumn(Column.getColumn(countField.getTableName(), countField.getColumnName()).count());
            sq.setRange(null);
            return DButilities.getInstance().executeAndGetCountFromDB(sq, 1);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Returns false as soon as the license check fails for any referenced entity. A relationship
     * with no referencing fields is always allowed.
     */
    public boolean isApiAllowedForCurrentLicense(APIRequest request){
        List<Field> fields = EntityFields.getRefEntityFields(relationship);
        for(Field refField : fields){
            boolean enabled = SDPAPIUtil.validateLicenseForEntity(refField.getRefEntityName());
            if(enabled == false){
                return false;
            }
        }
        return true;
    }
    /**
     * Returns the base criteria unchanged; subclasses can override this to narrow the allowed
     * values of a referenced entity.
     */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit,Entity referEnt, Field referringField, Object referEntData,ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return baseCrit;
    }
}
