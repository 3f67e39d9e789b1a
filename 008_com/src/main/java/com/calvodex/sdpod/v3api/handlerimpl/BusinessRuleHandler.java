/*
 * Restricts the workflow rule handler to business rules. isValidEntity requires a module field
 * with a mapped column and a default value, plus a mapped rule_type field. It joins their tables
 * when they differ from the id table, and checks that at least one given id matches both the
 * module and the business-rules type. applyScopingRulesForSelectQuery and
 * getBaseCriteriaForAllowedValues add only the rule-type condition, not the module one.
 * getModuleCriteria returns null, leaving room for a subclass to add more.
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
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;

public class BusinessRuleHandler extends WFRuleHandler {

	public BusinessRuleHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Returns true if any of the ids names a business rule of the module given by the module
	 * field's default value. A missing module mapping or default, or a missing rule_type mapping,
	 * returns false before any query runs.
	 */
	public boolean isValidEntity(Long[] ids) throws Exception {
		Field idField = EntityFields.getIdentifierField(entity);			
		String table = idField.getTableName();
		String columnName = idField.getColumnName();
		SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
		Column column = Column.getColumn(table, columnName);
		sq.addSelectColumn(column);
		Criteria crit = new Criteria(column, ids, 8);

		Field ruleTypeField = EntityFields.getFieldByName(entity, "rule_type");
		Field moduleField = EntityFields.getFieldByName(entity, "module");

		if (moduleField != null && moduleField.getTableName() != null && moduleField.getColumnName() != null && moduleField.getDefaultValue() != null ) {
			if(!moduleField.getTableName().equals(table)) {
				ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(table, moduleField.getTableName());
				QueryConstructor.addJoin(sq,table,fkDefn,true);
			}
			// The module field's default value is converted to a module id by WorkFlowRuleUtil,
			// and rules are matched against that single id.
			Long moduleId = WorkFlowRuleUtil.getModuleId(moduleField.getDefaultValue());
			crit = crit.and(new Criteria(Column.getColumn(moduleField.getTableName(),moduleField.getColumnName()), moduleId, 0));
		} else {
			return false;
		}
		
		if (ruleTypeField != null && ruleTypeField.getTableName() != null && ruleTypeField.getColumnName() != null) {
			// The rule_type column gets the same join step as the module column whenever it lives
			// outside the id table.
			if(!ruleTypeField.getTableName().equals(table)) {
				ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(table, ruleTypeField.getTableName());
				QueryConstructor.addJoin(sq,table,fkDefn,true);
			}			
			crit = crit.and(new Criteria(Column.getColumn(ruleTypeField.getTableName(),ruleTypeField.getColumnName()), WorkFlowConfig.WorkFlowType.BUSINESS_RULES.toString(), 0,false));
		} else {
			return false;
		}

		Criteria moduleCriteria = getModuleCriteria(sq, table);
		if(moduleCriteria != null) {
			crit = crit.and(moduleCriteria);
		}		
		
		sq.setCriteria(crit);
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		// Only rows of the id table are counted; the joins and criteria serve purely as filters.
		int size = dobj.size(table);
		return size > 0;
	}
	
	public Criteria getModuleCriteria(SelectQuery sq,String table) throws Exception{
		return null;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);	
		Field ruleTypeField = EntityFields.getFieldByName(entity, "rule_type");

		// Without a mapped rule_type field, list queries are left as the parent scoped them.
		if (ruleTypeField != null && ruleTypeField.getTableName() != null && ruleTypeField.getColumnName() != null) {
			if (query != null) {
				Criteria crit  = new Criteria(Column.getColumn(ruleTypeField.getTableName(),ruleTypeField.getColumnName()), WorkFlowConfig.WorkFlowType.BUSINESS_RULES.toString(), 0,false);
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
		// This method requires a mapped rule_type field, because the criterion is built directly
		// from that field's table and column.
		Field ruleTypeField = EntityFields.getFieldByName(entity, "rule_type");
		Criteria ruleTypeCrit  = new Criteria(Column.getColumn(ruleTypeField.getTableName(),ruleTypeField.getColumnName()), WorkFlowConfig.WorkFlowType.BUSINESS_RULES.toString(), 0,false);
		baseCrit = baseCrit != null ? baseCrit.and(ruleTypeCrit) : ruleTypeCrit;
		return baseCrit;
	}

}
