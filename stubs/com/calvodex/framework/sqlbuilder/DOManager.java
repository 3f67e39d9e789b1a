/*
 * Stand-in for the maker's repository framework (com.calvodex.framework.sqlbuilder.DOManager): runs a
 * module's query (QueryGenerator) into a DataObject whose rows stand under their tables' aliases, or
 * into the module's JSON (each row an object of its fields' API names; a one-to-many table an array
 * under its row's parent, a one-to-one table's fields in its parent's object, or in an object of
 * their own where the table or the field names one); and turns a module's JSON input into the rows
 * to add or change (the base table's row and the one-to-many tables' rows under it).
 */
package com.calvodex.framework.sqlbuilder;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DOManager {

    private final boolean rowsAsArray;
    private boolean personalizedDateFormat;

    public DOManager() {
        this(Boolean.FALSE);
    }

    /** With true, the rows of the query's first table come as an array even when there is one. */
    public DOManager(Boolean rowsAsArray) {
        this.rowsAsArray = rowsAsArray != null && rowsAsArray;
    }

    /** Dates are shown in the signed-in user's format rather than the server's. */
    public void usePersonalizedDateFormat(boolean personalized) {
        this.personalizedDateFormat = personalized;
    }

    /** The query's rows, under their tables' aliases. */
    public DataObject getDataObject(QueryGenerator queryObj) throws Exception {
        DataObject dObj = PersistenceImpl.getInstance().getByTableAlias(queryObj.getSelectQuery());
        if (queryObj.isGrouped()) {
            // a sum comes as the database's decimal: give it its column's type
            for (String f : queryObj.getSelectedFields()) {
                ColumnDetails c = queryObj.getColumn(f);
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(queryObj.getModuleDetails().tableDetails.get(c.table).name);
                String type = td == null || td.getColumnDefinitionByName(c.name) == null ? null : td.getColumnDefinitionByName(c.name).getDataType();
                for (Iterator it = rows(dObj, c.table); it.hasNext();) {
                    Row row = (Row) it.next();
                    Object v = row.get(c.name);
                    if (v instanceof Number) {
                        row.set(c.name, type != null && type.startsWith("DOUBLE") ? (Object) ((Number) v).doubleValue()
                                : "BIGINT".equals(type) ? (Object) ((Number) v).longValue() : "INTEGER".equals(type) ? (Object) ((Number) v).intValue() : v);
                    }
                }
            }
        }
        return dObj;
    }

    /**
     * The query's rows as the module's JSON: {first table's name: object or array}; {} for none. A table of the
     * module other than its base and not one-to-many, queried on its own, gives a list (java.util.ArrayList).
     */
    public JSONObject getJSONObject(QueryGenerator queryObj) throws Exception {
        DataObject dObj = queryObj.isGrouped() ? null : getDataObject(queryObj);
        ModuleDetails module = queryObj.getModuleDetails();
        String base = queryObj.getBaseTableAlias();
        List<String> fields = new ArrayList<>(java.util.Arrays.asList(queryObj.getFields()));
        TableDetails table = module.tableDetails.get(base);
        JSONArray rows = new JSONArray();
        if (queryObj.isGrouped()) {
            rows = groupRows(queryObj);
        }
        for (Iterator it = queryObj.isGrouped() ? new ArrayList<>().iterator() : rows(dObj, base); it.hasNext();) {
            rows.put(toJSON(module, dObj, fields, base, null, (Row) it.next()));
        }
        JSONObject json = new JSONObject();
        if (rows.length() > 0) {
            String key = base.equals(module.baseTable) ? module.jsonname : base;
            Object value = rows.length() == 1 && !rowsAsArray && !table.one2many ? rows.get(0) : rows;
            if (!base.equals(module.baseTable) && !rowsAsArray && !table.one2many) {
                // a table of the module queried on its own: its rows as a list, even one
                List<Object> list = new ArrayList<>();
                rows.forEach(list::add);
                value = list;
            }
            json.put(key, value);
        }
        return json;
    }

    /** A grouped query's rows: one object a group, of its selected fields. */
    private JSONArray groupRows(QueryGenerator queryObj) throws Exception {
        com.adventnet.ds.query.SelectQuery query = queryObj.getSelectQuery();
        List<String> fields = queryObj.getSelectedFields();
        JSONArray rows = new JSONArray();
        RelationalAPI api = RelationalAPI.getInstance();
        try (java.sql.Connection c = api.getConnection(); DataSet ds = api.executeQuery(query, c)) {
            while (ds.next()) {
                JSONObject obj = new JSONObject();
                for (int i = 0; i < fields.size(); i++) {
                    ColumnDetails col = queryObj.getColumn(fields.get(i));
                    put(obj, col, formatData(col.table, col, ds.getValue(i + 1)));
                }
                rows.put(obj);
            }
        }
        return rows;
    }

    private static Iterator rows(DataObject dObj, String alias) throws DataAccessException {
        return dObj.containsTable(alias) ? dObj.getRows(alias) : new ArrayList<>().iterator();
    }

    /** One row's object: its fields, its one-to-one tables' fields and its one-to-many tables' arrays. */
    private JSONObject toJSON(ModuleDetails module, DataObject dObj, List<String> fields, String alias, String from, Row row) throws Exception {
        JSONObject obj = new JSONObject();
        TableDetails table = module.tableDetails.get(alias);
        for (String f : fields) {
            ColumnDetails c = table.columns.get(f);
            if (c != null) {
                put(obj, c, formatData(alias, c, row.get(c.name)));
            }
        }
        for (TableDetails other : module.tableDetails.values()) {
            boolean child = alias.equals(other.parenttable);
            boolean parent = other.alias.equals(table.parenttable);
            if (other.alias.equals(from) || !(child || parent) || !dObj.containsTable(other.alias)) {
                continue;
            }
            String[] rel = child ? other.relationship : table.relationship;
            Object key = row.get(child ? rel[0] : rel[1]);
            JSONArray list = new JSONArray();
            for (Iterator it = dObj.getRows(other.alias); it.hasNext();) {
                Row r = (Row) it.next();
                Object v = r.get(child ? rel[1] : rel[0]);
                if (key != null && key.equals(v)) {
                    list.put(toJSON(module, dObj, fields, other.alias, alias, r));
                }
            }
            if (child && other.one2many) {
                if (list.length() > 0) {
                    obj.put(other.subsetname != null ? other.subsetname : other.alias, list);
                }
            } else if (list.length() > 0) {
                JSONObject one = list.getJSONObject(0);
                if (other.createsubset) {
                    obj.put(other.subsetname, one);
                } else {
                    for (String k : one.keySet()) {
                        if (one.get(k) instanceof JSONObject && obj.optJSONObject(k) != null) {
                            for (String kk : one.getJSONObject(k).keySet()) {
                                obj.getJSONObject(k).put(kk, one.getJSONObject(k).get(kk));
                            }
                        } else {
                            obj.put(k, one.get(k));
                        }
                    }
                }
            }
        }
        return obj;
    }

    private static void put(JSONObject obj, ColumnDetails c, Object value) {
        if (c.hasSubset && c.subsetname != null) {
            JSONObject subset = obj.optJSONObject(c.subsetname);
            if (subset == null) {
                subset = new JSONObject();
                obj.put(c.subsetname, subset);
            }
            subset.put(c.jsonname, value == null ? JSONObject.NULL : value);
        } else {
            obj.put(c.alias, value == null ? JSONObject.NULL : value);
        }
    }

    /** A value as the module's JSON shows it: a date as {value, display_value}, others as they are. */
    public Object formatData(String tableAlias, ColumnDetails columnObj, Object value) throws Exception {
        if (value == null) {
            return null;
        }
        if ("date".equals(columnObj.type) && value instanceof Number) {
            long time = ((Number) value).longValue();
            JSONObject date = new JSONObject();
            date.put("value", time);
            date.put("display_value", personalizedDateFormat
                    ? ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), time, "")
                    : new SimpleDateFormat("dd/MM/yyyy hh:mm a").format(new Date(time)));
            return date;
        }
        return value;
    }

    /** Whether the column holds numbers (an id, a count, a time). */
    public boolean isNumberColumn(TableDetails tableObj, ColumnDetails columnObj) throws Exception {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableObj.name);
        String type = td == null || td.getColumnDefinitionByName(columnObj.name) == null ? null
                : td.getColumnDefinitionByName(columnObj.name).getDataType();
        return "BIGINT".equals(type) || "INTEGER".equals(type) || type != null && (type.startsWith("DOUBLE") || type.equals("FLOAT") || type.equals("REAL"));
    }

    public boolean isNumberValue(Object value) {
        if (value instanceof Number) {
            return true;
        }
        try {
            Double.parseDouble(value.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The id that a value of a referring column stands for: a number as it is, a name looked up in the
     * table that the module hangs under the column (its first field other than the key).
     */
    public Object fetchReferenceValue(TableDetails tableObj, ColumnDetails columnObj, Object value) throws Exception {
        TableDetails ref = AQBManager.getInstance().getReferencedTable(tableObj, columnObj);
        if (ref != null) {
            for (ColumnDetails c : ref.columns.values()) {
                if (!c.name.equalsIgnoreCase(ref.relationship[1])) {
                    DataObject found = DataAccess.get(ref.name, new Criteria(Column.getColumn(ref.name, c.name), value.toString(), QueryConstants.EQUAL, false));
                    if (found.containsTable(ref.name)) {
                        return found.getFirstRow(ref.name).get(ref.relationship[1]);
                    }
                    break;
                }
            }
        }
        if (isNumberValue(value)) {
            return Long.valueOf(value.toString().trim());
        }
        throw new InvalidDataException("Invalid data added for the field [" + columnObj.inputField + "]");
    }

    /** Whether the row holds a value besides its keys. */
    public boolean hasData(Row row) {
        List pk = row.getPKColumns();
        for (Object c : row.getColumns()) {
            if (!pk.contains(c) && row.get((String) c) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The allowed values of a table of the module: each of its rows as {id, name}, its key and its
     * first other field.
     */
    public JSONArray getJSONData(String moduleName, String tableAlias) throws Exception {
        ModuleDetails module = AQBManager.getInstance().getModuleDetails(moduleName);
        TableDetails table = module.tableDetails.get(tableAlias);
        JSONArray values = new JSONArray();
        if (table == null) {
            return values;
        }
        String key = primaryKey(table.name);
        String name = null;
        for (ColumnDetails c : table.columns.values()) {
            if (!c.name.equalsIgnoreCase(key)) {
                name = c.name;
                break;
            }
        }
        DataObject dObj = DataAccess.get(table.name, (Criteria) null);
        for (Iterator it = rows(dObj, table.name); it.hasNext();) {
            Row row = (Row) it.next();
            JSONObject value = new JSONObject();
            value.put("id", row.get(key));
            value.put("name", name == null ? JSONObject.NULL : row.get(name));
            values.put(value);
        }
        return values;
    }

    // ---- input: the module's JSON, {module: {field: value, one-to-many table: [{...}]}}

    /** The JSON input of the request (its input_data parameter). */
    public JSONObject getJSONObject(javax.servlet.http.HttpServletRequest request) throws Exception {
        String input = request.getParameter("input_data");
        if (input == null || input.trim().isEmpty()) {
            throw new ValidationException("No input_data given", APIConstants.GENERAL_FAILURE);
        }
        return new JSONObject(input);
    }

    /**
     * Turns the dates that the input gives as text (yyyy-MM-dd, or the user's date format) into
     * times, in place: those of the module's date fields, and a {value, display_value} date's
     * display_value when it has no value.
     */
    public void getLongValueforDateData(JSONObject json) throws Exception {
        java.util.Set<String> dates = new java.util.HashSet<>();
        for (String module : new String[] {"purchaseRequest", "quotes", "purchaseOrder"}) {
            for (ColumnDetails c : AQBManager.getInstance().getDateColumns(module)) {
                dates.add(c.alias);
            }
        }
        for (String key : new ArrayList<>(json.keySet())) {
            Object v = json.get(key);
            if (v instanceof JSONObject && ((JSONObject) v).has("display_value") && !((JSONObject) v).has("value")) {
                v = ((JSONObject) v).get("display_value");
            }
            if (dates.contains(key) && v instanceof String && !((String) v).trim().isEmpty()) {
                String text = ((String) v).trim();
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                json.put(key, text.matches("\\d{4}-\\d{2}-\\d{2}.*")
                        ? ServiceDeskUtil.getDateStringAsLong(userId, text.split(" ")[0], "yyyy-MM-dd")
                        : ServiceDeskUtil.getDateStringAsLong(userId, text, ServiceDeskUtil.getDateFormatForUser(userId)));
            }
        }
    }

    /** The rows to add for the module's JSON: its base table's row and its one-to-many tables' rows. */
    public DataObject getDataObject(JSONObject jsonObj) throws Exception {
        ModuleDetails module = module(jsonObj);
        JSONObject data = jsonObj.getJSONObject(jsonObj.keys().next());
        TableDetails base = module.tableDetails.get(module.baseTable);
        DataObject dObj = PersistenceImpl.getInstance().constructDataObject();
        Row row = new Row(base.name);
        fill(row, base, data);
        dObj.addRow(row);
        addChildren(module, dObj, base, row, data, false);
        return dObj;
    }

    /** The stored rows of the record with the JSON's changes: its fields set, its one-to-many tables' rows replaced. */
    public DataObject getModifiedData(Long id, JSONObject jsonObj) throws Exception {
        return stored(id, jsonObj, true);
    }

    /** The stored record with the JSON's one-to-many rows added to those it has. */
    public DataObject getAppendDO(Long id, JSONObject jsonObj) throws Exception {
        return stored(id, jsonObj, false);
    }

    private DataObject stored(Long id, JSONObject jsonObj, boolean modify) throws Exception {
        ModuleDetails module = module(jsonObj);
        JSONObject data = jsonObj.getJSONObject(jsonObj.keys().next());
        TableDetails base = module.tableDetails.get(module.baseTable);
        String pk = primaryKey(base.name);
        DataObject dObj = DataAccess.get(base.name, new Criteria(Column.getColumn(base.name, pk), id, QueryConstants.EQUAL));
        if (!dObj.containsTable(base.name)) {
            throw new DataAccessException("No " + base.name + " row of id " + id);
        }
        Row row = dObj.getFirstRow(base.name);
        if (modify) {
            fill(row, base, data);
            dObj.updateRow(row);
        }
        addChildren(module, dObj, base, row, data, modify);
        return dObj;
    }

    private void addChildren(ModuleDetails module, DataObject dObj, TableDetails parent, Row parentRow, JSONObject data, boolean replace) throws Exception {
        for (TableDetails t : module.tableDetails.values()) {
            String key = t.subsetname != null ? t.subsetname : t.alias;
            if (!parent.alias.equals(t.parenttable) || !t.one2many || !data.has(key)) {
                continue;
            }
            Object parentKey = parentRow.get(t.relationship[0]);
            if (replace) {
                DataObject old = DataAccess.get(t.name, new Criteria(Column.getColumn(t.name, t.relationship[1]), parentKey, QueryConstants.EQUAL));
                dObj.merge(old);
                dObj.deleteRows(t.name, new Criteria(Column.getColumn(t.name, t.relationship[1]), parentKey, QueryConstants.EQUAL));
            }
            Object value = data.get(key);
            JSONArray items = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Row row = new Row(t.name);
                fill(row, t, item);
                row.set(t.relationship[1], parentKey);
                dObj.addRow(row);
                addChildren(module, dObj, t, row, item, false);
            }
        }
    }

    /** Sets the table's columns from the fields that the input gives. */
    private void fill(Row row, TableDetails table, JSONObject data) throws Exception {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table.name);
        for (ColumnDetails c : table.columns.values()) {
            if (td != null && td.getPrimaryKey() != null && td.getPrimaryKey().getColumnList().contains(c.name)) {
                continue;
            }
            JSONObject source = data;
            String key = c.inputField;
            if (c.hasSubset && c.subsetname != null) {
                source = data.optJSONObject(c.subsetname);
                key = c.jsonname;
            }
            if (source == null || !source.has(key)) {
                continue;
            }
            Object value = source.isNull(key) ? null : source.get(key);
            if (value instanceof JSONObject) {
                JSONObject o = (JSONObject) value;
                value = o.has("value") ? o.get("value") : o.has("id") ? o.get("id") : o.opt("name");
            }
            if (value != null && c.regex != null && !value.toString().matches(c.regex)) {
                throw new InvalidDataException("Invalid data added for the field [" + c.inputField + "]");
            }
            if (value instanceof String && isNumberColumn(table, c) && !isNumberValue(value)) {
                // a name given for a referring column: the id of the row it names
                value = fetchReferenceValue(table, c, value);
            }
            if (value instanceof Integer && "BIGINT".equals(row.getColumnType(c.name))) {
                value = Long.valueOf((Integer) value);
            }
            row.set(c.name, value);
        }
    }

    private static ModuleDetails module(JSONObject jsonObj) throws ValidationException {
        if (jsonObj.length() != 1) {
            throw new ValidationException("The input must hold one module's data", APIConstants.GENERAL_FAILURE);
        }
        return AQBManager.getInstance().getModuleDetails(jsonObj.keys().next());
    }

    static String primaryKey(String tableName) throws Exception {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (td == null || td.getPrimaryKey() == null) {
            throw new ValidationException("No table [" + tableName + "]", APIConstants.GENERAL_FAILURE);
        }
        return (String) td.getPrimaryKey().getColumnList().get(0);
    }
}
