package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;

/**
 * The service desk's util in the help desk build (the build that is not the asset build): the one that
 * the workflow engine takes as its ServiceDeskUtil there (WorkFlowRuleUtil loads it by name).
 */
public class HdServiceDeskUtil extends ServiceDeskUtil {

    private static final HdServiceDeskUtil INSTANCE = new HdServiceDeskUtil();

    public static HdServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the request is a service request: one raised from a service catalog template. */
    public boolean isServiceRequest(Long workOrderId) throws Exception {
        DataObject workOrder = DBUtilities.getInstance().getRows("WorkOrder",
                new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
        return Boolean.TRUE.equals(workOrder.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE"));
    }
    /**
     * The users that a user group's criteria pick from (SDUser with the user, his mail address and
     * his portals: the columns that those criteria and the survey's name), without criteria.
     */
    public SelectQuery getUserGroupsFilterQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
        query.addJoin(new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("SDUser", "*"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        return query;
    }

    public String getFirstNameOfUser(Long userId) throws Exception {
        return getSDUserValue(userId, "FIRSTNAME");
    }

    public String getMiddleNameOfUser(Long userId) throws Exception {
        return getSDUserValue(userId, "MIDDLENAME");
    }

    public String getLastNameOfUser(Long userId) throws Exception {
        return getSDUserValue(userId, "LASTNAME");
    }

    private String getSDUserValue(Long userId, String column) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL), column);
    }

    /** The id of the request status of that internal name ("Closed", "Resolved"). */
    public Long getStatusID(String statusName) throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), statusName, QueryConstants.EQUAL), "STATUSID");
    }
    /** Whether requests in that status are still pending (StatusDefinition.ISPENDING): not yet resolved, closed or cancelled. */
    public boolean getIsPending(Long statusId) throws Exception {
        return getStatusFlag(statusId, "ISPENDING");
    }

    /** Whether that status stops the request's SLA clock (StatusDefinition.STATUSSTOPCLOCK), as on hold does. */
    public boolean getStatusStopClock(Long statusId) throws Exception {
        return getStatusFlag(statusId, "STATUSSTOPCLOCK");
    }

    private boolean getStatusFlag(Long statusId, String column) throws Exception {
        if (statusId == null) {
            return false;
        }
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL), column));
    }

    /** The group's technicians by id with their names (the bridge's Queue_Technician lookup). */
    public java.util.Hashtable getQueueTechnicians(String queueId) throws Exception {
        return new AeSdpBridgeImpl().getQueueTechnicians(queueId);
    }

    /** The type of the signed-in user ("Technician" or "Requester"). */
    public String getUserTypeFromCache() throws Exception {
        return getUserType();
    }

    /**
     * Whether a user of that type may still modify the request: 1 while its status (the WorkOrderStates row of
     * the request's data object, else the stored one) is pending, 0 once it is completed.
     */
    public Long allowedToModifyRequest(long workOrderId, String userType, DataObject woDO, boolean isInternal) throws Exception {
        Object statusId = woDO == null ? null : woDO.getFirstValue("WorkOrderStates", "STATUSID");
        if (statusId == null) {
            statusId = DBUtilities.getInstance().getResultObject("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workOrderId, QueryConstants.EQUAL), "STATUSID");
        }
        return statusId != null && getIsPending((Long) statusId) ? 1L : 0L;
    }

    /** A column of the help desk's one row of default settings (DefaultConfigValue, e.g. ESCALATETOID); null when unset. */
    public Object getDefaultConfigValue(String column) throws Exception {
        return DBUtilities.getInstance().getResultObject("DefaultConfigValue", null, column);
    }
}
