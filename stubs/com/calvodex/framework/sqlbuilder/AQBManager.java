/*
 * Stand-in for the maker's repository framework (com.calvodex.framework.sqlbuilder.AQBManager): the
 * modules' definitions: each module's tables by alias, how each hangs under its parent, and its
 * fields (API name to column). They are read from sqlbuilder-modules.json on the class path.
 *
 * A module there: {"base": alias, "json": key of its rows, "tables": {alias: table}}; a table:
 * {"table": name, "parent": alias, "join": "PARENTCOLUMN=COLUMN", "one2many": true, "subset": name,
 * "fields": {field: "COLUMN" or {"column", "type", "json", "subset", "regex", "dbvalidation", "isenddate"}}}
 * (the last two false when not given). A module
 * {"module": other, "json": key} is the other module under another name (the API's).
 */
package com.calvodex.framework.sqlbuilder;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AQBManager {

    private static final AQBManager INSTANCE = new AQBManager();

    private final Map<String, ModuleDetails> modules = new LinkedHashMap<>();

    public static AQBManager getInstance() {
        return INSTANCE;
    }

    private AQBManager() {
        try (InputStream in = AQBManager.class.getClassLoader().getResourceAsStream("sqlbuilder-modules.json")) {
            if (in == null) {
                return;
            }
            JSONObject all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (String name : all.keySet()) {
                JSONObject m = all.getJSONObject(name);
                if (!m.has("module")) {
                    modules.put(name, read(name, m));
                }
            }
            for (String name : all.keySet()) {
                JSONObject m = all.getJSONObject(name);
                if (m.has("module")) {
                    ModuleDetails same = modules.get(m.getString("module"));
                    ModuleDetails module = new ModuleDetails();
                    module.name = name;
                    module.baseTable = same.baseTable;
                    module.jsonname = m.optString("json", name);
                    module.tableDetails = same.tableDetails;
                    modules.put(name, module);
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("sqlbuilder-modules.json: " + e.getMessage(), e);
        }
    }

    private static ModuleDetails read(String name, JSONObject m) {
        ModuleDetails module = new ModuleDetails();
        module.name = name;
        module.baseTable = m.getString("base");
        module.jsonname = m.optString("json", module.baseTable);
        JSONObject tables = m.getJSONObject("tables");
        for (String alias : tables.keySet()) {
            JSONObject t = tables.getJSONObject(alias);
            TableDetails table = new TableDetails();
            table.alias = alias;
            table.name = t.optString("table", alias);
            table.parenttable = t.optString("parent", null);
            table.one2many = t.optBoolean("one2many");
            table.isDynamicTable = t.optBoolean("dynamic");
            table.subsetname = t.optString("subset", null);
            table.createsubset = table.subsetname != null;
            if (t.has("join")) {
                table.relationship = t.getString("join").split("=");
            }
            JSONObject fields = t.optJSONObject("fields");
            if (fields != null) {
                for (String field : fields.keySet()) {
                    ColumnDetails column = new ColumnDetails();
                    column.alias = field;
                    column.inputField = field;
                    column.jsonname = field;
                    column.displayname = field;
                    column.table = alias;
                    Object spec = fields.get(field);
                    if (spec instanceof JSONObject) {
                        JSONObject f = (JSONObject) spec;
                        column.name = f.getString("column");
                        column.type = f.optString("type", null);
                        column.regex = f.optString("regex", null);
                        column.dbvalidation = f.optBoolean("dbvalidation");
                        column.isenddate = f.optBoolean("isenddate");
                        column.subsetname = f.optString("subset", null);
                        column.hasSubset = column.subsetname != null;
                        column.jsonname = f.optString("json", field);
                    } else {
                        column.name = (String) spec;
                    }
                    table.columns.put(field, column);
                }
            }
            module.tableDetails.put(alias, table);
        }
        return module;
    }

    /** The module's definition; an unknown module is an error of its caller. */
    public ModuleDetails getModuleDetails(String moduleName) throws ValidationException {
        ModuleDetails module = modules.get(moduleName);
        if (module == null) {
            throw new ValidationException("No module [" + moduleName + "]", APIConstants.GENERAL_FAILURE);
        }
        return module;
    }

    /** The parent's column and the table's own column that join the table to its parent. */
    public String[] getRelationshipColumns(Map<String, TableDetails> tableDetails, TableDetails tableObj) {
        return tableObj.relationship;
    }

    /** The field of the module by its API name, null if it has none such. */
    public ColumnDetails getColumnDetails(String moduleName, String field) throws ValidationException {
        for (TableDetails table : getModuleDetails(moduleName).tableDetails.values()) {
            if (table.columns.containsKey(field)) {
                return table.columns.get(field);
            }
        }
        return null;
    }

    /** The table of a module that the column refers to: one hung under the column's table by that column. */
    TableDetails getReferencedTable(TableDetails tableObj, ColumnDetails columnObj) {
        for (ModuleDetails module : modules.values()) {
            if (module.tableDetails.get(tableObj.alias) != tableObj) {
                continue;
            }
            for (TableDetails t : module.tableDetails.values()) {
                if (tableObj.alias.equals(t.parenttable) && t.relationship != null && t.relationship[0].equalsIgnoreCase(columnObj.name)) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Adds fields (an additional field made by the administrator) to a table of the module. */
    public void addNewColumn(String moduleName, String tableAlias, List<ColumnDetails> columns) throws ValidationException {
        TableDetails table = getModuleDetails(moduleName).tableDetails.get(tableAlias);
        if (table != null) {
            for (ColumnDetails c : columns) {
                c.table = tableAlias;
                table.columns.put(c.alias, c);
            }
        }
    }

    /** Takes a field (an additional field deleted) out of a table of the module. */
    public void removeColumn(String moduleName, String tableAlias, String field) throws ValidationException {
        TableDetails table = getModuleDetails(moduleName).tableDetails.get(tableAlias);
        if (table != null) {
            table.columns.remove(field);
        }
    }

    /** The module's date fields. */
    public List<ColumnDetails> getDateColumns(String moduleName) throws ValidationException {
        List<ColumnDetails> dates = new ArrayList<>();
        for (TableDetails table : getModuleDetails(moduleName).tableDetails.values()) {
            for (ColumnDetails column : table.columns.values()) {
                if ("date".equals(column.type)) {
                    dates.add(column);
                }
            }
        }
        return dates;
    }

    /** The API names of the fields of one table of the module. */
    public List<String> getAllDisplayColumns(String moduleName, String tableAlias) throws ValidationException {
        TableDetails table = getModuleDetails(moduleName).tableDetails.get(tableAlias);
        return table == null ? new ArrayList<>() : new ArrayList<>(table.columns.keySet());
    }

    /** The aliases of the module's tables that are the table named. */
    public List getTableNameAliasName(ModuleDetails module, String tableName) {
        List<String> aliases = new ArrayList<>();
        for (Map.Entry<String, TableDetails> e : module.tableDetails.entrySet()) {
            if (tableName.equalsIgnoreCase(e.getValue().name)) {
                aliases.add(e.getKey());
            }
        }
        return aliases;
    }

    public boolean isValidTableList(ModuleDetails module, String tableName) {
        return !getTableNameAliasName(module, tableName).isEmpty();
    }

    /** The columns of the module's table (by alias): each column's name with its field's alias. */
    public HashMap getColumnList(ModuleDetails module, String tableAlias) {
        HashMap<String, String> columns = new HashMap<>();
        for (Map.Entry<String, ColumnDetails> e : module.tableDetails.get(tableAlias).columns.entrySet()) {
            columns.put(e.getValue().name, e.getKey());
        }
        return columns;
    }

    /** Whether a row of the table in the DataObject changed a column that the module reads. */
    public boolean isValidColumn(ModuleDetails module, String tableName, com.adventnet.persistence.DataObject dataObject) throws Exception {
        java.util.Iterator<?> rows = dataObject.getRows(tableName);
        while (rows.hasNext()) {
            com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) rows.next();
            for (Object alias : getTableNameAliasName(module, tableName)) {
                for (Object changed : row.getChangedColumns()) {
                    if (getColumnList(module, (String) alias).containsKey(changed)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether the module's rows are told apart by other columns than their key (its base table's uniqueColumns). */
    public boolean isUniquePKModule(String moduleName) throws ValidationException {
        ModuleDetails module = getModuleDetails(moduleName);
        return module.tableDetails.get(module.baseTable).otherDetails.get("uniqueColumns") != null;
    }

    /** The module's fields of type html, by alias, separated by commas. */
    public String getHtmlFields(String moduleName) throws ValidationException {
        StringBuilder fields = new StringBuilder();
        for (TableDetails table : getModuleDetails(moduleName).tableDetails.values()) {
            for (Map.Entry<String, ColumnDetails> e : table.columns.entrySet()) {
                if ("html".equals(e.getValue().type)) {
                    fields.append(fields.length() > 0 ? "," : "").append(e.getKey());
                }
            }
        }
        return fields.toString();
    }

    /**
     * The modules of a module file of the reports integration ({@code <module name=".." app="true|false"/>}
     * elements): "AppTables" those of the application, "NonAppTables" the others.
     */
    public HashMap<String, List> getModuleList(String fileName) throws Exception {
        HashMap<String, List> lists = new HashMap<>();
        lists.put("AppTables", new ArrayList());
        lists.put("NonAppTables", new ArrayList());
        org.w3c.dom.NodeList nodes = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.File(fileName)).getElementsByTagName("module");
        for (int i = 0; i < nodes.getLength(); i++) {
            org.w3c.dom.Element e = (org.w3c.dom.Element) nodes.item(i);
            lists.get("false".equals(e.getAttribute("app")) ? "NonAppTables" : "AppTables").add(e.getAttribute("name"));
        }
        return lists;
    }

    /** The modules' relationships are read with their definitions (sqlbuilder-modules.json), once. */
    public void processRelationshipConfig() {
    }
}
