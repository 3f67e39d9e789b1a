/*
 * Stateless singleton: sendNotification resolves the recipients once through getRecipients and
 * turns them into mail addresses, then for each requested notice type loads its form, fills the
 * subject and content through fill, and mails every address.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * The mails on a project's or a task's records: for each enabled notice type, its subject and content (the
 * record's $title and $id filled in) go to the record's owner, or to the technicians of its group when it has no owner.
 */
public class NotificationUtil {

    private static final NotificationUtil INSTANCE = new NotificationUtil();

    public static NotificationUtil getInstance() {
        return INSTANCE;
    }

    public void sendNotification(EntityBeanObject bean, EntityBeanObject oldBean, List<String> notificationTypes) throws Exception {
        // A LinkedHashSet drops repeated addresses but keeps the recipients' order; users with no
        // address are left out.
        Set<String> addresses = new LinkedHashSet<>();
        for (Long user : getRecipients(bean)) {
            String address = ServiceDeskUtil.getInstance().getUserEMailID(user);
            if (address != null && !address.isEmpty()) {
                addresses.add(address);
            }
        }
        for (String type : notificationTypes) {
            NotificationContentForm form = NotifyUtil.getInstance().getNotificationDetailsForm(type);
            // A type with no form or a disabled form is skipped, and the remaining types are still
            // sent.
            if (form == null || !form.getIsenabled()) {
                continue;
            }
            String subject = fill(form.getSubject(), bean);
            String content = fill(form.getContent(), bean);
            for (String address : addresses) {
                NotificationFactory.getInstance().sendMailNotification(address, subject, content, null);
            }
        }
    }

    private List<Long> getRecipients(EntityBeanObject bean) throws Exception {
        List<Long> users = new ArrayList<>();
        JSONObject owner = bean.optJSONObject("owner");
        JSONObject group = bean.optJSONObject("group");
        // The owner takes precedence over the group, and an owner with a null id falls through to
        // the group; with neither, the list is empty and nothing is mailed.
        if (owner != null && !owner.isNull("id")) {
            users.add(Long.valueOf(owner.get("id").toString()));
        } else if (group != null && !group.isNull("id")) {
            // The keys of the queue's technician map are taken as the user ids.
            for (Object technician : new AeSdpBridgeImpl().getQueueTechnicians(group.get("id").toString()).keySet()) {
                users.add((Long) technician);
            }
        }
        return users;
    }

    private String fill(String text, EntityBeanObject bean) {
        // A null template becomes an empty string, so a subject or content is never null.
        if (text == null) {
            return "";
        }
        // For example, "Task $id: $title" with title Backup and id 42 becomes "Task 42: Backup"; a
        // missing title gives "".
        return text.replace("$title", bean.optString("title", "")).replace("$id", String.valueOf(bean.getId()));
    }
}
