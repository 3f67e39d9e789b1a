/*
 * Limits a workflow rule handler to rules whose "rule_type" field equals CUSTOM_TRIGGER.
 * isValidEntity also checks the module, matching rows against the module id that WorkFlowRuleUtil
 * derives from the "module" field's default value. List scoping and allowed-value criteria add
 * only the rule-type filter. Each step looks up its field in the entity metadata and joins or ANDs
 * on that field's table and column.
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

public class CustomTriggerHandler extends WFRuleHandler {
    public CustomTriggerHandler(Entity entity) {
        super(entity);
    }

    /**
     * Returns true when at least one given id is a rule in the module and of the custom-trigger
     * type; for ids {3, 4}, a single matching row is enough.
     */
    public boolean isValidEntity(Long[] ids) throws Exception {

        Field idField = EntityFields.getIdentifierField(entity);
        String table = idField.getTableName();
        String columnName = idField.getColumnName();
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        Column column = Column.getColumn(table, columnName);
        sq.addSelectColumn(column);
        Criteria crit = new Criteria(column, ids, QueryConstants.IN);

        Field ruleTypeField = EntityFields.getFieldByName(this.entity, "rule_type");
        Field moduleField = EntityFields.getFieldByName(this.entity, "module");
        // The module check needs the field's table, column and default value; if any is missing,
        // the method returns false before the rule type is checked.
        if ((moduleField != null && moduleField.getTableName() != null) && (moduleField.getColumnName() != null) && (moduleField.getDefaultValue() != null)) {
            // A join is needed only when the module column lives outside the identifier table.
            if (!moduleField.getTableName().equals(table)) {
                ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(table, moduleField.getTableName());
                QueryConstructor.addJoin(sq, table, fkDefn, true);

            }
            // Rows are matched against the module id derived from the field's default value.
            Long moduleId = WorkFlowRuleUtil.getModuleId(moduleField.getDefaultValue());
            crit = crit.and(new Criteria(Column.getColumn(moduleField.getTableName(), moduleField.getColumnName()), moduleId, QueryConstants.EQUAL));
        }
        else{
            return false;
        }
            // Without a usable rule_type field the ids are rejected, even when the module check
            // was added.
            if ((ruleTypeField != null && ruleTypeField.getTableName() != null) && (ruleTypeField.getColumnName() != null)) {

                if (!ruleTypeField.getTableName().equals(table)) {
                    ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(table, ruleTypeField.getTableName());
                    // Adds a join to the rule_type table when it differs from the identifier
                    // table, in the same way as for the module.
                    QueryConstructor.addJoin(sq, table, fkDefn, true);


                }
                crit = crit.and(new Criteria(Column.getColumn(ruleTypeField.getTableName(), ruleTypeField.getColumnName()),
                        WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER.toString(), QueryConstants.EQUAL, false));
		        sq.setCriteria(crit);
		        DataObject dobj = DataAccessUtil.getInstance().get(sq);
		        // Counts the rows of the identifier table in the result; a count above zero gives
		        // true.
		        int size = dobj.size(table);
		        return size > 0 ? true : false;
            }
            else {
                return false;
            }


	}



    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // The parent's scoping runs first, and the rule-type filter is then ANDed onto whatever
        // criteria it left.
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        Field ruleTypeField = EntityFields.getFieldByName(this.entity, "rule_type");
        // A missing rule_type field or a null query leaves the parent's scoping unchanged.
        if ((ruleTypeField != null && ruleTypeField.getTableName() != null) && (ruleTypeField.getColumnName() != null) && query != null)
        {

            Criteria crit = new Criteria(Column.getColumn(ruleTypeField.getTableName(), ruleTypeField.getColumnName()),
                    WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER.toString(), QueryConstants.EQUAL, false);

            // ANDs onto existing criteria; otherwise the rule-type filter becomes the query's only
            // criteria.
            if (query.getCriteria() != null)
            {
                query.setCriteria(query.getCriteria().and(crit));
            }
            else
            {
                query.setCriteria(crit);
            }
        }
    }


    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria baseCrit = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
        Field ruleTypeField = EntityFields.getFieldByName(this.entity, "rule_type");
        Criteria ruleTypeCrit = new Criteria(Column.getColumn(ruleTypeField.getTableName(), ruleTypeField.getColumnName()), WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER.toString(), QueryConstants.EQUAL, false);

        // When the parent returns no criteria, the rule-type criterion is used alone.
        baseCrit= baseCrit!=null ? baseCrit.and(ruleTypeCrit) : ruleTypeCrit;
        return baseCrit;
    }
}
