package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class UserAPIUtil {
	private static Logger logger;
	
	private static UserAPIUtil util = null;
	
	/**
	 * True when at least one PortalTechnicians row exists for the user in the current query scope.
	 */
	public Boolean isPortalTechnician(Long userID) throws Exception
	{
		SelectQuery sql =  new SelectQueryImpl(Table.getTable("PortalTechnicians"));
		sql.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
		sql.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
		sql.setCriteria(new Criteria(Column.getColumn("PortalTechnicians", "USERID"),userID, QueryConstants.EQUAL));
		DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		if((dObj != null) && (dObj.containsTable("PortalTechnicians")))
		{
			return true;
		}
		
		return false;
	}
	
	public void deleteUser(DataObject dObj,APIRequest apiRequest,Entity entity)throws Exception {
		Long techID = apiRequest.inputData.getCurrentEntityID();
		String complianceType = null;
		JSONObject anonymousUserNameMappingJSON = apiRequest.inputData.getInputJSON();
		// Any input body counts as an anonymisation request. Its JSON is passed on as the name
		// mapping with compliance type "GDPR".
		if(anonymousUserNameMappingJSON != null && anonymousUserNameMappingJSON != JSONObject.NULL){
			complianceType = "GDPR";
		}
		Long loggedUID = apiRequest.userId;
		UserUtil.getInstance().beforeDeleteUserFromApp(techID);
		if(ServiceDeskUtil.getInstance().isAssetBuild()){
			deleteUserForAEBuild(dObj, techID, complianceType, anonymousUserNameMappingJSON, apiRequest, entity);
		}
		else{
			// Under MDH setup, only an organization admin deleting from an ESM directory, or a
			// scheduled run flagged "true", deletes the user. Any other caller falls through and
			// nothing is removed.
			Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
			if (techID != null) {
				if (!MDHSettings.getInstance().isMDHSetup()) {
					Boolean isEmailToSend = true;
					String userType = "SDUser";
					if (!isPortalTechnician(techID)) {
						deleteRequesterList(techID, userType);
					}
					else {
						userType = "SDCrew";
						deleteTechnicianFromAction(new String[] { techID.toString() }, false);
					}
					deleteUserCommonDetails(dObj, new Long[] {techID}, userType,complianceType,anonymousUserNameMappingJSON,apiRequest,entity);
					
				} else if ((MDHSettings.getInstance().isOrganizationAdmin() && isEsmDirectory(entity.getName())) || (isSchedule != null && "true".equals(isSchedule))) {
					deleteOrganizationUserList(techID, complianceType, anonymousUserNameMappingJSON, apiRequest, entity);
				}
			}
		}
	}
	
	public Boolean isUserMatchedForPortalCriteria(Long userID, Long helpDeskID) throws Exception
	{
		Boolean isUserMatchedForPoralCri = false;
		// Reads the helpdesk from MDHThreadLocal, not from the helpDeskID argument. A missing
		// setting means no match, and true means every user matches without running the criteria.
		Boolean isAllUserAsReq =(Boolean)DBUtilities.getInstance().getResultObject("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"),MDHThreadLocal.getHelpdesk(),QueryConstants.EQUAL),"IS_ALLUSER_AS_REQUESTER");
		if(isAllUserAsReq == null)
		{
			return isUserMatchedForPoralCri;
		}
		if(isAllUserAsReq)
		{
			return isAllUserAsReq;
		}
		if(!isAllUserAsReq)
		{
			ArrayList<Long> userIDs = new ArrayList<Long>();
			userIDs.add(userID);
			ArrayList<Long> matchedUserList = getMatchedUserListForPortalCriteria(userIDs, MDHThreadLocal.getHelpdesk(), true);
			if(matchedUserList.contains(userID))
			{
				isUserMatchedForPoralCri = true;
			}
		}
		return isUserMatchedForPoralCri;
	}
	
	public ArrayList<Long> getMatchedUserListForPortalCriteria(ArrayList<Long> userIDs,Long helpDeskID,Boolean isAppendUserCri) throws Exception
	{
		ArrayList<Long> toReturnList = new ArrayList<Long>();
		DataObject criteriaDO = getDynamicCriteriaDO(helpDeskID);
		Criteria cri = constructDynamicUserCriteria(criteriaDO,helpDeskID,isAppendUserCri);
		// With no criteria, or no criteria rows, the list comes back empty, so no user matches
		// rather than all users.
		if((criteriaDO != null) && (cri != null))
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
			query.addJoin(new Join("SDUser", "UserDepartment",  new String[] {"USERID"}, new String[] {"USERID"}, 1));
			query.addJoin(new Join("UserDepartment", "DepartmentDefinition",  new String[] {"DEPTID"}, new String[] {"DEPTID"}, 1));
			query.addSelectColumn(Column.getColumn("SDUser", "USERID"));
			query.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
			query.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
			query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
			query.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
			// Narrows the portal criteria to the given IDs. The query runs across all helpdesk
			// data.
			cri = cri.and(new Criteria(Column.getColumn("SDUser", "USERID"), userIDs.toArray(), QueryConstants.IN));
			query.setCriteria(cri);
			DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(query);
			if((dObj != null) && (dObj.containsTable("SDUser")))
			{
				Row row = null;
				for(Iterator it = dObj.getRows("SDUser");it.hasNext();)
				{
					row = (Row)it.next();
					toReturnList.add((Long)row.get("USERID"));
				}
			}
		}
		return toReturnList;
	}
	
	
	public void deleteUserForAEBuild(DataObject dObj,Long techID, String complianceType, JSONObject anonymousUserNameMappingJSON, APIRequest apiRequest, Entity entity)throws Exception {
		String userType = "SDUser";	
		if(MDHUsers.getInstance().isPortalTechnician(techID)){
			userType = "SDCrew";
		}
		// Login details are read before any of the user's rows are deleted below.
		List<Row> userDetailsList = DCBundlingUtil.getInstance().getSDPLoginName(new String[] {techID.toString()});
		DCBundlingUtil.getInstance().deleteUserDetails(userDetailsList, "delete");
		deleteRequesterList(techID, userType);
		deleteUserCommonDetails(dObj,new Long[] {techID}, userType,complianceType, anonymousUserNameMappingJSON,apiRequest,entity);
		// HelpDeskOwners rows for the user are removed last, after the common details.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("HelpDeskOwners", "OWNEDBY"), techID, QueryConstants.EQUAL));
	}
	
	public void deleteRequesterList(Long userID,String userType) throws Exception {
		try {

			// The portal-owner guard only applies in the service desk build.
			if((userID !=null) && MDHSettings.getInstance().isPortalOwnerInAnyPortal(userID) && ServiceDeskUtil.getInstance().isServiceDeskBuild())
			{
				ServiceDeskException sde = new ServiceDeskException("Unable to delete the portal owner."+" ["+ServiceDeskUtil.getInstance().getUserName(userID)+ "]");
				throw sde;
			}
			
			deleteUserList(userID,userType);

			// Sessions and account lock details are cleared only after the user rows are deleted.
			// Both are looked up by this user ID.
			RememberMeUtil util = new RememberMeUtil();
			ArrayList<Long> accountIds = new ArrayList<Long>();
			util.removeAllActiveSessions(userID);
			logger.log(Level.INFO, "Requester session remove successfully...!!!");
			accountIds.add(util.getAccountID(userID));
			if (accountIds.size() > 0) {
				new SecuritySettingsUtil().removeAccountLockDetails(accountIds);
				logger.log(Level.INFO, "Requester locked details remove successfully...!!!");
			}
		}  catch (ServiceDeskException sde) {
			sde.printStackTrace();
			throw sde;
		} catch (DataAccessException dae) {
			dae.printStackTrace();
			throw dae;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public void deleteUserList(Long delCIList,String userType) throws Exception {
		deleteUserList(delCIList, null,userType);
	}
	
	public void deleteUserList(Long userID, String system,String userType) throws Exception {
		if (userID != null) {

		    String zrEmailId = ConfigurationInterface.getConfigDetails("EmailID");
		    
		    String userEmailID = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getEmailIDforUserID(userID.toString());
		    
		    // Refuses the delete when the user's email equals the configured reports root account,
		    // ignoring case. It is only checked when both addresses are known.
		    if((userEmailID != null) && (zrEmailId != null) && (userEmailID.equalsIgnoreCase(zrEmailId))){
		    	throw new Exception("ZohoReportsAccount : The account is configured in zoho reports as root account and cannot be deleted. Please configure new user account for Zoho Reports before deleting the user");
		    }
		    
			Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
			String userName = null;
			if (loggedInUserID != null) {
				userName = ServiceDeskUtil.getInstance().getLoginName();
			} else {
				userName = "SYSTEM";
			}
			// Audit logging is best effort. A failure here is logged and the delete still goes
			// ahead.
			try {
				
					StringBuffer delBuf = new StringBuffer();
					delBuf.append("User : "+userName+" trying to Delete the following Requester(s):\n");
					if(userID !=null){
					  delBuf.append("ReqID : "+userID+" , Name : "+ServiceDeskUtil.getInstance().getUserName(userID));
					}
					MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Requesters", delBuf.toString(), "", 2, 3);
					logger.log(Level.FINE, "Trying to DELETE requester(s) by "+userName+":::: "+delBuf.toString());
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception occurred while retrieving the requesters from table.", e);
			}

			deleteUserDetails1(userID,userType,ServiceDeskUtil.getInstance().getUserId());
			// Relationships are removed only when the user has a CI ID.
			Long ciid = getUserCIID(userID);	
			if(ciid != null){
				deleteUserRelationships(ciid);
			}
			
		}
	}
	
	public void deleteUserDetails1(Long userID,String userType,Long taskUserId) throws Exception
	{
		deleteUserDetails1(userID, userType, taskUserId, false);
	}

	public void deleteUserDetails1(Long userID,String userType,Long taskUserId,Boolean isPortalDelete) throws Exception
	{
		logger.entering("UserAdminUtil", "deleteUserDetails", new Object[]{userID,userType});
				
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TaskTable", "USERID"), userID, QueryConstants.EQUAL));
		
		deleteUserRole(userID);
		
		// CAB membership is only cleared when the change module is enabled.
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
			Criteria cabCrit = new Criteria(Column.getColumn("CABMembers","USERID"),userID,QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(cabCrit);
		}
		
		if(userID != null){
			deleteUserApprovalMapping(new Long[]{userID});
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SDUserProjectRoles", "USERID"), userID, QueryConstants.EQUAL));
				// The bridge is loaded by class name at runtime. If the class is missing or cannot
				// be created, the delete fails with that exception.
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				sdpBridge.deleteCustomNotificationActions(new Long[]{userID});
				if(ServiceDeskUtil.getInstance().isModuleEnabled("Projects"))
				{
					String[] userId=new String[1];
					userId[0]=String.valueOf(userID);
					sdpBridge.updateProjectMembers(userId);
				}	
				//Removing user from Request Approvers
				Criteria requestApprCrit = new Criteria(Column.getColumn("SRApproverDetails", "APPROVER"), userID, QueryConstants.EQUAL);
				ResourcesUtil.getInstance().delete(requestApprCrit);
			}
		}

		// Runs for every user type. It takes asset ownership away before attachments and portal
		// records are touched.
		deAssignOwnership(userID, taskUserId);
		
		deleteUserAttachments(new Long[]{userID}, false);
		// On a portal delete, CI relationships are updated and the user is taken off the portal
		// before the portal user record is marked resigned.
		if(isPortalDelete)
		{
			ArrayList list = new ArrayList();
			list.add(userID);
			handleCIRelationshipChanges(null, list);
			UserUtil.getInstance().deleteUserFromPortal(new String[] {userID.toString()});
		}
		handlePortalUserChanges(userType, userID, isPortalDelete);
		logger.exiting("UserAdminUtil", "deleteUserDetails");

	}
	
	public void deleteUserApprovalMapping(Object[] userid) throws Exception{
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToN", "USERID"), userid, QueryConstants.IN));
	}
	
	public void deleteUserRole(Long userID) throws Exception {
		RememberMeUtil rmUtil = new RememberMeUtil();
		// Role rows are keyed by the account ID that belongs to the user, not by the user ID
		// itself.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SDAuthorizedRole","ACCOUNT_ID"),rmUtil.getAccountID(userID),QueryConstants.EQUAL));
	}
	
	/**
	 * Acts only when the user has a PortalUsers row in the current helpdesk, and uses the first
	 * such row. The row is kept and marked RESIGNED, while its CI row and cache entries are
	 * removed.
	 */
	public void handlePortalUserChanges(String userType, Long userID,Boolean isPortalDelete) throws Exception
	{
		DataObject dObj = MDHSettings.getInstance().getPortalUserDO(userID);
		if((dObj != null) && (dObj.containsTable("PortalUsers")))
		{
			ArrayList list = new ArrayList();
			list.add(userID);
			Row row = dObj.getFirstRow("PortalUsers");
			if("SDCrew".equals(userType))
			{
				// The PortalTechnicians row is matched by the PortalUsers ID, not by the user ID.
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PortalTechnicians","ID"),row.get("ID"),QueryConstants.EQUAL));
				MDHUsers.getInstance().removeFromUserCache("PORTAL_TECHNICIANS_CACHE", "PortalTechnicians", list, MDHThreadLocal.getHelpdesk());
			}
			
			MDHUsers.getInstance().removeFromUserCache("PORTAL_REQUESTER_CACHE", "PortalUsers", list, MDHThreadLocal.getHelpdesk());
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CI","CIID"),row.get("CIID"),QueryConstants.EQUAL));
			UpdateQuery updateQuery = new UpdateQueryImpl("PortalUsers");
			updateQuery.setCriteria(new Criteria(Column.getColumn("PortalUsers","USERID"),userID,QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("STATUS","RESIGNED");
			ResourcesUtil.getInstance().update(updateQuery);
			MDHSettings.getInstance().removeUserDefaultPortal(userID);
		}
	}

	/**
	 * Owned resources that have an association keep the association but lose their owner user and
	 * department. All such rows are written back in one update, and only if at least one changed.
	 */
	public void deAssignOwnership(Long userId, Long taskUserId) throws Exception {
		String[] resourceOwnerId = new String[] { "RESOURCEOWNERID" };
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceOwner"));
		Join join = new Join("ResourceOwner", "ResourceAssociation", resourceOwnerId, resourceOwnerId, 1);
		sqImpl.addJoin(join);
		
		String[] resourceId = new String[] { "RESOURCEID" };
		Join join_resources = new Join("ResourceOwner", "Resources", resourceId, resourceId, 1);
		sqImpl.addJoin(join_resources);
		
		Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, QueryConstants.EQUAL);
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
		DataObject resourceDeptDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqImpl);
		
		if (resourceDeptDO.containsTable("ResourceOwner")) {
			boolean toUpdate = false;
			for (Iterator rOwnerRows = resourceDeptDO.getRows("ResourceOwner"); rOwnerRows.hasNext();) {
				Row rOwnerRow = (Row) rOwnerRows.next();
				Long rId = (Long) rOwnerRow.get("RESOURCEID");
				Long rOwnerId = (Long) rOwnerRow.get("RESOURCEOWNERID");
				Criteria c = new Criteria(Column.getColumn("ResourceAssociation", "RESOURCEOWNERID"), rOwnerId, QueryConstants.EQUAL);
				Row resoAssoRow = resourceDeptDO.getRow("ResourceAssociation", c);
				if (resoAssoRow != null) {
					rOwnerRow.set("USERID", null);
					rOwnerRow.set("DEPTID", null);
					resourceDeptDO.updateRow(rOwnerRow);
					toUpdate = true;
				} else {
					// Resources without an association are moved back to the store
					Long resourceStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
					// taskUserId is recorded as the user making the state change.
					AssetUtil.getInstance().handleState(rId, resourceStateId, taskUserId, true, null);
				}
			}

			if (toUpdate) {
				ResourcesUtil.getInstance().update(resourceDeptDO);
			}
		}
	}
	
	/**
	 * Removes both the relationship rows and the CIRI rows for every CI ID in the list.
	 */
	private void deleteUserRelationships(ArrayList<Long> ciidList) throws Exception
	{
		logger.log(Level.FINE,"Deleting the User relationships");
		Criteria deleteRelationships = new Criteria(Column.getColumn("CIRelationships","CIID"),ciidList.toArray(),QueryConstants.IN);
		logger.log(Level.FINE,"Deleting the User relationships {0}",deleteRelationships);
		ResourcesUtil.getInstance().delete(deleteRelationships);
		Criteria deleteRI = new Criteria(Column.getColumn("CIRI","CIID"),ciidList.toArray(),QueryConstants.IN);
		logger.log(Level.FINE,"Deleting the User relationships {0}",deleteRI);
		ResourcesUtil.getInstance().delete(deleteRI);
		
		
	}
	
	public void deleteUserRelationships(Long userCIId) throws Exception
	{
		ArrayList<Long > delCIList = new ArrayList<Long>();
		delCIList.add(userCIId);
		deleteUserRelationships(delCIList);
	}
	
	/**
	 * Runs the per-portal cleanup once in each helpdesk from the cached helpdesk list, switching
	 * the thread-local helpdesk and skipping user validation for each pass. Both thread-local
	 * values are put back before the shared cleanup, and again in finally, so a failure part-way
	 * never leaves the thread in another portal.
	 */
	public void deleteOrganizationUserList(Long userID,String complianceType,JSONObject anonymousUserNameMappingJSON, APIRequest apiRequest, Entity entity) throws Exception {
		Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
		Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
		try {
			DataObject dObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
            Boolean isDeleted = false;
			if (dObject.containsTable("HelpDeskDetails")) {
				Row rowObj = null;
				Long helpdeskID = null;
				
				for (Iterator it = dObject.getRows("HelpDeskDetails"); it.hasNext();) {
                    rowObj = (Row) it.next();
                    helpdeskID = (Long) rowObj.get("ID");
                    MDHThreadLocal.setHelpdeskId(helpdeskID);
                    MDHThreadLocal.setUserSkipValidation(true);
					// A portal owner stops the whole delete with code 4002. Portals already
					// handled in earlier passes keep their changes.
					if(MDHSettings.getInstance().isPortalOwnerInAnyPortal(userID)){
						throw new SDPAPIException("sdp.api.user.unable.to.delete.portal.owner", ServiceDeskUtil.getInstance().getUserName(userID), 4002, "User delete");
					}
					if (isPortalTechnician(userID)) {
						deleteTechnicianFromAction(new String[] { userID.toString() }, false);
						isDeleted = true;
					}
					else if(MDHUsers.getInstance().isPortalRequester(userID)) {
						deleteRequesterList(userID, "SDUser");
					}
					
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PortalUserAssociation","USERID"),userID,QueryConstants.EQUAL));
					
				    deleteDynamicUserCrieria("is", "User");
				    deleteDynamicUserCrieria("is not", "User");
				
				}
			}
			// Restored here so deleteUserCommonDetails runs in the caller's helpdesk, not the last
			// one looped over.
			MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
			MDHThreadLocal.setUserSkipValidation(skipUserValidation);
			// Always passed as "SDCrew", whatever role the user held in each portal.
			deleteUserCommonDetails(null, new Long[] { userID }, "SDCrew",complianceType,anonymousUserNameMappingJSON,apiRequest,entity);
			
		} catch (ServiceDeskException sde) {
			throw sde;
		} catch (DataAccessException dae) {
			throw dae;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally{
			try{
				MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
				MDHThreadLocal.setUserSkipValidation(skipUserValidation);
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}

	

	
}
