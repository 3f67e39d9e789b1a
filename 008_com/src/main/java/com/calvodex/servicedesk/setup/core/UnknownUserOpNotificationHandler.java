/*
 * When the given SDUser row's STATUS is UNAPPROVED, gives each escalation user of the
 * "Approval_Tech_Notification" configuration an unread UserNotifications row, and otherwise
 * removes the unapproved_requester DynamicNotifications rows. dObj is changed in place, and
 * nothing happens unless it holds a DynamicNotifications table.
 */
package com.calvodex.servicedesk.setup.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.servicedesk.notification.persistence.CustomNotificationHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UnknownUserOpNotificationHandler implements CustomNotificationHandler
{
	private static Logger logger = Logger.getLogger(UnknownUserOpNotificationHandler.class.getName());

	@Override
	public void handleDataObject(DataObject refDO, DataObject dObj) throws Exception{
		logger.log(Level.INFO, "inside Unknown User notification  {0}");
		logger.log(Level.FINE, "inside Unknown ref Data Object  {0}", refDO);
		logger.log(Level.FINE, "inside Unknown dynamic Data Object  {0}", dObj);
		if(dObj.containsTable("DynamicNotifications")){
			// Every recipient row is linked to the first dynamic notification's id, even if the
			// table holds more than one row.
			Row dynamicRowObj = dObj.getFirstRow("DynamicNotifications");
			Row sdUserRow = refDO.getRow("SDUser");
			String status = (String) sdUserRow.get("STATUS");
			// Built before the branch because both delete paths use it: only rows whose MODULE is
			// unapproved_requester are removed.
			Criteria crit = new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), "unapproved_requester", QueryConstants.EQUAL);
			// The constant goes first so that a null STATUS does not throw; a null status falls
			// through to the delete branch.
			if("UNAPPROVED".equals(status)){
				DataObject dobj = NotificationFactory.getInstance().getNotificationDetails("Approval_Tech_Notification");//No I18N
				if(dobj.containsTable("EscalateToN")){
					Iterator itr = dobj.getRows("EscalateToN");
					while(itr.hasNext()){
						Row row = (Row) itr.next();
						Long userId = (Long) row.get("USERID");
						Row notifUserRow = new Row("UserNotifications");
						notifUserRow.set("DYNAMICNOTIFICATIONID", dynamicRowObj.get("DYNAMICNOTIFICATIONID")); //No I18N
						notifUserRow.set("USERID", userId);	// to populate user notifications//No I18N
						notifUserRow.set("ISREAD", Boolean.FALSE);		// No I18N
						dObj.addRow(notifUserRow);
					}
				} else {
					// If the approval configuration names no escalation users, nobody is notified,
					// so the pending notification is dropped.
					dObj.deleteRows("DynamicNotifications", crit);
				}
			} else {
				dObj.deleteRows("DynamicNotifications", crit);
			}
		}
		logger.log(Level.FINE, "Last UserOp notification  {0}",dObj);
	}
}
