package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;

/**
 * The notification templates as forms: a notification type's template (NotificationContent, by
 * NOTIFICATIONTYPE, e.g. comment-mention) with its subject, content, whether it is on, its mode and whom
 * it mails (EMAILPROPERTY).
 */
public class NotifyUtil {

    private static final NotifyUtil INSTANCE = new NotifyUtil();

    public static NotifyUtil getInstance() {
        return INSTANCE;
    }

    /** The template of the notification type; a type with no template gives a form that is off. */
    public NotificationContentForm getNotificationDetailsForm(String notificationType) throws Exception {
        NotificationContentForm form = new NotificationContentForm();
        form.setNotificationType(notificationType);
        Row row = DBUtilities.getInstance().getTheFirstRow("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, 0));
        return row == null ? form : fillForm(form, row);
    }

    /** The template of that id (NOTIFICATIONCONTENTID, as a solution's notification names it); no such template gives a form that is off. */
    public NotificationContentForm getNotificationDetailsForm(Long notificationId) throws Exception {
        Row row = DBUtilities.getInstance().getTheFirstRow("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), notificationId, 0));
        if (row == null) {
            return new NotificationContentForm();
        }
        NotificationContentForm form = new NotificationContentForm();
        form.setNotificationType((String) row.get("NOTIFICATIONTYPE"));
        return fillForm(form, row);
    }

    private NotificationContentForm fillForm(NotificationContentForm form, Row row) {
        String notificationType = form.getNotificationType();
        form.setSubject((String) row.get("SUBJECT"));
        form.setContent((String) row.get("CONTENT"));
        form.setIsenabled(Boolean.TRUE.equals(row.get("ISENABLED")));
        form.setFormEmailProperty((String) row.get("EMAILPROPERTY"));
        // the mode by the type's name, as the templates' API gives it
        form.setNotifyMode(notificationType.endsWith("_SMS") || notificationType.startsWith("BusinessRule_SMS") ? "SMS" : "E-Mail");
        return form;
    }
}
