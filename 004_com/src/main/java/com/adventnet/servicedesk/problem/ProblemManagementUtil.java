package com.adventnet.servicedesk.problem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Problems (Problem) as their notices read them: a problem's rows, and the notice of a closure action to the
 * problem's associates (its technician, or the requesters of its incidents, ProblemToIncidentMapping).
 */
public class ProblemManagementUtil {

    private static final ProblemManagementUtil INSTANCE = new ProblemManagementUtil();

    public static ProblemManagementUtil getInstance() {
        return INSTANCE;
    }

    /** The problem's row (Problem) by its id. */
    public DataObject getProblemDO(String problemId) throws Exception {
        return DataAccess.get("Problem", new Criteria(Column.getColumn("Problem", "PROBLEMID"), Long.valueOf(problemId), QueryConstants.EQUAL));
    }

    /**
     * The notice of a closure action (PR_NOT_TECH to the problem's technician, PR_NOT_REQ to the requesters of its
     * incidents): TO (addresses separated by commas, "" for none), SUBJECT and CONTENT (the notification type's
     * template, NotificationContent, with $ProblemID and $Title filled).
     */
    public HashMap getProbNotification(String notifyType, String problemId) throws Exception {
        DataObject problemDO = getProblemDO(problemId);
        Row problem = problemDO.getRow("Problem");
        List<Long> userIds = new ArrayList<>();
        if ("PR_NOT_REQ".equals(notifyType)) {
            Iterator links = DataAccess.get("ProblemToIncidentMapping", new Criteria(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), Long.valueOf(problemId), QueryConstants.EQUAL)).getRows("ProblemToIncidentMapping");
            while (links.hasNext()) {
                Object woId = ((Row) links.next()).get("WORKORDERID");
                Row wo = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL)).getRow("WorkOrder");
                if (wo != null && wo.get("REQUESTERID") != null && !userIds.contains(wo.get("REQUESTERID"))) {
                    userIds.add((Long) wo.get("REQUESTERID"));
                }
            }
        } else if (problem != null && problem.get("OWNERID") != null) {
            userIds.add((Long) problem.get("OWNERID"));
        }
        StringBuilder to = new StringBuilder();
        for (Long userId : userIds) {
            String mail = ServiceDeskUtil.getInstance().getUserEMailID(userId);
            if (mail != null && !mail.isEmpty()) {
                to.append(to.length() == 0 ? "" : ",").append(mail);
            }
        }
        String title = problem == null ? "" : String.valueOf(problem.get("TITLE"));
        HashMap notice = new HashMap();
        notice.put("TO", to.toString());
        notice.put("SUBJECT", fill(NotificationFactory.getInstance().getNotificationConfigEntry(notifyType, "SUBJECT"), problemId, title));
        notice.put("CONTENT", fill(NotificationFactory.getInstance().getContentConfiguration(notifyType), problemId, title));
        return notice;
    }

    private static String fill(String text, String problemId, String title) {
        return text == null ? "" : text.replace("$ProblemID", problemId).replace("$Title", title);
    }
}
