/*
 * Narrows the workflow group handler to groups whose type is business rules. isValidEntity queries
 * the entity's identifier table for the given ids under that type condition, plus any module
 * condition a subclass supplies. applyScopingRulesForSelectQuery and
 * getBaseCriteriaForAllowedValues append the same type criterion to list queries and allowed-value
 * lookups. getModuleCriteria returns null here, so by default no module condition is added.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.ArrayList;

public class BusinessRuleGroupHandler extends WFGroupHandler {

	public BusinessRuleGroupHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Returns true when at least one of the given ids exists as a business-rules group. For
	 * example, ids {5, 9} with only 5 matching gives a size of 1 and true. The query selects only
	 * the identifier column of the id table.
	 */
	public boolean isValidEntity(Long[] ids) throws Exception {
		Field idField = EntityFields.getIdentifierField(entity);			
		String table = idField.getTableName();
		String columnName = idField.getColumnName();
		SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
		Column column = Column.getColumn(table, columnName);
		sq.addSelectColumn(column);
		Criteria crit = new Criteria(column, ids, 8);

		Field ruleTypeField = EntityFields.getFieldByName(entity, "type");

		if (ruleTypeField != null && ruleTypeField.getTableName() != null && ruleTypeField.getColumnName() != null) {
			// When the type column lives in another table, a foreign-key join from the id table is
			// added so the type criterion can reach that column.
			if(!ruleTypeField.getTableName().equals(table)) {
				ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(table, ruleTypeField.getTableName());
				QueryConstructor.addJoin(sq,table,fkDefn,true);
			}			
			crit = crit.and(new Criteria(Column.getColumn(ruleTypeField.getTableName(),ruleTypeField.getColumnName()), WorkFlowConfig.WorkFlowType.BUSINESS_RULES.toString(), 0,false));
		} else {
			// Without a mapped "type" field, no id counts as valid and no query runs.
			return false;
		}
		
		// The module criterion comes from a hook that subclasses may override; null adds nothing.
		Criteria moduleCriteria = getModuleCriteria(sq, table);
		if(moduleCriteria != null) {
			crit = crit.and(moduleCriteria);
		}		
		
		sq.setCriteria(crit);
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		int size = dobj.size(table);
		return size > 0;
	}
	
	public Criteria getModuleCriteria(SelectQuery sq,String table) throws Exception{
		return null;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);	
		Field ruleTypeField = EntityFields.getFieldByName(entity, "type");

		if (ruleTypeField != null && ruleTypeField.getTableName() != null && ruleTypeField.getColumnName() != null) {
			if (query != null) {
				Criteria crit  = new Criteria(Column.getColumn(ruleTypeField.getTableName(),ruleTypeField.getColumnName()), WorkFlowConfig.WorkFlowType.BUSINESS_RULES.toString(), 0,false);
				// The type criterion is ANDed onto whatever the parent scoping set, so the
				// parent's restrictions are kept.
				if(query.getCriteria() != null){
					query.setCriteria(query.getCriteria().and(crit));
				}else{
					query.setCriteria(crit);
				}
			}
		}
	}

	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria baseCrit = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
		Field ruleTypeField = EntityFields.getFieldByName(entity, "type");
		// This method relies on the entity having a mapped "type" field. The result is the
		// parent's criteria, when present, ANDed with the business-rules type.
		Criteria ruleTypeCrit  = new Criteria(Column.getColumn(ruleTypeField.getTableName(),ruleTypeField.getColumnName()), WorkFlowConfig.WorkFlowType.BUSINESS_RULES.toString(), 0,false);
		baseCrit = baseCrit != null ? baseCrit.and(ruleTypeCrit) : ruleTypeCrit;
		return baseCrit;
	}

}
