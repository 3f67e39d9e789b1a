package com.calvodex.servicedesk.reports.apifw.utils;

import java.util.HashMap;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * The report modules that the v3 API serves (Report_Modules rows with IS_API set), each by the
 * name of its API entity.
 */
public class APIReportUtil {

    private static final APIReportUtil INSTANCE = new APIReportUtil();

    public static APIReportUtil getInstance() {
        return INSTANCE;
    }

    /** The API report modules: module id to entity name. */
    public HashMap<Long, String> getReportEntityNames() throws Exception {
        HashMap<Long, String> names = new HashMap<>();
        DataObject dobj = DataAccessUtil.getInstance().get("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "IS_API"), Boolean.TRUE, QueryConstants.EQUAL));
        for (Iterator it = dobj.getRows("Report_Modules"); it.hasNext();) {
            Row row = (Row) it.next();
            names.put((Long) row.get("MODULE_ID"), (String) row.get("ENTITY_NAME"));
        }
        return names;
    }

    /** The entity name of an API report module, null for a module the API does not serve. */
    public String getReportEntityName(Long moduleId) throws Exception {
        return getReportEntityNames().get(moduleId);
    }

    public boolean isAPISupported(Long moduleId) throws Exception {
        return getReportEntityName(moduleId) != null;
    }

    public boolean is_asset_entity(Long moduleId) throws Exception {
        return is_asset_entity(moduleId, getReportEntityNames());
    }

    /** Whether the module's entity is the assets' or one of an asset type's (`asset`, `asset_…`). */
    public boolean is_asset_entity(Long moduleId, HashMap<Long, String> apiModules) {
        String name = apiModules.get(moduleId);
        return name != null && (name.equals("asset") || name.startsWith("asset_"));
    }

    public boolean is_asset_inactive(Long moduleId) throws Exception {
        return is_asset_inactive(moduleId, getReportEntityNames());
    }

    /** An asset module whose entity the API no longer defines (its asset type removed or turned off). */
    public boolean is_asset_inactive(Long moduleId, HashMap<Long, String> apiModules) {
        String name = apiModules.get(moduleId);
        return name != null && Entity.getByName(name) == null;
    }

    /** The column name that API reports store for an additional field: `<holder field>.<field's API name>`. */
    public String getUDFColumnId(String holderName, String apiName) {
        return holderName + "." + apiName;
    }

    /** Whether a report's column id names a column (not empty, "null" or "-1"). */
    public boolean isValidColumnId(String columnId) {
        return columnId != null && !columnId.trim().isEmpty() && !"null".equals(columnId) && !"-1".equals(columnId);
    }

    /**
     * The column id as reports keep it: an additional field of the entity that stands bare is given
     * its holder (`<holder>.<api name>`); any other id is kept.
     */
    public String getQualifiedFieldName(String entityName, String columnId) {
        if (columnId == null || columnId.contains(".")) {
            return columnId;
        }
        Entity entity = Entity.getByName(entityName);
        if (entity != null) {
            for (com.calvodex.sdpod.v3api.entity.Field holder : com.calvodex.sdpod.v3api.entity.EntityFields.getUDFHolderFields(entity)) {
                if (com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler.getDynamicField(holder, columnId) != null) {
                    return getUDFColumnId(holder.getName(), columnId);
                }
            }
        }
        return columnId;
    }

    /** The valid column ids of a report's list (isValidColumnId), or all of them; none for no list. */
    public java.util.ArrayList<String> convertToArrayList(String[] columns, boolean validOnly) {
        java.util.ArrayList<String> list = new java.util.ArrayList<>();
        for (int i = 0; columns != null && i < columns.length; i++) {
            if (!validOnly || isValidColumnId(columns[i])) {
                list.add(columns[i]);
            }
        }
        return list;
    }

    /** The report's short conditions as the v3 API's search criteria names them. */
    private static final java.util.Map<String, String> API_CONDITIONS = java.util.Map.of("eq", "is", "neq", "is not", "gte", "greater or equal",
            "lte", "lesser or equal", "gt", "greater than", "lt", "lesser than");

    /** A report's filters as the v3 API's search criteria: each {field, condition, values or value, logical_operator}. */
    public org.json.JSONArray parseCriteria(java.util.List<CriteriaDetails> criteria) {
        org.json.JSONArray search = new org.json.JSONArray();
        for (int i = 0; criteria != null && i < criteria.size(); i++) {
            CriteriaDetails cd = criteria.get(i);
            if (cd == null || !isValidColumnId(cd.columnName)) {
                continue;
            }
            org.json.JSONObject condition = new org.json.JSONObject().put("field", cd.columnName)
                    .put("condition", API_CONDITIONS.getOrDefault(cd.criteriaName, cd.criteriaName));
            if (cd.value instanceof org.json.JSONArray) {
                condition.put("values", cd.value);
            } else if (cd.value != null && cd.value != org.json.JSONObject.NULL) {
                condition.put("value", cd.value.toString());
            }
            if (search.length() > 0) {
                condition.put("logical_operator", cd.matchType == null ? "AND" : cd.matchType.toUpperCase());
            }
            search.put(condition);
        }
        return search;
    }

    /** Whether the entity has a list that a chart's points may open: the v3 API defines it. */
    public boolean isListViewSupported(String entityName) {
        return Entity.getByName(entityName) != null;
    }

    public java.util.HashMap getResultMap(java.util.ArrayList<String> fields, String entityName, java.util.ArrayList<CriteriaDetails> criteria, java.util.ArrayList dateCriteria,
            java.util.List<com.calvodex.servicedesk.reports.utils.OrderDetails> sortColumns, java.util.ArrayList<String> groupBy, int startIndex, int rowCount, Long userId) throws Exception {
        return getResultMap(fields, entityName, criteria, dateCriteria, sortColumns, groupBy, startIndex, rowCount, userId, null, true);
    }

    /**
     * An API report's data: the entity's records that its filters and date filter pick, read through the v3 API's list
     * as the user, in its sort. Under 1 the records themselves (from startIndex, 1 the first, rowCount of them); with
     * group by fields (`field`, or a date's `field:date` dd/MM/yyyy, `field:month`, `field:year`) one row a group, with
     * its groups' values (a lookup's name) and the aggregates that fields or aggregates name (`field:count`, `:sum`,
     * `:avg`, `:min`, `:max`; `id:count` counts the records); with aggregates and no grouping, one row over all the
     * records (up to rowCount). Under 2 whether more records follow, under TOTAL_ROW_COUNT how many the filters pick,
     * under search_criteria the criteria as the API was given them.
     */
    public java.util.HashMap getResultMap(java.util.ArrayList<String> fields, String entityName, java.util.ArrayList<CriteriaDetails> criteria, java.util.ArrayList dateCriteria,
            java.util.List<com.calvodex.servicedesk.reports.utils.OrderDetails> sortColumns, java.util.ArrayList<String> groupBy, int startIndex, int rowCount, Long userId,
            org.json.JSONArray aggregates, boolean getTotalCount) throws Exception {
        java.util.List<CriteriaDetails> all = new java.util.ArrayList<>();
        if (criteria != null) {
            all.addAll(criteria);
        }
        if (dateCriteria != null) {
            all.addAll(dateCriteria);
        }
        org.json.JSONArray search = parseCriteria(all);
        java.util.List<String> functions = new java.util.ArrayList<>();
        for (int i = 0; aggregates != null && i < aggregates.length(); i++) {
            functions.add(aggregates.getString(i));
        }
        for (int i = 0; fields != null && i < fields.size(); i++) {
            if (fields.get(i).matches(".*:(count|sum|avg|min|max)")) {
                functions.add(fields.get(i));
            }
        }
        boolean summarize = !functions.isEmpty() || (groupBy != null && !groupBy.isEmpty());
        org.json.JSONObject listInfo = new org.json.JSONObject().put("get_total_count", true);
        if (search.length() > 0) {
            listInfo.put("search_criteria", search);
        }
        org.json.JSONArray sorts = new org.json.JSONArray();
        for (int i = 0; sortColumns != null && i < sortColumns.size(); i++) {
            sorts.put(new org.json.JSONObject().put("field", sortColumns.get(i).getColumnId()).put("order", sortColumns.get(i).isAscending() ? "asc" : "desc"));
        }
        if (sorts.length() > 0) {
            listInfo.put("sort_fields", sorts);
        }
        org.json.JSONArray records = new org.json.JSONArray();
        int start = summarize ? 1 : Math.max(startIndex, 1);
        boolean hasMore = true;
        int total = 0;
        while (hasMore && records.length() < rowCount) {
            listInfo.put("start_index", start).put("row_count", Math.min(100, rowCount - records.length()));
            com.calvodex.sdpod.v3api.APIRequest list = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeListAPICall(entityName, listInfo, null, userId, false, false);
            org.json.JSONObject result = list.er.getResultJSON(com.calvodex.sdpod.v3api.EntityOperation.GET);
            if (!com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.isAPICallSuccessfull(list)) {
                throw new Exception("The report's records of " + entityName + " could not be read: " + result);
            }
            org.json.JSONArray page = result.optJSONArray(list.entity.getPluralName());
            org.json.JSONObject info = result.optJSONObject("list_info");
            for (int i = 0; page != null && i < page.length(); i++) {
                records.put(page.get(i));
            }
            hasMore = info != null && info.optBoolean("has_more_rows") && page != null && page.length() > 0;
            total = info != null ? info.optInt("total_count", start - 1 + (page == null ? 0 : page.length())) : records.length();
            start += page == null ? 0 : page.length();
        }
        java.util.HashMap<Object, Object> map = new java.util.HashMap<>();
        map.put(1, summarize ? summarize(records, groupBy, functions) : records);
        map.put(2, hasMore);
        map.put("TOTAL_ROW_COUNT", getTotalCount ? total : records.length());
        map.put("search_criteria", search);
        return map;
    }

    /** The records' groups (in the order they first come), each with its group values and its aggregates. */
    private org.json.JSONArray summarize(org.json.JSONArray records, java.util.List<String> groupBy, java.util.List<String> functions) {
        java.util.LinkedHashMap<java.util.List<Object>, java.util.List<org.json.JSONObject>> groups = new java.util.LinkedHashMap<>();
        for (int i = 0; i < records.length(); i++) {
            org.json.JSONObject record = records.getJSONObject(i);
            java.util.List<Object> key = new java.util.ArrayList<>();
            for (int g = 0; groupBy != null && g < groupBy.size(); g++) {
                key.add(getGroupValue(record, groupBy.get(g)));
            }
            groups.computeIfAbsent(key, k -> new java.util.ArrayList<>()).add(record);
        }
        org.json.JSONArray rows = new org.json.JSONArray();
        for (java.util.Map.Entry<java.util.List<Object>, java.util.List<org.json.JSONObject>> group : groups.entrySet()) {
            org.json.JSONObject row = new org.json.JSONObject();
            for (int g = 0; groupBy != null && g < groupBy.size(); g++) {
                row.put(groupBy.get(g), group.getKey().get(g));
            }
            for (String function : functions) {
                row.put(function, aggregate(group.getValue(), function));
            }
            rows.put(row);
        }
        return rows;
    }

    /** A record's value of a group by field: a date's day (dd/MM/yyyy), month or year, a lookup's name, else the value. */
    private Object getGroupValue(org.json.JSONObject record, String groupField) {
        int colon = groupField.indexOf(':');
        Object value = getValue(record, colon < 0 ? groupField : groupField.substring(0, colon));
        if (colon < 0 || value == org.json.JSONObject.NULL) {
            return value instanceof org.json.JSONObject ? getDisplayText(value) : value;
        }
        Object time = value instanceof org.json.JSONObject ? ((org.json.JSONObject) value).opt("value") : value;
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.setTimeInMillis(Long.parseLong(time.toString()));
        switch (groupField.substring(colon + 1)) {
            case "month":
                return day.get(java.util.Calendar.MONTH) + 1;
            case "year":
                return day.get(java.util.Calendar.YEAR);
            default:
                return new java.text.SimpleDateFormat("dd/MM/yyyy").format(day.getTime());
        }
    }

    /** A function over a group's records (`field:count`, `:sum`, `:avg`, `:min`, `:max`); `id:count` is how many there are. */
    private Object aggregate(java.util.List<org.json.JSONObject> records, String function) {
        String field = function.substring(0, function.lastIndexOf(':'));
        String name = function.substring(function.lastIndexOf(':') + 1);
        java.util.List<Double> numbers = new java.util.ArrayList<>();
        int count = 0;
        for (org.json.JSONObject record : records) {
            Object value = getValue(record, field);
            if (value == org.json.JSONObject.NULL) {
                continue;
            }
            count++;
            Object number = value instanceof org.json.JSONObject ? ((org.json.JSONObject) value).opt("value") : value;
            try {
                numbers.add(Double.valueOf(String.valueOf(number)));
            } catch (NumberFormatException notANumber) {
                // counted, not summed
            }
        }
        java.util.DoubleSummaryStatistics stats = numbers.stream().mapToDouble(Double::doubleValue).summaryStatistics();
        switch (name) {
            case "count":
                return count;
            case "sum":
                return stats.getSum();
            case "avg":
                return numbers.isEmpty() ? org.json.JSONObject.NULL : stats.getAverage();
            case "min":
                return numbers.isEmpty() ? org.json.JSONObject.NULL : stats.getMin();
            default:
                return numbers.isEmpty() ? org.json.JSONObject.NULL : stats.getMax();
        }
    }

    /** A record's value of a column id (`field` or a lookup's `field.attribute`); JSONObject.NULL for none. */
    public Object getValue(org.json.JSONObject record, String columnId) {
        Object value = record;
        for (String part : columnId.split("\\.")) {
            value = value instanceof org.json.JSONObject ? ((org.json.JSONObject) value).opt(part) : null;
        }
        return value == null ? org.json.JSONObject.NULL : value;
    }

    /** A value as a report shows it: a lookup's name, a date's or time's display value, none as null. */
    public String getDisplayText(Object value) {
        if (value == null || value == org.json.JSONObject.NULL) {
            return null;
        }
        if (value instanceof org.json.JSONObject) {
            org.json.JSONObject object = (org.json.JSONObject) value;
            for (String key : new String[]{"display_value", "name", "value", "id"}) {
                if (object.has(key)) {
                    return getDisplayText(object.get(key));
                }
            }
        }
        return value.toString();
    }
}
