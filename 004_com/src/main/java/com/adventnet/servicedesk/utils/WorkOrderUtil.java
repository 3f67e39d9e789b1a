package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request module's utility (a request is a WorkOrder row), which no file of the tree held: written
 * from its callers, with only the members that the build calls.
 */
public class WorkOrderUtil {

    private static final Logger LOGGER = Logger.getLogger(WorkOrderUtil.class.getName());

    private static WorkOrderUtil instance = new WorkOrderUtil();

    /** Who last touched a request (WorkOrder.LASTUPDATEDTIME; a technician's also WorkOrderStates.LAST_TECH_UPDATE). */
    public enum WOAction {
        TECH_EDIT, TECH_REPLY
    }

    /** How a request's template changes: between an incident's template and a service request's. */
    public enum TemplateChangeType {
        NONE, INCIDENT_TO_INCIDENT, INCIDENT_TO_SERVICE, SERVICE_TO_INCIDENT, SERVICE_TO_SERVICE
    }

    public static WorkOrderUtil getInstance() {
        return instance;
    }

    /**
     * Reads the request module's values that an edition's util keeps once it is made; the core keeps none (each of
     * its members reads what it needs when called), so there is nothing to read here.
     */
    public static void initializeValues() throws Exception {
    }

    /** Whether the request is out of the trash: a trashed request has its row in WorkOrderDeleteHistory. */
    public boolean checkTrash(Long workOrderId) throws Exception {
        return DBUtilities.getInstance().getRows("WorkOrderDeleteHistory",
                new Criteria(Column.getColumn("WorkOrderDeleteHistory", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)).isEmpty();
    }

    /** Sets one column of the request's WorkOrder row (e.g. HASPROBLEM when a problem is linked or unlinked). */
    public void updateWorkOrder_MappedFields(String columnName, Object value, long workOrderId) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("WorkOrder");
        query.setUpdateColumn(columnName, value);
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
        DataAccess.update(query);
    }

    /**
     * The requests shared with the user (WorkOrder_Share), on the table alias that the query names;
     * null when none is shared with the user.
     */
    public Criteria getShareRequestCriteria(Long userId, String aliasTable) throws Exception {
        DataObject shared = DBUtilities.getInstance().getRows("WorkOrder_Share",
                new Criteria(Column.getColumn("WorkOrder_Share", "USERID"), userId, QueryConstants.EQUAL));
        List<Object> ids = new ArrayList<>();
        for (Iterator<?> rows = shared.getRows("WorkOrder_Share"); rows.hasNext();) {
            ids.add(((Row) rows.next()).get("WORKORDERID"));
        }
        return ids.isEmpty() ? null : new Criteria(Column.getColumn(aliasTable, "WORKORDERID"), ids.toArray(), QueryConstants.IN);
    }

    /** The request's record (its WorkOrder row); empty when there is no such request. */
    public DataObject getWorkOrderPersonality(Long workOrderId) throws Exception {
        return DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
    }

    /** Whether the signed-in user may see the request: a technician who views requests. */
    public boolean checkUserAccessPersmission(Long workOrderId) throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests");
    }
    /** The request's requester (WorkOrder.REQUESTERID); null when there is no such request. */
    public Long getWorkOrderRequesterID(Long workOrderId) throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL), "REQUESTERID");
    }

    /** Whether the request notification of that rule is on for the medium ("RequesterInfo", "E-Mail": its template "RequesterInfo_E-Mail"). */
    public boolean checkNotifyEnabled(String ruleName, String medium) throws Exception {
        return NotificationFactory.getInstance().isNotificationEnabled(ruleName + "_" + medium);
    }

    /** The name of the closure code. */
    public String getClosureCode(Long closureCodeId) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("ClosureCode", new Criteria(Column.getColumn("ClosureCode", "CLOSURECODEID"), closureCodeId, QueryConstants.EQUAL), "CLOSURECODENAME");
    }

    /** The request priorities, id to name. */
    public Hashtable priorityDefinition() throws Exception {
        return DBUtilities.getInstance().getKeyValueListAsHashtable("PriorityDefinition", null, "PRIORITYID", "PRIORITYNAME");
    }

    /** The request levels, id to name. */
    public Hashtable levelDefinition() throws Exception {
        return DBUtilities.getInstance().getKeyValueListAsHashtable("LevelDefinition", null, "LEVELID", "NAME");
    }

    /** The request modes, id to name. */
    public Hashtable modeDefinition() throws Exception {
        return DBUtilities.getInstance().getKeyValueListAsHashtable("ModeDefinition", null, "MODEID", "MODENAME");
    }

    /** A row's column value read by its key column (e.g. WO_MarkTechnician.TECHID by WORKORDERID); null for no such row. */
    public Object getRequestValue(String tableName, String columnName, Long id, String keyColumn) throws Exception {
        return DBUtilities.getInstance().getResultObject(tableName, new Criteria(Column.getColumn(tableName, keyColumn), id, QueryConstants.EQUAL), columnName);
    }

    /** The request's status id (WorkOrderStates.STATUSID) as text; null when the request has none. */
    public String getWorkOrderStatus(String workOrderId) throws Exception {
        Object statusId = getRequestValue("WorkOrderStates", "STATUSID", Long.valueOf(workOrderId), "WORKORDERID");
        return statusId != null ? statusId.toString() : null;
    }

    /** The request's requester (WorkOrder.REQUESTERID). */
    public Long getReqIDforWorkorder(Long workOrderId) throws Exception {
        return getWorkOrderRequesterID(workOrderId);
    }

    /**
     * The request's rows of the tables asked for, each with the columns named (table to columns), in one
     * data object; a table without a row for the request is left out.
     */
    public DataObject getWorkOrderDO(long workOrderId, HashMap<String, List<String>> tablesToColumns) throws Exception {
        DataObject woDO = new WritableDataObject();
        for (Map.Entry<String, List<String>> entry : tablesToColumns.entrySet()) {
            String table = entry.getKey();
            List<String> columns = new ArrayList<>(entry.getValue());
            if (!columns.contains("WORKORDERID")) {
                columns.add(0, "WORKORDERID");
            }
            woDO.merge(DBUtilities.getInstance().getSelectedDO(table, new Criteria(Column.getColumn(table, "WORKORDERID"), workOrderId, QueryConstants.EQUAL), columns));
        }
        return woDO;
    }

    /**
     * Whether the user (the signed-in one for null) may see the request whose rows are given (WorkOrder's
     * REQUESTERID/OBOID, WorkOrderStates' OWNERID, as getWorkOrderDO reads them): a technician who views
     * requests, the request's requester, the one it was raised on behalf of, its technician, or one it is
     * shared with.
     */
    public boolean checkUserAccessPersmission(Long workOrderId, DataObject woDO, Long userId) throws Exception {
        if (userId == null) {
            userId = ServiceDeskUtil.getInstance().getUserId();
        }
        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userId)) {
            return true;
        }
        if (woDO == null || !woDO.containsTable("WorkOrder")) {
            woDO = getWorkOrderPersonality(workOrderId);
        }
        if (userId.equals(woDO.getFirstValue("WorkOrder", "REQUESTERID")) || userId.equals(woDO.getFirstValue("WorkOrder", "OBOID"))) {
            return true;
        }
        if (woDO.containsTable("WorkOrderStates") && userId.equals(woDO.getFirstValue("WorkOrderStates", "OWNERID"))) {
            return true;
        }
        return DBUtilities.getInstance().getResultObject("WorkOrder_Share",
                new Criteria(Column.getColumn("WorkOrder_Share", "USERID"), userId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("WorkOrder_Share", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)), "WORKORDERID") != null;
    }

    /**
     * Narrows a query on WorkOrder to the requests the user may see: all of them for a technician who views
     * requests; else those the user raised, was raised on behalf of, or that are shared with the user. The
     * query's own criteria stay (ANDed).
     */
    public SelectQuery applyRequestScoping(SelectQuery query, Long userId) throws Exception {
        if (userId == null) {
            userId = ServiceDeskUtil.getInstance().getUserId();
        }
        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userId)) {
            return query;
        }
        Criteria scope = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId, QueryConstants.EQUAL));
        Criteria shared = getShareRequestCriteria(userId, "WorkOrder");
        if (shared != null) {
            scope = scope.or(shared);
        }
        Criteria existing = query.getCriteria();
        query.setCriteria(existing != null ? existing.and(scope) : scope);
        return query;
    }

    /** A new WorkOrderHistory row of the operation, done now by the user (not yet added). */
    public Row createHistoryRow(Long workOrderId, Long userId, String operation) throws Exception {
        Row row = new Row("WorkOrderHistory");
        row.set("WORKORDERID", workOrderId);
        row.set("OPERATIONOWNERID", userId);
        row.set("OPERATION", operation);
        row.set("OPERATIONTIME", System.currentTimeMillis());
        return row;
    }

    /** As above, with the history's description. */
    public Row createHistoryRow(Long workOrderId, Long userId, String operation, String description) throws Exception {
        Row row = createHistoryRow(workOrderId, userId, operation);
        row.set("DESCRIPTION", description);
        return row;
    }

    /** The definitions of a drop-down, id to name: the rows not deleted (all where asked) and the chosen one. */
    private static Hashtable definitions(String table, String keyColumn, String nameColumn, Criteria scope, Long chosenId, boolean selectAll) throws Exception {
        Criteria criteria = selectAll ? scope : new Criteria(Column.getColumn(table, "ISDELETED"), false, QueryConstants.EQUAL);
        if (!selectAll && scope != null) {
            criteria = criteria.and(scope);
        }
        if (criteria != null && chosenId != null) {
            criteria = criteria.or(new Criteria(Column.getColumn(table, keyColumn), chosenId, QueryConstants.EQUAL));
        }
        return DBUtilities.getInstance().getKeyValueListAsHashtable(table, criteria, keyColumn, nameColumn);
    }

    /** The categories not deleted, id to name. */
    public Hashtable categoryDefinition() throws Exception {
        return categoryDefinition(null);
    }

    /** The categories not deleted, with the chosen one kept. */
    public Hashtable categoryDefinition(Long chosenId) throws Exception {
        return definitions("CategoryDefinition", "CATEGORYID", "CATEGORYNAME", null, chosenId, false);
    }

    /** The subcategories of the category (of all for null), id to name; with selectAll the deleted ones too. */
    public Hashtable subCategoryDefinition(Long categoryId, boolean selectAll) throws Exception {
        Criteria scope = categoryId == null ? null : new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), categoryId, QueryConstants.EQUAL);
        return definitions("SubCategoryDefinition", "SUBCATEGORYID", "NAME", scope, null, selectAll);
    }

    /** The items of the subcategory (of all for null), id to name; with selectAll the deleted ones too. */
    public Hashtable itemDefinition(Long subCategoryId, boolean selectAll) throws Exception {
        Criteria scope = subCategoryId == null ? null : new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subCategoryId, QueryConstants.EQUAL);
        return definitions("ItemDefinition", "ITEMID", "NAME", scope, null, selectAll);
    }

    /** The priorities with the chosen one (their table deletes none: all of them). */
    public Hashtable priorityDefinition(Long chosenId) throws Exception {
        return priorityDefinition();
    }

    /** The levels with the chosen one (their table deletes none: all of them). */
    public Hashtable levelDefinition(Long chosenId) throws Exception {
        return levelDefinition();
    }

    /** The modes with the chosen one (their table deletes none: all of them). */
    public Hashtable modeDefinition(Long chosenId) throws Exception {
        return modeDefinition();
    }

    /** The request statuses, id to name. */
    public Hashtable statusDefinition() throws Exception {
        return DBUtilities.getInstance().getKeyValueListAsHashtable("StatusDefinition", null, "STATUSID", "STATUSNAME");
    }

    /** The statuses the signed-in user may set (fine-grained access), as below with no current status. */
    public Hashtable statusDefinitionFGA(HttpServletRequest request) throws Exception {
        return statusDefinitionFGA(request, null);
    }

    /**
     * The statuses the signed-in user may set on a request now in the status given: Closed only with the
     * role ClosingRequest, Resolved only with ResolvingRequest, Cancelled only with CancelRequest from a
     * pending status; the current status always stays.
     */
    public Hashtable statusDefinitionFGA(HttpServletRequest request, Long currentStatusId) throws Exception {
        Hashtable statuses = statusDefinition();
        HdServiceDeskUtil hd = HdServiceDeskUtil.getInstance();
        String[][] guarded = {{"Closed", "ClosingRequest"}, {"Resolved", "ResolvingRequest"}, {"Cancelled", "CancelRequest"}};
        for (String[] status : guarded) {
            Long statusId = hd.getStatusID(status[0]);
            if (statusId == null || statusId.equals(currentStatusId)) {
                continue;
            }
            boolean allowed = ServiceDeskUtil.getInstance().isUserContainsRole(status[1]);
            if ("Cancelled".equals(status[0]) && currentStatusId != null) {
                allowed = allowed && hd.getIsPending(currentStatusId);
            }
            if (!allowed) {
                statuses.remove(statusId);
            }
        }
        return statuses;
    }

    /** The closure codes, id to name. */
    public Hashtable requestClosureCodes() throws Exception {
        return DBUtilities.getInstance().getKeyValueListAsHashtable("ClosureCode", null, "CLOSURECODEID", "CLOSURECODENAME");
    }

    /** The closure codes with the chosen one (the table deletes none: all of them). */
    public Hashtable requestClosureCodes(Long chosenId) throws Exception {
        return requestClosureCodes();
    }

    /** The sites not deleted, id to name (SiteDefinition over SDOrganization). */
    public Hashtable siteDefinition() throws Exception {
        Hashtable sites = new Hashtable();
        DataObject siteDO = DBUtilities.getInstance().getRows("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
        for (Iterator<?> rows = siteDO.getRows("SiteDefinition"); rows.hasNext();) {
            Long siteId = (Long) ((Row) rows.next()).get("SITEID");
            String name = ServiceDeskUtil.getInstance().getSiteName(siteId);
            if (name != null) {
                sites.put(siteId, name);
            }
        }
        return sites;
    }

    /** The SLA's name; null for no such SLA. */
    public String getSLAName(Long slaId) throws Exception {
        return (String) getRequestValue("SLADefinition", "SLANAME", slaId, "SLAID");
    }

    /** Adds the named row's name to the definitions (id to name) even where it was deleted since; the same map back. */
    public Object getDeletedDefinition(Hashtable definitions, String tableName, String keyColumn, String nameColumn, Long id) throws Exception {
        Object name = getRequestValue(tableName, nameColumn, id, keyColumn);
        if (name != null) {
            definitions.put(id, name);
        }
        return definitions;
    }

    /**
     * The categories, subcategories and items as one tree, keyed by id as text:
     * {categoryId: [name, {subCategoryId: [name, {itemId: [name]}]}]} (the deleted ones left out).
     */
    public JSONObject getCSIModel() throws Exception {
        JSONObject model = new JSONObject();
        Hashtable categories = categoryDefinition();
        Map<Long, JSONObject> subCategoriesOf = new HashMap<>();
        for (Object id : categories.keySet()) {
            JSONObject subCategories = new JSONObject();
            subCategoriesOf.put((Long) id, subCategories);
            model.put(id.toString(), new JSONArray().put(categories.get(id)).put(subCategories));
        }
        Map<Long, JSONObject> itemsOf = new HashMap<>();
        DataObject subDO = DBUtilities.getInstance().getRows("SubCategoryDefinition", new Criteria(Column.getColumn("SubCategoryDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
        for (Iterator<?> rows = subDO.getRows("SubCategoryDefinition"); rows.hasNext();) {
            Row row = (Row) rows.next();
            JSONObject parent = subCategoriesOf.get(row.get("CATEGORYID"));
            if (parent != null) {
                JSONObject items = new JSONObject();
                itemsOf.put((Long) row.get("SUBCATEGORYID"), items);
                parent.put(row.get("SUBCATEGORYID").toString(), new JSONArray().put(row.get("NAME")).put(items));
            }
        }
        DataObject itemDO = DBUtilities.getInstance().getRows("ItemDefinition", new Criteria(Column.getColumn("ItemDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
        for (Iterator<?> rows = itemDO.getRows("ItemDefinition"); rows.hasNext();) {
            Row row = (Row) rows.next();
            JSONObject parent = itemsOf.get(row.get("SUBCATEGORYID"));
            if (parent != null) {
                parent.put(row.get("ITEMID").toString(), new JSONArray().put(row.get("NAME")));
            }
        }
        return model;
    }

    /** A length of time in milliseconds as days, hours and minutes ("1 Days 2 Hrs 5 Min"; "0 Min" for none). */
    public static String getDisplayTime(Long timeInMillis) {
        long minutes = timeInMillis == null ? 0L : timeInMillis / 60000L;
        long days = minutes / (24L * 60L);
        long hours = (minutes / 60L) % 24L;
        StringBuilder text = new StringBuilder();
        if (days > 0) {
            text.append(days).append(" Days ");
        }
        if (hours > 0) {
            text.append(hours).append(" Hrs ");
        }
        return text.append(minutes % 60L).append(" Min").toString();
    }

    /** Whether resolved requests close by themselves after some days (RequestAgingConfiguration.AgingDays set and not 0). */
    public boolean isAgingEnabled() throws Exception {
        String agingDays = GlobalConfigUtil.getInstance().getGlobalConfigValue("AgingDays", "RequestAgingConfiguration");
        return agingDays != null && !agingDays.trim().isEmpty() && !"0".equals(agingDays.trim());
    }

    /** Whether a closed request asks its requester to accept the closure: requesters may close their requests. */
    public boolean isCloseConfirmationEnabled() throws Exception {
        return "true".equalsIgnoreCase(ServiceDeskUtil.getInstance().getReqCloseOption());
    }

    /**
     * Puts into the request's properties whether the user may open its changes: CHANGE_VIEWPERMITTED (the
     * change module on and the role ViewChanges) and, for the archived request, ISARCHIVED.
     */
    public void getChangeModulePerm(Hashtable woHash, Long workOrderId, Boolean hasChange, Boolean hasCausedByChange, boolean isArchived) throws Exception {
        boolean permitted = (Boolean.TRUE.equals(hasChange) || Boolean.TRUE.equals(hasCausedByChange))
                && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")
                && ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges");
        woHash.put("CHANGE_VIEWPERMITTED", permitted);
        if (isArchived) {
            woHash.put("ISARCHIVED", Boolean.TRUE);
        }
    }

    /**
     * Puts the request's sign-off into its properties: SIGNOFF ("Yes" when its requester accepted the
     * closure, else "No"), read from the archived copy's state (Arc_WorkOrderStates) when archived.
     */
    public Hashtable getSignoffDetails(Hashtable woHash, Long workOrderId, boolean isArchived) throws Exception {
        String table = isArchived ? "Arc_WorkOrderStates" : "WorkOrderStates";
        Object accepted = getRequestValue(table, "CLOSEACCEPTED", workOrderId, "WORKORDERID");
        woHash.put("SIGNOFF", accepted != null && "YES".equalsIgnoreCase(accepted.toString()) ? "Yes" : "No");
        return woHash;
    }

    /**
     * A request column's value as a person reads it: the name of a status, category, priority, … by its id,
     * a user's name, a time in the user's format, Yes/No; the bundle's "none" for no value.
     */
    public String resolveColumnValue(SDResourceBundle bundle, String columnName, Object value, HttpServletRequest request) throws Exception {
        return resolveColumnValue(bundle, columnName, "WorkOrder", value, request, null);
    }

    /** As above, for a column of the table given, with times in the format of the user given (the signed-in one for null). */
    public String resolveColumnValue(SDResourceBundle bundle, String columnName, String tableName, Object value, HttpServletRequest request, Long userId) throws Exception {
        String none = bundle.getString("sdp.admin.requesterDef.none");
        if (value == null || value.toString().trim().isEmpty()) {
            return none;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "Yes" : "No";
        }
        Long id = null;
        try {
            id = Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return value.toString();
        }
        switch (columnName) {
            case "STATUSID":
                return SDUtil.getStatusName(id, none);
            case "CATEGORYID":
                return SDUtil.getCategoryName(id, none);
            case "SUBCATEGORYID":
                return SDUtil.getSubCategoryName(id, none);
            case "ITEMID":
                return SDUtil.getItemName(id, none);
            case "PRIORITYID":
                return SDUtil.getPriorityName(id, none);
            case "LEVELID":
                return SDUtil.getLevelName(id, none);
            case "MODEID":
                return SDUtil.getModeName(id, none);
            case "REQUESTTYPEID":
                return SDUtil.getRequestTypeName(id, none);
            case "URGENCYID":
                return SDUtil.getUrgencyName(id, none);
            case "IMPACTID":
                return nameOr(getRequestValue("ImpactDefinition", "NAME", id, "IMPACTID"), none);
            case "SERVICEID":
                return nameOr(getRequestValue("ServiceDefinition", "NAME", id, "SERVICEID"), none);
            case "QUEUEID":
                return nameOr(QueueUtil.getInstance().getQueueName(id), none);
            case "SITEID":
                return nameOr(ServiceDeskUtil.getInstance().getSiteName(id), none);
            case "SLAID":
                return nameOr(getSLAName(id), none);
            case "TEMPLATEID":
                return nameOr(getRequestValue("RequestTemplate_List", "TEMPLATENAME", id, "TEMPLATEID"), none);
            case "CLOSURECODEID":
                return nameOr(getClosureCode(id), none);
            case "DEPTID":
                return nameOr(getRequestValue("DepartmentDefinition", "DEPTNAME", id, "DEPTID"), none);
            case "OWNERID":
            case "REQUESTERID":
            case "OBOID":
            case "CREATEDBYID":
            case "EDITORID":
            case "TECHID":
            case "TECHNICIANID":
                return SDUtil.getTechName(id, none);
            default:
                break;
        }
        if (columnName.endsWith("TIME") || columnName.startsWith("UDF_DATE")) {
            if (id <= 0) {
                return none;
            }
            Long user = userId != null ? userId : ServiceDeskUtil.getInstance().getUserId();
            return ServiceDeskUtil.getTimeAsString(user, id, none);
        }
        return value.toString();
    }

    private static String nameOr(Object name, String none) {
        return name != null ? name.toString() : none;
    }

    /** An additional date field's value (milliseconds as text) as the signed-in user reads a date; text that is no time stays. */
    public String resolveUDFDateValue(SDResourceBundle bundle, String value) throws Exception {
        try {
            long time = Long.parseLong(value.trim());
            return time <= 0 ? bundle.getString("sdp.admin.requesterDef.none") : ServiceDeskUtil.getTimeAsString(time, value);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /** The request columns whose field in a request template (Form_Customizer.FIELD_NAME) has another name: column to field. */
    public HashMap getTempNameToDBName() {
        HashMap names = new HashMap();
        names.put("OWNERID", "TECHNICIANID");
        names.put("QUEUEID", "GROUPID");
        names.put("REQUESTERID", "REQUESTER_NAME");
        names.put("EMAIL_CC", "EMAILCC");
        names.put("SERVICEID", "SERVICE");
        names.put("DUEBYTIME", "DUEBYDATE");
        names.put("CREATEDTIME", "CREATEDDATE");
        return names;
    }

    /**
     * The template field name (the column, as the template's form names it) of the additional field with
     * that label: of the service catalog's fields for a catalog template, else of the request's; the label
     * itself when none has it.
     */
    public String getUDFDynamiclName(String fieldLabel, Long templateId) throws Exception {
        String table = templateId != null ? "ServiceCatalog_Fields" : "WorkOrder_Fields";
        Object column = DBUtilities.getInstance().getResultObject("ColumnAliases",
                new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), fieldLabel, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), table, QueryConstants.EQUAL)), "COLUMNNAME");
        return column != null ? column.toString() : fieldLabel;
    }

    /** The table that holds the request's additional field of that column (ColumnAliases), its archived copy's when archived. */
    public String getCommonUDFTableName(String columnName, boolean archived) throws Exception {
        Object table = DBUtilities.getInstance().getResultObject("ColumnAliases",
                new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL)), "TABLENAME");
        String name = table != null ? table.toString() : "WorkOrder_Fields";
        return archived ? "Arc_" + name : name;
    }

    /** Whether the technician is a member of the group (Queue_Technician). */
    public boolean checkQueueTech(Long queueId, Long technicianId) throws Exception {
        if (queueId == null || technicianId == null) {
            return false;
        }
        return DBUtilities.getInstance().getResultObject("Queue_Technician",
                new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), queueId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianId, QueryConstants.EQUAL)), "QUEUEID") != null;
    }

    /** The states of a group's request that no technician has picked (WorkOrder_Queue.UNPICKED_STATUS), by name. */
    private static final String[] UNPICKED_STATES = {"yet_to_send", "sent", "picked"};

    /** The code of an unpicked state ("yet_to_send" 0, "sent" 1, "picked" 2); null for an unknown name. */
    public static Integer getUnpickedStatus(String state) {
        for (int i = 0; i < UNPICKED_STATES.length; i++) {
            if (UNPICKED_STATES[i].equalsIgnoreCase(state)) {
                return i;
            }
        }
        return null;
    }

    /** Whether the status may serve as the stop-timer status: it exists and stops the clock. */
    public boolean isStopTimerStatusValid(Long statusId) throws Exception {
        return statusId != null && SDUtil.getStatusName(statusId, null) != null && HdServiceDeskUtil.getInstance().getStatusStopClock(statusId);
    }

    /** Marks when and how the request was last touched: LASTUPDATEDTIME now, and for a technician's action LAST_TECH_UPDATE. */
    public void setLastUpdateTimeInDO(DataObject woDO, WOAction action) throws Exception {
        long now = System.currentTimeMillis();
        if (woDO.containsTable("WorkOrder")) {
            woDO.set("WorkOrder", "LASTUPDATEDTIME", now);
        }
        if (action != null && woDO.containsTable("WorkOrderStates")) {
            woDO.set("WorkOrderStates", "LAST_TECH_UPDATE", now);
        }
    }

    /** The working time between the request's creation and the end, by its site's, group's and SLA's hours (WorkOrderTimerUtil). */
    public Long getTimeSpentOnReq(Long createdTime, Long endTime, Long workOrderId, Long siteId, Long groupId, Long slaId) throws Exception {
        if (createdTime == null || endTime == null || endTime <= 0L) {
            return 0L;
        }
        return WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(createdTime, endTime, workOrderId, siteId, groupId, slaId);
    }

    /** The status change's comment, kept in the request work's log (its history keeps it with the status change). */
    public void addStatusCommentInfo(String comment) {
        LOGGER.log(Level.INFO, "status change comment: {0}", comment);
    }

    /**
     * Notifies the sales representative of the request's account: only the SCP edition has accounts and
     * their sales representatives, and the program has no SCP licence, so no notice is sent.
     */
    public void notifySalesRep(Long workOrderId, String ruleName) throws Exception {
        if (!ServiceDeskUtil.isSCPLicense()) {
            return;
        }
        LOGGER.log(Level.INFO, "no sales representative to notify ({0}) for request {1}", new Object[] {ruleName, workOrderId});
    }

    /** Deletes the request's tasks (WorkOrderToTaskDetails) that are still pending: no status, or a pending one. */
    public void deletePendingRequestTasks(Long workOrderId) throws Exception {
        DataObject links = DBUtilities.getInstance().getRows("WorkOrderToTaskDetails",
                new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
        List<Object> pending = new ArrayList<>();
        for (Iterator<?> rows = links.getRows("WorkOrderToTaskDetails"); rows.hasNext();) {
            Object taskId = ((Row) rows.next()).get("TASKID");
            Long statusId = (Long) getRequestValue("TaskDetails", "STATUSID", (Long) taskId, "TASKID");
            if (statusId == null || HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
                pending.add(taskId);
            }
        }
        if (!pending.isEmpty()) {
            DataAccess.delete(new Criteria(Column.getColumn("TaskDetails", "TASKID"), pending.toArray(), QueryConstants.IN));
        }
    }

    /** Drops the request's scheduled end of its on-hold (WorkOrder_OnHoldScheduler, as WorkOrderAPIUtil.handleOnHoldScheduler keeps it). */
    public void removeOnHoldSchedule(Long workOrderId) throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("WorkOrder_OnHoldScheduler", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
    }

    /** As below, for the signed-in user. */
    public void requestHoldOperation(DataObject woDO, String operation, String comments, String statusId) throws Exception {
        requestHoldOperation(null, woDO, operation, comments, statusId);
    }

    /**
     * Holds or resumes the request's clock as it moves into the status: "hold" marks when it stopped
     * (WorkOrder.ONHOLDTIME); "unhold" moves its due dates (DUEBYTIME, FR_DUETIME; -1 for none) on by the
     * working time it was held, by the site's and group's hours, and clears the mark. The hold's comment goes into the request work's log.
     */
    public void requestHoldOperation(Long userId, DataObject woDO, String operation, String comments, String statusId) throws Exception {
        if (woDO == null || !woDO.containsTable("WorkOrder")) {
            return;
        }
        Row woRow = woDO.getFirstRow("WorkOrder");
        Long heldSince = (Long) woRow.get("ONHOLDTIME");
        long now = System.currentTimeMillis();
        if ("hold".equalsIgnoreCase(operation)) {
            if (heldSince == null || heldSince <= 0L) {
                woRow.set("ONHOLDTIME", now);
                woDO.updateRow(woRow);
            }
        } else if ("unhold".equalsIgnoreCase(operation) && heldSince != null && heldSince > 0L) {
            Long siteId = (Long) woRow.get("SITEID");
            Long groupId = woDO.containsTable("WorkOrder_Queue") ? (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID") : null;
            long held = OperationalHourUtil.getInstance().getWorkingHoursDeltaTime(heldSince, now, siteId, groupId, false, false, false, null);
            for (String dueColumn : new String[] {"DUEBYTIME", "FR_DUETIME"}) {
                Long due = (Long) woRow.get(dueColumn);
                if (due != null && due > 0L && held > 0L) {
                    woRow.set(dueColumn, OperationalHourUtil.getInstance().findTime(due, held, siteId, groupId, false, false, false));
                }
            }
            woRow.set("ONHOLDTIME", null);
            woDO.updateRow(woRow);
        }
        if (comments != null && !comments.trim().isEmpty()) {
            LOGGER.log(Level.INFO, "{0} of request {1} (status {2}): {3}", new Object[] {operation, woRow.get("WORKORDERID"), statusId, comments});
        }
    }

    /**
     * The due date of a reopened request: one that was not overdue gets the working time it had left at
     * its completion (its resolution, where it was resolved) from now on, by the site's and group's hours;
     * an overdue one, or one without a due date, keeps its due date. Set in the request's row.
     */
    public void getDueByTimeForReopenedRequests(Long siteId, Long completedTime, Long dueByTime, boolean isOverdue, Long workOrderId,
            boolean isCatalogTemplate, Long resolvedTime, Row woRow, Long groupId) throws Exception {
        if (isOverdue || dueByTime == null || dueByTime <= 0L) {
            return;
        }
        Long endedAt = resolvedTime != null && resolvedTime > 0L ? resolvedTime : completedTime;
        if (endedAt == null || endedAt <= 0L || endedAt >= dueByTime) {
            return;
        }
        long left = OperationalHourUtil.getInstance().getWorkingHoursDeltaTime(endedAt, dueByTime, siteId, groupId, false, false, false, null);
        woRow.set("DUEBYTIME", OperationalHourUtil.getInstance().findTime(System.currentTimeMillis(), left, siteId, groupId, false, false, false));
    }

    /**
     * The request's escalations (WorkOrder_Escalation): those not yet sent (all, unless excludeSent) are
     * dropped and set anew at its resolution due time and, where it has one, its first response's.
     */
    public void populateRequestEscalations(Long workOrderId, Long slaId, Long dueByTime, Long frDueByTime, Long siteId, Long groupId,
            Boolean isServiceRequest, Boolean excludeSent, Boolean onlyResponse, Boolean isOpenedFromClosed) throws Exception {
        clearRequestEscalations(workOrderId, excludeSent);
        DataObject escalations = new WritableDataObject();
        if (!Boolean.TRUE.equals(onlyResponse) && dueByTime != null && dueByTime > 0L) {
            escalations.addRow(escalationRow(workOrderId, slaId, "resolution", dueByTime));
        }
        if (frDueByTime != null && frDueByTime > 0L) {
            escalations.addRow(escalationRow(workOrderId, slaId, "response", frDueByTime));
        }
        if (!escalations.isEmpty()) {
            DataAccess.add(escalations);
        }
    }

    private static Row escalationRow(Long workOrderId, Long slaId, String type, Long time) {
        Row row = new Row("WorkOrder_Escalation");
        row.set("WORKORDERID", workOrderId);
        row.set("SLAID", slaId);
        row.set("ESCALATION_TYPE", type);
        row.set("ESCALATIONTIME", time);
        row.set("ISSENT", Boolean.FALSE);
        return row;
    }

    /** Drops the request's escalations: only those not yet sent when keepSent, else all. */
    public void clearRequestEscalations(Long workOrderId, Boolean keepSent) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder_Escalation", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
        if (Boolean.TRUE.equals(keepSent)) {
            criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder_Escalation", "ISSENT"), Boolean.FALSE, QueryConstants.EQUAL));
        }
        DataAccess.delete(criteria);
    }

    /**
     * Closes the group's running time on the request (WorkOrder_GroupTime: the time the request spent with
     * each of its groups), and starts it again when restart.
     */
    public void updateGroupTimeSpent(DataObject woDO, Long groupId, Boolean restart) throws Exception {
        Long workOrderId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
        if (workOrderId == null || groupId == null) {
            return;
        }
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder_GroupTime", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("WorkOrder_GroupTime", "QUEUEID"), groupId, QueryConstants.EQUAL));
        DataObject timeDO = DataAccess.get("WorkOrder_GroupTime", criteria);
        long now = System.currentTimeMillis();
        Row row = timeDO.getFirstRow("WorkOrder_GroupTime");
        if (row == null) {
            if (Boolean.TRUE.equals(restart)) {
                row = new Row("WorkOrder_GroupTime");
                row.set("WORKORDERID", workOrderId);
                row.set("QUEUEID", groupId);
                row.set("STARTTIME", now);
                row.set("TIMESPENT", 0L);
                timeDO.addRow(row);
                DataAccess.add(timeDO);
            }
            return;
        }
        Long started = (Long) row.get("STARTTIME");
        if (started != null) {
            Long spent = (Long) row.get("TIMESPENT");
            row.set("TIMESPENT", (spent == null ? 0L : spent) + (now - started));
        }
        row.set("STARTTIME", Boolean.TRUE.equals(restart) ? now : null);
        timeDO.updateRow(row);
        DataAccess.update(timeDO);
    }

    /**
     * Applies the group's agreement (OLA) to the request: the time with its current group (WorkOrder_Queue)
     * runs unless its status stops the clock; the group's start goes into the operation's history.
     */
    public void applyOLAForRequest(DataObject woDO, DataObject olaHistory) throws Exception {
        Long groupId = woDO.containsTable("WorkOrder_Queue") ? (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID") : null;
        Long statusId = woDO.containsTable("WorkOrderStates") ? (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID") : null;
        if (groupId == null || (statusId != null && HdServiceDeskUtil.getInstance().getStatusStopClock(statusId))) {
            return;
        }
        updateGroupTimeSpent(woDO, groupId, Boolean.TRUE);
        Long workOrderId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
        olaHistory.addRow(createHistoryRow(workOrderId, ServiceDeskUtil.getInstance().getUserId(), "OLA_APPLIED",
                QueueUtil.getInstance().getQueueName(groupId)));
    }

    /**
     * Rebuilds the request's group times after its SLA or operational hours changed: every group's running
     * time is closed, then the agreement of its current group applied anew.
     */
    public void recalculateRequestGroupInfo(DataObject woDO, DataObject olaHistory) throws Exception {
        Long workOrderId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
        if (workOrderId == null) {
            return;
        }
        DataObject timeDO = DataAccess.get("WorkOrder_GroupTime", new Criteria(Column.getColumn("WorkOrder_GroupTime", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
        for (Iterator<?> rows = timeDO.getRows("WorkOrder_GroupTime"); rows.hasNext();) {
            Row row = (Row) rows.next();
            if (row.get("STARTTIME") != null) {
                updateGroupTimeSpent(woDO, (Long) row.get("QUEUEID"), Boolean.FALSE);
            }
        }
        applyOLAForRequest(woDO, olaHistory);
    }

    /**
     * The request's SLA times after an update: a due date (the resolution's, the first response's) that
     * was not changed by hand keeps, when the request moved to another site or group, the working time it
     * had left, counted anew by the new site's and group's hours; then the request is overdue when its due
     * date has passed (ISOVERDUE), and its first response is when that is due and no response was made
     * (IS_FR_OVERDUE). The form holds the due dates as set now and before (milliseconds as text, -1 or null
     * for none).
     */
    public void handleSLACalculations(DataObject woDO, Row woRow, Row wosRow, WorkOrderForm woForm, Long dueByTimeOld, Long frDueByTimeOld,
            Boolean isSiteChanged, Long oldSiteId, Long siteId, Long oldGroupId, Long groupId, boolean isNewRequest,
            boolean isTemplateTypeChanged) throws Exception {
        long now = System.currentTimeMillis();
        boolean moved = Boolean.TRUE.equals(isSiteChanged) || (groupId != null ? !groupId.equals(oldGroupId) : oldGroupId != null);
        Long statusId = (Long) wosRow.get("STATUSID");
        boolean clockStopped = statusId != null && HdServiceDeskUtil.getInstance().getStatusStopClock(statusId);
        if (!isNewRequest && moved && !clockStopped && woRow.get("SLAID") != null) {
            carryOverDueTime(woRow, "DUEBYTIME", woForm.getDueByDate(), dueByTimeOld, now, oldSiteId, siteId, oldGroupId, groupId);
            carryOverDueTime(woRow, "FR_DUETIME", woForm.getFrDueByDate(), frDueByTimeOld, now, oldSiteId, siteId, oldGroupId, groupId);
        }
        boolean pending = statusId == null || HdServiceDeskUtil.getInstance().getIsPending(statusId);
        Long dueByTime = (Long) woRow.get("DUEBYTIME");
        wosRow.set("ISOVERDUE", pending && dueByTime != null && dueByTime > 0L && dueByTime < now);
        Long frDueByTime = (Long) woRow.get("FR_DUETIME");
        Long respondedTime = (Long) woRow.get("RESPONDEDTIME");
        boolean responded = respondedTime != null && respondedTime > 0L;
        wosRow.set("IS_FR_OVERDUE", pending && !responded && frDueByTime != null && frDueByTime > 0L && frDueByTime < now);
        woDO.updateRow(woRow);
        woDO.updateRow(wosRow);
    }

    /** A due date not changed by hand (the form's equals the old one) keeps its working time left after a move. */
    private static void carryOverDueTime(Row woRow, String column, String formValue, Long oldValue, long now,
            Long oldSiteId, Long siteId, Long oldGroupId, Long groupId) throws Exception {
        Long current = formValue == null || formValue.trim().isEmpty() ? -1L : Long.valueOf(formValue.trim());
        if (oldValue == null || oldValue <= 0L || !oldValue.equals(current) || oldValue <= now) {
            return;
        }
        long left = OperationalHourUtil.getInstance().getWorkingHoursDeltaTime(now, oldValue, oldSiteId, oldGroupId, false, false, false, null);
        woRow.set(column, OperationalHourUtil.getInstance().findTime(now, left, siteId, groupId, false, false, false));
    }

    /**
     * Assigns the technician that the SLA's escalations name (SLA_EscalationLevel.ASSIGN_TECHID) once
     * their time has come: a response escalation counts from the first response's due time, a resolution
     * one from the resolution's (-1 for none); of those past, the latest assigns.
     */
    public void assginTechUsingEscalatedAction(Long slaId, Long frDueByTime, Long dueByTime, Long siteId, Long workOrderId, Long templateId,
            WorkOrder woBean) throws Exception {
        DataObject levels = DBUtilities.getInstance().getRows("SLA_EscalationLevel",
                new Criteria(Column.getColumn("SLA_EscalationLevel", "SLAID"), slaId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("SLA_EscalationLevel", "ASSIGN_TECHID"), null, QueryConstants.NOT_EQUAL)));
        HashMap sla = WorkOrderTimerUtil.getInstance().getSLADetails(slaId, siteId, "SLA", null, false);
        boolean roundTheClock = sla != null && Boolean.TRUE.equals(sla.get("IS24HourSLA"));
        Long groupId = woBean.getGroupID();
        long now = System.currentTimeMillis();
        Long latest = null;
        Long technicianId = null;
        for (Iterator<?> rows = levels.getRows("SLA_EscalationLevel"); rows.hasNext();) {
            Row level = (Row) rows.next();
            Long start = "response".equals(level.get("ESCALATION_TYPE")) ? frDueByTime : dueByTime;
            if (start == null || start <= 0L) {
                continue;
            }
            Map<String, Object> after = new HashMap<>();
            after.put("escAfterDays", level.get("ESCAFTERDAYS"));
            after.put("escAfterHrs", level.get("ESCAFTERHOURS"));
            after.put("escAfterMins", level.get("ESCAFTERMINUTES"));
            Long escalationTime = WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(after, start, siteId, groupId, roundTheClock);
            if (escalationTime != null && escalationTime <= now && (latest == null || escalationTime > latest)) {
                latest = escalationTime;
                technicianId = (Long) level.get("ASSIGN_TECHID");
            }
        }
        if (technicianId != null) {
            woBean.setTechnicianID(technicianId);
        }
    }

    /** Adds a row to the request's history: the operation done now by the user, with its description. */
    public void addWOHistory(Long userId, Long workOrderId, String operation, String description) throws Exception {
        DataObject history = new WritableDataObject();
        history.addRow(createHistoryRow(workOrderId, userId, operation, description));
        DataAccess.add(history);
    }

    /** How many days a trashed request is kept before it is deleted (TRASHED_REQUEST.DELETION_TIME_LIMIT; 1 when unset, as the settings save it). */
    public int getTimeLimitForDeletingTrashedRequests() throws Exception {
        String days = GlobalConfigUtil.getInstance().getGlobalConfigValue("DELETION_TIME_LIMIT", "TRASHED_REQUEST");
        try {
            return days == null ? 1 : Integer.parseInt(days.trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Keeps the configuration items' counts of open requests (HdCMDBUtil, module "Request") as a request
     * comes and goes: "CreateRequest" counts the request's CIs in, any other operation (its closing or
     * deletion) counts them out.
     */
    public void updateCMDB(String operation, WorkOrder woBean) throws Exception {
        Long[] ciIds = WorkOrderToCIUtil.getInstance().getAssociatedCIIDsfromBean(woBean);
        if (ciIds == null || ciIds.length == 0) {
            return;
        }
        if ("CreateRequest".equals(operation)) {
            HdCMDBUtil.getInstance().incrementCount(ciIds, "Request");
        } else {
            HdCMDBUtil.getInstance().decrementCount(ciIds, "Request");
        }
    }

    /** A system error mailed to the technicians to be told (DBMonitoring.notifySystemError). */
    public void notifySystemError(String title, String content) {
        com.calvodex.servicedesk.perf.DBMonitoring.getInstance().notifySystemError(title, content);
    }

    /** The request a mail's REQUESTID names, when it stands out of the trash; null otherwise. */
    public Long checkParentRequest(Long workOrderId) throws Exception {
        Long request = com.calvodex.servicedesk.utils.ConversationUtil.getInstance().getParentWoId(workOrderId);
        return request != null && checkTrash(request) ? request : null;
    }

    /**
     * The request's rows (WorkOrder, with the criteria added where given) when the user (the signed-in one for
     * null) may see it, else null; a request in the trash only when trashed ones are asked for.
     */
    public DataObject checkUserAccessPersmission(Long workOrderId, DataObject woDO, Long userId, Criteria criteria, boolean includeTrashed) throws Exception {
        if (!checkUserAccessPersmission(workOrderId, woDO, userId) || (!includeTrashed && !checkTrash(workOrderId))) {
            return null;
        }
        Criteria ofRequest = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
        DataObject rows = DataAccess.get("WorkOrder", criteria == null ? ofRequest : ofRequest.and(criteria));
        return rows.containsTable("WorkOrder") ? rows : null;
    }

    /** A row of the request's history diff (WorkOrderHistoryDiff) under the history entry: the column's old and new values. */
    public Row createHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue) throws Exception {
        Row diffRow = new Row("WorkOrderHistoryDiff");
        diffRow.set("HISTORYID", historyId);
        diffRow.set("COLUMNNAME", columnName);
        diffRow.set("PREV_VALUE", prevValue);
        diffRow.set("CURRENT_VALUE", currentValue);
        return diffRow;
    }

    /** The user the request was raised on behalf of (WorkOrder.OBOID), or null. */
    public Long getWorkOrderOBOID(Long workOrderId) throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL), "OBOID");
    }

    /** The groups' mail addresses (Queue_Email rows). */
    public DataObject getGroupMailAlias() throws Exception {
        SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("Queue_Email"));
        query.addSelectColumn(Column.getColumn("Queue_Email", "*"));
        return DataAccess.get(query);
    }

    /** A requester's reply not yet answered: the request's unreplied count (WorkOrderStates.UNREPLIEDCOUNT) goes one up. */
    public void updateYetToReplyCount(UpdateQuery woStatesUpdate, Integer unRepliedCount) {
        woStatesUpdate.setUpdateColumn("UNREPLIEDCOUNT", unRepliedCount == null ? 1 : unRepliedCount + 1);
    }

    /** The unreplied count in the request's DataObject: one up for a requester's reply, cleared (null) when answered. */
    public void updateYetToReplyCountInDO(DataObject woDO, Boolean increment) throws Exception {
        Row states = woDO.getFirstRow("WorkOrderStates");
        Integer count = (Integer) states.get("UNREPLIEDCOUNT");
        states.set("UNREPLIEDCOUNT", Boolean.TRUE.equals(increment) ? Integer.valueOf(count == null ? 1 : count + 1) : null);
        woDO.updateRow(states);
    }

    /** The request's first response: now (WorkOrder.RESPONDEDTIME). */
    public void updateWOResponseTime(Long workOrderId) throws Exception {
        UpdateQuery update = new UpdateQueryImpl("WorkOrder");
        update.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
        update.setUpdateColumn("RESPONDEDTIME", System.currentTimeMillis());
        DataAccess.update(update);
    }

    /** The request's first response in its DataObject: now, unless it was already responded to. */
    public void updateWOResponseTimeInDO(DataObject woDO) throws Exception {
        Row wo = woDO.getFirstRow("WorkOrder");
        Long responded = (Long) wo.get("RESPONDEDTIME");
        if (responded == null || responded <= 0) {
            wo.set("RESPONDEDTIME", System.currentTimeMillis());
            woDO.updateRow(wo);
        }
    }

    /**
     * The request's rows that a notification of it fills its $placeholders from (WorkOrder, WorkOrderStates, its
     * resolution RequestResolution), in one data object; empty tables are left out.
     */
    public DataObject getRequestNotificationDO(Long workOrderId, Long userId, String notificationType) throws Exception {
        DataObject woDO = new WritableDataObject();
        woDO.merge(getWorkOrderPersonality(workOrderId));
        woDO.merge(DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)));
        woDO.merge(DataAccess.get("RequestResolution", new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), workOrderId, QueryConstants.EQUAL)));
        return woDO;
    }

    /** The request's row of the table (its WORKORDERID); null for none. */
    public Row getRequestRow(String tableName, Long workOrderId) throws Exception {
        return com.adventnet.servicedesk.utils.DBUtilities.getInstance().getTheFirstRow(tableName, new Criteria(Column.getColumn(tableName, "WORKORDERID"), workOrderId, 0));
    }
}
