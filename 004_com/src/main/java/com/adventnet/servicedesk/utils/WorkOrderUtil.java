package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import com.adventnet.servicedesk.notification.util.NotificationFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * The request module's utility (a request is a WorkOrder row), which no file of the tree held: written
 * from its callers, with only the members that the build calls.
 */
public class WorkOrderUtil {

    private static WorkOrderUtil instance = new WorkOrderUtil();

    /** How a request's template changes: between an incident's template and a service request's. */
    public enum TemplateChangeType {
        NONE, INCIDENT_TO_INCIDENT, INCIDENT_TO_SERVICE, SERVICE_TO_INCIDENT, SERVICE_TO_SERVICE
    }

    public static WorkOrderUtil getInstance() {
        return instance;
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
}
