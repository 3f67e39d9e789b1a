package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The help desk's lookups of a request's fields, which no file of the tree held: written from its
 * callers, with only the members that they call. A field's name is read from its definition table
 * (StatusDefinition, CategoryDefinition, …) by its id; the definitions of a drop-down are its
 * active rows, with the value already chosen kept even where it was deleted since. The times and
 * formats of a user are ServiceDeskUtil's.
 */
public class SDUtil extends ServiceDeskUtil {

    private static final SDUtil INSTANCE = new SDUtil();

    public static SDUtil getInstance() {
        return INSTANCE;
    }

    /** The column's value in the row of the table whose key column is the id; ifNone for no such row. */
    private static String lookup(String table, String keyColumn, Object id, String column, String ifNone) throws Exception {
        if (id == null) {
            return ifNone;
        }
        Object value = DBUtilities.getInstance().getResultObject(table, new Criteria(Column.getColumn(table, keyColumn), id, QueryConstants.EQUAL), column);
        return value != null ? value.toString() : ifNone;
    }

    /** The status's display name, as StatusDefinition has it. */
    public static String getStatusName(Long statusId, String ifNone) throws Exception {
        return lookup("StatusDefinition", "STATUSID", statusId, "STATUSNAME", ifNone);
    }

    /** The status's internal name ("Open", "Closed", …), which stays when the status is renamed. */
    public static String getStatusInternalName(Long statusId, String ifNone) throws Exception {
        return lookup("StatusDefinition", "STATUSID", statusId, "INTERNALNAME", ifNone);
    }

    public static String getCategoryName(Long categoryId, String ifNone) throws Exception {
        return lookup("CategoryDefinition", "CATEGORYID", categoryId, "CATEGORYNAME", ifNone);
    }

    public static String getSubCategoryName(Long subCategoryId, String ifNone) throws Exception {
        return lookup("SubCategoryDefinition", "SUBCATEGORYID", subCategoryId, "NAME", ifNone);
    }

    public static String getItemName(Long itemId, String ifNone) throws Exception {
        return lookup("ItemDefinition", "ITEMID", itemId, "NAME", ifNone);
    }

    /** The category that the subcategory lies under; null for none. */
    public static Long getCategoryId(Long subCategoryId) throws Exception {
        String id = lookup("SubCategoryDefinition", "SUBCATEGORYID", subCategoryId, "CATEGORYID", null);
        return id != null ? Long.valueOf(id) : null;
    }

    /** The subcategory that the item lies under; null for none. */
    public static Long getSubCategoryId(Long itemId) throws Exception {
        String id = lookup("ItemDefinition", "ITEMID", itemId, "SUBCATEGORYID", null);
        return id != null ? Long.valueOf(id) : null;
    }

    public static String getModeName(Long modeId, String ifNone) throws Exception {
        return lookup("ModeDefinition", "MODEID", modeId, "MODENAME", ifNone);
    }

    public static String getLevelName(Long levelId, String ifNone) throws Exception {
        return lookup("LevelDefinition", "LEVELID", levelId, "NAME", ifNone);
    }

    public static String getPriorityName(Long priorityId, String ifNone) throws Exception {
        return lookup("PriorityDefinition", "PRIORITYID", priorityId, "PRIORITYNAME", ifNone);
    }

    public static String getRequestTypeName(Long requestTypeId, String ifNone) throws Exception {
        return lookup("RequestTypeDefinition", "REQUESTTYPEID", requestTypeId, "NAME", ifNone);
    }

    public static String getUrgencyName(Long urgencyId, String ifNone) throws Exception {
        return lookup("UrgencyDefinition", "URGENCYID", urgencyId, "NAME", ifNone);
    }

    /** The technician's name (as the user's name); ifNone for no such user. */
    public static String getTechName(Long technicianId, String ifNone) throws Exception {
        String name = technicianId != null ? getInstance().getUserName(technicianId) : null;
        return name != null ? name : ifNone;
    }

    /**
     * The definitions of a drop-down, id to name: the rows not deleted (every row where the table
     * keeps no ISDELETED, or where all are asked for), and the chosen one whatever its state.
     */
    private static Hashtable definitions(String table, String keyColumn, String nameColumn, boolean hasDeleted, Long chosenId, boolean selectAll) throws Exception {
        Criteria criteria = hasDeleted && !selectAll ? new Criteria(Column.getColumn(table, "ISDELETED"), false, QueryConstants.EQUAL) : null;
        if (criteria != null && chosenId != null) {
            criteria = criteria.or(new Criteria(Column.getColumn(table, keyColumn), chosenId, QueryConstants.EQUAL));
        }
        return DBUtilities.getInstance().getKeyValueListAsHashtable(table, criteria, keyColumn, nameColumn);
    }

    public static Hashtable urgencyDefinition() throws Exception {
        return urgencyDefinition(null);
    }

    public static Hashtable urgencyDefinition(Long chosenId) throws Exception {
        return definitions("UrgencyDefinition", "URGENCYID", "NAME", false, chosenId, false);
    }

    public static Hashtable impactDefinition() throws Exception {
        return impactDefinition(null);
    }

    public static Hashtable impactDefinition(Long chosenId) throws Exception {
        return definitions("ImpactDefinition", "IMPACTID", "NAME", true, chosenId, false);
    }

    public static Hashtable requestTypeDefinition() throws Exception {
        return requestTypeDefinition(null);
    }

    public static Hashtable requestTypeDefinition(Long chosenId) throws Exception {
        return definitions("RequestTypeDefinition", "REQUESTTYPEID", "NAME", true, chosenId, false);
    }

    public static Hashtable serviceDefinition(Long chosenId) throws Exception {
        return serviceDefinition(chosenId, false);
    }

    /** The services, id to name; with selectAll the deleted ones too. */
    public static Hashtable serviceDefinition(Long chosenId, boolean selectAll) throws Exception {
        return definitions("ServiceDefinition", "SERVICEID", "NAME", true, chosenId, selectAll);
    }

    /** The first key of the map whose value is the value given; null for none. */
    public Object getKeyForValueFromMap(Map map, Object value) {
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            if (value != null && value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
