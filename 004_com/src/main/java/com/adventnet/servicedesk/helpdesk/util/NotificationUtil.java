package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.notification.util.NotificationFactory;

/** The request's notifications: whether a notification type is on, as its template (NotificationFactory) says. */
public class NotificationUtil
{
	private static final NotificationUtil INSTANCE = new NotificationUtil();

	public static NotificationUtil getInstance()
	{
		return INSTANCE;
	}

	public boolean isNotificationEnabled(String notificationType) throws Exception
	{
		return NotificationFactory.getInstance().isNotificationEnabled(notificationType);
	}
}
