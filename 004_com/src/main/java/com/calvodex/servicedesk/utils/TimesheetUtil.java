package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** Timesheets: telling their user of a timesheet's notice (submitted, approved, rejected …). */
public class TimesheetUtil {

	private static final TimesheetUtil INSTANCE = new TimesheetUtil();

	public static TimesheetUtil getInstance() {
		return INSTANCE;
	}

	/** Mails the user of the timesheet; nothing when the job names no user or the user has no address. */
	public void notifyOnTimeSheet(Long timeSheetId, Long userId, String notificationType, DataObject timeSheetDO, Long loggedInUserId) throws Exception {
		String email = userId == null ? null : ServiceDeskUtil.getInstance().getUserEMailID(userId);
		if (email == null || email.isEmpty()) {
			return;
		}
		NotificationFactory.getInstance().sendMailNotification(email, "Timesheet " + timeSheetId + ": " + notificationType,
				"Timesheet " + timeSheetId + ": " + notificationType, null, "text/html");
	}
}
