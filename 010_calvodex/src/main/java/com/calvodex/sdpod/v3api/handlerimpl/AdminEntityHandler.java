/*
 * Adds admin audit history to the default entity handler for entities in the "admin" group, or for
 * entities whose history and diff tables are AdminAuditHistory and AdminAuditHistoryDiff. The
 * isAdminEntity flag, set once in the constructor, gates most overrides, and each of those falls
 * back to the superclass when it is false. For admin entities, history rows are stamped with the
 * entity name and site, can carry a full JSON snapshot, and are read back under site and
 * entity-name scoping. Two convenience operations list the entity's live and deleted records and
 * the distinct users who appear as operation owners in its history. Both run only after an
 * authorization check. Protected helpers compute the ids of write-protected records from the
 * entity's write-protect criteria or rules, and several no-op or pass-through hooks let subclasses
 * change names, queries and stored JSON.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIConstants;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminEntityHandler extends DefaultEntityHandler {

    /**
     * Name of the site field: canValidateSearchCriteria tests the entity for it, and
     * validateSearchCriteria compares search field names against it.
     */
    private static final String SITE = "site";
    /**
     * Never changed after the constructor, so one handler instance answers every call for its
     * entity the same way.
     */
    private boolean isAdminEntity = false;
    protected static final Logger LOGGER = Logger.getLogger(AdminEntityHandler.class.getName());

    /**
     * historyColumns is inherited; the entries added here let getSearchColumn resolve history
     * search fields to AdminAuditHistory-style columns. Example: for an entity named "category", a
     * history search on "category" resolves to ENTITYID and "site_id" resolves to SITEID.
     */
    public AdminEntityHandler(Entity entity) {
        super(entity);
        // Either test makes the entity an admin entity: a case-insensitive group of "admin", or
        // both history table names matching exactly.
        if("admin".equalsIgnoreCase(entity.getGroup()) || (("AdminAuditHistory").equals(entity.getHistoryTable()) && ("AdminAuditHistoryDiff").equals(entity.getHistoryDiffTable()))) {
            isAdminEntity = true;
            historyColumns.put("entity","ENTITY");
            historyColumns.put("ip_address","IPADDRESS");
            historyColumns.put("user_agent","USERAGENT");
            historyColumns.put(entity.getName(),"ENTITYID");
            historyColumns.put("site_id","SITEID");
        }
    }

    @Override
    protected SDPAPIConstants.SortOrder getDefaultSortOrder() {
        // Only admin entities with no configured sort order get ASC; a configured order is
        // returned as is.
        if(!isAdminEntity){
            return super.getDefaultSortOrder();
        }
        if( entity.getDefaultSortOrder() == null ) { return SDPAPIConstants.SortOrder.ASC;}
        return entity.getDefaultSortOrder();
    }

    /**
     * Two paths build the field names returned. With explicit required fields on any operation
     * other than the allowed-values-for-fields one, the caller's list is used plus the key fields.
     * Otherwise the entity's partial fields are used plus the inactive field, if the entity has
     * one.
     */
    @Override
    protected String[] getFieldsForAllowedValues() {
        String[] allowedFields = new String[0];
        Field deletedField = APIFrameworkUtil.getInactiveField(entity);
        APIRequest apiRequest = APIContext.getAPIRequest();
        List<String> fieldsRequired = apiRequest.inputData.listInfoObj.getRequiredFields();
        if(fieldsRequired != null && !fieldsRequired.isEmpty() && !PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS.equals(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName))) {
            // Copied so the added key fields never reach the request's own list.
            fieldsRequired = new ArrayList<>(fieldsRequired);
            // One unknown field name leaves allowedFields as the empty array, so nothing is
            // returned rather than a partial set.
            boolean isValid = fieldsRequired.stream().allMatch(field -> (EntityFields.getFieldByName(entity, field)) != null);
            if (isValid){
                // Names are appended without checking for duplicates. Example: required ["name"],
                // primary field "name", identifier "id", no translated field, inactive "deleted"
                // gives ["name","name","id","deleted"].
                fieldsRequired.add(getPrimaryField(entity).getName());
                fieldsRequired.add(entity.getIdentifierField().getName());
                // The translated variant is looked up by the "translated_" prefix on the primary
                // field name and is added only when the entity defines it.
                Field transField = EntityFields.getFieldByName(entity,"translated_"+getPrimaryField(entity).getName());
                if(transField!=null){
                    fieldsRequired.add(transField.getName());
                }
                if(deletedField != null) {
                    fieldsRequired.add(deletedField.getName());
                }
                allowedFields = new String[fieldsRequired.size()];
                fieldsRequired.toArray(allowedFields);
            }
        } else {
        // Fallback when no fields were requested, when the request is the
        // allowed-values-for-fields operation, or both.
        List<Field> fields = EntityFields.getPartialFields(entity);
        if(deletedField != null) {
            fields.add(deletedField);
        }
        allowedFields = new String[fields.size()];
        fields.stream().map(Field::getName).collect(Collectors.toList()).toArray(allowedFields);
    }
        return allowedFields;
    }
    /**
     * Only two convenience operation names are intercepted, and only for admin entities. Every
     * other request, including these names on a non-admin entity, goes to the superclass.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException,Exception {
        if (isAdminEntity && apiRequest.convenienceOperationName != null) {
            if (apiRequest.convenienceOperationName.equals("get_records_for_history") || apiRequest.convenienceOperationName.equals("get_performed_by_for_history")) {
                // Authorization is checked against the "history" custom operation, not the
                // request's own operation.
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(entity, apiRequest.operation, apiRequest.navigationInfo,"history", true);
                EntityBeanObject bean = null;
                // When the request names a record, a temporary bean for it is passed so the
                // authorization check can consider that record.
                if (apiRequest.entityId != null) {
                    bean = EntityBeanUtil.getTempObject(entity, apiRequest.entityId);
                }
                if (!isAuthorized(authInfo, null, bean, apiRequest)) {
                    // An unauthorized caller gets code 4002 before any history query runs.
                    throw new SDPAPIException(4002);
                }
                // No default branch is needed, because the enclosing test already limits the name
                // to these two values.
                switch (apiRequest.convenienceOperationName) {
                    case "get_records_for_history":
                        return getRecordsForHistory(apiRequest);
                    case "get_performed_by_for_history":
                        return getPerformedByForHistory(apiRequest);
                }
            }
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    protected SelectQuery buildHistorySelectQuery (List<String> tableList, NavigationInfo navigationInfo) throws Exception {
        // The "admin" entity itself and non-admin entities use the superclass query. Other admin
        // entities get the history table joined to its diff table on HISTORYID.
        if(!entity.getName().equals("admin") && isAdminEntity) {
            SelectQuery selectQuery = new SelectQueryImpl(new Table(entity.getHistoryTable()));
            Join join1 = new Join(entity.getHistoryTable(),entity.getHistoryDiffTable(),new String[] { "HISTORYID" }, new String[] { "HISTORYID" }, 1);
            selectQuery.addJoin(join1);
            // The third join, from the history FK column to the record's own table, is added only
            // when the entity has an identifier field.
            if(entity.getIdentifierField() != null){
                Field field = EntityFields.getIdentifierField(entity);
                Join join2 = new Join(entity.getHistoryTable(), field.getTableName(), new String[]{entity.getHistoryFKCol()}, new String[]{field.getColumnName()},1);
                selectQuery.addJoin(join2);
            }
            return selectQuery;
        }
        return super.buildHistorySelectQuery(tableList,navigationInfo);
    }

    @Override
    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // The superclass fills the common columns first. These two are then set so rows in the
        // shared table can be filtered by entity (getHistoryScopeCriteria) and by site
        // (getSiteRestrictedCriteria).
        super.fillHistoryRow(historyRow, operation,userId,desc,currentOrChildEntityDO, partialChildObj, entityIDMap,additionalInfo);
        if(isAdminEntity) {
            historyRow.set("ENTITY", entity.getName());
            // SITEID comes from the thread-local additional info, so it is whatever the current
            // thread stored under "SITEID", possibly null.
            historyRow.set("SITEID", MDHThreadLocal.getAdditionalInfo("SITEID"));
        }
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation (Object id,String operation, String desc,DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception{
        // Diffs from the superclass are returned unchanged; this override only adds an extra JSON
        // row to newdo.
        List<FieldDiff> fieldDiffs = super.addHistoryForOperation(id,operation,desc,newdo,olddo,info,oldBean,newBean);
        // The test reduces to: admin entity, full JSON capture enabled, and either a non-delete
        // operation or a delete with no olddo. It is off unless a subclass makes
        // isFullJsonToBeCaptured return true.
        if(isAdminEntity && (isFullJsonToBeCaptured() && !operation.equals("delete") || isFullJsonToBeCaptured() && operation.equals("delete") && olddo == null)) {
            Row historyJsonRow = new Row("AdminAuditHistoryJson");
            // An add stores the new bean. Every other operation stores the old bean, which is the
            // state before the change.
            if(operation.equals("add")) {
                historyJsonRow.set("JSONVALUE", transformHistoryJsonToSave(newBean));
            }
            else {
                historyJsonRow.set("JSONVALUE", transformHistoryJsonToSave(oldBean));
            }
            // Links the JSON row by reading HISTORYID from the history-table row already in newdo,
            // so that row must be present there before this runs.
            historyJsonRow.set("HISTORYID", newdo.getRow(entity.getHistoryTable()).get("HISTORYID"));
            newdo.addRow(historyJsonRow);
        }
        return fieldDiffs;
    }

    /**
     * Hook that returns the bean unchanged; subclasses can reshape or strip it before it is
     * written to JSONVALUE.
     */
    protected EntityBeanObject transformHistoryJsonToSave(EntityBeanObject entityBeanObject) {
        return entityBeanObject;
    }

    @Override
    public Criteria getHistoryFilterCriteria (ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        // Validation runs first, so a search on a site or record the user may not see fails with
        // 4001 before any filter is built.
        validateSearchCriteria(input);
        return super.getHistoryFilterCriteria(input, entityId, navigationInfo);
    }

    /**
     * True only when the entity has a "site" field and the current user is site-restricted;
     * otherwise search values are not checked.
     */
    private boolean canValidateSearchCriteria() throws Exception {
        if(entity.getFieldByName(SITE) == null) { return false; }
        return ServiceDeskUtil.getInstance().doesUserHaveSiteRestriction();
    }

    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        // For admin entities the superclass scope is replaced, not merged, by the site restriction
        // below.
        Criteria scopeCrit = super.getHistoryScopeCriteria(navigationInfo);
        if(isAdminEntity) {
            scopeCrit = getSiteRestrictedCriteria(entity.getHistoryTable());
            if (entity.getName().equals("admin")) {
                // Full cross-entity history for the "admin" entity is kept for SDOrgAdmin on an
                // MDH setup and for SDAdmin otherwise.
                if ((MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) || (!MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
                    return scopeCrit;
                } else {
                    //If an user doesn't have the SDOrgAdmin role, then fetch the history records only for the sub-entities to which user has permissions
                    Vector modules = AdminUtil.getInstance().getModules(null, new java.util.ArrayList());
                    Criteria moduleCriteria = new Criteria(Column.getColumn(entity.getHistoryTable(), "ENTITY"), modules.toArray(), 8);
                    scopeCrit = SDPAPIUtil.mergeCriteria(scopeCrit, moduleCriteria);
                }
            } else {
                // Any other admin entity sees only shared-table rows whose ENTITY equals its own
                // name.
                scopeCrit = SDPAPIUtil.mergeCriteria(scopeCrit , new Criteria(Column.getColumn(entity.getHistoryTable(),"ENTITY"),entity.getName(),0));
            }
        }
        return scopeCrit;
    }

    /**
     * Returns null when a subclass turns restriction off; otherwise delegates to the site mapping
     * utility using the given table's SITEID column.
     */
    private Criteria getSiteRestrictedCriteria(String historyTable) throws Exception {
        if(!isSiteRestrictionNeeded()) return null;
        return TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(historyTable, "SITEID");
    }

    /**
     * Hook; subclasses return false to drop site scoping from history and record listings.
     */
    protected boolean isSiteRestrictionNeeded() {
        return true;
    }

    /**
     * Checks search values for the site field and for the entity's own-name field against what the
     * user may see. Other fields are not checked here. search_criteria may be one object or an
     * array; both forms are read as an array.
     */
    protected void validateSearchCriteria(ListInfo input) throws Exception {
        if(isAdminEntity && canValidateSearchCriteria()) {
            if(input.getSearchRule() != null) {
                JSONArray searchCriteria = new JSONArray();
                Object search = input.getListInfo().get("search_criteria");
                if (search instanceof JSONArray) {
                    searchCriteria = (JSONArray) search;
                } else {
                    JSONObject jsonObject = (JSONObject) search;
                    searchCriteria.put(jsonObject);
                }
                JSONArray actualIds = new JSONArray();
                for(int index = 0; index < searchCriteria.length(); index++) {
                    JSONObject jsonObject = searchCriteria.getJSONObject(index);
                    // Single-value conditions take "value"; "in" and "between" take the "values"
                    // array. Any other condition fails with code 4001.
                    switch (jsonObject.getString("condition")) {
                        case "is":
                        case "like":
                        case "is not":
                        case "contains":
                            String value = jsonObject.getString("value");
                            actualIds.put(value);
                            break;
                        case "in":
                        case "between":
                            // The "values" array replaces, rather than extends, the ids gathered
                            // so far.
                            actualIds = jsonObject.getJSONArray("values");
                            break;
                        default:
                            throw new SDPAPIException(4001, "list_info.search_criteria.condition");
                    }
                    JSONArray allowedIds = new JSONArray();
                    String fieldName = (String) jsonObject.getString("field");
                    if(fieldName.equals(SITE)) {
                        // Site ids are compared as strings, because single search values are read
                        // with getString and doAllowedValuesCheck uses equals.
                        ArrayList<Long> allowedSites = TechSiteMappingUtil.getInstance().getAssociatedSites(APIContext.getLoggedInUserId());
                        // A null entry, meaning no site, is turned into -1, which
                        // getSearchCriteria turns back into null. Example: sites [3, null] give
                        // allowed ["3","-1"].
                        if(allowedSites.contains(null)) {
                            allowedSites.remove(null);
                            allowedSites.add(-1L);
                        }
                        allowedIds = new JSONArray();
                        for (int i = 0; i < allowedSites.size(); i++) {
                            allowedIds.put(allowedSites.get(i).toString());
                        }
                        doAllowedValuesCheck(actualIds, allowedIds);
                    } else if(fieldName.equals(entity.getName())) {
                        // Allowed ids for the entity's own-name field are every id that
                        // getRecordsForHistoryAsJSONArray lists, live and deleted, under the
                        // user's scope.
                        JSONArray jsonArray = getRecordsForHistoryAsJSONArray(null);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            allowedIds.put(jsonObject1.get("id").toString());
                        }
                        doAllowedValuesCheck(actualIds, allowedIds);
                    }
                }
            }
        }
    }

    /**
     * Each actual id must equal some allowed id under equals, which is type-sensitive: the String
     * "5" does not match a Long 5. The first unmatched id fails with 4001. An empty actualIds
     * passes.
     */
    private void doAllowedValuesCheck(JSONArray actualIds, JSONArray allowedIds) throws SDPAPIException {
        for(Object actualId : actualIds) {
            boolean isValidId = false;
            for (Object allowedId : allowedIds) {
                if (allowedId.equals(actualId)) {
                    isValidId = true;
                }
            }
            if (!isValidId) {
                throw new SDPAPIException(4001,"list_info.search_criteria.condition");
            }
        }
    }
    @Override
    protected JSONObject transformHistoryJson (JSONObject historyJson, Row historyRowData) throws Exception {
        // The superclass's changes are kept. The rest only adds to or trims historyJson, using the
        // row's ENTITY, ENTITYID and OPERATION.
        super.transformHistoryJson(historyJson,historyRowData);
        if(isAdminEntity) {
            Entity historyEntity = Entity.getByName((String) historyRowData.get("ENTITY"));
            // A row whose ENTITY names no known entity gets no "entity" object and keeps its diff.
            if(historyEntity != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("display_name",historyEntity.getDisplayValue());
                jsonObject.put("name",historyEntity.getName());
                historyJson.put("entity",jsonObject);
                if(entity.getName().equals("admin")) {
                    // Under the "admin" entity, rows from many entities mix, so each row's record
                    // data goes under that row's own entity name. The data comes from the
                    // per-request cache, with the deleted-history fallback.
                    historyJson.put((String) historyRowData.get("ENTITY"),getPartialDataForHistoryJson(historyEntity,(Long)historyRowData.get("ENTITYID")));
                } else {
                    String entityName = (String) historyRowData.get("ENTITY");
                    // The record key is filled from delete history only when the superclass left
                    // it missing or not a JSONObject, and only when the entity has an identifier
                    // field.
                    if(entity.getIdentifierField() != null && (!historyJson.has(entityName) || (historyJson.has(entityName) && !(historyJson.get(entityName) instanceof JSONObject)))) {
                        if(isHistoryToBeCapturedForDelete()) {
                            historyJson.put(entityName, getPartialDataForDeletedRecords(historyEntity, (Long) historyRowData.get("ENTITYID")));
                        }
                    }
                }
                String operation = historyRowData.getString("OPERATION");
                // Add and delete rows lose "diff", since for admin entities
                // isHistoryDiffRowNeededForAddDeleteOper writes diff rows for them too.
                if(operation.equals("delete") || operation.equals("add")) {
                    historyJson.remove("diff");
                }
            }
            // For this one entity name, the mapped prediction is looked up through the mapping
            // table by ENTITYID. When one is found, its display name is added to historyJson.
            if(historyRowData.getString("ENTITY").equals("ziaconfigurations")){
                SelectQuery ziaprediction = new SelectQueryImpl(Table.getTable("ZIA_PREDICTIONS"));
                ziaprediction.addSelectColumn(Column.getColumn("ZIA_PREDICTIONS", "ID"));
                ziaprediction.addSelectColumn(Column.getColumn("ZIA_PREDICTIONS", "INTERNALNAME"));
                Join modulePredictionMappingJoin = new Join("ZIA_PREDICTIONS", "Zia_Module_Prediction_Mapping",
                        new String[]{"ID"}, new String[]{"PREDICTIONID"}, 2);
                ziaprediction.addJoin(modulePredictionMappingJoin);
                Criteria criteria = new Criteria(Column.getColumn("Zia_Module_Prediction_Mapping", "ID"), historyRowData.getLong("ENTITYID"), 0);
                ziaprediction.setCriteria(criteria);
                DataObject dobj = ResourcesUtil.getInstance().get(ziaprediction);
                if(dobj!=null && !(dobj.isEmpty())) {
                    Row row = dobj.getRow("ZIA_PREDICTIONS");
                    // The bridge class is loaded by name through reflection, so this fails at run
                    // time if that class is absent.
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    historyJson.put("zia_action", sdpBridge.getPredictionDisplayName(row.getString("INTERNALNAME")));
                }
            }
        }
        return historyJson;
    }

    @Override
    protected String getHistoryFKColumnName() {
        // Admin entities use the FK column named in the entity definition.
        return isAdminEntity ? entity.getHistoryFKCol() : super.getHistoryFKColumnName();
    }

    @Override
    protected boolean isHistoryToBeCapturedForDelete() {
        // For admin entities this class always captures delete history, which
        // getPartialDataForDeletedRecords relies on to name deleted records.
        return isAdminEntity ? true : super.isHistoryToBeCapturedForDelete();
    }

    /**
     * Off by default; returning true makes addHistoryForOperation also write AdminAuditHistoryJson
     * snapshots.
     */
    protected boolean isFullJsonToBeCaptured() {
        return false;
    }

    @Override
    protected String getColumnNameForHistoryDiff(Field field) {
        // Admin diff rows store the API field name in COLUMNNAME. That is why the deleted-record
        // queries below match COLUMNNAME against field and entity names.
        return isAdminEntity ? field.getName(): super.getColumnNameForHistoryDiff(field);
    }

    @Override
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        // Admin history keeps the raw operation name, so the comparisons to "add" and "delete"
        // elsewhere match it directly.
        return isAdminEntity ? operation : super.getOperationNameForHistory(entityObj, operation, entityIDMap);
    }

    @Override
    protected boolean isHistoryDiffRowNeededForAddDeleteOper(){
        return isAdminEntity ? true : super.isHistoryDiffRowNeededForAddDeleteOper();
    }

    /**
     * Results are cached for the request under the transient value "partialDataHolder", keyed
     * "<entity>_<id>", for example "category_42". Only successful lookups are cached.
     */
    private JSONObject getPartialDataForHistoryJson(Entity entityObj, long entityId) throws Exception {
        JSONObject partialData = null;
        APIRequest apiRequest = APIContext.getAPIRequest();
        HashMap<String,JSONObject> hashMap = null;
        // The map is written back to the request only after the first successful lookup. Until
        // then, each call starts with a fresh map.
        if(apiRequest.getTransientValue("partialDataHolder") !=null ) {
            hashMap = (HashMap<String, JSONObject>) apiRequest.getTransientValue("partialDataHolder");
        } else {
            hashMap = new HashMap<>();
        }
        if(hashMap.get(entityObj.getName() + "_" + entityId) != null) {
            partialData = hashMap.get(entityObj.getName() + "_" + entityId);
        } else {
            try {
                partialData = APIFrameworkUtil.getRefEntityPartialData(entityObj, Long.valueOf(entityId));
                hashMap.put(entityObj.getName() + "_" + entityId,partialData);
                apiRequest.setTransientValue("partialDataHolder",hashMap);
            } catch (SDPAPIException sdpAPIException) {
                partialData = getPartialDataForDeletedRecords(entityObj, entityId);
            }
        }
        return partialData;
    }

    /**
     * Rebuilds {id, primary field} for a deleted record from its delete-history diff row, or
     * returns null when there is none. The target entity's handler is cast to AdminEntityHandler,
     * so the target must use this class or a subclass.
     */
    protected JSONObject getPartialDataForDeletedRecords(Entity entityObj, long entityId) throws Exception {
        JSONObject partialData = null;
        APIRequest apiRequest = APIContext.getAPIRequest();
        DataObject dataObject= null;
        AdminEntityHandler hdlr = (AdminEntityHandler) entityObj.getHandlerInstance();
        Field field = hdlr.getPrimaryField(entityObj);
        // One query per entity per request: the first call stores every matching delete diff row
        // under "<entity>_deleted_history_records", and later calls search that stored result in
        // memory.
        if(apiRequest.getTransientValue(entityObj.getName() + "_deleted_history_records") != null) {
            dataObject = (DataObject) apiRequest.getTransientValue(entityObj.getName() + "_deleted_history_records");
        } else {
            // Calls the superclass query builder directly, bypassing this class's override, which
            // would add the join to the record's own table.
            SelectQuery selectQuery = super.buildHistorySelectQuery(Arrays.asList("AdminAuditHistory","AdminAuditHistoryDiff"),null);
            selectQuery.addSelectColumn(Column.getColumn("AdminAuditHistory","ENTITYID"));
            selectQuery.addSelectColumn(Column.getColumn("AdminAuditHistory","HISTORYID"));
            selectQuery.addSelectColumn(Column.getColumn("AdminAuditHistoryDiff","HISTORYDIFFID"));
            selectQuery.addSelectColumn(Column.getColumn("AdminAuditHistoryDiff","HISTORYID"));
            selectQuery.addSelectColumn(Column.getColumn("AdminAuditHistoryDiff","PREV_VALUE"));
            Criteria criteria = new Criteria(Column.getColumn("AdminAuditHistory","ENTITY"), entityObj.getName(), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("AdminAuditHistory","OPERATION"), "delete", 0));
            // Only diff rows whose COLUMNNAME is the entity name or its primary field name are
            // kept. Their PREV_VALUE holds the record's last name.
            criteria = criteria.and(new Criteria(Column.getColumn("AdminAuditHistoryDiff","COLUMNNAME"), new Object[]{entityObj.getName(), field.getName()}, 8));
            selectQuery.setCriteria(criteria);
            dataObject = DataAccessUtil.getInstance().get(selectQuery);
            apiRequest.setTransientValue(entityObj.getName() + "_deleted_history_records",dataObject);
        }
        // Picks the single row for this record. Example: entityId 17 with a stored PREV_VALUE
        // "Old" gives {"id":17,"<primary field>":"Old"}.
        Criteria criteria = new Criteria(Column.getColumn("AdminAuditHistory","ENTITYID"), entityId, 0);
        if(dataObject != null && !dataObject.isEmpty()) {
            Row historyDiffRow = dataObject.getRow("AdminAuditHistoryDiff",criteria);
            if(historyDiffRow != null) {
                partialData = new JSONObject();
                partialData.put("id",entityId);
                partialData.put(field.getName(),historyDiffRow.get("PREV_VALUE"));
            }
        }
        return partialData;
    }

    /**
     * Ids of records that cannot be deleted. Write-protect criteria take precedence over delete
     * rules, and a cached handler's data is filtered in memory instead of querying. Any exception
     * yields the empty array.
     */
    protected JSONArray getNonDeletableRecords() {
        DataObject obj = null;
        JSONArray nonDeletableRecords = new JSONArray();
        try {
            APIHandler handler = entity.getHandlerInstance();
            if(handler instanceof CachedEntityHandler) {
                obj = ((CachedEntityHandler) handler).getFromCache();
            }
            if (entity.getWriteProjectCriteriaAsJSONArray() != null && entity.getWriteProjectCriteriaAsJSONArray().length() > 0) {
                nonDeletableRecords = getWriteProtectedRecordsByCriteria("delete",obj);
            } else if ((entity.getWriteProtectRules("delete") != null) && (entity.getWriteProtectRules("delete").size() > 0)) {
                nonDeletableRecords = getWriteProtectedRecordsByRule("delete",obj);
            }
        } catch(Exception e) {

        }
        return nonDeletableRecords;
    }

    /**
     * Same as getNonDeletableRecords, but uses the "put" entries and rules to find records that
     * cannot be edited.
     */
    protected JSONArray getNonEditableRecords() {
        DataObject obj = null;
        JSONArray nonEditableRecords = new JSONArray();
        try {
            APIHandler handler = entity.getHandlerInstance();
            if(handler instanceof CachedEntityHandler) {
                obj = ((CachedEntityHandler) handler).getFromCache();
            }
            if (entity.getWriteProjectCriteriaAsJSONArray() != null && entity.getWriteProjectCriteriaAsJSONArray().length() > 0) {
                nonEditableRecords = getWriteProtectedRecordsByCriteria("put",obj);
            } else if ((entity.getWriteProtectRules("put") != null) && (entity.getWriteProtectRules("put").size() > 0)) {
                nonEditableRecords = getWriteProtectedRecordsByRule("put",obj);
            }
        } catch(Exception e) {

        }
        return nonEditableRecords;
    }

    /**
     * ORs together one criterion per write-protect entry whose "operation" equals the requested
     * one, then collects the identifier ids of matching rows. Entries without "field", and
     * non-object entries, are skipped. Errors are logged and give an empty array.
     */
    protected JSONArray getWriteProtectedRecordsByCriteria(String operation,DataObject obj) {
        JSONArray toReturn = new JSONArray();
        List<Field> fields = new ArrayList<>();
        try {
            JSONArray writeProtectCriteria = entity.getWriteProjectCriteriaAsJSONArray();
            if(writeProtectCriteria!=null && writeProtectCriteria.length() > 0) {
                Criteria cond = null;
                for (int i = 0; i < writeProtectCriteria.length(); i++) {
                    if(writeProtectCriteria.get(i) instanceof JSONObject) {
                        JSONObject critobj = writeProtectCriteria.getJSONObject(i);
                            if (critobj.has("field")) {
                                // In org.json, get and getString throw when "value" or "operator"
                                // is missing. The outer catch then turns that into the empty
                                // result.
                                Object value = critobj.get("value");
                                String fieldName = critobj.getString("field");
                                String operator = critobj.getString("operator");
                                String operationName = critobj.optString("operation");
                                if(operation.equals(operationName)) {
                                    Field field = EntityFields.getFieldByName(entity, fieldName);
                                    // Each distinct field is remembered so a fresh query selects
                                    // every column the criteria test.
                                    if (!fields.contains(field)) {
                                        fields.add(field);
                                    }
                                    if (field.getType() != null) {
                                        // Raw JSON values are converted to the field's type first,
                                        // so the criterion compares like with like.
                                        value = FieldTypes.valueOf(field, value);
                                    }
                                    if (value == null) {
                                        value = JSONObject.NULL;
                                    }
                                    // An operator of "!=" maps to comparator code 1; any other
                                    // operator maps to 0, the same code getSearchCriteria uses for
                                    // "is". Example:
                                    // {"field":"name","operator":"=","value":"Default","operation":"delete"}
                                    // builds name with code 0 and "Default".
                                    int crit_operator = ("!=".equals(operator)) ? 1 : 0;
                                    Criteria crit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value, crit_operator);
                                    if (cond == null) {
                                        cond = crit;
                                    } else {
                                        cond = cond.or(crit);
                                    }
                                }
                            }
                        }
                }
                // With no entry for this operation, cond stays null and the empty array is
                // returned.
                if(cond!=null) {
                    if(obj == null) {
                        SelectQuery sq = getSelectQueryWithoutSelectColumns();
                        sq.setCriteria(cond);
                        for (int i = 0; i < fields.size(); i++) {
                            sq.addSelectColumn(new Column(fields.get(i).getTableName(), fields.get(i).getColumnName()));
                        }
                        sq.addSelectColumn(new Column(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()));
                        obj = ResourcesUtil.getInstance().get(sq);
                    }
                    // Rows are filtered again with the same cond, which works whether obj came
                    // from the cache or from the query just run.
                    Iterator rows = obj.getRows(entity.getIdentifierField().getTableName(),cond);
                    List<Long> ids = new ArrayList<>();
                    while (rows.hasNext()) {
                        Row itrRow = (Row)rows.next();
                        ids.add(itrRow.getLong(entity.getIdentifierField().getColumnName()));
                    }
                    toReturn = new JSONArray(ids);
                    return toReturn;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return toReturn;
    }

    /**
     * Same flow as getWriteProtectedRecordsByCriteria, but each criterion comes from a rule
     * through getCriteria, and the fields come from the rule's expressions. The rules are ORed,
     * and an empty rule list returns the empty array.
     */
    protected JSONArray getWriteProtectedRecordsByRule(String operation,DataObject obj) {
        JSONArray toReturn = new JSONArray();
        List<Rule> rules = entity.getWriteProtectRules(operation);
        List<Long> ids = new ArrayList<>();
        List<Field> fields = new ArrayList<>();
        try {
            SelectQuery sq = getSelectQueryWithoutSelectColumns();
            Criteria cond = null;
            for (Rule rule : rules) {
                for(Expression expression : rule.getExpressions() ) {
                    // Fields from every expression are gathered so a fresh query selects all
                    // columns the rules test.
                    extractFieldsFromExpression(expression,fields);
                }
                Criteria crit = getCriteria(rule, sq);
                if (cond == null) {
                    cond = crit;
                } else {
                    cond = cond.or(crit);
                }
            }
            if(cond == null){
                return toReturn;
            }
            if(obj == null) {
                sq.setCriteria(cond);
                for (int i = 0; i < fields.size(); i++) {
                    sq.addSelectColumn(new Column(fields.get(i).getTableName(), fields.get(i).getColumnName()));
                }
                sq.addSelectColumn(new Column(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()));
                obj = ResourcesUtil.getInstance().get(sq);
            }
            Iterator rows = obj.getRows(entity.getIdentifierField().getTableName(),cond);
            while (rows.hasNext()) {
                Row itrRow = (Row)rows.next();
                ids.add(itrRow.getLong(entity.getIdentifierField().getColumnName()));
            }
            toReturn = new JSONArray(ids);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return toReturn;
    }

    /**
     * Lists live records as {id, deleted:false, name} and deleted ones from delete history as {id,
     * deleted:true, name}, then sorts them all by name. A null listInfo is treated as an empty
     * one.
     */
    private JSONArray getRecordsForHistoryAsJSONArray (ListInfo listInfo) throws Exception{
        if(listInfo == null) {
            listInfo = new ListInfo();
        }
        Field nameField = getPrimaryField(entity);
        SelectQuery sq = getSelectQueryWithoutSelectColumns();
        sq.addSelectColumn(new Column(entity.getIdentifierField().getTableName(),entity.getIdentifierField().getColumnName()));
        sq.addSelectColumn(new Column(nameField.getTableName(),nameField.getColumnName()));
        // false resolves search fields against the entity's own fields, so an unknown field fails
        // with 4001.
        Criteria searchCriteria = getSearchCriteria(listInfo,false);
        Criteria scopeCriteria = null;
        try {
            Row row = new Row(entity.getIdentifierField().getTableName());
            row.get("SITEID"); //To check if the entity contains a field called "SITEID"
            // Reached only when the identifier table has a SITEID column; otherwise the probe
            // above throws and the listing is not site-scoped.
            scopeCriteria = getSiteRestrictedCriteria(entity.getIdentifierField().getTableName());
        } catch(Exception e) {
            //the field "siteid" is not present in the entity - Site restriction not needed
        }
        searchCriteria = SDPAPIUtil.mergeCriteria(searchCriteria, scopeCriteria);
        // Subclass hook; the default null adds no criterion.
        Criteria moduleCriteria = getCriteriaForHistoryRecords();
        searchCriteria = SDPAPIUtil.mergeCriteria(searchCriteria, moduleCriteria);
        sq.setCriteria(searchCriteria);
        APIHandler handler = entity.getHandlerInstance();
        DataObject dobj = null;
        JSONArray list = new JSONArray();
        if(handler instanceof CachedEntityHandler) {
            dobj = ((CachedEntityHandler) handler).getFromCache();
            // On the cached path the same searchCriteria is applied in memory and sq is never run.
            // Only this path applies getTransformedNameFieldValueForHistory and skips null names.
            Iterator rows = dobj.getRows(entity.getIdentifierField().getTableName(),searchCriteria);
            while (rows.hasNext()) {
                Row itrRow = (Row)rows.next();
                String nameData = getTransformedNameFieldValueForHistory(itrRow,itrRow.getString(nameField.getColumnName()));
                if(nameData!=null) {
                JSONObject obj = new JSONObject();
                obj.put("id", itrRow.get(entity.getIdentifierField().getColumnName()));
                obj.put("deleted", false);
                obj.put(nameField.getName(),nameData);
                list.put(obj);
                }
            }
        } else {
            modifyQueryForGetHistoryRecord(sq);
            // Each result array follows the select order: index 0 is the identifier, index 1 is
            // the primary name.
            List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sq, false);
            for (int i = 0; i < resultObj.size(); i++) {
                JSONObject obj = new JSONObject();
                obj.put("id", resultObj.get(i)[0]);
                obj.put("deleted", false);
                obj.put(nameField.getName(), resultObj.get(i)[1]);
                list.put(obj);
            }
        }
        //Getting deleted records
        Map<String, String> historyTableMap = getHistoryTables(APIContext.getAPIRequest().navigationInfo);
        List<String> tlist = new ArrayList<>();
        String historyTable, hisdiff;
        // History tables from getHistoryTables are used when given, with an optional extra table
        // placed first; otherwise the entity's own history tables are used.
        if (historyTableMap != null) {
            historyTable = (String) historyTableMap.get("historyTable");
            hisdiff = (String) historyTableMap.get("historyDiffTable");
            if (historyTableMap.containsKey("additionalTable")) {
                tlist.add(historyTableMap.get("additionalTable"));
            }
        } else {
            historyTable = entity.getHistoryTable();
            hisdiff = entity.getHistoryDiffTable();
        }

        tlist.add(historyTable);
        if (hisdiff != null && !"".equals(hisdiff)) {
            tlist.add(hisdiff);
        }
        SelectQuery histIdQuery = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tlist);
        histIdQuery.addSelectColumn(Column.getColumn(historyTable, "ENTITYID"));
        // PREV_VALUE of the delete diff row gives the deleted record's last name.
        histIdQuery.addSelectColumn(Column.getColumn(hisdiff, "PREV_VALUE"));
        Criteria criteria = new Criteria(Column.getColumn(historyTable, "ENTITY"), entity.getName(), 0);
        Criteria c = new Criteria(Column.getColumn(hisdiff, "COLUMNNAME"), entity.getName(), 0);
        Criteria c1 = new Criteria(Column.getColumn(historyTable, "OPERATION"), "delete", 0);
        c = c.and(c1);
        criteria = criteria.and(c1);
        // true resolves search fields through historyColumns and historyDiffColumns, for example
        // "site_id" to SITEID. Unknown fields are skipped rather than rejected.
        searchCriteria = getSearchCriteria(listInfo,true);
        criteria = SDPAPIUtil.mergeCriteria(criteria, searchCriteria);
        // Adds the same site and entity-name scope that history listings use.
        scopeCriteria = getHistoryScopeCriteria(null);
        criteria = SDPAPIUtil.mergeCriteria(criteria, scopeCriteria);
        histIdQuery.setCriteria(criteria);
        List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(histIdQuery, false);
        for (int i = 0 ; i < resultObj.size(); i++) {
            JSONObject obj = new JSONObject();
            obj.put("id", resultObj.get(i)[0]);
            obj.put("deleted", true);
            obj.put(nameField.getName(), resultObj.get(i)[1]);
            list.put(obj);
        }
        // Live and deleted entries are ordered together by name, ignoring case.
        list = sortObjects(list,nameField.getName());
        return list;
    }

    /**
     * Hook for an extra criterion on the live-record listing; the default null adds none.
     */
    protected Criteria getCriteriaForHistoryRecords() {
        return null;
    }

    /**
     * Hook that can change the live-record query on the database path only; the default does
     * nothing.
     */
    protected void modifyQueryForGetHistoryRecord(SelectQuery query) throws Exception {

    }

    /**
     * Hook applied only on the cached path; returning null drops that row from the listing.
     */
    protected String getTransformedNameFieldValueForHistory(Row row,String nameFieldValue) {
        return nameFieldValue;
    }

    /**
     * Returns the whole list without paging, with its length as the count.
     */
    private APIResult getRecordsForHistory(APIRequest apiRequest) throws Exception {
        ListInfo listInfo = null;
        if(apiRequest != null) {
             listInfo = apiRequest.inputData.getListInfo();
        }
        if(listInfo == null) {
            listInfo = new ListInfo();
        }
        JSONArray list = getRecordsForHistoryAsJSONArray(listInfo);
        ListResponse response = new ListResponse("records_for_history", list, listInfo , new EntityMessages(), list.length(), false);
        return new APIResult(response);
    }

    /**
     * Builds one criterion from search_criteria after validating it. Each entry whose field
     * resolves overwrites criteria, so the result reflects the last such entry.
     */
    private Criteria getSearchCriteria (ListInfo input, boolean historySearch) throws Exception {
        validateSearchCriteria(input);
        Criteria criteria = null;
        if(input.getSearchRule() != null) {
            JSONArray searchCriteria = new JSONArray();
            Object search = input.getListInfo().get("search_criteria");
            if (search instanceof JSONArray) {
                searchCriteria = (JSONArray) search;
            } else {
                JSONObject jsonObject = (JSONObject) search;
                searchCriteria.put(jsonObject);
            }
            for(int index = 0; index < searchCriteria.length(); index++) {
                JSONObject jsonObject = searchCriteria.getJSONObject(index);
                String fieldName = (String) jsonObject.getString("field");
                // On a history search an unresolved field gives null and the entry is ignored. On
                // a record search it throws 4001.
                Column column = getSearchColumn(fieldName,historySearch);
                if(column != null) {
                    String condition = jsonObject.getString("condition");
                    int queryConditionValue = 0;
                    // Only "is", "like" and "contains" map to comparator codes 0, 2 and 22. "is
                    // not", "in" and "between" pass validation but fail here with 4001.
                    switch (condition) {
                        case "is":
                            queryConditionValue = 0;
                            break;
                        case "like":
                            queryConditionValue = 2;
                            break;
                        case "contains":
                            queryConditionValue = 22;
                            break;
                        default:
                            throw new SDPAPIException(4001, "list_info.search_criteria.condition");
                    }
                    Object value = jsonObject.getString("value");
                    if (value == null) {
                        throw new SDPAPIException(4001, "list_info.search_criteria.condition");
                    }
                    // "-1" on the site field becomes null, undoing the substitution in
                    // validateSearchCriteria, so searching -1 looks for rows with no site.
                    if (value.equals("-1") && fieldName.equals("site")) {
                        value = null;
                    }
                    criteria = new Criteria(column, value, queryConditionValue);
                }
            }
        }
        return criteria;
    }

    /**
     * On a history search, historyColumns is tried before historyDiffColumns, and null is returned
     * when neither has the name. Otherwise the name must be an entity field.
     */
    private Column getSearchColumn(String fieldName, boolean historySearch) throws SDPAPIException {
        String columnName = null;
        Column column = null;
        if(historySearch) {
            if(historyColumns.get(fieldName) != null) {
                columnName = (String) historyColumns.get(fieldName);
                column = new Column(entity.getHistoryTable(), columnName);
            }else if(historyDiffColumns.get(fieldName) != null){
                columnName = historyDiffColumns.get(fieldName);
                column = new Column(entity.getHistoryDiffTable(), columnName);
            }
        } else {
            if(EntityFields.getFieldByName(entity, fieldName)==null) {
                throw new SDPAPIException(4001, "list_info.search_criteria");
            }
            Field field = EntityFields.getFieldByName(entity, fieldName);
            columnName = field.getColumnName();
            column = new Column(field.getTableName(), columnName);
        }
        return column;
    }

    /**
     * Returns a new array sorted case-insensitively by the string at key; the input array is left
     * in its order. Every object must hold a String at key, or the cast or get throws. Example:
     * "beta","Alpha" sort to "Alpha","beta".
     */
    JSONArray sortObjects(JSONArray jsonArr, String key) {
        JSONArray sortedJsonArray = new JSONArray();

        List<JSONObject> jsonValues = new ArrayList<>();
        for (int i = 0; i < jsonArr.length(); i++) {
            jsonValues.add(jsonArr.getJSONObject(i));
        }
        Collections.sort( jsonValues, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                String valA = new String();
                String valB = new String();

                valA = (String) a.get(key);
                valB = (String) b.get(key);

                return valA.toLowerCase().compareTo(valB.toLowerCase());
            }
        });

        for (int i = 0; i < jsonArr.length(); i++) {
            sortedJsonArray.put(jsonValues.get(i));
        }
        return sortedJsonArray;
    }

    /**
     * Lists the distinct OPERATIONOWNERID values in the entity's history as user objects, sorted
     * by "name". The same history search and scope used for listings apply.
     */
    private APIResult getPerformedByForHistory(APIRequest apiRequest) throws Exception {
        ListInfo listInfo = apiRequest.inputData.getListInfo();
        if(listInfo == null) {
            listInfo = new ListInfo();
        }
        Criteria searchCriteria = getSearchCriteria(listInfo, true);
        Map<String, String> historyTablesMap = getHistoryTables(apiRequest.navigationInfo);
        ArrayList<String> tableList = new ArrayList();
        String historyTable;
        if (historyTablesMap != null) {
            historyTable = historyTablesMap.get("historyTable");
            if (historyTablesMap.containsKey("additionalTable")) {
                tableList.add(historyTablesMap.get("additionalTable"));
            }
        } else {
            historyTable = entity.getHistoryTable();
        }
        tableList.add(historyTable);
        SelectQuery sql = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tableList);
        sql.addSelectColumn(Column.getColumn(historyTable, "OPERATIONOWNERID").distinct());
        Criteria entityCriteria = null;
        // Mail entities get no ENTITY criterion, so all their history table's owners are listed.
        if(!MailUtilities.isMailEntity(entity)) {
            entityCriteria = new Criteria(Column.getColumn(historyTable,"ENTITY"),entity.getName(),0);
        }
        // Outside asset builds, entities the bridge marks get the bridge's criterion instead of
        // the ENTITY one, not in addition to it.
        if(!ServiceDeskUtil.getInstance().isAssetBuild() ) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            if(sdpBridge.isZiaBotActionButtonEntity(entity)){
                entityCriteria = sdpBridge.getAdditionalEntityCriteria(entity, true);
            }
        }
        searchCriteria = SDPAPIUtil.mergeCriteria(searchCriteria, entityCriteria);
        Criteria scopeCriteria = getHistoryScopeCriteria(null);
        searchCriteria = SDPAPIUtil.mergeCriteria(searchCriteria, scopeCriteria);
        sql.setCriteria(searchCriteria);
        List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sql, false);
        JSONArray list = new JSONArray();
        for(int i = 0 ; i < resultObj.size(); i++) {
            // The cast unboxes the first column, so each owner id must come back as a non-null
            // Long.
            long userId = (long)resultObj.get(i)[0];
            list.put(getUserObject(null, Long.valueOf(userId)));
        }
        list = sortObjects(list,"name");
        ListResponse response = new ListResponse("performed_by", list, new ListInfo(), new EntityMessages(), list.length(), false);
        return new APIResult(response);
    }

    /**
     * Hook; does nothing here.
     */
    protected void handleSortField(ListInfo input,DataObject dobj) throws Exception {

    }

    @Override
    protected List<SortColumn> getHistoryDiffSortColumn (ListInfo listInfo, SelectQuery selectQuery, List<SortColumn> sortColumns) throws Exception {
        // Admin entities skip the superclass, append a HISTORYDIFFID sort after any columns
        // already in the list, and return that same list.
        if(isAdminEntity) {
            sortColumns.add(new SortColumn("AdminAuditHistoryDiff", "HISTORYDIFFID", true));
            return sortColumns;
        }
        return super.getHistoryDiffSortColumn(listInfo, selectQuery, sortColumns);
    }

    /**
     * Not gated by isAdminEntity: any entity with translated fields uses the new flow.
     */
    @Override protected boolean isNewUDFFlow() {
        return !EntityFields.getTranslatedFields(entity).isEmpty();
    }

    /**
     * value is parsed as a long from its string form, so a non-numeric value throws. Example: "17"
     * with delete history returns {"id":17,...}; with no history row it returns "17" unchanged.
     */
    protected Object getPartialDataOfDeletedRecord(Entity entityObj, Object value) throws Exception{
        JSONObject partialData = getPartialDataForDeletedRecords(entityObj, Long.parseLong(value.toString()));
        if(partialData != null && !partialData.isEmpty()) {
            return partialData;
        }
        return value;
    }
}
