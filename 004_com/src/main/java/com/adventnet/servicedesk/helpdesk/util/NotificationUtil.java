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

	/** The notification type's templates (NotificationContent: SUBJECT, CONTENT, ESCALATETOID, ...). */
	public com.adventnet.persistence.DataObject getNotificationDetails(String notificationType) throws Exception
	{
		return com.adventnet.persistence.DataAccess.get("NotificationContent", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, 0));
	}

	/**
	 * The placeholders of a problem's notice, each {placeholder, table, column}: $ProblemID, $Title, $Description,
	 * the problem's row (Problem) giving their values.
	 */
	public java.util.ArrayList getReplaceListForProblem()
	{
		java.util.ArrayList list = new java.util.ArrayList();
		list.add(new String[] {"$ProblemID", "Problem", "PROBLEMID"});
		list.add(new String[] {"$Title", "Problem", "TITLE"});
		list.add(new String[] {"$Description", "Problem", "DESCRIPTION"});
		return list;
	}

	/** The placeholders of a change's notice, as getReplaceListForProblem's: $ChangeID, $Title (ChangeDetails). */
	public java.util.ArrayList getReplaceListForChange()
	{
		java.util.ArrayList list = new java.util.ArrayList();
		list.add(new String[] {"$ChangeID", "ChangeDetails", "CHANGEID"});
		list.add(new String[] {"$Title", "ChangeDetails", "TITLE"});
		return list;
	}

	/**
	 * The text with each placeholder of the list ({placeholder, table, column}) replaced by the column's value in
	 * the DataObject's row ("" when it has none); with {@code escape} the values are HTML-escaped.
	 */
	public String getReplacedString(String text, com.adventnet.persistence.DataObject dataObject, java.util.ArrayList replaceList, boolean escape) throws Exception
	{
		if (text == null) {
			return null;
		}
		for (Object entry : replaceList) {
			String[] place = (String[]) entry;
			if (!text.contains(place[0])) {
				continue;
			}
			Object value = null;
			if (dataObject != null && dataObject.containsTable(place[1])) {
				com.adventnet.persistence.Row row = dataObject.getRow(place[1]);
				value = row.get(place[2]);
			}
			String replacement = value == null ? "" : value.toString();
			if (escape) {
				replacement = replacement.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
			}
			text = text.replace(place[0], replacement);
		}
		return text;
	}
}
