/*
 * Stand-in for the maker's repository framework (com.calvodex.framework.sqlbuilder.APIUtil): a module's
 * record, list and delete as its API answers them, over QueryGenerator and DOManager: a record is its
 * base table's fields with those of its one-to-one tables (and of one one-to-many table when asked),
 * a list is {module: [rows], list_info: {start_index, row_count, has_more_rows}}.
 */
package com.calvodex.framework.sqlbuilder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.framework.dto.DataTransferObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIUtil {

    /** Whether the call is made for no signed-in user (an approval link's); the stand-in checks no permission either way. */
    private final boolean nonLoggedUser;

    public APIUtil() {
        this(false);
    }

    public APIUtil(boolean nonLoggedUser) {
        this.nonLoggedUser = nonLoggedUser;
    }

    /**
     * The record of the id: {module: {fields}}, with display_labels (field: label) when asked. A
     * record that is not there is a ValidationException with NO_DATA_FOUND.
     */
    public JSONObject getJSONObject(Long id, String moduleName, String onetomanyRelationship, boolean fetchPermissions, boolean fetchDisplayLabels,
            boolean usePersonalizedDateFormat, boolean fetchOneToOneRelationship, boolean rowsAsArray) throws Exception {
        ModuleDetails module = AQBManager.getInstance().getModuleDetails(moduleName);
        QueryGenerator query = new QueryGenerator(moduleName);
        List<String> fields = recordFields(module, onetomanyRelationship);
        query.addFields(fields.toArray(new String[0]));
        query.addCriteria(new Compare(idField(module, module.baseTable), id, QueryConstants.EQUAL));
        DOManager manager = new DOManager(rowsAsArray);
        manager.usePersonalizedDateFormat(usePersonalizedDateFormat);
        JSONObject json = manager.getJSONObject(query);
        if (!json.has(module.jsonname)) {
            throw new ValidationException("No " + moduleName + " record of id " + id, APIConstants.NO_DATA_FOUND);
        }
        if (fetchDisplayLabels) {
            JSONObject labels = new JSONObject();
            for (String f : fields) {
                labels.put(f, query.getColumn(f).displayname);
            }
            json.put("display_labels", labels);
        }
        return json;
    }

    /** The fields of the base table and of the tables one-to-one under it, and of the named one-to-many table. */
    private static List<String> recordFields(ModuleDetails module, String onetomany) {
        List<String> fields = new ArrayList<>();
        for (TableDetails t : module.tableDetails.values()) {
            if (t.alias.equals(module.baseTable) || t.alias.equals(onetomany) || !t.one2many && underBase(module, t)) {
                fields.addAll(t.columns.keySet());
            }
        }
        return fields;
    }

    private static boolean underBase(ModuleDetails module, TableDetails t) {
        for (TableDetails p = t; p != null; p = module.tableDetails.get(p.parenttable)) {
            if (p.one2many) {
                return false;
            }
            if (module.baseTable.equals(p.parenttable)) {
                return true;
            }
        }
        return false;
    }

    /** The field of the table's primary key. */
    static String idField(ModuleDetails module, String alias) throws Exception {
        TableDetails table = module.tableDetails.get(alias);
        String pk = DOManager.primaryKey(table.name);
        for (ColumnDetails c : table.columns.values()) {
            if (c.name.equalsIgnoreCase(pk)) {
                return c.alias;
            }
        }
        throw new ValidationException("No id field in [" + alias + "] of module [" + module.name + "]", APIConstants.GENERAL_FAILURE);
    }

    /**
     * The module's records (or the rows of its table subEntity, those of the record parentId when it
     * is given), a page of them as list_info asks (start_index from 1, row_count, sort_field,
     * sort_order "asc" or "desc").
     */
    public JSONObject getListViewData(JSONObject listViewInput, String moduleName, String subEntity, Long parentId) throws Exception {
        ModuleDetails module = AQBManager.getInstance().getModuleDetails(moduleName);
        String alias = subEntity == null ? module.baseTable : subEntity;
        QueryGenerator query = new QueryGenerator(moduleName, alias);
        query.addFields(AQBManager.getInstance().getAllDisplayColumns(moduleName, alias).toArray(new String[0]));
        if (parentId != null) {
            query.addFields(new String[] {idField(module, module.baseTable)});
            query.addCriteria(new Compare(idField(module, module.baseTable), parentId, QueryConstants.EQUAL));
        }
        JSONObject listInfo = listViewInput == null ? new JSONObject() : listViewInput.optJSONObject("list_info");
        if (listInfo == null) {
            listInfo = new JSONObject();
        }
        if (listInfo.has("sort_field")) {
            List<SortDetails> sort = new ArrayList<>();
            sort.add(new SortDetails(listInfo.getString("sort_field"), !"desc".equalsIgnoreCase(listInfo.optString("sort_order"))));
            query.addSortFields(sort);
        }
        JSONObject json = new DOManager(Boolean.TRUE).getJSONObject(query);
        String key = alias.equals(module.baseTable) ? module.jsonname : alias;
        JSONArray all = json.optJSONArray(key);
        JSONArray page = new JSONArray();
        int start = Math.max(1, listInfo.optInt("start_index", 1));
        int count = listInfo.optInt("row_count", 10);
        int total = all == null ? 0 : all.length();
        for (int i = start - 1; i < total && page.length() < count; i++) {
            page.put(all.get(i));
        }
        JSONObject result = new JSONObject();
        result.put(key, page);
        JSONObject info = new JSONObject();
        info.put("start_index", start);
        info.put("row_count", page.length());
        info.put("has_more_rows", start - 1 + page.length() < total);
        result.put("list_info", info);
        return result;
    }

    /** Deletes the module's records of the ids (their one-to-many rows go with them). */
    public DataTransferObject delete(String moduleName, Long[] ids) throws Exception {
        ModuleDetails module = AQBManager.getInstance().getModuleDetails(moduleName);
        TableDetails base = module.tableDetails.get(module.baseTable);
        Criteria criteria = new Criteria(Column.getColumn(base.name, DOManager.primaryKey(base.name)), ids, QueryConstants.IN);
        DataTransferObject dto = new DataTransferObject();
        DataObject found = DataAccess.get(base.name, criteria);
        if (found.size(base.name) != ids.length) {
            dto.statusCode = APIConstants.NO_DATA_FOUND;
            dto.message = "No " + moduleName + " record of some of the ids";
            return dto;
        }
        for (TableDetails t : module.tableDetails.values()) {
            if (t.one2many && module.baseTable.equals(t.parenttable)) {
                Object[] keys = new Object[ids.length];
                int i = 0;
                for (java.util.Iterator it = found.getRows(base.name); it.hasNext();) {
                    keys[i++] = ((com.adventnet.persistence.Row) it.next()).get(t.relationship[0]);
                }
                DataAccess.delete(new Criteria(Column.getColumn(t.name, t.relationship[1]), keys, QueryConstants.IN));
            }
        }
        DataAccess.delete(criteria);
        dto.statusCode = APIConstants.SUCCESS;
        return dto;
    }
}
