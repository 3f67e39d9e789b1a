package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class UserAPIUtil {

	private static Logger logger = Logger.getLogger(UserAPIUtil.class.getName());

	/*
	 * Notify Portal Owner When a new Owner Added
	 */
	private void notifyPortalOwner(ArrayList<Long> existingOwners, ArrayList<Long> newlyAddedOwnerIDs, Long helpdeskID, String helpdeskStatus){
		// The email step may switch the thread-local instance, so the caller's instance is saved
		// here and restored in finally.
		Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			// Nothing is sent for an instance whose status is "New", or when no owners were added.
			if(!"New".equals(helpdeskStatus) && newlyAddedOwnerIDs.size() > 0){
				//Update Broadcast Tables
				String portalOwnerNames = "";
				for(Long ownerId : newlyAddedOwnerIDs) {
					// Names are joined with " , ", so owners 5 and 7 give "name5 , name7".
					portalOwnerNames = "".equals(portalOwnerNames) ? ServiceDeskUtil.getInstance().getUserName(ownerId) : portalOwnerNames + " , " + ServiceDeskUtil.getInstance().getUserName(ownerId);
				}
				JSONObject broadcastObj = new JSONObject();
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				String userName = ServiceDeskUtil.getInstance().getUserName(ServiceDeskUtil.getInstance().getUserId());
				JSONObject created_by = new JSONObject();
				created_by.put("id", userId);
				created_by.put("name", userName);
				JSONObject timeObj = new JSONObject();
				timeObj.put("value",System.currentTimeMillis());
				timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(userId, new Long(System.currentTimeMillis()), "N/A"));
				// The plural message key is used when more than one owner was added.
				if(newlyAddedOwnerIDs.size() > 1) {
					broadcastObj.put("message", new com.adventnet.servicedesk.utils.SDResourceBundle(userId).getString("mdh.instance.notify.multiple.portalowner",new String[] {portalOwnerNames,MDHSettings.getInstance().getHelpdeskName(helpdeskID)}));
				}else {
					broadcastObj.put("message", new com.adventnet.servicedesk.utils.SDResourceBundle(userId).getString("mdh.instance.notify.portalowner",new String[] {portalOwnerNames,MDHSettings.getInstance().getHelpdeskName(helpdeskID)}));
				}
				broadcastObj.put("user", created_by);
				broadcastObj.put("created_time",timeObj);
				broadcastObj.put("broadcast_id", helpdeskID.toString());
				DataObject broadcastDO = ResourcesUtil.getInstance().constructDataObject();
				Row broadcastRow = new Row("BROADCAST_MESSAGES");
				broadcastRow.set("MESSAGE", broadcastObj.getString("message"));
				broadcastRow.set("CREATED_BY", userId);
				broadcastRow.set("CREATED_TIME", System.currentTimeMillis());
				broadcastRow.set("TYPE", "broad_cast_mesg");
				broadcastDO.addRow(broadcastRow);
				broadcastDO = ResourcesUtil.getInstance().add(broadcastDO);
				Long broadCastId = (Long) broadcastDO.getFirstValue("BROADCAST_MESSAGES", "ID");
				// broadcast_id first holds the instance ID and is overwritten here with the
				// generated ID of the stored BROADCAST_MESSAGES row, so the realtime payload and
				// the DynamicNotifications row both point at that row.
				broadcastObj.put("broadcast_id",broadCastId);

				//Push RealtimeNotification
				ArrayList logged_in_techs=new ArrayList();
				// Only existing owners who are logged in get the realtime message.
				for (int i=0; i < existingOwners.size(); i++)
				{
					Long technicianId = existingOwners.get(i);
					if(NotificationUtil.getInstance().isUserLoggedIn(technicianId.toString()))
					{
						logged_in_techs.add(technicianId.toString());
					}
				}

				ServiceDeskUtil.getInstance().populateSystemLog("BroadcastMessage", "-", "Broadcast message sent for instance owners", "-", 2, 1);

				Message messageObj=new Message(broadcastObj.toString(),0L,userId.toString(),"GeneralNotifications","broad_cast_mesg",broadCastId.toString());
				NotificationServlet.sendUserMessage(logged_in_techs, messageObj,userId.toString());

				//Push Dynamic Notification
				DataObject dObject=com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
				Row dynamicNotificationRow = new Row("DynamicNotifications");
				dynamicNotificationRow.set("MODULE","BROADCAST");
				dynamicNotificationRow.set("MODULEID",broadCastId);
				dynamicNotificationRow.set("NOTIFY_TYPE","broadcast_message");
				dynamicNotificationRow.set("NOTIFY_TIME", System.currentTimeMillis());
				dynamicNotificationRow.set("OWNERID",ServiceDeskUtil.getInstance().getSystemUser());
				dObject.addRow(dynamicNotificationRow);
				List<Row> rowsToDelete = new ArrayList<Row>();
				for (Long ownerUserId : existingOwners)
				{
					// The acting user gets no UserNotifications row.
					if(ownerUserId.equals(userId)) {continue;}
					Row userNotificationRow = new Row("UserNotifications");
					// The ID is copied from the parent row in the same DataObject, so one add call
					// below stores the notification and all user rows together.
					userNotificationRow.set("DYNAMICNOTIFICATIONID", dynamicNotificationRow.get("DYNAMICNOTIFICATIONID"));
					userNotificationRow.set("USERID", ownerUserId);
					Boolean isRead = false;
					// Owners already reached over the websocket get their row marked read and
					// dropped from addedDO. The push below runs only if addedDO still holds
					// UserNotifications rows.
					if(logged_in_techs.contains(ownerUserId.toString()))
					{
						isRead = true; 
						rowsToDelete.add(userNotificationRow);
					}
					userNotificationRow.set("ISREAD", isRead);
					dObject.addRow(userNotificationRow);
				}
				DataObject addedDO = ResourcesUtil.getInstance().add(dObject);
				for(Iterator deleteItr = rowsToDelete.iterator(); deleteItr.hasNext(); ) {
					Row userRow = (Row)deleteItr.next();
					addedDO.deleteRow(userRow);
				}
				if(!addedDO.isEmpty() && addedDO.containsTable("UserNotifications")) {
					NotificationActionInvoker.getInstance().pushNotification(dObject);
					if(dObject.containsTable("DynamicNotifications")) {
						NotificationOperationHandler.getInstance().updateUserNotificationsCache(dObject);
					}
				}

				//Send Notification Email
				if(NotificationStringParser.getInstance().isNotificationEnabled("EMail_Portalowner_On_New_Owner_Add")){
					String emailIds = null;
					for(Long ownerUserId : existingOwners)
					{  
						String emailId = ServiceDeskUtil.getInstance().getUserEMailID(ownerUserId);
						// The acting user and owners without an email address are left out of the
						// recipients.
						if(emailId != null && !ownerUserId.equals(ServiceDeskUtil.getInstance().getUserId())){
							emailIds = emailIds == null ? emailId : (emailIds + "," + emailId);
						}
					}
					if(emailIds != null)
					{
						String subToUser = NotificationFactory.getInstance().getNotificationConfigEntry("Notify_PortalOwner", "SUBJECT");
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser, MDHSettings.getInstance().getHelpdeskName(helpdeskID), "InstanceName");
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser, portalOwnerNames, "OwnerName");
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser, userName, "AddedBy");

						String mesgToUser = NotificationFactory.getInstance().getNotificationConfigEntry("Notify_PortalOwner", "CONTENT");
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser, MDHSettings.getInstance().getHelpdeskName(helpdeskID), "InstanceName");
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser, portalOwnerNames, "OwnerName");
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser, userName, "AddedBy");

						// If this instance has no outgoing mail and the default instance has none
						// either, the thread-local instance is switched to the first active
						// instance that has mail. If none has mail, it stays on the last active
						// one checked. Otherwise the common-notification flag is set. Both are
						// undone at the restore below and in finally.
						if (!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
							if(!ServiceDeskUtil.getInstance().isDefaultHelpDeskOutgoingMailConfigured())
							{
								for(Iterator iterator = MDHSettings.getInstance().getAllHelpdeskNames().keySet().iterator(); iterator.hasNext();)
								{
									Object keyObj = iterator.next();
									Long portalId = (Long)keyObj;
									if(!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalId))
									{
										MDHThreadLocal.setHelpdeskId(portalId);
										if(ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {break;}
									}
								}
							}
							else
							{
								MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
							}
						}
						String messageId = NotificationFactory.getInstance().sendMailNotification(emailIds, subToUser, mesgToUser, null, "text/html", null,null,new HashMap());
						// Restored before the notification record is written, so that record
						// belongs to the caller's instance and not to the one borrowed for
						// sending.
						MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
						if(messageId != null)
						{
							NotificationFactory.getInstance().populateNotificationTable(null,ServiceDeskUtil.getInstance().getUserId(),subToUser,
									portalOwnerNames+" added as owner in " +MDHSettings.getInstance().getHelpdeskName(helpdeskID)+" Instance." , 
									null,messageId,emailIds,null,null,null);
		
						}
					} 
				}
			}
		}catch(Exception e) {
			logger.log(Level.INFO, "Error while sending notification to portal owners");
			e.printStackTrace();
		}finally {
			MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
			MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
		}
	}


	/*
	 * Removed portal owners are removed from SDUserProjectRoles and deleted as technicians of the instance
	 */
	private void deletePortalOwnerTechDetails(ArrayList<Long> removeUserIDs, Long helpdeskID) throws Exception{
		// Work runs in the target instance's context, and the previous one is reloaded in finally
		// even when the exception is rethrown.
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		try{
			MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
			//Remove from SDUserProjectRoles
			String[] stringArray = new String[removeUserIDs.size()];
			for(int index = 0;index < removeUserIDs.size(); index++) {
				stringArray[index] = removeUserIDs.get(index).toString();
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SDUserProjectRoles", "USERID"), removeUserIDs.get(index), 0));
			}

			//Remove the technician records
			deleteTechnicianFromAction(stringArray, true);

		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}finally{ MDHThreadLocal.loadHelpdeskDetails(oldHelpDeskID);	}
	}	

	/**
	 * Returns null for a null ID, a missing cache or any error. Otherwise returns the instance's
	 * criteria tables, with DynamicUserCriteria sorted by ID in ascending order.
	 */
	public DataObject getDynamicCriteriaDO(Long helpdeskID){
		try{
			if(helpdeskID == null) {
				return null;
			}
			DataObject dObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
			if(dObject == null  || !dObject.containsTable("HelpDeskDetails")) {	return null;}
			Row rowObj = dObject.getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, 0));
			List<String> tableNames = new ArrayList<>();
			tableNames.add("DynamicUserCriteria");
			tableNames.add("UserCriteriaSiteValues");
			tableNames.add("UserCriteriaDepartmentValues");
			dObject = dObject.getDataObject(tableNames, rowObj);
			if(dObject.containsTable("DynamicUserCriteria")) {
				dObject.sortRows("DynamicUserCriteria",new SortColumn[] { new SortColumn(Column.getColumn("DynamicUserCriteria", "ID"), true) });
			}
			return dObject;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	private void deletePortalOwnerEntries(ArrayList<Long> removeUserIDs) throws Exception{
		Criteria cri = new Criteria(Column.getColumn("HelpDeskOwners", "OWNEDBY"), removeUserIDs.toArray(), 8);
		ResourcesUtil.getInstance().delete(cri);
	}

	/**
	 * Every user is converted before any HelpDeskOwners row is stored. If one conversion throws,
	 * no owner rows are added, but users converted earlier stay converted.
	 */
	private void changeUserAsPortalOwner(ArrayList<Long> userIDs, Long helpdeskID) throws Exception{
		DataObject dOb = ResourcesUtil.getInstance().constructDataObject();
		for(Long userID : userIDs) {
			addOrUpdatePortalOwnerEntry(userID);
			Row rowObj = new Row("HelpDeskOwners");
			rowObj.set("HELPDESKID", helpdeskID);
			rowObj.set("OWNEDBY", userID);
			dOb.addRow(rowObj);
		}
		ResourcesUtil.getInstance().add(dOb);
	}

	/**
	 * The instance comes from the thread-local, not from a parameter, and must be set.
	 */
	private void addOrUpdatePortalOwnerEntry(Long userId) throws Exception{
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		if(helpdeskId == null){throw new Exception("Servicedesk instance ID cannot be NULL.");}

		/* Collect the user CI and site association rows for the new portal owner */
		DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
		// Users that are already technicians of this instance skip the requester CI handling
		Boolean isPortalTech =  MDHSettings.getInstance().isPortalTechnicianAlreadyExist(userId);
		if(!isPortalTech){
			Boolean isUserAlreadyExists = isPortalRequesterAlreadyExist(userId, helpdeskId);
			Boolean isUserDeleted = isPortalRequesterDeleted(userId, helpdeskId);

			// A requester new to this instance gets a user CI. A deleted one gets a new CI, is
			// reactivated and gets department links. An existing active requester gets only the
			// site mapping.
			if(!isUserAlreadyExists && !isUserDeleted){
				DataObject dObj = addUserCIDetails(userId, helpdeskId);
				dObject.merge(dObj);
			}else if(isUserDeleted){
				JSONObject jObj = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("orguser"),userId);
				String ciName = jObj.get("name").toString();
				Long siteID = null;
				Long ciid=null;
				if(jObj.isNull("department") || !(jObj.length() > 0)){

				}
				else{
					JSONObject tempJSON = jObj.getJSONObject("department");
					if(!tempJSON.isNull("site")) {
						siteID = tempJSON.getJSONObject("site").getLong("id");
					}
				}
				Long ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
				DataObject dObj = CMDBUtil.getInstance().addCIDetails(ciName, ciTypeID, siteID);
				Row rowObj = dObj.getFirstRow("CI");
				rowObj.set("DESCRIPTION", DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0), "DESCRIPTION"));
				dObj.updateRow(rowObj);
				dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().add(dObj);
				ciid = (Long)dObj.getFirstValue("CI", "CIID");

				Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId,0);
				UpdateQuery uQuery = new UpdateQueryImpl("PortalUsers");
				uQuery.setCriteria(cri);
				uQuery.setUpdateColumn("CIID", ciid);
				uQuery.setUpdateColumn("STATUS", "ACTIVE");
				ResourcesUtil.getInstance().update(uQuery);


				DataObject deptDObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
				// getUserCIID runs after the PortalUsers update, so it reads the CIID just
				// created.
				deptDObj = CMDBUtil.getInstance().addUserDeptRelationships(deptDObj, UserAdminUtil.getInstance().getUserDepartment(userId), getUserCIID(userId));

				if(deptDObj != null && !deptDObj.isEmpty()){
					dObject.merge(deptDObj);
				}
			}

		}
		// Site mapping is added on every path, including users who are already technicians.
		associateUserSiteMapping(dObject,userId,helpdeskId);
		ResourcesUtil.getInstance().add(dObject);

		SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectRoles"));
		sql.addSelectColumn(Column.getColumn("ProjectRoles","ROLEID"));
		sql.addSelectColumn(Column.getColumn("ProjectRoles","ROLENAME"));
		sql.addSelectColumn(Column.getColumn("ProjectRoles","ISDELETED"));
		Criteria cri = new Criteria(Column.getColumn("ProjectRoles", "ROLENAME"),"Project Admin", 0);
		cri = cri.and(new Criteria(Column.getColumn("ProjectRoles", "HELPDESKID"), helpdeskId, 0));
		sql.setCriteria(cri);
		DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		APIRequest apiReq = null;
		// Grants three admin roles. Project Admin of this instance is added only when the Projects
		// module is enabled.
		JSONObject inputJson = new JSONObject("{associated_roles:[{id:"+getRoleId("SDAdmin")+"},{id:"+getRoleId("SDChangeManager")+"},{id:"+getRoleId("SDReleaseManager")+"}]}");
		if(ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
			JSONObject jObj = new JSONObject();
			jObj.put("id", dObj.getFirstValue("ProjectRoles","ROLEID"));
			inputJson.put("project_roles",jObj);
		}
		// Existing technicians are updated directly. Other users are converted through the user
		// update with change_as_technician.
		if(isPortalTech){
			apiReq = SDPAPIUtil.invokeAPICall("technician", userId, EntityOperation.UPDATE, inputJson, null, null, null, false, true, false, MDHThreadLocal.getUserId(), true, null, false);
		}else{
			apiReq = SDPAPIUtil.invokeAPICall("user", userId, EntityOperation.UPDATE, new JSONObject("{technician:"+inputJson+"}"), null, "change_as_technician", null, false, true, false, MDHThreadLocal.getUserId(), true, null, false);
		}
		// A null request fails with 4004. A response status of "failed" fails with 4001 and
		// carries the API messages.
		if(apiReq == null){
			logger.log(Level.INFO,"Error while adding portal owners");
			throw new SDPAPIException(4004);
		}
		JSONObject resultObj = apiReq.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status");
		if(resultObj.optString("status").equals("failed")){
			logger.log(Level.INFO,"Exception occurred while adding portal owner : "+resultObj.get("messages").toString());
			throw new SDPAPIException(resultObj.get("messages").toString(),4001);
		}
	}

	
}
