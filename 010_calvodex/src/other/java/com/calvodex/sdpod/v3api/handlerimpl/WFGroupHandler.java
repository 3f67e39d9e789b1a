/*
 * Manages workflow rule groups as an admin entity, adding workflow-specific behaviour on top of
 * the inherited create, read, delete, history and authorization flow. A new group gets an order
 * one past the highest order among groups of the same module and type. The "organize" operation
 * rewrites the orders of several groups, but only after they pass scope and order checks. Deleting
 * a group first deletes its rules through the rule entity's own handler. Listing, history and
 * audit queries are narrowed to the module in the current request's workflow data and to the type
 * field's default value.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestPolicy;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowBaseData;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFGroupHandler extends AdminEntityHandler {

    /**
     * Shared by every instance and named after the simple class name; used where failures are
     * logged instead of thrown.
     */
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(WFGroupHandler.class.getSimpleName());

    public WFGroupHandler(Entity entity){
        super(entity);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {

        // The input bean is read before the base conversion so that type, module and module_type
        // can be used to compute the order.
        EntityBeanObject inputBean = apiRequest.inputData.getCurrentBeanObject();
        DataObject ruleDO = super.convertToDO(apiRequest);
        // Whenever the converted object holds a WFGroup row, ORDERID is overwritten with the
        // computed value, so an order sent in the input does not survive.
        if( ruleDO != null && ruleDO.containsTable("WFGroup")) {

            Long orderId = getNextGroupOrderID(inputBean,ruleDO);
            Row groupRow = ruleDO.getRow("WFGroup");
            groupRow.set("ORDERID", orderId);
            ruleDO.updateRow(groupRow);
        }
        return ruleDO;
    }


    /**
     * Selects the maximum order among groups matching the bean's module id and type, plus
     * module_type when given, and adds one. For example, if the helper returns 3 for the matching
     * groups, the new group is stored with order 4.
     */
    protected Long getNextGroupOrderID(EntityBeanObject inputBean, DataObject ruleDO) throws Exception {

        String rule_type = inputBean.getString("type");
        Long module = inputBean.getJSONObject("module").getLong("id");
        String module_type = inputBean.optString("module_type");
        Field orderField = EntityFields.getFieldByName(entity, "order");
        Field moduleTypeField = EntityFields.getFieldByName(entity, "module_type");
        Field moduleField = EntityFields.getFieldByName(entity, "module");
        Field ruleTypeField = EntityFields.getFieldByName(entity, "type");
        SelectQueryImpl sqi = new SelectQueryImpl(new Table(entity.getIdentifierField().getTableName()));
        sqi.addSelectColumn(Column.getColumn(orderField.getTableName() ,orderField.getColumnName()).maximum());

        Criteria ruleCriteria = new Criteria(Column.getColumn(moduleField.getTableName(),moduleField.getColumnName()),module,QueryConstants.EQUAL,false);
        ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn(ruleTypeField.getTableName(),ruleTypeField.getColumnName()),rule_type,QueryConstants.EQUAL,false));
        // The module_type filter is skipped for null, empty, or the literal text "null", so those
        // groups share one ordering sequence per module and type.
        if(module_type != null && !"null".equals(module_type) && !"".equals(module_type) ) {
            ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn(moduleTypeField.getTableName(),moduleTypeField.getColumnName()),module_type,QueryConstants.EQUAL,false));
        }
        sqi.setCriteria(ruleCriteria);

        long orderId = DButilities.getInstance().executeAndGetCountFromDB(sqi,1) + 1L;
        return orderId;
    }


    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        // Only the "organize" convenience operation is handled here; a null name or any other name
        // goes to the base handler.
        String convenienceOperationName = apiRequest.convenienceOperationName;
        if (convenienceOperationName != null) {
            switch (convenienceOperationName) {
                case "organize":
                    return organizeGroups(apiRequest);
            }
        }
        return super.handleOperation(apiRequest);
    }

    /**
     * After the base fill, the history row's MODULE is set to a module name, taken from
     * EXTENDED_MODULEID when present and otherwise from MODULEID; if both are null the base value
     * is left.
     */
    @Override
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String historyData, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        super.fillHistoryRow(historyRow, operation, userId, historyData, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
        if(currentOrChildEntityDO != null && currentOrChildEntityDO.containsTable("WFGroup")){
            Long extendedModuleID = (Long) currentOrChildEntityDO.getFirstValue("WFGroup", "EXTENDED_MODULEID");
            if(extendedModuleID != null) {
                String extended_module = WorkFlowRuleUtil.getModuleName(extendedModuleID);
                historyRow.set("MODULE", extended_module);
            }else{
                Long moduleID = (Long) currentOrChildEntityDO.getFirstValue("WFGroup", "MODULEID");
                if(moduleID != null){
                    String module_Name = WorkFlowRuleUtil.getModuleName(moduleID);
                    historyRow.set("MODULE", module_Name);
                }
            }
        }
    }


    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception{
        Criteria crit = super.getHistoryScopeCriteria(navigationInfo);

        // A "module" key set to JSON null selects history rows whose MODULE is null; any other
        // value is matched as a string; without the key the base scope is returned unchanged.
        JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
        if(inputData != null && inputData.has("module")) {
            if (inputData.get("module").equals(JSONObject.NULL)) {
                return SDPAPIUtil.mergeCriteria(crit, new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), null, QueryConstants.EQUAL));
            } else {
                return SDPAPIUtil.mergeCriteria(crit, new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), inputData.getString("module"), QueryConstants.EQUAL));
            }
        }
        return crit;

    }


    @Override
    protected Criteria getCriteriaForHistoryRecords() {

        Criteria crit = super.getCriteriaForHistoryRecords();

        // Workflow data is resolved from the current request; a group counts as in scope when
        // either its MODULEID or its EXTENDED_MODULEID equals the module id.
        WorkFlowBaseData workFlowBaseData = WorkFlowRuleUtil.getWorkFlowBaseData(APIContext.getAPIRequest(), entity, null);

        if(workFlowBaseData.getModule()!=null){
            try {
                Criteria moduleCrit = new Criteria(Column.getColumn("WFGroup","MODULEID"), workFlowBaseData.getModule().getLong("id"), QueryConstants.EQUAL);
                moduleCrit  = moduleCrit.or(new Criteria(Column.getColumn("WFGroup","EXTENDED_MODULEID"), workFlowBaseData.getModule().getLong("id"), QueryConstants.EQUAL));
                crit = SDPAPIUtil.mergeCriteria(crit, moduleCrit);

            } catch (Exception e) {
                WF_LOGGER.logSevere("Exception occurred while adding module criteria for sub entities.",e);

            }
        }
        Field ruleTypeField = EntityFields.getFieldByName(entity, "type");
        // The type filter is applied only when the type field has table, column and default value;
        // the default value is the type this handler's entity is fixed to.
        if(ruleTypeField != null && ruleTypeField.getTableName() != null && ruleTypeField.getColumnName() != null && ruleTypeField.getDefaultValue() != null){
            crit = SDPAPIUtil.mergeCriteria(new Criteria(Column.getColumn(ruleTypeField.getTableName(), ruleTypeField.getColumnName()), ruleTypeField.getDefaultValue(), QueryConstants.EQUAL,false), crit);
        }

        return crit;

    }



    /**
     * Passes the group ids as a key array, or null when the map is null or empty; the rule config
     * argument is not read here.
     */
    protected SelectQuery getSelectQueryForGroupOrganize(HashMap<Long, Long> grpOrderMap,RuleConfig ruleConfig) throws Exception {
        return WorkFlowRuleUtil.getSelectQueryForEntity(entity,(grpOrderMap != null && !grpOrderMap.isEmpty() ?grpOrderMap.keySet().toArray(new Long[0]) : null),null);
    }


    protected APIResult  organizeGroups(APIRequest apiRequest) throws Exception{

        // Without a JSON array under the entity's plural name, no work is done and null is
        // returned.
        if(apiRequest.inputData.getInputJSON()!=null &&  apiRequest.inputData.getInputJSON().has(this.entity.getPluralName())) {
            // The rule config is looked up from the request's module name and the type field's
            // default value; it is null when no config exists, which later drops the
            // extended-module check.
            Optional<WorkFlowConfig> ruleConfigOpt = WorkFlowRuleUtil.getWorkFlowConfig(WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest,entity,null).getModuleName(),apiRequest.entity.getFieldByName("type").getDefaultValue());
            RuleConfig ruleConfig = ruleConfigOpt.isPresent() ? (RuleConfig)ruleConfigOpt.get() : null;
            JSONArray groupArr = apiRequest.inputData.getInputJSON().getJSONArray(this.entity.getPluralName());
            HashMap<Long, Long> grpOrderMap = getGroupOrderAsMap(groupArr);
            // An empty id-to-order map skips the update, but the success response below is still
            // returned.
            if(grpOrderMap != null && !grpOrderMap.isEmpty()) {

                SelectQuery query = getSelectQueryForGroupOrganize(grpOrderMap,ruleConfig);
                DataObject obj = DataAccessUtil.getInstance().get(query);
                // Validation runs before any row is changed; if it throws, nothing is written.
                validateOrderForGroups(grpOrderMap, obj,ruleConfig);
                Field groupIdField = this.entity.getIdentifierField();
                Field orderField = EntityFields.getFieldByName(entity, "order");
                // Each requested group row is found in the fetched object by id and given its new
                // order. All changes are persisted by the single update call after the loop.
                for (Long ruleId : grpOrderMap.keySet()) {
                    Row row = obj.getRow(groupIdField.getTableName(), new Criteria(Column.getColumn(groupIdField.getTableName(), groupIdField.getColumnName()), ruleId, QueryConstants.EQUAL));
                    row.set(orderField.getColumnName(), grpOrderMap.get(ruleId));
                    obj.updateRow(row);
                }
                DataAccessUtil.getInstance().update(obj);
                ErrorLogUtil.getInstance().populateSystemLog(entity.getSysLogModule(), entity.getName(), "Rule Groups Organized Successfully : " + grpOrderMap.keySet(), null, 2, 2);
            }

            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
            er.addMessages(new EntityMessages());
            return new APIResult(er);

        }
        return null;
    }
    /**
     * The conversion of the posted array into an id-to-order map is left to the workflow utility.
     */
    protected HashMap<Long, Long> getGroupOrderAsMap(JSONArray groupArr) throws Exception{
        return WorkFlowRuleUtil.getIdAndOrderMap(groupArr);
    }

    /**
     * Runs three checks within the scope built from the fetched groups: every requested id exists
     * in that scope, the requested orders are held by exactly as many groups, and none of those
     * holders is outside the request. Together they only allow the requested groups to swap the
     * orders they already hold. For example, groups 10 (order 1) and 11 (order 2) may send {10→2,
     * 11→1}. Sending {10→3} fails when group 12 holds order 3. Sending {10→1, 11→1} fails because
     * only one group has order 1 and 1 is not 2.
     */
    protected void validateOrderForGroups(HashMap<Long, Long> grpOrderMap, DataObject obj,RuleConfig ruleConfig) throws Exception{
        if(obj !=null && !obj.isEmpty()){

            SelectQuery query = getSelectQueryForGroupOrganize(grpOrderMap, ruleConfig);
            // The scope comes from field values of the fetched groups, so groups from different
            // modules or types cannot all match, and the count check below fails.
            Criteria moduleCrit = getCriteriaForOrderValidation(grpOrderMap,obj,ruleConfig);
            moduleCrit = query.getCriteria() != null ? query.getCriteria().and(moduleCrit) : moduleCrit;
            query.setCriteria(moduleCrit);
            DataObject dobj = DataAccessUtil.getInstance().get(query);
            if(dobj == null || dobj.isEmpty()){
                throw new SDPAPIException(4001, "id");
            }
            Iterator rowsItr = dobj.getRows("WFGroup");
            int count = 0;
            while (rowsItr.hasNext()){
                count++;
                rowsItr.next();
            }
            // Fewer rows than requested ids means some id is unknown or out of scope, reported
            // against "id".
            if(count != grpOrderMap.keySet().size()){
                throw new SDPAPIException(4001, "id");
            }

            // This query has no id filter, so it finds every group in scope that currently holds
            // one of the requested orders.
            SelectQuery groupQuery = getSelectQueryForGroupOrganize(null,ruleConfig);
            Criteria orderCrit = new Criteria(Column.getColumn("WFGroup", "ORDERID"),grpOrderMap.values().toArray(new Long[0]), QueryConstants.IN);
            orderCrit = orderCrit.and(moduleCrit);
            orderCrit = groupQuery.getCriteria() != null ? groupQuery.getCriteria().and(orderCrit) : orderCrit;
            groupQuery.setCriteria(orderCrit);

            DataObject orderObj = DataAccessUtil.getInstance().get(groupQuery);

            if(dobj == null || dobj.isEmpty()){
                throw new SDPAPIException(4001, "order");
            }

            Iterator itr= orderObj.getRows("WFGroup");
            count =0;
            while (itr.hasNext()){
                count++;
                itr.next();
            }

            if(count != grpOrderMap.keySet().size()){
                throw new SDPAPIException(4001,"order");
            }


            // Any holder of a requested order whose ID is not among the requested ids would keep a
            // clashing order, so the request is rejected.
            itr = orderObj.getRows("WFGroup", new Criteria(Column.getColumn("WFGroup","ID"),grpOrderMap.keySet().toArray(new Long[0]),QueryConstants.NOT_IN));
            if(orderObj == null || orderObj.isEmpty() || (itr!=null && itr.hasNext())){
                throw new SDPAPIException(4001, "order");
            }

        }
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        // Rule cleanup is attempted only when the object carries the group row and both the module
        // and type tables; the base delete runs in every case.
        if(entityDO != null && !entityDO.isEmpty() && entityDO.containsTable(entity.getIdentifierField().getTableName())){
            String tableName = entity.getIdentifierField().getTableName();
            String columnName = entity.getIdentifierField().getColumnName();
            Row row = entityDO.getRow(tableName);
            Long groupId = row.getLong(columnName);
            Field moduleField = EntityFields.getFieldByName(entity, "module");
            Field typeField = EntityFields.getFieldByName(entity, "type");
            if(entityDO.containsTable(moduleField.getTableName()) && entityDO.containsTable(typeField.getTableName())){
                Long moduleId = Long.parseLong((entityDO.getFirstValue(moduleField.getTableName(),moduleField.getColumnName())).toString());
                String type = ((entityDO.getFirstValue(typeField.getTableName(),typeField.getColumnName())).toString());
                String moduleName = WorkFlowRuleUtil.getModuleName(moduleId);
                // Rules are looked up only when a workflow utility instance exists for the module;
                // otherwise the group is deleted without touching rules.
                if( WorkFlowRuleUtil.getInstance(moduleName).isPresent()) {
                    ArrayList<Long> ruleList = ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(moduleName).get()).getRuleDetailsForGroup(groupId, WorkFlowConfig.WorkFlowType.getValueForString(type));
                    Optional<WorkFlowConfig> wfConf = WorkFlowConfig.getWorkflowConf(WorkFlowRuleUtil.getModuleName(moduleId), WorkFlowConfig.WorkFlowType.getValueForString(type));
                    if (ruleList != null && !ruleList.isEmpty() && wfConf.isPresent()) {
                        Entity rule_entity = wfConf.get().getRuleEntity();
                        EntityHandler handler = (EntityHandler) rule_entity.getHandlerInstance();
                        Long entityId = null;
                        // A separate delete request is built for the rule entity and marked as not
                        // from a client. It starts no new transaction and targets every rule id of
                        // the group at once.
                        InputData ipdata = new InputData(null, rule_entity, entityId, false);
                        APIRequest apiReq = APIRequest.getInstance(ipdata, null, true, EntityOperation.DELETE);
                        apiReq.requestPolicy.fromClient = false;
                        apiReq.beginNewTxn = false;
                        apiReq.inputData.setEntityIDs(ruleList.toArray(new Long[0]));
                        handler.handleAPICall(apiReq);
                        // If the rule deletion does not succeed, error 4004 is thrown before the
                        // base delete, so the group is not deleted.
                        if (!SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
                            throw new SDPAPIException(4004);
                        }
                    }
                }
            }
        }
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }

    /**
     * Builds an AND of equality checks on module, module_type and type, plus extended_module when
     * the rule config enables extended-entity filtering. Each value is the first value found in
     * the fetched object, except two overrides. A default on the module field replaces it with
     * that module name's id, and a default on the type field replaces it with that default.
     * Without the group table in the object, error 4001 on "id" is thrown.
     */
    protected Criteria getCriteriaForOrderValidation(HashMap<Long, Long> groupOrderMap, DataObject obj,RuleConfig ruleConfig) throws Exception{
        Criteria crit = null;

        if(obj !=null && obj.containsTable(this.entity.getIdentifierField().getTableName())) {

            ArrayList<String> fieldNames = new ArrayList<>();
            fieldNames.add("module");
            fieldNames.add("module_type");
            fieldNames.add("type");
            fieldNames.add("extended_module");

            for (String fieldstr : fieldNames) {
                // extended_module is included only when a rule config exists and filters by
                // extended entities.
                if("extended_module".equals(fieldstr) && (ruleConfig == null || !ruleConfig.filterByExtendedEntities())) {
                    continue;
                }
                Field f = EntityFields.getFieldByName(entity, fieldstr);
                Object value = obj.getFirstValue(f.getTableName(), f.getColumnName());

                if("module".equals(fieldstr) && f.getDefaultValue()!=null){
                    value = WorkFlowRuleUtil.getModuleId(String.valueOf(f.getDefaultValue()));
                }else if("type".equals(fieldstr) && f.getDefaultValue()!=null){
                    value = String.valueOf(f.getDefaultValue());
                }

                if (crit == null) {
                    crit = new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), value, QueryConstants.EQUAL);
                }else{
                    crit = crit.and(new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), value, QueryConstants.EQUAL));
                }
            }
            return crit;

        }
        throw new SDPAPIException(4001, "id");
    }


    /**
     * Each filter is ANDed onto the query's existing criteria, or becomes the criteria when there
     * are none.
     */
    @Override
    public void applyEntityScope(SelectQuery query) {
        super.applyEntityScope(query);
        try {
                Field moduleField = EntityFields.getFieldByName(entity, "module");

                WorkFlowBaseData workFlowBaseData = WorkFlowRuleUtil.getWorkFlowBaseData(APIContext.getAPIRequest(), entity, null);

                // The module filter needs module data in the current request's workflow data;
                // without it, groups of all modules stay visible.
                if(moduleField != null && moduleField.getTableName() != null && moduleField.getColumnName() != null && query != null && workFlowBaseData.getModule() != null){
                    Long moduleVal = workFlowBaseData.getModule().getLong("id");
                    Criteria crit = new Criteria(Column.getColumn(moduleField.getTableName(),moduleField.getColumnName()), moduleVal, QueryConstants.EQUAL);
                    if(query.getCriteria() != null){
                        query.setCriteria(query.getCriteria().and(crit));
                    }
                    else{
                        query.setCriteria(crit);
                    }
                }

                Field ruleTypeField = EntityFields.getFieldByName(entity, "type");
                if(ruleTypeField != null && ruleTypeField.getTableName() != null && ruleTypeField.getColumnName() != null && query != null && ruleTypeField.getDefaultValue() != null){
                    Criteria crit = new Criteria(Column.getColumn(ruleTypeField.getTableName(),ruleTypeField.getColumnName()), ruleTypeField.getDefaultValue(), QueryConstants.EQUAL, false);
                    if(query.getCriteria() != null){
                        query.setCriteria(query.getCriteria().and(crit));
                    }
                    else{
                        query.setCriteria(crit);
                    }
                }

        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception while applying module criteria.",e);
        }


    }


    /**
     * Returns the base handler's criteria unchanged.
     */
    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {

        Criteria baseCrit = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);

        return baseCrit;
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob,APIRequest apiRequest)throws Exception {

        // Workflow data is resolved first with the old bean; the return value is not used.
        WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest, entity, info.oldBean);

        // Request validation runs only for top-level requests that are not internal calls and
        // target this entity itself.
        if(!apiRequest.isSubRequest() && apiRequest.requestPolicy.requestSource != APIRequestPolicy.RequestSourceEnum.INTERNAL_CALL && this.entity.equals(apiRequest.entity)) {
            APIRequest.validateRequest(apiRequest);
        }

        // Requests that skip authorization, or run as the system user in the API, are allowed
        // without the role check.
        if(apiRequest.requestPolicy.skipAuthorization || ServiceDeskUtil.getInstance().isSystemUserInAPI()){
            return true;
        }

        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    public boolean isValidEntity(Long[] ids)throws Exception{
        // With no current API request in context, every id array is accepted without checking.
        if(APIContext.getAPIRequest() != null){
            return super.isValidEntity(ids);
        }
        return true;
    }


    @Override
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff){
        // System log entries are written through the workflow utility only when the entity has
        // system logging enabled. A failure there is logged, not propagated, so it never fails the
        // operation.
        if(entity.isSysLogEnabled())
        {
            try
            {
                WorkFlowRuleUtil.populateSystemLogForWFGroup(resultJSON, operation, fieldDiff, entity.getName());
            }
            catch (Exception e)
            {
                WF_LOGGER.logSevere("Error while populating system log for "+entity.getName() , e);
            }
        }
    }

    @Override
	protected void handleError(APIRequest apiRequest, Exception exception) {
        // The error is recorded in the workflow log under this class name before the base handler
        // processes it.
        WorkFlowRuleUtil.logWorkflowError(apiRequest, exception, WFGroupHandler.class.getSimpleName());
        super.handleError(apiRequest, exception);
    }



}
