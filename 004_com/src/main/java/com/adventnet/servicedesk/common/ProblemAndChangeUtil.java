package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * What the problem and change modules share, which no file of the tree held: written from its callers,
 * with only the members that the build calls.
 */
public class ProblemAndChangeUtil {

    private static ProblemAndChangeUtil instance = new ProblemAndChangeUtil();

    public static ProblemAndChangeUtil getInstance() {
        return instance;
    }

    /**
     * The table's rows of the user's sites, by the operator ("IN", or "NOT_IN" for the others), when the
     * user is kept to sites; null when the user sees every site. With includeNoSite, a user who holds
     * ViewRequestsNotInAnySite also sees the rows of no site.
     */
    public Criteria getSiteRestrictionCritWithOper(Long userId, String tableName, String operator, boolean includeNoSite) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        if (!sdUtil.isRestrictedAccess(null, userId)) {
            return null;
        }
        Column siteColumn = Column.getColumn(tableName, "SITEID");
        Criteria siteCrit = new Criteria(siteColumn, sdUtil.getAssociatedSites(userId).toArray(),
                "NOT_IN".equals(operator) ? QueryConstants.NOT_IN : QueryConstants.IN);
        if (includeNoSite && sdUtil.isUserContainsRole("ViewRequestsNotInAnySite", userId)) {
            siteCrit = siteCrit.or(new Criteria(siteColumn, null, QueryConstants.EQUAL));
        }
        return siteCrit;
    }

    /**
     * Whether the user's sites reach the module's record ("Problem": its SITEID; "Change": ChangeDetails'): always
     * for a user not kept to sites, else when the record is of one of the user's sites or, with
     * ViewRequestsNotInAnySite, of no site.
     */
    public boolean checkSiteRestriction(String module, Long id, Long userId) throws Exception {
        String table = "Change".equals(module) ? "ChangeDetails" : module;
        Criteria siteCrit = getSiteRestrictionCritWithOper(userId, table, "IN", true);
        if (siteCrit == null) {
            return true;
        }
        Criteria recordCrit = new Criteria(Column.getColumn(table, module.toUpperCase() + "ID"), id, QueryConstants.EQUAL);
        return !com.adventnet.persistence.DataAccess.get(table, recordCrit.and(siteCrit)).isEmpty();
    }

    /** The text with $Link replaced by the path of the module's record ("Problem" 5: /problems/5). */
    public String replaceLink(String text, Long id, String module) {
        if (text == null) {
            return null;
        }
        return text.replace("$Link", "/" + module.toLowerCase() + "s/" + id);
    }

    /**
     * The criteria that keep a technician to the problems and changes of his groups: none, since the program has no
     * role that restricts them to groups (only to sites, getSiteRestrictionCritWithOper).
     */
    public Criteria getGroupRestrictionCriteria() {
        return null;
    }

    /**
     * Sends a notice of the module's record to the addresses (comma separated) as the system user, through the
     * notification entity of the module (NotificationV3APIUtil); the count and attachments are not used.
     */
    public void sendNotification(Long id, String toAddress, String subject, String content, Long count, Object attachments, String notificationType, String module) throws Exception {
        String entity = module.toLowerCase();
        com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil notifications = com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil.getInstance(entity);
        notifications.sendSystemNotificationsUsingAPI(subject, content, entity, Boolean.TRUE, id, notifications.getNotificationEntityBasedOnChild(entity),
                notificationType, toAddress, ServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ? "text/html" : null, null, "E-Mail", null, null);
    }
}
