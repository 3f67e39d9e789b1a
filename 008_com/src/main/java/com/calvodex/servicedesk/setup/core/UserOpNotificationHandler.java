/*
 * Runs as a custom notification hook on a DataObject holding a DynamicNotifications row. It
 * decides who should get the notification, sets the row's owner to the system user, and adds one
 * UserNotifications row per recipient. If no recipient rows result, it deletes the
 * DynamicNotifications rows instead. All changes are made to the passed DataObject, not written
 * out here.
 */
package com.calvodex.servicedesk.setup.core;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.notification.persistence.CustomNotificationHandler;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserOpNotificationHandler implements CustomNotificationHandler{
	private static Logger logger = Logger.getLogger(UserOpNotificationHandler.class.getName());
	public void handleDataObject(DataObject refDO, DataObject dObj) throws Exception
	{
		logger.log(Level.FINE,"Inside UserOpNotificationHandler : "+dObj);
		if(dObj.containsTable("DynamicNotifications"))
		{
			boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup();
			
			Row dynamicRowObj = dObj.getFirstRow("DynamicNotifications"); 
			
			String notifyType = (String)dynamicRowObj.get("NOTIFY_TYPE");
			
			ArrayList <Long> users = new ArrayList();
			
			// Recipients are SDAdmin users unless this is an MDH setup. For example, in an MDH
			// setup a "tech-count" notice still goes to SDAdmins, a "site-association" notice also
			// goes to SDAdmins, and any other type goes to the organization admins.
			if(!isMDHSetup || (isMDHSetup && "tech-count".equals(notifyType)))
			{
				ArrayList<String> roleNameAL= new ArrayList<String>();
				roleNameAL.add("SDAdmin");
				ArrayList<Long> userIDofSDAdmin = RoleUtils.getInstance().getAllUserForRole(roleNameAL, new ArrayList());
				users = userIDofSDAdmin;
			}
			else if(isMDHSetup)
			{
				if("site-association".equals(notifyType) || "dept-association".equals(notifyType)){
					ArrayList<String> roleNameAL= new ArrayList<String>();
					roleNameAL.add("SDAdmin");
					ArrayList<Long> userIDofSDAdmin = RoleUtils.getInstance().getAllUserForRole(roleNameAL, new ArrayList());
					users = userIDofSDAdmin;
				}else{
					// The cast clone gives a separate list, so later handling of users works on a
					// copy and not on the list object MDHSettings returned.
					ArrayList orgAdminUsers = MDHSettings.getInstance().getAllOrganizationAdmins(); 
					users = (ArrayList)orgAdminUsers.clone();
				}	
			}
				
			//The owner of the notification is set as the system user
			Row row = dObj.getFirstRow("DynamicNotifications");
			row.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());
			dObj.updateRow(row);
			
			for(Long userIDofSDAdmin :users)
			{
				Row notifUserRow = new Row("UserNotifications");
				notifUserRow.set("DYNAMICNOTIFICATIONID",dynamicRowObj.get("DYNAMICNOTIFICATIONID"));
				notifUserRow.set("USERID",userIDofSDAdmin);
				dObj.addRow(notifUserRow);
			}
			
			//Without any user to notify, the DynamicNotifications entry is removed
			if(!dObj.containsTable("UserNotifications")){
				Criteria c = null;
				dObj.deleteRows("DynamicNotifications",c);
				logger.log(Level.INFO, "No users detected to notify. Deleting entry in DynamicNotifications : {0}" , dObj);
			}
		}
		logger.log(Level.FINE, "Last UserOp notification"+ dObj);
	}
}
