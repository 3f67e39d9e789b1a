/*
 * Serves the list-view filter entity: it checks per-operation filter permissions, answers the
 * show_all, new_form, enable and disable convenience calls, and shapes audit history for filters.
 * Filter beans are read per module from a cache keyed by the entity's cache key plus the module
 * name, filled from CustomFilterDetails in ascending FILTERID order by getEntityBeanFromCache.
 * Listing, scoping, get and history all derive the user's visible filter ids from that cache. For
 * list GETs, isAuthorized stores the request's module as the transient value "module", which the
 * scoping, write-protection, get and all_shared filter code read back later in the same request.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.customfilter.CustomFilterModuleInterface;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListViewFilterHandler extends AdminEntityHandler {

    /**
     * Convenience operations answered directly by handleOperation; any other name, including the
     * history ones, falls through to the inherited handling.
     */
    private static final List<String> CONVENIENCE_OPERATIONS = Arrays.asList(new String[]{"show_all", "new_form", "enable", "disable"});
    /**
     * Diff fields whose history rows are suppressed by transformHistoryDiffRow returning null for
     * them.
     */
    private static final List<String> FIELDS_TO_HIDE_FROM_HISTORY = Arrays.asList("range_criteria", "criteria", "shared_to", "fields_required", "sort_info");
    private static final Logger LOGGER = Logger.getLogger(ListViewFilterHandler.class.getName());

    public ListViewFilterHandler(Entity entity){
        super(entity);
    }


    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        String module = null;
        Boolean isAuthorized = false;
        String convenienceOperationName = apiRequest.convenienceOperationName;
        if(info.isFromLinks() && apiRequest.entityId == null){
            return true;
        }
        if (!apiRequest.operation.equals(EntityOperation.GET) && !((Boolean)apiRequest.getTransientValue("fromWebClient")) && !((Boolean)MDHThreadLocal.getAdditionalInfo("TEST_MODE"))) {
            return false;
        }
        // History and metainfo calls take the module from the input JSON and need only view
        // permission, whatever the operation.
        if(convenienceOperationName != null && (convenienceOperationName.equals("history") || convenienceOperationName.equals("get_performed_by_for_history") || convenienceOperationName.equals("get_records_for_history") || "metainfo".equals(convenienceOperationName))){
            module = apiRequest.inputData.getInputJSON().getString("module");
            return CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId, module, eob);
        }
        switch (apiRequest.operation){
            case ADD : EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
                module = currentBean.optString("module");
                isAuthorized = CustomFilterUtil.getInstance().isAllowedToAddFilter(apiRequest.userId, module, currentBean.optInt("scope"));
                break;
            // The module comes from the stored bean, so the check applies to the module the filter
            // already belongs to, while the scope is the one requested.
            case UPDATE: currentBean = apiRequest.inputData.getCurrentBeanObject();
                module = info.oldBean.optString("module");
                isAuthorized = CustomFilterUtil.getInstance().isAllowedToUpdateFilter(apiRequest.userId, module, info.oldBean, currentBean.optInt("scope"));
                break;
            case DELETE : module = info.oldBean.getString("module");
                isAuthorized = CustomFilterUtil.getInstance().isAllowedToDeleteFilter(apiRequest.userId, module, info.oldBean);
                break;
            case GET : if(info.isGetList) {
                try {
                    module = apiRequest.inputData.getInputJSON().optString("module");
                    // Stored for later steps of the same list request:
                    // applyScopingRulesForSelectQuery, get and the all_shared filter read this
                    // transient value.
                    apiRequest.setTransientValue("module", module);
                }catch (Exception e){
                    throw new SDPAPIException(4001);
                }
                if(module == null){
                    return false;
                }
                isAuthorized = CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId, module, eob);
            }else{
                if(eob != null){
                    module = eob.optString("module");
                }
                isAuthorized = CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId, module, eob);
            }
                break;
        }
        // The custom_view entity is further limited to modules with preferred columns enabled,
        // even when the permission check passed.
        if(isAuthorized && "custom_view".equals(entity.getName()) && module != null && !module.isEmpty()){
            isAuthorized = CustomFilterUtil.isPreferredColumnsEnabled(module);
        }
        return isAuthorized;
    }

    /**
     * Adds two allowed-value entries for the bean's module: the criteria field details, and
     * whether the current user may create public filters.
     */
    protected void fillAllowedValues(InputData inputData, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        String module = thisEntityJSON.getString("module");
        er.addAllowedValues("criteria_field_details", CustomFilterUtil.getInstance().getCriteriaFieldDetails(module));
        er.addAllowedValues("can_create_public", CustomFilterUtil.getInstance().isAllowedToCreatePublicFilter(apiRequest.userId, module));
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
       String operationName = apiRequest.convenienceOperationName;
        if(CONVENIENCE_OPERATIONS.contains(operationName)) {
            EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse(operationName);
            EntityMessages em = new EntityMessages();
            if("enable".equals(operationName)) {
                // Replacing inputData makes edit see only {"inactive": false} for this entity id;
                // the result is read back from apiRequest.er, which edit fills.
                apiRequest.inputData = new InputData(new JSONObject().put("inactive",false), entity,apiRequest.entityId);
                this.edit(apiRequest);
                return new APIResult(apiRequest.er);
            } else if("disable".equals(operationName)) {
                apiRequest.inputData = new InputData(new JSONObject().put("inactive",true), entity,apiRequest.entityId);
                this.edit(apiRequest);
                return new APIResult(apiRequest.er);
            }
            JSONObject inputdata = apiRequest.inputData.getInputJSON();
            String module = inputdata.optString("module");
            Boolean includeInactive = false;
            Boolean includeAllFields = false;
            // A show_all object overrides the top-level module. Inactive filters are only included
            // when the request does not come from a client.
            if(inputdata.has("show_all")){
                JSONObject showAll = inputdata.getJSONObject("show_all");
                module = showAll.optString("module");
                includeAllFields = showAll.optBoolean("includeAllFields");
                if(!apiRequest.requestPolicy.fromClient) {
                    includeInactive = true;
                }
            }
            if("show_all".equals(operationName)) {
                // A module such as "custom_view_request" splits to "request"; the answer is then
                // the fixed set of view groups, not stored filters.
                if(module.startsWith("custom_view")){
                    String mod = module.split("custom_view_")[1];
                    if(CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId, mod, null)) {
                        boolean isCustomModule = false;
                        try{
                            // Any error while looking up module details leaves the module treated
                            // as not custom, so the system-views group is still offered.
                            isCustomModule = SDModuleUtil.getModuleDetails(mod).isCustomModule();
                        } catch (Exception ignored) {
                        }
                        getDefaultFiltersForCustomView(tempER, CustomFilterUtil.isCustomViewFeatureEnabled(mod), isCustomModule);
                    } else {
                        em.addFailure(new SDPAPIException(4002));
                    }
                } else if(!apiRequest.requestPolicy.skipAuthorization && !CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId, module, null)) {
                    em.addFailure(new SDPAPIException(4002));
                } else {
                    JSONArray filters = this.getCustomViewsList(module, apiRequest.userId, apiRequest, includeInactive, includeAllFields);
                    int length = filters.length();
                    // With several filters each object is passed to setData separately; a single
                    // filter is passed as a one-element array.
                    if(length > 1) {
                        for(int i = 0; i < length; i++) {
                            JSONObject temp = filters.getJSONObject(i);
                            tempER.setData(temp);
                        }
                    } else {
                        tempER.setData(new JSONObject[] {filters.getJSONObject(0)});
                    }
                }
            } else if ("new_form".equals(operationName)){
                // The form data is only returned when the user may add a filter to this module;
                // otherwise a failure message is attached.
                if(CustomFilterUtil.getInstance().isAllowedToAddFilter(apiRequest.userId, module)) {
                    JSONObject allowedValues = CustomFilterUtil.getInstance().getAllowedValues(module, apiRequest.userId);
                    JSONObject finalJSON = new JSONObject();
                    finalJSON.put("allowed_values", allowedValues);
                    tempER.setData(finalJSON);
                } else {
                    em.addFailure(new SDPAPIException(4002));
                }
            }
            tempER.addMessages(em);
            return new APIResult(tempER);
        }
        return super.handleOperation(apiRequest);
    }

    /**
     * Adds the fixed group entries in display order: all, system (skipped for dynamic entities),
     * mine, private, public, and shared (only when the custom view feature is on). Their names are
     * the ones getCriteriaForFilter turns into criteria.
     */
    private void getDefaultFiltersForCustomView(EntityOrRelationshipResponse tempER, Boolean isCustomViewEnabledModule, Boolean isDynamicEntity) {
        JSONObject json = new JSONObject();
        json.put("id","all_views");
        json.put("name","all_views");
        json.put("display_name", SDPAPIUtil.getI18NString("custom.view.all.view"));
        json.put("is_custom_view", false);
        tempER.setData(json);
        if(!isDynamicEntity) {
            json = new JSONObject();
            json.put("id", "all_system_views");
            json.put("name", "all_system_views");
            json.put("display_name", SDPAPIUtil.getI18NString("custom.view.defaultview"));
            json.put("is_custom_view", false);
            tempER.setData(json);
        }
        json = new JSONObject();
        json.put("id","all_my_views");
        json.put("name","all_my_views");
        json.put("display_name", SDPAPIUtil.getI18NString("custom.view.createdbyme"));
        json.put("is_custom_view", false);
        tempER.setData(json);
        json = new JSONObject();
        json.put("id","all_private");
        json.put("name","all_private");
        json.put("display_name", SDPAPIUtil.getI18NString("custom.view.private.view"));
        json.put("is_custom_view", false);
        tempER.setData(json);
        json = new JSONObject();
        json.put("id","all_public");
        json.put("name","all_public");
        json.put("display_name", SDPAPIUtil.getI18NString("custom.view.public.view"));
        json.put("is_custom_view", false);
        tempER.setData(json);
        if(isCustomViewEnabledModule) {
            json = new JSONObject();
            json.put("id","all_shared");
            json.put("name","all_shared");
            json.put("display_name", SDPAPIUtil.getI18NString("custom.view.all.shared.view"));
            json.put("is_custom_view", false);
            tempER.setData(json);
        }
    }

    /**
     * Puts the module's dynamic filters first, then each cached filter the user may see, in the
     * cache's FILTERID order. The module instance then makes the final per-user adjustments to the
     * list.
     */
    private JSONArray getCustomViewsList(String module, Long userId, APIRequest apiRequest, Boolean includeInactive, Boolean includeAllFields) throws Exception {
        CustomFilterModuleInterface moduleInstance = CustomFilterUtil.getInstance().getModuleInstance(module);
        Boolean internalReq = apiRequest.isInternalCall();
        LinkedHashMap<Long, EntityBeanObject> customFilterMap = getEntityBeanFromCache(apiRequest, module, entity);
        JSONArray jsonAry = new JSONArray();
        Boolean preferredColumnsEnabled = CustomFilterUtil.isPreferredColumnsEnabled(module);
        try {
            JSONObject dynamicFilters = CustomFilterUtil.getInstance().getModuleInstance(module).getDynamicFilters();
            if(dynamicFilters != null && !dynamicFilters.isEmpty()){
                if(!internalReq) {
                    // The dynamic entry's display_name is held as an i18n key; it is translated
                    // only for requests that are not internal calls.
                    String displayNameI18N = dynamicFilters.getString("display_name");
                    dynamicFilters.put("display_name", SDPAPIUtil.getI18NString(displayNameI18N));
                }
                if(preferredColumnsEnabled) {
                    dynamicFilters.put("is_custom_view",false);
                }
                jsonAry.put(dynamicFilters);
            }
            for (Object key : customFilterMap.keySet()) {
                EntityBeanObject entityBeanObject = customFilterMap.get(key);
                boolean isUserPermitted = true;
                // With skipAuthorization every cached filter is listed. Otherwise the
                // inactive-inclusive listing uses the view check, and the normal listing uses the
                // module's SHOW_ALL permission.
                if(!apiRequest.requestPolicy.skipAuthorization){
                    if(includeInactive) {
                        isUserPermitted = CustomFilterUtil.getInstance().isAllowedToViewFilter(userId, module, entityBeanObject);
                    }else {
                        isUserPermitted = moduleInstance.isUserPermitted(userId, FilterOperation.SHOW_ALL, entityBeanObject);
                    }
                }
                if (isUserPermitted) {
                    if(includeAllFields){
                        // The cached bean is cloned before display_name is replaced, so the
                        // translated name does not go into the shared cache entry.
                        JSONObject obj = (JSONObject)entityBeanObject.clone();
                        obj.put("display_name",internalReq ? entityBeanObject.getString("display_name") : SDPAPIUtil.getI18NString(entityBeanObject.getString("display_name")));
                        jsonAry.put(obj);
                    }else {
                        // The compact form carries only id, name and display_name, plus
                        // is_custom_view when preferred columns are enabled.
                        JSONObject json = new JSONObject();
                        json.put("id", key.toString());
                        json.put("name", entityBeanObject.getString("name"));
                        json.put("display_name", internalReq ? entityBeanObject.getString("display_name") : SDPAPIUtil.getI18NString(entityBeanObject.getString("display_name")));
                        if(preferredColumnsEnabled) {
                            json.put("is_custom_view", entityBeanObject.optBoolean("is_custom_view"));
                        } 
                        jsonAry.put(json);
                    }
                }
            }

        } catch (Exception e) {
            // Any failure is logged and whatever was collected so far is still finalised and
            // returned.
            LOGGER.log(Level.SEVERE, "Error Occurred While getting the custom view list");
        }
        return moduleInstance.finaliseFiltersListForUser(jsonAry, userId);
    }

    /**
     * Restricts the query to the filters of the module that the user is allowed to view,
     * combined with the module's scoping criteria.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // Depends on the transient module set by isAuthorized for list GETs; the query is limited
        // to the viewable filter ids and merged with the module's scoping criteria.
        String module = (String)apiRequest.getTransientValue("module");
        Criteria filterScopeCriteria = CustomFilterUtil.getInstance().getModuleInstance(module).getScopingCriteria(apiRequest.userId);
        Criteria crit = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERID"), getAllowedFilterIds(module, apiRequest).toArray(), 8);
        query.setCriteria(SDPAPIUtil.mergeCriteria(crit, filterScopeCriteria));
    }

    /**
     * Checks each cached filter of the module with the view permission and keeps the permitted ids
     * in FILTERID order. The list is a mutable ArrayList, so getHistoryScopeCriteria can append
     * ids to it; on error the ids found so far are returned.
     */
    private List<Long> getAllowedFilterIds(String module, APIRequest apiRequest) throws Exception {
        LinkedHashMap<Long, EntityBeanObject> customFilterMap = getEntityBeanFromCache(apiRequest, module, entity);
        List<Long> allowedFilterIds = new ArrayList<>();
        try {
            for (Long key : customFilterMap.keySet()) {
                EntityBeanObject entityBeanObject = customFilterMap.get(key);
                if(CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId, module, entityBeanObject)) {
                    allowedFilterIds.add(key);
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred While getting the custom view list");
        }
        return allowedFilterIds;
    }

    @Override
    public Entity getRefferedEntity(EntityBeanObject beanObj) {
        if (beanObj != null && beanObj.has("module")){
            String module = beanObj.getString("module");
            return Entity.getByName(module);
        }
        return super.getRefferedEntity(beanObj);
    }

    @Override
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        // The module name is added to the inherited syslog data only when the parent produced a
        // map.
        HashMap<String, String> sysLog = super.getSysLogInfo(resultJSON, operation, fieldDiff);
        if (sysLog != null) {
            sysLog.put("module", (String)resultJSON.getString("module"));
        }
        return sysLog;
    }

    @Override
    protected JSONArray getWriteProtectedRecordsByRule(String operation, DataObject obj) {
        APIRequest apiRequest = APIContext.getAPIRequest();
        Criteria criteria = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), (String)apiRequest.getTransientValue("module"), 0);
        JSONArray toReturn = new JSONArray();
        try {
            DataObject obj1 = obj.getDataObject("CustomFilterDetails", criteria);
            toReturn = super.getWriteProtectedRecordsByRule(operation, obj1);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return toReturn;
    }

    @Override
    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // The history row records the filter's module and stores enable and disable as "edit"; for
        // example, operation "disable" is saved as "edit" and "delete" stays "delete".
        super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
        String moduleName = (String)currentOrChildEntityDO.getFirstValue("CustomFilterDetails", "FILTERMODULE");
        historyRow.set("MODULE", moduleName);
        historyRow.set((String) historyColumns.get("operation"), !"enable".equals(operation) && !"disable".equals(operation) ? operation : "edit");
    }

    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
        String module = inputData.getString("module");
        List<Long> ids = getAllowedFilterIds(module, apiRequest);
        // Deleted filters are no longer in the cache and so are missing from ids; their entity ids
        // are read from delete rows of AdminAuditHistory for this module and appended.
        if(CustomFilterUtil.getInstance().isAllowedToCreatePublicFilter(apiRequest.userId, inputData.getString("module"))) {
            SelectQuery selectQuery = super.buildHistorySelectQuery(Arrays.asList("AdminAuditHistory", "AdminAuditHistoryDiff"), null);
            selectQuery.addSelectColumn(Column.getColumn("AdminAuditHistory", "HISTORYID"));
            selectQuery.addSelectColumn(Column.getColumn("AdminAuditHistory", "ENTITYID"));
            Criteria criteria = new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"), "delete", 0);
            selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), inputData.getString("module"), 0)));
            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator deletedRows = dataObject.getRows("AdminAuditHistory");

                while(deletedRows.hasNext()) {
                    Row deletedRow = (Row)deletedRows.next();
                    ids.add(deletedRow.getLong("ENTITYID"));
                }
            }
        }
        // The result combines the inherited scope, the module match and the entity id list.
        Criteria crit = super.getHistoryScopeCriteria(navigationInfo);
        Criteria categoryCrit = new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), inputData.getString("module"), 0);
        Criteria ownerCrit = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYID"), ids.toArray(), 8);
        categoryCrit = SDPAPIUtil.mergeCriteria(categoryCrit, ownerCrit);
        return SDPAPIUtil.mergeCriteria(crit, categoryCrit);
    }

    @Override
    protected Criteria getCriteriaForHistoryRecords() {
        try{
            APIRequest apiRequest = APIContext.getAPIRequest();
            JSONObject inputData = apiRequest.inputData.getInputJSON();
            String module = inputData.getString("module");
            Criteria moduleCriteria = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), module, 0);
            Criteria crit1 = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERID"), getAllowedFilterIds(module, apiRequest).toArray(), 8);
            return crit1.and(moduleCriteria);
        }
        catch(Exception e){
            return null;
        }
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        // Removes timestamp, updater and name diffs. A default_filter_status diff is replaced by
        // an "inactive" diff derived from it; if several occur, the last one is used.
        List<FieldDiff> diffs = super.getDiff(olddo, newdo);
        List<FieldDiff> toRemove = new ArrayList();
        FieldDiff toAppend = null;
        for(FieldDiff diff : diffs){
            String fieldName = diff.getFieldOrColName();
            if("updated_on".equalsIgnoreCase(fieldName) || "updated_by".equalsIgnoreCase(fieldName) || "name".equalsIgnoreCase(fieldName)){
                toRemove.add(diff);
            }
            if("default_filter_status".equals(fieldName)){
                String oldValue  = getInactiveFieldValue(diff.getOldValue());
                String newValue  = getInactiveFieldValue(diff.getNewValue());
                toAppend = new FieldDiff("inactive",oldValue,newValue);
                toRemove.add(diff);
            }
        }
        // Removal happens after the loop so the list is not changed while it is being iterated.
        diffs.removeAll(toRemove);
        if(toAppend!=null) {
            diffs.add(toAppend);
        }
        return diffs;
    }

    /**
     * Turns a stored default filter status into the inactive flag: null gives "false". Otherwise
     * the value is parsed as a JSON array and the portal-active result is inverted, so active
     * gives "false" and inactive gives "true".
     */
    private String getInactiveFieldValue(Object val) {
        if(val == null){
            return "false";
        }
        JSONArray updateInfoArray = new JSONArray(val.toString());
        boolean isActive = CustomFilterUtil.getInstance().isActiveDefaultFilterInPortal(updateInfoArray);
        return isActive ? "false" : "true";
    }

    @Override
    protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        if(FIELDS_TO_HIDE_FROM_HISTORY.contains(fieldOrColumnName)) {
            return null;
        }
        return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }


    @Override
    public EntityBeanObject get(Long id) throws Exception {
        String module = "";
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest != null){
           if(EntityOperation.ADD.equals(apiRequest.operation) || EntityOperation.UPDATE.equals(apiRequest.operation)){
              return super.get(id);
           } else if(apiRequest.inputData.getCurrentBeanObject() != null) {
               module = apiRequest.inputData.getCurrentBeanObject().optString("module");
           } else if (apiRequest.getTransientValue("module") != null){
               module = (String)apiRequest.getTransientValue("module");
           }
        }
        if(!module.equals("")){
            return getEntityBeanFromCache(apiRequest, module, entity).get(id);
        }
        return super.get(id);
    }

    /**
     * Reads the module cache without forcing a reload.
     */
    public LinkedHashMap<Long, EntityBeanObject> getEntityBeanFromCache(APIRequest apiRequest, String module, Entity entity) throws Exception {
        return getEntityBeanFromCache(apiRequest, module, entity, false);
    }

    /**
     * The cache key is the entity's cache key, "_", and the module. A forced reload, a missing
     * entry or an empty map triggers a query of all CustomFilterDetails columns for the module,
     * sorted ascending by FILTERID.
     */
    public LinkedHashMap<Long, EntityBeanObject> getEntityBeanFromCache(APIRequest apiRequest, String module, Entity entity, boolean forceReload) throws Exception {
        String cacheKey = entity.getCacheKey() + "_" + module;
        if (cacheKey == null) {
            throw new SDPAPIException(4004);
        }
        LinkedHashMap<Long, EntityBeanObject> entityBeanObjMap = (LinkedHashMap) CacheUtil.getFromCache(cacheKey);
        if (forceReload || entityBeanObjMap == null || entityBeanObjMap.isEmpty()) {
            entityBeanObjMap = null;
            SelectQuery sql = new SelectQueryImpl(Table.getTable("CustomFilterDetails"));
            sql.addSelectColumn(new Column("CustomFilterDetails", "*"));
            sql.addSortColumn(new SortColumn(Column.getColumn("CustomFilterDetails", "FILTERID"), true));
            sql.setCriteria(new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), module, 0));
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            if (!dataObject.isEmpty()) {
                Boolean isInternalReq = apiRequest.isInternalReq;
                // The request is flagged internal while each row is turned into a bean through
                // get(id, dataObject), and the earlier flag is restored after the loop.
                apiRequest.isInternalReq = true;
                Iterator rows = dataObject.getRows("CustomFilterDetails");
                while(rows.hasNext()) {
                    Row row = (Row)rows.next();
                    // Each bean is built from a data object cut down to that one
                    // CustomFilterDetails row.
                    EntityBeanObject toRet = this.get(row.getLong("FILTERID"), dataObject.getDataObject(Collections.singletonList("CustomFilterDetails"), row));
                    if (entityBeanObjMap == null) {
                        entityBeanObjMap = new LinkedHashMap<>();
                    }
                    entityBeanObjMap.put(row.getLong("FILTERID"), toRet);
                }
                apiRequest.isInternalReq = isInternalReq;
            }
            // The result is cached with a dependency on CustomFilterDetails. When the module has
            // no rows, the value stored and returned is null.
            CacheUtil.addToCache(cacheKey, entityBeanObjMap, Collections.singletonList("CustomFilterDetails"));
        }
        return entityBeanObjMap;
    }

    @Override
    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
    }

    @Override
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException{
        if(filterBy != null) {
            JSONObject crit1 = null;
            switch (filterBy.optString("name")) {
                case "all_system_views":
                    try{
                        // System views are those created by the system user; failing to get that
                        // user is reported as an API exception.
                        crit1 = RuleParser.getCriteriaObject("created_by", ServiceDeskUtil.getInstance().getSystemUser(), 0);
                    }catch (Exception e){
                        throw new SDPAPIException(4004);
                    }
                    break;
                case "all_my_views":
                    crit1 = RuleParser.getCriteriaObject("created_by", APIContext.getAPIRequest().userId, 0);
                    break;
                case "all_private":
                    // The private, public and shared groups match scope values 1, 2 and 3 in turn.
                    crit1 = RuleParser.getCriteriaObject("scope", 1L, 0);
                    break;
                case "all_public":
                    crit1 = RuleParser.getCriteriaObject("scope", 2L, 0);
                    break;
                case "all_shared":
                    // The shared group applies only when the custom view feature is on for the
                    // transient module; otherwise the result stays null.
                    if(CustomFilterUtil.isCustomViewFeatureEnabled((String)APIContext.getAPIRequest().getTransientValue("module"))) {
                        crit1 = RuleParser.getCriteriaObject("scope", 3L, 0);
                    }
                    break;
            }
            return crit1;
        }
        return super.getCriteriaForFilter(filterBy, module);
    }

    @Override
    protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {
        // Scope values are looked up by the string form of the CustomFilterUtil scope constants
        // and shown as translated labels before the inherited diff JSON is built.
        if("scope".equals(fieldOrColName)){
            HashMap<String, String> scopeIdNameMap = new HashMap<>();
            scopeIdNameMap.put(String.valueOf(CustomFilterUtil.PRIVATE), "sdp.dashboard.common.private");
            scopeIdNameMap.put(String.valueOf(CustomFilterUtil.PUBLIC), "sdp.dashboard.common.public");
            scopeIdNameMap.put(String.valueOf(CustomFilterUtil.CLOSELY_SHARED), "sdp.dashboard.common.shared");
            curVal = SDPAPIUtil.getI18NString(scopeIdNameMap.get(curVal));
            prevVal = SDPAPIUtil.getI18NString(scopeIdNameMap.get(prevVal));
        }
        return super.getJSONForDiffRow(fieldOrColName, curVal, prevVal);
    }

    @Override
    protected boolean isSiteRestrictionNeeded() {
        // Filters are not limited by site.
        return false;
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        try{
            JSONObject partialData = historyJson.optJSONObject(entity.getName());
            String name = SDPAPIUtil.getI18NString(partialData.optString("display_name"));
            partialData.put("name", name);
            historyJson.put(entity.getName(), partialData);
        }catch (Exception e){}
        return super.transformHistoryJson(historyJson, historyRowData);
    }
}
