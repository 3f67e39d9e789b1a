/*
 * Turns a JSON criteria tree into Lucene query text. Objects with "operator" are AND/OR groups
 * over a "criteria" array, and objects with "field" are leaf conditions. Resolution recurses
 * through getCriteria, which dispatches to getNestedCriteria or getQuery. The module id fixed at
 * construction is used only when an IN list contains "null".
 */
package com.calvodex.servicedesk.lucene.util;

import com.adventnet.zoho.search.querybuilder.QueryHelper;
import com.adventnet.zoho.search.util.QueryUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;
import org.json.JSONArray;
import org.json.JSONObject;

public class LuceneQueryConverter {
    private Long zsModuleId = null;
    public LuceneQueryConverter(Long zsModuleID) {
        this.zsModuleId = zsModuleID;
    }

    /**
     * Returns the string form of the built Query. An unknown condition or operator, or an object
     * with neither "operator" nor "field", throws IllegalArgumentException.
     */
    public String convert(JSONObject jsonCriteria) throws Exception {
        return getCriteria(jsonCriteria);
    }
    private String getQuery(JSONObject simpleObject) throws Exception {
        String field = simpleObject.getString("field");
        // Conditions are matched case-insensitively.
        String condition  = simpleObject.getString("condition").toUpperCase();
        Object value = simpleObject.get("value");

        switch (condition) {
            case "EQUALS" :
                return QueryHelper.formTermQuery(field, value.toString()).toString();
            case "CONTAINS" :
                // The value is parsed as a query restricted to this single field.
                Query query = QueryUtil.processQuery(value.toString(), new String[]{field}, true, true, true, true, true, true, true, false, false, false);
                return query.toString();
            case "IN" :
                // The value must print as JSON array text. The first "null" entry is removed and
                // replaced by a no-value match, e.g. ["3","null"] gives site:3 OR a query for
                // documents with no site.
                ArrayList<String> values = toStringList(value);
                boolean containsNull = values.remove("null");
                Query inQuery = QueryHelper.formORCriteriaQuery(field, values);
                if(containsNull){
                    Query nullQuery = getNullQuery(field, zsModuleId);
                    inQuery = QueryHelper.combineQueries(QueryParser.Operator.OR, new Query[]{inQuery, nullQuery});
                }
                return inQuery.toString();
            default: throw new IllegalArgumentException("Unsupported condition type: " + condition);
        }
    }

    private String getCriteria(JSONObject criteriaObject) throws Exception {
        if (criteriaObject.has("operator")) {
            return getNestedCriteria(criteriaObject);
        } else if (criteriaObject.has("field")) {
            return getQuery(criteriaObject);
        } else {
            throw new IllegalArgumentException("Invalid JSON criteria object: " + criteriaObject);
        }
    }

    private String getNestedCriteria(JSONObject nestedObject) throws Exception {
        String operator = nestedObject.getString("operator").toUpperCase();
        JSONArray criteriaArray = (JSONArray) nestedObject.get("criteria");
        List<String> queryParts = new ArrayList<>();
        for (int i = 0; i < criteriaArray.length(); i++) {
            JSONObject subCriterion = (JSONObject) criteriaArray.get(i);
            String queryPart = getCriteria(subCriterion);
            // Empty sub-queries are skipped so they do not enter the combination.
            if(!queryPart.isEmpty()){
                queryParts.add(queryPart);
            }
        }
        return QueryHelper.combineQueries(getOperator(operator), queryParts.toArray(new String[0])).toString();
    }

    private QueryParser.Operator getOperator(String operator) {
        switch (operator) {
            case "AND":
                return QueryParser.Operator.AND;
            case "OR":
                return QueryParser.Operator.OR;
            default:
                throw new IllegalArgumentException("Invalid operator: " + operator);
        }
    }
    private ArrayList<String> toStringList(Object obj) {
        // A missing value gives an empty list.
        if (obj == null) {
            return new ArrayList<>();
        }

        // Convert the object to a JSON array string
        String jsonArrayStr = obj.toString();

        // Convert the JSON string to a JSONArray
        JSONArray jsonArray = new JSONArray(jsonArrayStr);

        // Convert the JSONArray to a List of Strings
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            String value = jsonArray.getString(i);
            result.add(value);
        }

        return result;
    }
    // Matches documents of this module where the field has no value
    private Query getNullQuery(String field, Long zsModuleId){
        // The module_id term is paired with the negated nonempty_fields term, so this relies on
        // nonempty_fields being indexed with the names of populated fields.
        Query nullQuery = QueryHelper.formTermQuery("nonempty_fields", field);
        Query moduleQuery = QueryHelper.formTermQuery("module_id", zsModuleId.toString());
        return QueryHelper.formNOTQuery(moduleQuery, nullQuery);
    }
}
