package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * The text of the notification templates: the subject and content of a notification type (NotificationContent,
 * by NOTIFICATIONTYPE, e.g. RequesterLogin_E-Mail).
 */
public class NotificationStringParser {

    private static final NotificationStringParser INSTANCE = new NotificationStringParser();

    public static NotificationStringParser getInstance() throws Exception {
        return INSTANCE;
    }

    /** The template's content, null when there is no such template. */
    public String getContentConfiguration(String notificationType) throws Exception {
        return getTemplateColumn(notificationType, "CONTENT");
    }

    /** The template's subject, null when there is no such template. */
    public String getSubjectConfiguration(String notificationType) throws Exception {
        return getTemplateColumn(notificationType, "SUBJECT");
    }

    private String getTemplateColumn(String notificationType, String column) throws Exception {
        Row row = DBUtilities.getInstance().getTheFirstRow("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, 0));
        return row == null ? null : (String) row.get(column);
    }
}
