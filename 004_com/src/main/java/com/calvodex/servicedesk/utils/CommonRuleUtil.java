/*
 * Converts a module's common rules between stored select queries and JSON arrays of conditions,
 * with FIELDS as the shared field-to-column map. getCommonRuleJSON loads each rule's query and
 * flattens its criteria tree through addConditions, which can add display names through
 * getCriteriaDisplayValues. saveCommonRuleSelectQuery goes the other way: toCriteria turns each
 * condition into an IN or NOT_IN criteria and the conditions are folded left to right. Each folded
 * criteria is then kept as a WorkOrder select query, with a CommonRule_SelectQuery row pointing at
 * it.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A module's common rules (the survey's exclusion rules), which no file of the tree held: written from its callers.
 * Each rule is a row of CommonRule_SelectQuery (MODULENAME) whose kept select query (QUERYID) holds the rule's
 * criteria over the request's columns; in JSON a rule is an array of conditions {field, condition, values,
 * logical_operator}, the first joined by "and", as the survey's own request criteria are.
 */
public class CommonRuleUtil {

    /** A rule field, its table and column. */
    private static final String[][] FIELDS = {
        {"requester", "WorkOrder", "REQUESTERID"}, {"department", "WorkOrder", "DEPTID"}, {"site", "WorkOrder", "SITEID"},
        {"priority", "WorkOrderStates", "PRIORITYID"}, {"category", "WorkOrderStates", "CATEGORYID"},
        {"subcategory", "WorkOrderStates", "SUBCATEGORYID"}, {"item", "WorkOrderStates", "ITEMID"},
        {"level", "WorkOrderStates", "LEVELID"}, {"urgency", "WorkOrderStates", "URGENCYID"},
        {"impact", "WorkOrderStates", "IMPACTID"}, {"request_type", "WorkOrderStates", "REQUESTTYPEID"},
        {"mode", "WorkOrder", "MODEID"}, {"template", "WorkOrder", "TEMPLATEID"}, {"service_category", "WorkOrder", "SERVICEID"},
        {"group", "WorkOrder_Queue", "QUEUEID"}, {"is_vipuser", "SDUser", "ISVIPUSER"}
    };

    private static CommonRuleUtil instance = null;

    public static CommonRuleUtil getInstance() throws Exception {
        if (instance == null) {
            instance = new CommonRuleUtil();
        }
        return instance;
    }

    /** The pieces of the value between the delimiters, trimmed. */
    public ArrayList makeArrayList(String value, String delimiter) {
        ArrayList list = new ArrayList();
        // The delimiter is quoted, so it is matched as literal text: "1, 2,3" with "," gives
        // ["1","2","3"]. String.split drops trailing empty pieces ("1,2," gives two items), but an
        // inner one ("1,,2") stays as "".
        for (String piece : value.split(java.util.regex.Pattern.quote(delimiter))) {
            list.add(piece.trim());
        }
        return list;
    }

    /** Puts the values of a field that names records as {id, name} under "values"; a field of other values is left. */
    public void getCriteriaDisplayValues(String field, ArrayList values, JSONObject json) throws Exception {
        // The display array replaces "values" only if every value parses as a Long and has a name.
        // On the first failure the method returns and json is left as it was: ["3","x"] stops at
        // "x", and the condition keeps the plain strings set by addConditions.
        JSONArray display = new JSONArray();
        for (Object value : values) {
            Long id;
            try {
                id = Long.valueOf(String.valueOf(value));
            } catch (NumberFormatException e) {
                return;
            }
            String name = displayName(field, id);
            // displayName gives null for any field outside its switch, such as department, site,
            // impact, group or is_vipuser, so those conditions keep their raw ids.
            if (name == null) {
                return;
            }
            display.put(new JSONObject().put("id", id).put("name", name));
        }
        json.put("values", display);
    }

    private String displayName(String field, Long id) throws Exception {
        switch (field == null ? "" : field) {
            case "requester": return SDUtil.getTechName(id, null);
            case "priority": return SDUtil.getPriorityName(id, null);
            case "category": return SDUtil.getCategoryName(id, null);
            case "subcategory": return SDUtil.getSubCategoryName(id, null);
            case "item": return SDUtil.getItemName(id, null);
            case "level": return SDUtil.getLevelName(id, null);
            case "urgency": return SDUtil.getUrgencyName(id, null);
            case "mode": return SDUtil.getModeName(id, null);
            case "request_type": return SDUtil.getRequestTypeName(id, null);
            default: return null;
        }
    }

    /** The module's rules in JSON: one array of conditions a rule (CommonRule_SelectQuery row of the data object). */
    public JSONArray getCommonRuleJSON(String module, DataObject ruleDO) throws Exception {
        JSONArray rules = new JSONArray();
        Iterator rows = ruleDO.getRows("CommonRule_SelectQuery", new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), module, QueryConstants.EQUAL));
        while (rows.hasNext()) {
            SelectQuery query = QueryUtil.getSelectQuery((Long) ((Row) rows.next()).get("QUERYID"));
            JSONArray conditions = new JSONArray();
            // A rule whose query is null or has no criteria still adds an empty array, so the
            // result holds one entry for each matching row.
            if (query != null && query.getCriteria() != null) {
                addConditions(query.getCriteria(), conditions, "and");
            }
            rules.put(conditions);
        }
        return rules;
    }

    private void addConditions(Criteria criteria, JSONArray conditions, String operator) throws Exception {
        // A node with a left side is a join, and both of its sides are walked in order. The left
        // side inherits the operator passed in, and the right side takes "or" only when
        // getOperator() is exactly " OR ", else "and". With left side A and B, operator " OR " and
        // right side C, this gives A "and", B "and", C "or".
        if (criteria.getLeftCriteria() != null) {
            addConditions(criteria.getLeftCriteria(), conditions, operator);
            addConditions(criteria.getRightCriteria(), conditions, " OR ".equals(criteria.getOperator()) ? "or" : "and");
            return;
        }
        String field = null;
        // Matching is by column name alone, ignoring the table. An unlisted column leaves field
        // null, and org.json's put with a null value then leaves the "field" key out.
        for (String[] f : FIELDS) {
            if (f[2].equals(criteria.getColumn().getColumnName())) {
                field = f[0];
            }
        }
        JSONObject condition = new JSONObject().put("field", field).put("logical_operator", operator)
                .put("condition", criteria.getComparator() == QueryConstants.IN || criteria.getComparator() == QueryConstants.EQUAL ? "is" : "is not");
        ArrayList values = new ArrayList();
        Object value = criteria.getValue();
        // An array value becomes one string for each element, a single value becomes a one-item
        // list, and null becomes an empty list.
        if (value instanceof Object[]) {
            for (Object v : (Object[]) value) {
                values.add(String.valueOf(v));
            }
        } else if (value != null) {
            values.add(String.valueOf(value));
        }
        condition.put("values", values);
        // Values are put first as plain strings, so the condition has them even when
        // getCriteriaDisplayValues leaves it unchanged.
        getCriteriaDisplayValues(field, values, condition);
        conditions.put(condition);
    }

    /**
     * Adds each rule of the JSON (an array of conditions) to the data object: its criteria kept as a select query
     * (SelectQuery row) and a CommonRule_SelectQuery row of the module that names it. Returns the data object.
     */
    public DataObject saveCommonRuleSelectQuery(JSONArray rules, String module, DataObject ruleDO) throws Exception {
        for (int i = 0; i < rules.length(); i++) {
            JSONArray conditions = rules.getJSONArray(i);
            Criteria criteria = null;
            // Conditions with a field outside FIELDS are skipped. Only conditions after the first
            // kept one read logical_operator, where "or" joins with or and anything else with and.
            // The joins apply left to right, so A, B "or", C "and" gives ((A or B) and C).
            for (int c = 0; c < conditions.length(); c++) {
                Criteria condition = toCriteria(conditions.getJSONObject(c));
                if (condition == null) {
                    continue;
                }
                boolean or = criteria != null && "or".equals(conditions.getJSONObject(c).optString("logical_operator"));
                criteria = criteria == null ? condition : or ? criteria.or(condition) : criteria.and(condition);
            }
            // If every condition was skipped, the query is kept with null criteria. The select
            // query's row supplies the QUERYID for the CommonRule_SelectQuery row, so
            // addSelectQueryIntoDO must run first.
            SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
            query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            query.setCriteria(criteria);
            Row queryRow = QueryUtil.addSelectQueryIntoDO(query, ruleDO);
            Row ruleRow = new Row("CommonRule_SelectQuery");
            ruleRow.set("MODULENAME", module);
            ruleRow.set("QUERYID", queryRow.get("QUERYID"));
            ruleDO.addRow(ruleRow);
        }
        return ruleDO;
    }

    private Criteria toCriteria(JSONObject condition) throws Exception {
        for (String[] f : FIELDS) {
            if (f[0].equals(condition.optString("field"))) {
                // A value may be a plain id or an {id, name} object as getCommonRuleJSON can
                // produce; for an object only its id is kept.
                JSONArray values = condition.optJSONArray("values");
                ArrayList ids = new ArrayList();
                for (int v = 0; values != null && v < values.length(); v++) {
                    Object value = values.get(v);
                    ids.add(value instanceof JSONObject ? ((JSONObject) value).get("id") : value);
                }
                Object[] idArray = ids.toArray();
                // is_vipuser becomes one Boolean from the first value, and "true" when there are
                // no values. Every other field parses each value to a Long, and a non-numeric
                // value throws NumberFormatException, which ends the whole save.
                if ("is_vipuser".equals(f[0])) {
                    idArray = new Object[]{Boolean.valueOf(String.valueOf(ids.isEmpty() ? "true" : ids.get(0)))};
                } else {
                    for (int v = 0; v < idArray.length; v++) {
                        idArray[v] = Long.valueOf(String.valueOf(idArray[v]));
                    }
                }
                // Only the exact text "is not" gives NOT_IN; a missing or different condition
                // gives IN.
                boolean is = !"is not".equals(condition.optString("condition"));
                return new Criteria(Column.getColumn(f[1], f[2]), idArray, is ? QueryConstants.IN : QueryConstants.NOT_IN);
            }
        }
        return null;
    }
}
