package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

    /**
     * One update marks every id in the array; no event is built unless the update succeeds.
     * Without an inactive field nothing is written and no events are added.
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
            // The diff records the flip from the negated inactive value to the inactive value
            // without reading the stored value; the same map is shared by every event.
            diffMap.put(isDeletedField.getName(), new FieldDiff(isDeletedField.getName(), !(APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName())), APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName())));
            EventType type = EventType.MARKED_AS_DELETED;
            if (reqList.size() > 0) {
                for (APIRequest req : reqList) {
                    // Events are appended only to requests for this same entity.
                    if (req.entity.getName().equals(entity.getName())) {
                        EntityBeanObject oldBean = null;
                        EntityBeanObject newBean = null;
                        try {
                            Long id = req.entityId;
                            // Falls back to the current entity id from the input when the request
                            // carries none.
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
     * The internal flag is set only around this conversion so convertToJSON can tell internal
     * calls apart; it is reset after a normal return.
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
     * Returns null for no criteria; a non-null result must be a Criteria, a JSONObject or a
     * JSONArray, as getFilterCriteria handles only those.
     */
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
        // To be implemented by the module handlers.
        return null;
    }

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
                // A filter_by value that isn't JSON is treated as the name of a filter.
                filterBy = new JSONObject().put("name", input.getFilterBy()); //NO I18N
            }
            Object critObj = getCriteriaForFilter(filterBy, entity.getName());
            // The filter name is recorded even when the filter yields no criteria.
            input.setFilterName(filterBy.optString("name")); //NO I18N
            // JSONObject.NULL.equals is true for both Java null and JSONObject.NULL, so either
            // means no filter criteria.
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
                // The related-list criteria and the filter criteria are combined with AND.
                if (crit == null) {
                    crit = filterByCriteria;
                } else {
                    crit = crit.and(filterByCriteria);
                }
            }
        }
        return crit;
    }

    protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
        // Without a parent id no criteria is returned, even when a field is given.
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
                    // The parent's own handler is asked first so its column lookup applies.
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
            // The table list is copied and every table is joined with the flag set to true, one
            // flag per table.
            List<String> allTables = entity.getAllTablesForGetOperation();
            List<String> allTables1 = new ArrayList<>();
            allTables1.addAll(allTables);
            boolean[] isLeftJoins = new boolean[allTables1.size()];
            Arrays.fill(isLeftJoins, Boolean.TRUE);
            query = QueryConstructor.get(allTables1, isLeftJoins, crit);
        }
        // UDF holder tables are appended for both personality and table-list queries.
        List<Field> fields = EntityFields.getUDFHolderFields(entity);
        for (Field udfField : fields) {
            UDFValueHandler.appendTableToQuery(query, udfField, true);
        }
        return query;
    }

    public DataObject getEntityDO(Long id) throws Exception {
        SelectQuery query = getSelectQueryForEntityGet(id);
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        // Collection fields are loaded separately only for entities without a personality.
        if (entity.getPersonalityName() == null) {
            fillDOForCollectionFields(dobj, id);
        }
        return dobj;
    }

    protected final void fillDOForCollectionFields(DataObject parentDO, Long id) throws Exception {
        List<Field> refFields = EntityFields.getRefEntityFields(entity);
        for (Field field : refFields) {
            // Standalone, non-collection and table-less fields are skipped.
            if (!field.isStandaloneCRUD() && field.isCollection() && field.getTableName() != null) {
                SelectQuery query = getSelectQueryForCollectionField(field, id);
                DataObject dobj = DataAccessUtil.getInstance().get(query);
                parentDO.merge(dobj);
            }
        }
    }

    protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
        String tableName = field.getTableName();
        String colName = getReferringColumnName(field);
        Criteria baseCriteria = new Criteria(Column.getColumn(tableName, colName), id, 0);
        Criteria criteria = getCriteriaForCollectionField(field, id);
        // Extra criteria from getCriteriaForCollectionField is combined with AND.
        baseCriteria = criteria != null ? baseCriteria.and(criteria) : baseCriteria;
        SelectQuery query = QueryConstructor.get(tableName, baseCriteria);
        return query;
    }

    /**
     * Returns null for no extra criteria.
     */
    public Criteria getCriteriaForCollectionField(Field field, Long id) {
        return null;
    }

	@Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        // Dummy columns have no real column to filter on.
        if (field.isDummyColumn()) {
            throw new IllegalArgumentException(field + " is a dummy column");
        }
        Column c = Column.getColumn(field.getTableName(), field.getColumnName());

        Entity refEntity = field.getRefEntity();
        // A Criteria value on a single reference becomes a subquery of matching referenced ids,
        // compared against this field's column with the given comparator.
        if (val instanceof Criteria && refEntity != null && !field.isCollection()) {
            Field idField = EntityFields.getIdentifierField(refEntity);
            SelectQuery sq = getSubQueryForRefEntity(refEntity);
            sq.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
            sq.setCriteria((Criteria) val);
            // The referenced entity's handler must be a PreDefaultEntityHandler, or this cast
            // fails.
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
            // With a null value, mapping rows whose column is null also match.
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
      * Returns null when the field refers to no entity.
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
	
	protected SelectQuery getSubQueryForRefEntity(Entity refEntity) throws Exception {
        PreDefaultEntityHandler deh = (PreDefaultEntityHandler) refEntity.getHandlerInstance();
        SelectQuery subQuery;
        // The check uses this entity, not the referenced one; either way the caller adds its own
        // select column.
        if(APIFrameworkUtil.isDynamicTableJoinAllowed(entity)){
            subQuery = deh.getSelectQueryWithRequiredFields(Collections.singletonList(refEntity.getIdentifierField()));
        }else{
            subQuery = deh.getSelectQueryWithoutSelectColumns();
        }
        // Sort columns and range are dropped because the result is used as a subquery.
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

    private void parseFieldsRequired(ListInfo input, Consumer<Field> fieldConsumer) {
        List<String> neededFields = input.getRequiredFields();
        final Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
        Map<String, List<String>> refEntityNeededFieldsMap = new HashMap<>();
        List<Field> refFieldsToAdd = new ArrayList<>();

        for (String neededField : neededFields) {
            int currentIndex = 0;
            String[] fNames = neededField.split("\\.");
            String columnName = fNames[currentIndex++];
            // Names that match no field of this entity are ignored.
            Field field = fieldMap.get(columnName);
            if (field != null) {
                if (field.isUDFFieldHolder() || field.isGroupHolder()) {
                    // A holder named without a sub-field adds nothing.
                    if (fNames.length < 2) {
                        continue;
                    }
                    String fieldName = fNames[currentIndex++];
                    // For UDF and group holders the map key keeps the holder prefix, e.g.
                    // "udf_fields.x", matching the key built in getPartialFieldsRequiredForField.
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
                    // A bare reference with no sub-field is still selected, but records no partial
                    // fields.
                    if ((fNames.length <= currentIndex)) {
                        continue;
                    }
                    // Everything after the consumed parts is rejoined with dots and the trailing
                    // dot is removed, e.g. "owner.dept.name" gives "dept.name".
                    StringBuilder fieldInRef = new StringBuilder();
                    for (int i = currentIndex; i < fNames.length; i++) {
                        fieldInRef.append(fNames[i]).append(".");
                    }
                    fieldInRef.deleteCharAt(fieldInRef.length() - 1);
                    Field finalField = field;
                    // The first sub-field seen for a reference starts its list with the referenced
                    // entity's identifier name, so the id is always fetched; repeated sub-fields
                    // are added once. For example, "owner.name" and "owner.email" give owner ->
                    // [identifier name, "name", "email"].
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
        // The partial-field map is stored before the reference fields reach the consumer, so
        // lookups made while adding their columns can find it.
        input.setRefEntityNeededPartialFields(refEntityNeededFieldsMap);
        // Reference fields are handed over after all plain fields.
        refFieldsToAdd.forEach(fieldConsumer);
    }
    /**
     * A null required-field list selects the default list-view fields; otherwise the identifier is
     * always added first, and the consumer skips it to avoid adding it twice.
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
                        // Checked exceptions can't leave a Consumer, so they are wrapped with this
                        // marker message and unwrapped by the catch below.
                        throw new RuntimeException("exception_returned_from_lambda", e);
                    }
                });
            } catch(RuntimeException e) {
                // Only a wrapper carrying the marker is unwrapped to its original checked cause;
                // any other runtime exception is rethrown unchanged.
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
	protected void addColumnInSelectQuery(SelectQuery query, Field field) throws Exception{
        // Only list-view fields that are neither standalone nor dummy get a column; others add
        // nothing.
        if (field.isUDFFieldHolder()) {
            UDFValueHandler.appendTableToQuery(query, field, true);
        } else if (field.isDynamicField()) {
            UDFValueHandler.appendTableToQuery(query, ((DynamicField) field).getUdfHolder(), field, true);
        } else if (field.isFieldForListView() && !field.isStandaloneCRUD() && !field.isDummyColumn()) {
            Entity refEntity = field.getRefEntity();
            String tableName = field.getTableName();
            List<Table> selTableList = query.getTableList();
            // A table not yet in the query is joined through a suitable foreign key.
            if (!selTableList.contains(Table.getTable(tableName))) {
                ForeignKeyDefinition fkDefn = getSuitableFK(selTableList, tableName);
                QueryConstructor.addJoin(query, tableName, fkDefn, true);
            }
            if (refEntity != null) {
                APIRequest apiRequest = APIContext.getAPIRequest();
                
                List<String> requiredFieldsList = getPartialFieldsRequiredForField(field , apiRequest != null && apiRequest.inputData != null ? apiRequest.inputData.listInfoObj : null);

                // Reference columns are expanded when the request comes from a report, the
                // referenced entity isn't cached, or partial fields were asked for; otherwise only
                // the referring column is selected, aliased by field name.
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
     * Returns null when no partial fields were recorded for this field.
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
}
