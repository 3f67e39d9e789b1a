package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The request module's queues (support groups: QueueDefinition rows, their technicians in
 * Queue_Technician), which no file of the tree held: written from its callers, with only the members
 * that they call. A queue lies in a site; a deleted queue (ISDELETED) is offered to no one.
 */
public class QueueUtil {

    private static final QueueUtil INSTANCE = new QueueUtil();

    public static QueueUtil getInstance() {
        return INSTANCE;
    }

    private static Criteria active() {
        return new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, QueryConstants.EQUAL);
    }

    /** The queues of the site that are not deleted; -1 for those of every site. */
    public DataObject getAllQueuesDO(Long siteId) throws Exception {
        Criteria criteria = active();
        if (siteId == null || siteId != -1L) {
            criteria = criteria.and(Column.getColumn("QueueDefinition", "SITEID"), siteId, QueryConstants.EQUAL);
        }
        return DBUtilities.getInstance().getRows("QueueDefinition", criteria);
    }

    /** The queues of every site, id to name. */
    public Hashtable getAllQueues() throws Exception {
        return getAllQueues(-1L);
    }

    /** The queues of the site, id to name. */
    public Hashtable getAllQueues(Long siteId) throws Exception {
        Hashtable queues = new Hashtable();
        for (Iterator rows = getAllQueuesDO(siteId).getRows("QueueDefinition"); rows.hasNext();) {
            Row row = (Row) rows.next();
            queues.put(row.get("QUEUEID"), row.get("QUEUENAME"));
        }
        return queues;
    }

    public String getQueueName(Long queueId) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("QueueDefinition",
                new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, QueryConstants.EQUAL), "QUEUENAME");
    }

    /** The id (as text) of the site's queue of that name; null where the site has none. */
    public String getQueueID(String queueName, Long siteId) throws Exception {
        Row row = getAllQueuesDO(siteId).getRow("QueueDefinition",
                new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueName, QueryConstants.EQUAL));
        return row != null ? String.valueOf(row.get("QUEUEID")) : null;
    }

    /** The queues that the technician is a member of, id to name. */
    public Hashtable getQueuesOfTech(Long technicianId) throws Exception {
        Hashtable queues = new Hashtable();
        DataObject members = DBUtilities.getInstance().getRows("Queue_Technician",
                new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianId, QueryConstants.EQUAL));
        for (Iterator rows = members.getRows("Queue_Technician"); rows.hasNext();) {
            Long queueId = (Long) ((Row) rows.next()).get("QUEUEID");
            queues.put(queueId, getQueueName(queueId));
        }
        return queues;
    }

    /**
     * The group of a request given in the API ({"id": …} or {"name": …}) as a queue of the request's
     * site: its id where that site has it (the current group even where it was deleted since), else
     * the site's queue of the name given; null where the site has neither.
     */
    public Long validateAndGetGroupIdForWorkOrderAPI(JSONObject group, Long siteId, Long currentGroupId) throws Exception {
        siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 4);
        DataObject queues = getAllQueuesDO(siteId);
        Long groupId = group.optLong("id", -1L);
        if (groupId != -1L) {
            Criteria byId = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL);
            if (queues.getRow("QueueDefinition", byId) != null) {
                return groupId;
            }
            if (groupId.equals(currentGroupId) && DBUtilities.getInstance().getTheFirstRow("QueueDefinition",
                    byId.and(Column.getColumn("QueueDefinition", "SITEID"), siteId, QueryConstants.EQUAL)) != null) {
                return groupId;
            }
        }
        String name = group.optString("name", null);
        String id = name != null ? getQueueID(name, siteId) : null;
        return id != null ? Long.valueOf(id) : null;
    }

    /**
     * Tells the groups of the technician on leave (their mail addresses, Queue_Email) that his leave was applied or
     * cancelled (action "Apply" or "Cancel"): the notice type "Queue" + action + "Leave" (QueueApplyLeave), its
     * template (NotificationContent) filled from the leave's row; nothing is sent without a template.
     */
    public void notifyQueueLeave(Long leaveId, String action) throws Exception {
        DataObject leave = leave(leaveId);
        if (leave.isEmpty()) {
            return;
        }
        StringBuilder addresses = new StringBuilder();
        for (Object queueId : getQueuesOfTech((Long) leave.getFirstValue("TechUnavailability", "TECHNICIANID")).keySet()) {
            for (Iterator rows = DBUtilities.getInstance().getRows("Queue_Email",
                    new Criteria(Column.getColumn("Queue_Email", "QUEUEID"), queueId, QueryConstants.EQUAL)).getRows("Queue_Email"); rows.hasNext();) {
                addresses.append(addresses.length() > 0 ? "," : "").append(((Row) rows.next()).get("EMAIL"));
            }
        }
        sendLeaveNotice("Queue" + action + "Leave", leave, addresses.toString());
    }

    /**
     * Tells the leave notice's notify list (the users of its template's escalation, ESCALATETOID) that a leave was
     * applied or cancelled: the notice type action + "Leave" (ApplyLeave, CancelLeave).
     */
    public void notifyListLeave(Long leaveId, String action) throws Exception {
        DataObject leave = leave(leaveId);
        String type = action + "Leave";
        String escalateTo = com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().getNotificationConfigEntry(type, "ESCALATETOID");
        if (leave.isEmpty() || escalateTo == null) {
            return;
        }
        Hashtable users = com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().getUsersToNofity(Long.valueOf(escalateTo), type);
        sendLeaveNotice(type, leave, String.join(",", users.values()));
    }

    private static DataObject leave(Long leaveId) throws Exception {
        return DBUtilities.getInstance().getRows("TechUnavailability",
                new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), leaveId, QueryConstants.EQUAL));
    }

    private static void sendLeaveNotice(String type, DataObject leave, String toAddress) throws Exception {
        com.adventnet.servicedesk.notification.util.NotificationFactory notices = com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance();
        if (toAddress.isEmpty() || !notices.isNotificationEnabled(type)) {
            return;
        }
        String[] content = notices.getNotificationContent(type, leave);
        notices.sendMailNotification(toAddress, content[0], content[1]);
    }
}
