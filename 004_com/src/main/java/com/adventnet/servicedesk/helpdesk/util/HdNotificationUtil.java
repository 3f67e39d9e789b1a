package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** The help desk's notices' records: a request's escalation mail kept in its history. */
public class HdNotificationUtil {

    private static final HdNotificationUtil INSTANCE = new HdNotificationUtil();

    public static HdNotificationUtil getInstance() {
        return INSTANCE;
    }

    /** A history row of the request (operation ESCALATION_NOTIFIED) naming the escalation's level, its type and the users it went to. */
    public void createHistoryForEscalationNotification(Long escalationLevel, String escalationType, Vector userIds, Object workOrderId) throws Exception {
        List<String> users = new ArrayList<>();
        for (Object userId : userIds) {
            if (userId != null) {
                users.add(String.valueOf(userId));
            }
        }
        WorkOrderUtil.getInstance().addWOHistory(null, Long.valueOf(String.valueOf(workOrderId)), "ESCALATION_NOTIFIED",
                "Level " + escalationLevel + " " + escalationType + " escalation notified to users " + String.join(", ", users));
    }
}
