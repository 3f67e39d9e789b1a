package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import org.json.JSONArray;

/** Spaces: telling a space's supervisors of a change to one of its entities. */
public class SpaceUtil {

	/** Mails the supervisors (comma-separated addresses) which fields of the entity changed. */
	public static void sendNotificationToSupervisors(Long entityId, String entityName, EntityBeanObject bean, String notificationType,
			String toUsers, JSONArray diffFields) throws Exception {
		StringBuilder content = new StringBuilder();
		for (int i = 0; diffFields != null && i < diffFields.length(); i++) {
			String field = diffFields.getString(i);
			content.append(field).append(": ").append(bean == null ? "" : bean.opt(field)).append("<br>");
		}
		NotificationFactory.getInstance().sendMailNotification(toUsers, entityName + " " + entityId + " " + notificationType,
				content.toString(), null, "text/html");
	}
}
