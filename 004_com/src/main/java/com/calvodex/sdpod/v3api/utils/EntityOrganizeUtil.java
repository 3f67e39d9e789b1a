package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;

import java.util.ArrayList;
import java.util.List;

/**
 * The order of an entity's records (its index field, e.g. a task's index): the highest index given so far, so that a
 * new record goes last, and the order a user gives them.
 */
public class EntityOrganizeUtil {

    private static final EntityOrganizeUtil INSTANCE = new EntityOrganizeUtil();

    public static EntityOrganizeUtil getInstance() {
        return INSTANCE;
    }

    /** The highest value of the request's entity's index field (-1 for none). */
    public Long getMaxIndex(String fieldName, APIRequest apiRequest) throws Exception {
        return getMaxIndex(fieldName, apiRequest, null);
    }

    /** The same among the records that the rule picks (e.g. the tasks of one stage). */
    public Long getMaxIndex(String fieldName, APIRequest apiRequest, Rule rule) throws Exception {
        Entity entity = apiRequest.entity;
        Field field = entity.getFieldByName(fieldName);
        SelectQuery query = new SelectQueryImpl(Table.getTable(field.getTableName()));
        query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()).maximum());
        if (rule != null) {
            query.setCriteria(((AbstractEntityHandler) entity.getHandlerInstance()).getCriteria(rule, query));
        }
        List<Object[]> rows = DButilities.getInstance().executeAndGetValueFromDB(query, false);
        Object max = rows.isEmpty() ? null : rows.get(0)[0];
        return max == null ? -1L : ((Number) max).longValue();
    }

    /** Gives the records the index of their place in the list (from 1), among those of the criteria (through the joins). */
    public void reorderIndexInDB(String entityName, Long[] ids, Criteria baseCriteria, ArrayList<Join> joins) throws Exception {
        Entity entity = Entity.getByName(entityName);
        Field indexField = entity.getFieldByName("index");
        Field idField = entity.getIdentifierField();
        for (int i = 0; i < ids.length; i++) {
            UpdateQueryImpl update = new UpdateQueryImpl(indexField.getTableName());
            update.setUpdateColumn(indexField.getColumnName(), (long) (i + 1));
            for (Join join : joins) {
                update.addJoin(join);
            }
            Criteria ofId = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), ids[i], QueryConstants.EQUAL);
            update.setCriteria(baseCriteria == null ? ofId : baseCriteria.and(ofId));
            DataAccess.update(update);
        }
    }
}
