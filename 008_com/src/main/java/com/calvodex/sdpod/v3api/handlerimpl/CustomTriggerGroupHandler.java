/*
 * Limits a workflow group handler to groups whose "type" field equals CUSTOM_TRIGGER. The same
 * type criterion is ANDed in three places: id validation, the scoping of list queries, and the
 * criteria for allowed values. Each of these looks up the "type" field in the entity metadata and
 * builds the criterion from its table and column.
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

import java.util.ArrayList;

public class CustomTriggerGroupHandler extends WFGroupHandler {

    public CustomTriggerGroupHandler(Entity entity) {
        super(entity);
    }

    /**
     * Returns true when at least one of the given ids is a custom-trigger group, not only when all
     * of them are. For ids {10, 11} where only 11 has that type, one row matches and the result is
     * true.
     */
    public boolean isValidEntity(Long[] ids) throws Exception {
        Field idField = EntityFields.getIdentifierField(entity);
        String table = idField.getTableName();
        String columnName = idField.getColumnName();
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        Column column = Column.getColumn(table, columnName);
        sq.addSelectColumn(column);
        Criteria crit = new Criteria(column,ids,QueryConstants.IN);

        Field ruleTypeField = EntityFields.getFieldByName(this.entity, "type");
        // When the type field has no table or column, no query runs and every id is treated as
        // invalid.
        if ((ruleTypeField != null && ruleTypeField.getTableName() != null) && (ruleTypeField.getColumnName() != null)){


            if (!ruleTypeField.getTableName().equals(table)) {
                // A join is needed only when the type column lives in a different table from the
                // identifier.
                ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(table, ruleTypeField.getTableName());
                QueryConstructor.addJoin(sq, table, fkDefn, true);


            }
            crit=crit.and(new Criteria(Column.getColumn(ruleTypeField.getTableName(), ruleTypeField.getColumnName()),
                    WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER.toString(), QueryConstants.EQUAL, false));


            sq.setCriteria(crit);

            DataObject dobj=DataAccessUtil.getInstance().get(sq);
            // Counts the rows of the identifier table in the result; a count above zero gives
            // true.
            int size=dobj.size(table);
            return size > 0 ? true :false;
        }
        else{
            return false;
        }
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // The parent's scoping is applied first, and the type filter is then ANDed onto whatever
        // criteria it left.
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        Field ruleTypeField = EntityFields.getFieldByName(this.entity, "type");
        // A missing type field or a null query leaves the parent's scoping unchanged.
        if ((ruleTypeField != null && ruleTypeField.getTableName() != null) && (ruleTypeField.getColumnName() != null) && query != null)
        {

            Criteria crit = new Criteria(Column.getColumn(ruleTypeField.getTableName(), ruleTypeField.getColumnName()),
                    WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER.toString(), QueryConstants.EQUAL, false);

            // ANDs onto existing criteria; otherwise the type filter becomes the query's only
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
        Field ruleTypeField = EntityFields.getFieldByName(this.entity, "type");
        Criteria ruleTypeCrit = new Criteria(Column.getColumn(ruleTypeField.getTableName(), ruleTypeField.getColumnName()), WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER.toString(), QueryConstants.EQUAL, false);

        // When the parent returns no criteria, the type criterion is used alone.
        baseCrit= baseCrit!=null ? baseCrit.and(ruleTypeCrit) : ruleTypeCrit;
        return baseCrit;
    }
}
