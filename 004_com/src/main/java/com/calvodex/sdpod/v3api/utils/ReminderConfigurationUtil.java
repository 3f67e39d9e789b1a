package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.notification.util.NotificationFactory;

import org.json.JSONObject;

/** Reminders: sending a reminder mail (to_address, subject, description) as the notification factory sends mail. */
public class ReminderConfigurationUtil {

	private static final ReminderConfigurationUtil INSTANCE = new ReminderConfigurationUtil();

	public static ReminderConfigurationUtil getInstance() {
		return INSTANCE;
	}

	public void sendReminder(JSONObject reminder) throws Exception {
		NotificationFactory.getInstance().sendMailNotification(reminder.getString("to_address"), reminder.optString("subject"),
				reminder.optString("description"), null, "text/html");
	}
}
