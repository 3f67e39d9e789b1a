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
}
