/*
 * Serves the workflow-rule admin entity in the v3 API. It works out which module entity a rule
 * points at and rewrites the metadata response so the group, criteria and action fields carry
 * hrefs filtered to the rule's module and supported actions. It also computes the next order
 * number for a new rule and runs an "organize" operation that reassigns order values after
 * checking them. Per-request state lives in the WorkFlowMetaDetails and WFRuleTransientObject
 * objects fetched from the APIRequest through WorkFlowRuleUtil. getMetaInfoFor records the module
 * type there before the parent builds the metadata, and reConstructWorkFlowMetaInfo then edits
 * that JSON in place. Allowed values for the events and group references are narrowed to the
 * rule's module, supported events and module type.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaHolder;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every query, field lookup and name in this handler goes through the inherited entity, which is
 * set from the entity given to the constructor.
 */
public class WFRuleHandler extends AdminEntityHandler {

	public WFRuleHandler(Entity entity) {
		super(entity);
	}

	private static Logger logger = Logger.getLogger(WFRuleHandler.class.getName());

	/**
	 * Takes the module name from the rule module JSON's "name" key when present, otherwise looks
	 * it up from its "id" through WorkFlowRuleUtil.getModuleName, and returns the entity of that
	 * name. A failure inside the try, such as a module object with neither key, is printed and the
	 * handler's own entity is returned instead.
	 */
	public Entity getRefferedEntity(EntityBeanObject beanObj) {

		String moduleName = null;
        WFRuleBean ruleBean = (WFRuleBean) beanObj;
        try{

            moduleName = ruleBean.getRuleModule().has("name") ? ruleBean.getRuleModule().getString("name") : WorkFlowRuleUtil.getModuleName(Long.valueOf(ruleBean.getRuleModule().getLong("id")));
            return Entity.getByName(moduleName);

        }catch (Exception e){

            e.printStackTrace();
        }
        return entity;
	}

    /**
     * Returns true at once when the request policy skips authorization or the call runs as the
     * system user; every other case is decided by the parent check.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
	    if(apiRequest.requestPolicy.skipAuthorization || ServiceDeskUtil.getInstance().isSystemUserInAPI()){
	        return true;
        }
        return super.isAuthorized(info,definedRoles, eob, apiRequest);
    }

    /**
     * Only when a rule config is present are the parent's metadata edited for workflow use;
     * otherwise the parent result is returned as is. If an SDPAPIException carries a response
     * prepared on the request's transient rule object, that response becomes the request result
     * and null is returned; with no prepared response the exception is rethrown.
     */
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {

        JSONObject metaInfo = null;

        try{
            WorkFlowMetaDetails metaDetails =  WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
            // The Optional holding the rule config may itself be null, so both the reference and
            // its presence are checked.
            if(metaDetails.getRuleConfigObj()!= null && metaDetails.getRuleConfigObj().isPresent()){
                RuleConfig ruleConf = (RuleConfig) metaDetails.getRuleConfigObj().get();

                // module_type has to be stored before the metadata is built and edited, because
                // getInputDataForGroupMetaHREF reads it back from the meta details of the same
                // request to filter the group href.
                if(apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has("module_type")){

                    String moduleType = apiRequest.inputData.getInputJSON().getString("module_type");
                    metaDetails.setModuleType(moduleType);
                }
                metaInfo = super.getMetaInfoFor(apiRequest);
                reConstructWorkFlowMetaInfo(apiRequest, metaInfo,ruleConf);

            }else{
                metaInfo =  super.getMetaInfoFor(apiRequest);
            }
        }catch (SDPAPIException e){
            WFRuleTransientObject ruleTrans = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(apiRequest);
            // metaInfo is still null on this path, so a caller gets null metadata while the stored
            // response is set as the result.
            if(ruleTrans.getResponse() == null){
                throw e;
            }else{
                apiRequest.setResult(new APIResult(ruleTrans.getResponse()));
            }
        }

        return metaInfo;
    }

    /**
     * Edits run in a fixed order: events if the entity has a relationship field to wfevent, group
     * if a "group" field exists, then each CRITERIA-typed field, then actions. The actions field
     * is not checked for null, so the entity must define one.
     */
    protected void reConstructWorkFlowMetaInfo(APIRequest apiRequest, JSONObject metaInfoObj, RuleConfig ruleConf) throws Exception{

	    Field eventField = EntityFields.getRelationshipField(entity, Entity.getByName("wfevent"));
        if(eventField != null){
            modifyEventsMeta(apiRequest, metaInfoObj, eventField,ruleConf);
        }

        Field groupField = entity.getFieldByName("group");
        if(groupField != null){
            modifyGroupsMeta(apiRequest,metaInfoObj,groupField,ruleConf);
        }

        List<Field> criteriafields = EntityFields.getFieldsByType(entity, FieldType.CRITERIA);
        for(Field field : criteriafields){
            modifyCriteriaMeta(apiRequest, metaInfoObj, field,ruleConf);
        }

        Field actionField = entity.getFieldByName("actions");
        modifyActionsMeta(apiRequest, metaInfoObj, actionField,ruleConf);

    }

    /**
     * Leaves the events metadata unchanged here; subclasses can override it to adjust the events
     * field.
     */
    protected void modifyEventsMeta(APIRequest apiRequest, JSONObject metaInfoObj, Field eventField, RuleConfig ruleConf){

	}

	/**
	 * Appends "?input_data=" and the JSON text to the group field's href when
	 * getInputDataForGroupMetaHREF returns data. With module type T, the href becomes the original
	 * href followed by a list_info search criterion of module_type eq T, so the group picker only
	 * lists groups of that module type. With no module type recorded the href is left unchanged.
	 */
	protected void modifyGroupsMeta(APIRequest apiRequest, JSONObject metaInfoObj, Field groupField, RuleConfig ruleConf) throws Exception{

		JSONObject groupMeta = metaInfoObj.getJSONObject("fields").getJSONObject(groupField.getName());

		if(groupMeta != null && groupMeta.has("href")){

			String href = groupMeta.getString("href");
			JSONObject input_data = getInputDataForGroupMetaHREF(apiRequest,groupMeta,groupField,ruleConf);
			if(input_data != null){
                href = href + "?input_data=" + input_data.toString();
                groupMeta.put("href",href);
            }
        }
    }

    /**
     * Builds one search criterion, module_type eq the module type stored on the meta details,
     * wrapped as {"list_info":{"search_criteria":[...]}}. Returns null when no module type was
     * recorded, which tells modifyGroupsMeta to keep the plain href.
     */
    protected JSONObject getInputDataForGroupMetaHREF(APIRequest apiRequest, JSONObject groupMeta, Field groupField, RuleConfig ruleConf) throws Exception{

	    WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
	    JSONObject input_data = null;
        if(metaDetails.getModuleType() != null){

            input_data = new JSONObject();
            JSONArray critArr = new JSONArray();
            JSONObject search_criteria = new JSONObject();
            search_criteria.put("field","module_type");
            search_criteria.put("condition","eq");
            search_criteria.put("value",metaDetails.getModuleType());
            search_criteria.put("logical_operator","and");
            critArr.put(search_criteria);
            input_data.put("list_info",new JSONObject().put("search_criteria",critArr));

        }

        return input_data;
    }

	/**
	 * getJSONObject runs first and throws if the criteria field is missing from the metadata, even
	 * when apiRequest is null.
	 */
	protected void modifyCriteriaMeta(APIRequest apiRequest, JSONObject metaInfoObj, Field criteriaField, RuleConfig ruleConf) throws Exception{

		JSONObject criteriaMeta = metaInfoObj.getJSONObject("fields").getJSONObject(criteriaField.getName());

		// Builds {"for": "<entity>.criteria"}, registers criteria meta details against the entity
		// named by the meta details' module, and replaces the criteria field's href with the URL
		// those details produce. With a null request the criteria metadata keeps its existing
		// href.
		if(apiRequest != null) {

		    WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
		    JSONObject inputData = getInputDataForEntityMeta(apiRequest,criteriaField,"criteria",null);
		    metaDetails.setCriteriaMetaDetails(Entity.getByName(metaDetails.getModule().getString("name")),inputData);
            String url = metaDetails.getCriteriaMetaDetails().getMetaInfoURL();
            criteriaMeta.put("href",url);
       }
    }


    /**
     * Returns the input used to fetch metadata for one kind of field. For "criteria" or
     * "field_update" it is {"for": entity name + "." + forMeta}; for entity X and "criteria" that
     * is "X.criteria". For "custom_function" it is a list_info of AND-joined search criteria. Any
     * other forMeta, or null, returns null, which makes modifyActionsMeta remove that action's
     * href. The action type argument does not change the result.
     */
    public JSONObject getInputDataForEntityMeta(APIRequest apiRequest, Field field, String forMeta, WorkFlowConfig.ActionType type) throws Exception {

	    JSONObject metaInfoInput = null;
	    WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
        if(forMeta != null){
            switch (forMeta){

                case "criteria":
                case "field_update":
                    metaInfoInput = new JSONObject();
                    metaInfoInput.put("for",entity.getName()+"."+forMeta);
                    break;

                case "custom_function":

                    metaInfoInput = new JSONObject();
                    JSONArray critArr = new JSONArray();
                    // With no meta details the module filter is left out and only the
                    // function_type and is_active criteria are sent.
                    if(metaDetails != null) {
                        JSONObject search_criteria = new JSONObject();
                        search_criteria.put("field", "module");
                        search_criteria.put("condition", "eq");
                        search_criteria.put("value", metaDetails.getModuleName());
                        search_criteria.put("logical_operator", "and");
                        critArr.put(search_criteria);
                    }

                    JSONObject search_criteria = new JSONObject();
                    search_criteria.put("field", "function_type");
                    search_criteria.put("condition", "eq");
                    search_criteria.put("value", "customaction");
                    search_criteria.put("logical_operator", "and");
                    critArr.put(search_criteria);

                    search_criteria = new JSONObject();
                    search_criteria.put("field", "is_active");
                    search_criteria.put("condition", "eq");
                    search_criteria.put("value", true);
                    search_criteria.put("logical_operator", "and");
                    critArr.put(search_criteria);

                    metaInfoInput.put("list_info", new JSONObject().put("search_criteria", critArr));
                    break;

            }
        }

        return metaInfoInput;
    }

	/**
	 * Removes the href of the actions container itself, then walks its child fields. Each child
	 * whose key is an action field is mapped to its action types. For every type the rule config
	 * supports, the child gets the URL of freshly registered action meta details, or loses its
	 * href when getInputDataForEntityMeta returns null. Types the config does not support leave
	 * the child's href as the parent built it. When one key maps to several supported types, each
	 * later type overwrites the href set by the earlier one.
	 */
	protected void modifyActionsMeta(APIRequest apiRequest, JSONObject metaInfoObj, Field actionField, RuleConfig ruleConf) throws Exception{

		JSONObject actionsMeta = metaInfoObj.getJSONObject("fields").getJSONObject(actionField.getName());

		if(actionsMeta.has("href")){
			actionsMeta.remove("href");
		}

		if(actionsMeta.has("fields")){

			JSONObject fields = actionsMeta.getJSONObject("fields");
            WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);

            for(Iterator itr = fields.keys(); itr.hasNext();){

			    String key = (String) itr.next();
                if(WorkFlowRuleUtil.isActionField(key)){
                    JSONObject fieldObj = fields.getJSONObject(key);
                    ArrayList<WorkFlowConfig.ActionType> list = WorkFlowConfig.ActionType.getValuesForAPIName(key);
                    for(int i = 0 ; i < list.size() ; i++){
                        if(ruleConf.getSupportedActions().contains(list.get(i))){
                            JSONObject inputData = getInputDataForEntityMeta(apiRequest,actionField,key,list.get(i));
                            if(inputData!= null){

                                if(WorkFlowConfig.ActionType.CUSTOM_FUNCTION == list.get(i)){

                                    // Custom function metadata is registered against the entity
                                    // referenced by the custom_function child of the actions
                                    // reference entity, passed by its path; every other action
                                    // type uses the module entity.
                                    Entity custom_func_entity = actionField.getRefEntity().getFieldByName("custom_function").getRefEntity();
                                    metaDetails.addActionMetaDetails(list.get(i), custom_func_entity.getPath(), inputData);

                                }else {
                                    metaDetails.addActionMetaDetails(list.get(i), Entity.getByName(metaDetails.getModuleName()), inputData);
                                }
                                // The URL is read back from the holder just registered for this
                                // action type, so it matches the input data built above.
                                String url = ((WorkFlowMetaHolder) metaDetails.getActionMetaDetails().get(list.get(i))).getMetaInfoURL();
                                fieldObj.put("href",url);

                            }else{

                                fieldObj.remove("href");
                            }
                        }

                    }
                }
            }

        }
    }

	/**
	 * Returns the order number after the highest order among rules with the same module and rule
	 * type, also matching module_type and group when the bean gives them. If a group has existing
	 * orders 1, 2 and 5, a new rule in it gets 6; with no matching rule it gets 1. A null bean
	 * returns null.
	 */
	public Long getNextRuleOrderID(WFRuleBean inputBean) throws Exception {
		Long orderId = null;
		if(inputBean != null){

            Long moduleId = inputBean.getRuleModule().getLong("id");
            Long groupId = null;
            // A group set to JSON null counts as no group, so the group filter is left out and the
            // maximum is taken over all rules of that module and rule type.
            if(inputBean.getRuleGroup() != null && !JSONObject.NULL.equals(inputBean.getRuleGroup())){

                groupId = inputBean.getRuleGroup().getLong("id");
            }

            Field orderField = EntityFields.getFieldByName(entity,"order");
            Field moduleTypeField = EntityFields.getFieldByName(entity,"module_type");
            Field moduleField = EntityFields.getFieldByName(entity,"module");
            Field ruleTypeField = EntityFields.getFieldByName(entity,"rule_type");
            Field groupField = EntityFields.getFieldByName(entity,"group");

            SelectQueryImpl sqi = new SelectQueryImpl(new Table(entity.getIdentifierField().getTableName()));
            sqi.addSelectColumn(Column.getColumn(orderField.getTableName(), orderField.getColumnName()).maximum());
            Criteria ruleCriteria = new Criteria(Column.getColumn(moduleField.getTableName(), moduleField.getColumnName()), moduleId, QueryConstants.EQUAL, false);
            ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn(ruleTypeField.getTableName(), ruleTypeField.getColumnName()), inputBean.getRuleType(), QueryConstants.EQUAL, false));

            if(inputBean.getModuleType() != null){

                ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn(moduleTypeField.getTableName(), moduleTypeField.getColumnName()), inputBean.getModuleType(), QueryConstants.EQUAL, false));
            }
            if(groupId != null){

                ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn(groupField.getTableName(),groupField.getColumnName()),groupId,QueryConstants.EQUAL, false));
            }

            sqi.setCriteria(ruleCriteria);
            CVTableModelImpl sqlImpl = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqi);

            // MAX over no matching rows gives a single null value, which is why a null cell starts
            // the order at 1.
            if (sqlImpl.getValueAt(0, 0) != null) {
                orderId = Long.parseLong(sqlImpl.getValueAt(0, 0).toString()) +1;
            }else{

                orderId = new Long(1);
            }

        }

		return orderId;
	}

	/**
	 * Before the parent deletes the rule, every WFAction row whose ACTIONID is among the rule's
	 * action ids is removed in one IN delete. An empty id list skips that delete, and a null bean
	 * leads straight to the parent delete.
	 */
	@Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {

	    if(entityJSON != null){

	        WFRuleBean rule = (WFRuleBean) entityJSON;
	        if(!rule.getActionIds().isEmpty()) {

	            Criteria actionCrit = new Criteria(Column.getColumn("WFAction","ACTIONID"),rule.getActionIds().toArray(),QueryConstants.IN);
                ResourcesUtil.getInstance().delete(actionCrit);
            }
        }
        super.handleDelete(entityDO, apiRequest, entityJSON);


    }

    /**
     * The convenience operation "organize" goes to organizeRulesInGroup; any other name, or none,
     * is handled by the parent.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {

	    String convenienceOperationName = apiRequest.convenienceOperationName;
	    if(convenienceOperationName != null){

	        switch (convenienceOperationName){

                case "organize":
                    return organizeRulesInGroup(apiRequest);

            }

        }

        return super.handleOperation(apiRequest);
	}

	/**
	 * Reads the array stored under the entity's plural name and turns it into a rule id to order
	 * map. It loads those rules, validates the new orders, writes each rule's order column, saves
	 * everything and adds a system log entry. An empty map still returns a success response
	 * without touching the database. Null is returned when the input JSON is missing or lacks the
	 * plural key.
	 */
	protected APIResult organizeRulesInGroup(APIRequest apiRequest) throws Exception{

        if(apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has(entity.getPluralName())){

            JSONArray ruleArr = apiRequest.inputData.getInputJSON().getJSONArray(entity.getPluralName());
            HashMap<Long,Long> ruleOrderMap = getRuleOrderAsMap(ruleArr);
            if(ruleOrderMap != null && !ruleOrderMap.isEmpty()) {

                SelectQuery query = getSelectQueryForRuleOrganize(ruleOrderMap);
                DataObject obj = DataAccessUtil.getInstance().get (query);
                // Validation runs before any row is changed, so a rejected request leaves every
                // order untouched.
                validateOrderForRules(ruleOrderMap,obj);
                Field ruleIdField = entity.getIdentifierField();
                Field orderField = EntityFields.getFieldByName (entity,"order");
                for (Long ruleId : ruleOrderMap.keySet ()) {

                    // Finds the loaded row for this rule id; validateOrderForRules has already
                    // checked that the number of loaded rules matches the number of ids.
                    Row row = obj.getRow (ruleIdField.getTableName (), new Criteria (Column.getColumn (ruleIdField.getTableName(),ruleIdField.getColumnName()), ruleId, QueryConstants.EQUAL));
                    row.set (orderField.getColumnName (), ruleOrderMap.get (ruleId));
                    obj.updateRow (row);
                }
                // All order changes are written back in a single update of the data object.
                DataAccessUtil.getInstance ().update (obj);
                ErrorLogUtil.getInstance ().populateSystemLog (entity.getSysLogModule (), entity.getName (), "Rules Organized Successfully : " + ruleOrderMap.keySet (), null, 2, 2);
            }
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
            er.addMessages(new EntityMessages());
            return new APIResult(er);
        }
        return null;
    }

    /**
     * Runs two checks. First the requested rules are reloaded with the module, module_type,
     * rule_type and group values of the first loaded rule; if the WFRule row count differs from
     * the number of ids, some id is missing or belongs elsewhere, and "id" is rejected. Second,
     * the new orders must be exactly the orders these same rules hold now. For rules 10 (order 1)
     * and 11 (order 2), {10→2, 11→1} passes, but {10→1, 11→1} finds one row for IN (1,1) and fails
     * with "order".
     */
    protected void validateOrderForRules(HashMap<Long,Long> ruleOrderMap, DataObject obj) throws Exception {

	    SelectQuery query = getSelectQueryForRuleOrganize(ruleOrderMap);
	    Criteria moduleCrit = getCriteriaForOrderValidation( ruleOrderMap, obj);
	    // The shared-scope criteria are ANDed onto any criteria the id query already has, rather
	    // than replacing them.
	    moduleCrit = query.getCriteria() != null ? query.getCriteria().and(moduleCrit) : moduleCrit;
	    query.setCriteria(moduleCrit);

	    DataObject dobj = DataAccessUtil.getInstance().get(query);
     	if(dobj == null || dobj.isEmpty()){

     	    throw  new SDPAPIException(4001, "id");
        }

        Iterator rowsItr = dobj.getRows("WFRule");
        int count = 0;
        while(rowsItr.hasNext()){
            count++;
            rowsItr.next();
        }
        if( count != ruleOrderMap.keySet().size()){

            throw  new SDPAPIException(4001, "id");
        }

		// The second query is built without ids, so ORDERID IN the requested values can match
		// rules outside the map within the same scope.
		SelectQuery ruleQuery = getSelectQueryForRuleOrganize(null);
        Criteria orderCrit = new Criteria(Column.getColumn("WFRule", "ORDERID"), ruleOrderMap.values().toArray(new Long[0]), QueryConstants.IN);
        orderCrit = orderCrit.and(moduleCrit);
        orderCrit = ruleQuery.getCriteria() != null ? ruleQuery.getCriteria().and(orderCrit) : orderCrit;
        ruleQuery.setCriteria(orderCrit);

		DataObject orderObj = DataAccessUtil.getInstance().get(ruleQuery);
        if(dobj != null && !dobj.isEmpty()){

            Iterator itr = orderObj.getRows("WFRule");
            count=0;
            while(itr.hasNext()){
                count++;
                itr.next();
            }
            if(count == ruleOrderMap.keySet().size()){
                // Among the rules holding the requested orders, any row whose rule id is not in
                // the map means an order would collide with a rule left out of the request, so
                // "order" is rejected.
                itr = orderObj.getRows("WFRule",new Criteria(Column.getColumn("WFRule","RULEID"),ruleOrderMap.keySet().toArray(new Long[0]),QueryConstants.NOT_IN));
                if(orderObj == null || orderObj.isEmpty() || itr != null &&  itr.hasNext()){
                    throw new SDPAPIException(4001, "order");
                }
            }else{

                throw new SDPAPIException(4001, "order");
            }
        }else{

            throw new SDPAPIException(4001, "order");
        }
    }

    /**
     * Turns the request array into a map from rule id to requested order through
     * WorkFlowRuleUtil.getIdAndOrderMap.
     */
    protected HashMap<Long, Long> getRuleOrderAsMap (JSONArray ruleArr) throws Exception {
        return WorkFlowRuleUtil.getIdAndOrderMap(ruleArr);
    }

    /**
     * Passes the map's rule ids as a Long array, or null when the map is null or empty.
     */
    protected SelectQuery getSelectQueryForRuleOrganize (HashMap<Long, Long> ruleOrderMap) throws Exception {

        return WorkFlowRuleUtil.getSelectQueryForEntity(entity, ruleOrderMap != null && !ruleOrderMap.isEmpty() ? ruleOrderMap.keySet().toArray(new Long[0]) : null);
    }

	/**
	 * ANDs equality criteria on module, module_type, rule_type and group, taking each value from
	 * the first row of the loaded rules, so every rule being organized must share the first rule's
	 * scope. A configured default value on module, converted to its id, or on rule_type replaces
	 * the loaded value. Throws 4001 "id" when no rule row was loaded.
	 */
	protected Criteria getCriteriaForOrderValidation(HashMap<Long,Long> ruleOrderMap, DataObject obj) throws Exception {

        Criteria crit = null;
        if(obj != null && obj.containsTable(entity.getIdentifierField().getTableName())){

            ArrayList<String> fieldNames = new ArrayList<String>();
            fieldNames.add("module");
            fieldNames.add("module_type");
            fieldNames.add("rule_type");
            fieldNames.add("group");
            for(String fieldstr : fieldNames){

                Field f = EntityFields.getFieldByName(entity,fieldstr);
                Object value = obj.getFirstValue(f.getTableName(),f.getColumnName());
                if("module".equals(fieldstr) && f.getDefaultValue() != null){
                    value = WorkFlowRuleUtil.getModuleId(String.valueOf(f.getDefaultValue()));
                }else if("rule_type".equals(fieldstr) && f.getDefaultValue() != null){
                    value = String.valueOf(f.getDefaultValue());

                }
                if(crit == null){
                    crit = new Criteria(Column.getColumn(f.getTableName(),f.getColumnName()),value,QueryConstants.EQUAL);
                }else{
                    crit = crit.and(new Criteria(Column.getColumn(f.getTableName(),f.getColumnName()),value,QueryConstants.EQUAL));
                }
            }
            return crit;
        }else{
            throw new SDPAPIException(4001, "id");
        }
	}

    /**
     * After the parent's scoping, a module field with a default value adds module column = that
     * module's id, so queries through this handler only see rules of that module.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
	    super.applyScopingRulesForSelectQuery(query,apiRequest);
        Field moduleField = EntityFields.getFieldByName(entity,"module");

        if(moduleField != null && moduleField.getTableName() != null && moduleField.getColumnName() != null && query != null && moduleField.getDefaultValue() != null){

            Long moduleVal = WorkFlowRuleUtil.getModuleId(moduleField.getDefaultValue());

            Criteria crit = new Criteria(Column.getColumn(moduleField.getTableName(),moduleField.getColumnName()),moduleVal,QueryConstants.EQUAL);
            if(query.getCriteria() != null){

                query.setCriteria(query.getCriteria().and(crit));
            }else{
                query.setCriteria(crit);
            }
        }
    }

    /**
     * Lifecycle rule entities keep the base criteria unchanged. Otherwise the module id is
     * resolved from the module field's default, and a missing id fails with 4007 before any
     * reference field is looked at, including fields the parent handles. Events are limited to the
     * module as module or parent_module, and to the events the rule config supports. Groups are
     * limited to the module and, when known, to the rule's module type.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {

	    Criteria returnCrit = baseCrit;
	    String refname = referringField.getName ();
	    Field moduleFieldInCurrentEntity = EntityFields.getFieldByName(entity,"module");
	    Field moduleTypeFieldInCurrentEntity = EntityFields.getFieldByName(entity,"module_type");
	    Field ruleTypeFieldInCurrentEntity = EntityFields.getFieldByName(entity,"rule_type");

	    if (WorkFlowRuleUtil.isLifeCycleRuleEntity(entity)) {
	            return baseCrit;
        }
        String moduleName = moduleFieldInCurrentEntity.getDefaultValue();
	    Long moduleId = WorkFlowRuleUtil.getModuleId(moduleName);
	    String rule_type = ruleTypeFieldInCurrentEntity.getDefaultValue();

	    if(moduleId == null){

	        throw new SDPAPIException(4007);
        }

	    if("events".equals (refname) && referEnt != null){

	        Field moduleFieldInEvent = EntityFields.getFieldByName(referEnt,"module");
	        Field parentModuleFieldInEvent = EntityFields.getFieldByName(referEnt,"parent_module");
	        Field nameFieldInEvent = EntityFields.getFieldByName(referEnt,"name");


            Criteria moduleCrit = new Criteria(Column.getColumn(moduleFieldInEvent.getTableName(),moduleFieldInEvent.getColumnName()),moduleId,QueryConstants.EQUAL);
            moduleCrit = moduleCrit.or(new Criteria(Column.getColumn(parentModuleFieldInEvent.getTableName(),parentModuleFieldInEvent.getColumnName()),moduleId,QueryConstants.EQUAL));

            returnCrit = returnCrit != null ? returnCrit.and(moduleCrit) : moduleCrit;

            //add extra filter on event
            if(WorkFlowConfig.getWorkflowConf(moduleName, WorkFlowConfig.WorkFlowType.getValueForString(rule_type)).isPresent()){
                RuleConfig ruleConf = (RuleConfig) WorkFlowConfig.getWorkflowConf(moduleName, WorkFlowConfig.WorkFlowType.getValueForString(rule_type)).get();

                List<WorkFlowEvent> workFlowEventList = ruleConf.getSupportedWorkflowEvents();
                // Each supported event is turned into its string form so the event name column can
                // be matched with one IN criterion.
                List<String> eventNameList = workFlowEventList.stream().map( wfevent -> wfevent.getWorkFlowEventAsString()).collect(Collectors.toList());

                Criteria eventCriteria = new Criteria(Column.getColumn(nameFieldInEvent.getTableName(),nameFieldInEvent.getColumnName()), eventNameList.toArray(new String[0]), QueryConstants.IN );
                // returnCrit is non-null here because the module criterion was just combined into
                // it.
                returnCrit = returnCrit.and(eventCriteria);
            }
	    }else if("group".equals (refname) && referEnt != null) {

            Field moduleFieldInGroup = EntityFields.getFieldByName(referEnt,"module");
            Field moduleTypeFieldInGroup = EntityFields.getFieldByName(referEnt, "module_type");
            Criteria moduleCrit = new Criteria(Column.getColumn(moduleFieldInGroup.getTableName(),moduleFieldInGroup.getColumnName()),moduleId,QueryConstants.EQUAL);
            returnCrit = returnCrit != null ? returnCrit.and(moduleCrit) : moduleCrit;
            if(id != null){ //Edit Operation

                // For an edit, the stored module_type of the rule is read from the database,
                // joining the module_type table to the identifier table when the two differ.
                SelectQuery moduleTypeQuery = new SelectQueryImpl(Table.getTable(moduleTypeFieldInCurrentEntity.getTableName()));
                moduleTypeQuery.addSelectColumn(Column.getColumn(moduleTypeFieldInCurrentEntity.getTableName(), "*"));
                if(!moduleTypeFieldInCurrentEntity.getTableName().equals(entity.getIdentifierField().getTableName())){

                    ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(moduleTypeFieldInCurrentEntity.getTableName(), entity.getIdentifierField().getTableName());
                    QueryConstructor.addJoin(moduleTypeQuery, moduleTypeFieldInCurrentEntity.getTableName(), fkDefn, true);
                }
                moduleTypeQuery.setCriteria(new Criteria(Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()), id, QueryConstants.EQUAL));

                DataObject moduleTypeDO = DataAccessUtil.getInstance().get(moduleTypeQuery);
                if (moduleTypeDO != null && moduleTypeDO.containsTable(moduleTypeFieldInCurrentEntity.getTableName())) {
                    Object val = moduleTypeDO.getFirstValue(moduleTypeFieldInCurrentEntity.getTableName(), moduleTypeFieldInCurrentEntity.getColumnName());
                    // A rule with no stored module type leaves groups of every module type
                    // allowed.
                    if (val != null) {

                        Criteria moduleTypeCrit = new Criteria(Column.getColumn(moduleTypeFieldInGroup.getTableName(), moduleTypeFieldInGroup.getColumnName()), val, QueryConstants.EQUAL);
                        returnCrit = returnCrit.and(moduleTypeCrit);
                    }
                }
            }else if(apiRequest.operation == EntityOperation.ADD && apiRequest.entity.equals(entity)){ //Add Operation

                // For an add on this entity, the module type comes from the bean being created;
                // null or empty leaves groups unfiltered by module type. Other operations get only
                // the module filter.
                WFRuleBean inputData = (WFRuleBean) apiRequest.inputData.getCurrentBeanObject();
                if(inputData != null && inputData.getModuleType() != null && !"".equals(inputData.getModuleType())){

                    Criteria moduleTypeCrit = new Criteria(Column.getColumn(moduleTypeFieldInGroup.getTableName(), moduleTypeFieldInGroup.getColumnName()), inputData.getModuleType(), QueryConstants.EQUAL);
                    returnCrit = returnCrit.and(moduleTypeCrit);
                }
            }
        }else{

	        returnCrit = super.modifyCriteriaForReferEntityAllowedValues (baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        }
	            return returnCrit;
    }

	/**
	 * "module" is never shown in the metadata. "actions" is eligible even though it may be
	 * standalone CRUD, while other fields must not be. Internal fields and the field reached from
	 * the parent navigation are always left out.
	 */
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {

        if("module".equals(field.getName ())){

            return false;
        }
	            return ("actions".equals(field.getName()) || !field.isStandaloneCRUD())
                    && !field.isInternal() && (parentInfo == null || !parentInfo.getRefField().equals(field));
	}

	/**
	 * Only children of "actions" get special handling; other children are left to the parent. A
	 * non-action child is decided here directly and is excluded only if its name is in
	 * fieldsNotRequired. An action child is included when the rule config supports any of its
	 * action types. An unsupported action child, a config without supported actions, or any
	 * exception falls through to the parent decision.
	 */
	@Override
    protected boolean includeChildFields (Field f, Field childfield, InputData inputData) {

        try {
            ArrayList<String> fieldsNotRequired = new ArrayList<String>();
            fieldsNotRequired.add("name");
            fieldsNotRequired.add("description");
            fieldsNotRequired.add("is_active");
            fieldsNotRequired.add("module");
            fieldsNotRequired.add("is_system_operation"); //No I18N


            //For workflow
            if ("actions".equals (f.getName ())) {

                if(!WorkFlowRuleUtil.isActionField(childfield.getName ())){
                    return !fieldsNotRequired.contains(childfield.getName());
                }

                WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
                // get() throws when no rule config is present; the catch below prints the error
                // and the parent check decides instead.
                RuleConfig ruleConf = (RuleConfig) metaDetails.getRuleConfigObj().get();

                if (ruleConf.getSupportedActions () != null) {

                    ArrayList<WorkFlowConfig.ActionType> actionTypeList = WorkFlowConfig.ActionType.getValuesForAPIName (childfield.getName ());
                    for (int i = 0; i < actionTypeList.size (); i++) {

                        WorkFlowConfig.ActionType actionType = actionTypeList.get (i);
                        if (ruleConf.getSupportedActions ().contains (actionType)) {
                            return true;
                        }
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();

        }
        return super.includeChildFields (f,childfield,inputData);
    }

    /**
     * Always reports that error messages for sub-requests are wanted.
     */
    public boolean isSubReqErrorMsgNeeded() {
	        return true;
    }

    /**
     * When the parent's history query includes the rule's identifier table, each partial field's
     * table that is not yet in the query is joined through a foreign key from the identifier
     * table. This lets history rows carry the partial fields' columns. Fields without a table name
     * are skipped.
     */
    @Override
    protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception {

        SelectQuery query = super.buildHistorySelectQuery(tableList, navigationInfo);

        Field idField = EntityFields.getIdentifierField(entity);
        if(query != null && query.getTableList().contains(Table.getTable(idField.getTableName()))){

            List<Field> partialFields = EntityFields.getPartialFields(entity);
            for(Field pField : partialFields){

                if(pField.getTableName() != null) {
                    if (!query.getTableList().contains(Table.getTable(pField.getTableName()))) {
                        ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(idField.getTableName(), pField.getTableName());
                        QueryConstructor.addJoin(query, pField.getTableName(), fkDefn, true);
                    }
                }
            }
        }
        return query;
    }

    /**
     * Before a single rule is fetched, criteria transformation is switched on for the request
     * unless an earlier step already set a value, which is then kept.
     */
    @Override
    public EntityBeanObject get(Long id, DataObject dobj) throws Exception {

        APIRequest request = APIContext.getAPIRequest();
        WFRuleTransientObject ruleTrans = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(request);
        if(!ruleTrans.isAllowCriteriaTransformation().isPresent()){
            ruleTrans.setAllowCriteriaTransformation(Optional.of(Boolean.TRUE));
        }

        return super.get(id,dobj);
    }

    /**
     * Does the same as get for list results: allow-criteria-transformation becomes TRUE only if
     * nothing has set it yet, then the parent builds the array.
     */
    @Override
    protected JSONArray converToJSONArray (APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {

        WFRuleTransientObject ruleTrans = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(apiRequest);
        if(!ruleTrans.isAllowCriteriaTransformation().isPresent()){
            ruleTrans.setAllowCriteriaTransformation(Optional.of(Boolean.TRUE));
        }
        return super.converToJSONArray(apiRequest,query, listInfo);
    }
}
