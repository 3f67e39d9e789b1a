/*
 * Manages workflow rule groups as an admin entity. A new group gets the next order number within
 * its module and rule type. An "organize" operation rewrites the order of several groups at once.
 * Deleting a group first deletes the rules linked to it. Ordering and validation are scoped by
 * module, module type and rule type, and a default value on the module field (and, for validation,
 * the type field) replaces the stored value. Reordering validates the submitted ids and order
 * numbers before any row changes, then saves every change in one update call.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Optional;

import org.json.JSONArray;

public class WFGroupHandler extends AdminEntityHandler{
	
	public WFGroupHandler(Entity e) {
		super(e);
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		EntityBeanObject inputBean = apiRequest.inputData.getCurrentBeanObject();
		DataObject ruleDO = super.convertToDO(apiRequest);
		// An order is assigned only when the converted data holds a WFGroup row. The ORDERID
		// written here overrides any value set during conversion, so each new group is placed
		// after the last group in its scope.
		if(ruleDO != null && ruleDO.containsTable("WFGroup")){
			Long orderId = getNextGroupOrderID(inputBean, ruleDO);
			Row groupRow = ruleDO.getRow("WFGroup");			
			groupRow.set("ORDERID", orderId);
			ruleDO.updateRow(groupRow);
		}
		return ruleDO;
	}
	
	protected Long getNextGroupOrderID(EntityBeanObject inputBean, DataObject ruleDO) throws Exception {
		// module is read as an object with an id through getJSONObject and getLong, while
		// module_type is read through optString, so only module_type is treated as optional.
		String rule_type = inputBean.getString("type");
		Long module = inputBean.getJSONObject("module").getLong("id");
		String module_type = inputBean.optString("module_type");
		Long orderId = null;
		Field orderField = EntityFields.getFieldByName(entity, "order");
		Field moduleTypeField = EntityFields.getFieldByName(entity, "module_type");
		Field moduleField = EntityFields.getFieldByName(entity, "module");
		Field ruleTypeField = EntityFields.getFieldByName(entity, "type");

		// Selects the maximum order value from the entity's identifier table. The aggregate yields
		// one row whose cell is null when no group matches.
		SelectQueryImpl sqi = new SelectQueryImpl(new Table(entity.getIdentifierField().getTableName()));
		sqi.addSelectColumn(Column.getColumn(orderField.getTableName(), orderField.getColumnName()).maximum());

		Criteria ruleCriteria = new Criteria(Column.getColumn(moduleField.getTableName(), moduleField.getColumnName()), module, QueryConstants.EQUAL, false);
		ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn(ruleTypeField.getTableName(), ruleTypeField.getColumnName()), rule_type, QueryConstants.EQUAL, false));
		// module_type narrows the scope only when it holds a real value. The literal text "null"
		// and the empty string count as absent, so groups are then numbered across every module
		// type of that module and rule type.
		if(module_type != null && !"null".equals(module_type)  && !"".equals(module_type)){
			ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn(moduleTypeField.getTableName(), moduleTypeField.getColumnName()), module_type, QueryConstants.EQUAL, false));
		}
		sqi.setCriteria(ruleCriteria);
		CVTableModelImpl sqlImpl=(CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqi);
		// Example: if the highest existing order for this module and type is 4, the new group gets
		// 5. With no matching group the maximum is null and numbering starts at 1. The value is
		// parsed from its string form, so the column's numeric type does not matter.
		if(sqlImpl.getValueAt(0, 0) != null){
			orderId = Long.parseLong(sqlImpl.getValueAt(0, 0).toString())+1;				
		}else{
			orderId=new Long(1);
		}	
		return orderId;
	}
	
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String convenienceOperationName = apiRequest.convenienceOperationName;
		// Only the "organize" convenience operation is handled here. Any other name, or none,
		// falls through to the parent handler.
		if (convenienceOperationName != null) {
			switch (convenienceOperationName) {
			case "organize":
				return organizeGroups(apiRequest);
			}
		}
		return super.handleOperation(apiRequest);
	}
	
	protected SelectQuery getSelectQueryForGroupOrganize(HashMap<Long, Long> grpOrderMap) throws Exception {
		// A null or empty map passes null ids, which validateOrderForGroups uses to query groups
		// in the scope without restricting them by id.
		return WorkFlowRuleUtil.getSelectQueryForEntity(entity, grpOrderMap != null && !grpOrderMap.isEmpty() ? grpOrderMap.keySet().toArray(new Long[0]) : null);
	}
	protected APIResult organizeGroups(APIRequest apiRequest) throws Exception {
		// The body must carry an array under the entity's plural name. Without it the method
		// returns null rather than a result.
		if (apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has(entity.getPluralName())) {
			JSONArray groupArr = apiRequest.inputData.getInputJSON().getJSONArray(entity.getPluralName());
			HashMap<Long,Long> grpOrderMap = getGroupOrderAsMap(groupArr);
			// An empty id-to-order map skips every query and update but still returns the success
			// response below.
			if (grpOrderMap != null && !grpOrderMap.isEmpty()) {
				SelectQuery query = getSelectQueryForGroupOrganize(grpOrderMap);
				DataObject obj = DataAccessUtil.getInstance().get(query);
				// Validation runs before any row is changed, so a rejected request leaves every
				// order untouched.
				validateOrderForGroups(grpOrderMap, obj);
				Field groupIdField = entity.getIdentifierField();
				Field orderField = EntityFields.getFieldByName(entity, "order");
				for (Long ruleId : grpOrderMap.keySet()) {
					// Each submitted id is looked up in the fetched data and its new order is set
					// in memory only. The single update call below persists all of them together.
					Row row = obj.getRow(groupIdField.getTableName(), new Criteria(Column.getColumn(groupIdField.getTableName(), groupIdField.getColumnName()), ruleId, QueryConstants.EQUAL));
					row.set(orderField.getColumnName(), grpOrderMap.get(ruleId));
					obj.updateRow(row);
				}
				DataAccessUtil.getInstance().update(obj);
				ErrorLogUtil.getInstance().populateSystemLog(entity.getSysLogModule(), entity.getName(), "Rule Groups Organized Successfully : " + grpOrderMap.keySet(), null, 2, 2);
			}
			// The response carries only the entity name and an empty message set, not the
			// reordered groups.
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
			er.addMessages(new EntityMessages());
			return new APIResult(er);
		}
		return null;
	}
	
	protected HashMap<Long,Long>  getGroupOrderAsMap(JSONArray groupArr) throws Exception {
		return WorkFlowRuleUtil.getIdAndOrderMap(groupArr);
	}
	
	protected void validateOrderForGroups(HashMap<Long,Long> grpOrderMap, DataObject obj) throws Exception {
		// Nothing is checked when the fetched groups are null or empty.
		if(obj != null && !obj.isEmpty()){
			SelectQuery query = getSelectQueryForGroupOrganize(grpOrderMap);
			// The scope criteria come from the first fetched group's module, module type and rule
			// type, so every submitted id must share that scope.
			Criteria moduleCrit = getCriteriaForOrderValidation(grpOrderMap, obj);
			moduleCrit = query.getCriteria() != null ? query.getCriteria().and(moduleCrit) : moduleCrit;
			query.setCriteria(moduleCrit);
			DataObject dobj = DataAccessUtil.getInstance().get(query);
			if (dobj == null || dobj.isEmpty()) {
				throw new SDPAPIException(4001, "id");
			}
			// Counts the matching WFGroup rows. If fewer come back than ids were submitted, some
			// id is unknown or lies in another scope. Example: three ids, one of them in another
			// module, give two rows, and the request fails with an error on id.
			Iterator rowsItr = dobj.getRows("WFGroup");
			int count = 0;
			while (rowsItr.hasNext()) {
				count++;
				rowsItr.next();
			}
			if (count != grpOrderMap.keySet().size()) {
				throw new SDPAPIException(4001, "id");
			}
			// The second check runs over all groups in the scope, not just the submitted ids, and
			// filters ORDERID by the requested order values using operator 8. The number of rows
			// found must equal the number of submitted ids, or the request fails on order.
			SelectQuery groupQuery = getSelectQueryForGroupOrganize(null);
			Criteria orderCrit = new Criteria(Column.getColumn("WFGroup", "ORDERID"), grpOrderMap.values().toArray(new Long[0]), 8);
			orderCrit = orderCrit.and(moduleCrit);
			orderCrit = groupQuery.getCriteria() != null ? groupQuery.getCriteria().and(orderCrit) : orderCrit;
			groupQuery.setCriteria(orderCrit);
			DataObject orderObj = DataAccessUtil.getInstance().get(groupQuery);
			if (dobj == null || dobj.isEmpty()) {
				throw new SDPAPIException(4001, "order");
			}
			Iterator itr = orderObj.getRows("WFGroup");
			count = 0;
			while (itr.hasNext()) {
				count++;
				itr.next();
			}
			if (count != grpOrderMap.keySet().size()) {
				throw new SDPAPIException(4001, "order");
			}
			// Finally, rows of that result are filtered on ID against the submitted ids using
			// operator 9. Any row left makes the request fail with an error on order.
			itr = orderObj.getRows("WFGroup", new Criteria(Column.getColumn("WFGroup", "ID"), grpOrderMap.keySet().toArray(new Long[0]), 9));
			if (orderObj == null || orderObj.isEmpty() || (itr != null && itr.hasNext())) {
				throw new SDPAPIException(4001, "order");
			}

		}
	}
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws com.adventnet.persistence.DataAccessException, Exception {
		// Linked rules are removed only when the loaded group carries its identifier table and the
		// module and type tables. Otherwise only the parent delete runs.
		if(entityDO != null && !entityDO.isEmpty() && entityDO.containsTable(entity.getIdentifierField().getTableName())){
			String tableName = entity.getIdentifierField().getTableName();
			String columnName = entity.getIdentifierField().getColumnName();
			Row row = entityDO.getRow(tableName);
			Long groupId = row.getLong(columnName);
			Field moduleField = EntityFields.getFieldByName(entity, "module");
			Field typeField = EntityFields.getFieldByName(entity, "type");
			if(entityDO.containsTable(moduleField.getTableName()) && entityDO.containsTable(typeField.getTableName())){
				Long moduleId = Long.parseLong(entityDO.getFirstValue(moduleField.getTableName(), moduleField.getColumnName()).toString());
				String type = entityDO.getFirstValue(typeField.getTableName(), typeField.getColumnName()).toString();
				// The stored module id is mapped to a module name. That name selects the
				// per-module rule utility and the workflow configuration for this rule type.
				String moduleName = WorkFlowRuleUtil.getModuleName(moduleId);
				if(WorkFlowRuleUtil.getInstance(moduleName).isPresent()){
					ArrayList<Long> ruleList = ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(moduleName).get()).getRuleDetailsForGroup(groupId,WorkFlowConfig.WorkFlowType.getValueForString(type));
					Optional<WorkFlowConfig> wfConf = WorkFlowConfig.getWorkflowConf(WorkFlowRuleUtil.getModuleName(moduleId), WorkFlowConfig.WorkFlowType.getValueForString(type));
					if(ruleList != null && !ruleList.isEmpty()){
						if(wfConf.isPresent()){
							Entity wfEntity = wfConf.get().getRuleEntity();							
							EntityHandler handler = (EntityHandler) wfEntity.getHandlerInstance();
							Long entityId = null;	
							// Builds an internal DELETE request for the rule entity. It is marked
							// as not coming from the client, does not begin a new transaction, and
							// targets every rule id linked to the group.
							InputData ipdata = new InputData(null, wfEntity, entityId, false);							
							APIRequest apiReq = APIRequest.getInstance(ipdata, null, true,EntityOperation.DELETE);
							apiReq.requestPolicy.fromClient = false;
							apiReq.beginNewTxn=false;
							apiReq.inputData.setEntityIDs(ruleList.toArray(new Long[0]));
							handler.handleAPICall(apiReq);
							// If the rule delete fails, error 4004 is thrown before the group
							// itself is deleted.
							if(!SDPAPIUtil.isAPICallSuccessfull(apiReq)){
								throw new SDPAPIException(4004);
							}							
						}
					}
				}
			}
		}
		// The parent delete runs last, after the linked rules, for every group, including groups
		// with no rules.
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}
	
	/**
	 * Builds an AND of equality criteria on module, module_type and type, using the first value of
	 * each in the given data. A default on the module field replaces the stored value with that
	 * default module's id, and a default on the type field replaces it with the default text.
	 * module_type always uses the stored value. Data lacking the identifier table is rejected with
	 * error 4001 on id.
	 */
	protected Criteria getCriteriaForOrderValidation(HashMap<Long,Long> groupOrderMap, DataObject obj) throws Exception {
		Criteria crit = null;
		if(obj != null && obj.containsTable(entity.getIdentifierField().getTableName())){
			ArrayList<String> fieldNames = new ArrayList<>();
			fieldNames.add("module");
			fieldNames.add("module_type");
			fieldNames.add("type");
			for(String fieldstr : fieldNames){
				Field f = EntityFields.getFieldByName(entity, fieldstr);
				Object value = obj.getFirstValue(f.getTableName(),f.getColumnName()); 
				if(("module").equals(fieldstr) && f.getDefaultValue() != null){
					value = WorkFlowRuleUtil.getModuleId(String.valueOf(f.getDefaultValue()));
				}else if(("type").equals(fieldstr) && f.getDefaultValue() != null){
					value = String.valueOf(f.getDefaultValue());
				}
				if(crit == null){
					crit = new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), value, QueryConstants.EQUAL);
				}else{
					crit = crit.and(new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), value, QueryConstants.EQUAL));
				}
			}
			return crit;
		}else{
			throw new SDPAPIException(4001, "id");
		}		
	}

	/**
	 * Apply Scoping Rules for the Entity 
	 * @param query
	 * @param apiRequest
	 * @throws Exception
	 * 
	 * */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Parent scoping is applied first. When the module field has a default value, the query is
		// further limited to that module's id, ANDed with any existing criteria so earlier filters
		// are kept.
		super.applyScopingRulesForSelectQuery(query,apiRequest);
		Criteria crit;
		Field moduleField = EntityFields.getFieldByName(entity, "module");
		if(moduleField != null && moduleField.getTableName() != null && moduleField.getColumnName() != null && query != null){
			if(moduleField.getDefaultValue()!= null) {
				Long moduleVal = WorkFlowRuleUtil.getModuleId(moduleField.getDefaultValue());
				crit = new Criteria(Column.getColumn(moduleField.getTableName(), moduleField.getColumnName()), moduleVal, QueryConstants.EQUAL);
				if(query.getCriteria()!= null){
					query.setCriteria(query.getCriteria().and(crit));
				}else{
					query.setCriteria(crit);
				}
				
			}
		}
		
	}
	
	

}
