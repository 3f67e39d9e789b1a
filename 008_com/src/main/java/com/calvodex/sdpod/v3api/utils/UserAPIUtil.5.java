package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.compliance.pii.PIIUtil;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class UserAPIUtil {
	private static Logger logger = Logger.getLogger(UserAPIUtil.class.getName());
	private static UserAPIUtil util = null;

	/**
	 * 
	 * @param techIdArray technician id which needs to be deleted from the sdp end
	 * @param isPortalDelete Condition to identify PortalDelete or not
	 * @throws Exception
	 */
	
	public void deleteTechnicianFromAction(String[] techIdArray, Boolean isPortalDelete) throws Exception {
		String zrEmailId = ConfigurationInterface.getConfigDetails("EmailID");
		try {
			Long technicianId;
			Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
			// With no user in context, user id 1 is used both for the self-delete check and for
			// the message bundle.
			if (loggedInUserId == null) {
				loggedInUserId = 1L;
			}
			ArrayList<String> techIdArrayTemp = new ArrayList<String>();
			// techIdArray is replaced by what isTechList returns, so only those ids are checked
			// and deleted.
			ArrayList techList = UserAdminUtil.getInstance().isTechList(techIdArray);
			techIdArray = (String[]) techList.toArray(new String[techList.size()]);
			technicianId = null;
			for (int i = 0; i < techIdArray.length; i++) {
				// Every id is checked before anything is deleted, so one rejected id throws and
				// leaves the whole batch untouched. A blank id, or the caller's own id outside a
				// portal delete, is refused.
				if (techIdArray[i] == null || "".equals(techIdArray[i])
						|| (techIdArray[i].equals(loggedInUserId.toString()) && !isPortalDelete)) {
					ServiceDeskException sde = new ServiceDeskException(new com.adventnet.servicedesk.utils.SDResourceBundle(loggedInUserId)
							.getString("sdp.admin.technician.account.notdelete"));
					sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WBEM_ACCESS_DENIED"));
					throw sde;
				}
				technicianId = Long.valueOf(techIdArray[i]);
				if (MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isPortalOwner(technicianId)) {
					ServiceDeskException sde = new ServiceDeskException("Unable to delete the portal owner. ["
							+ ServiceDeskUtil.getInstance().getUserName(technicianId) + "]");
					sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WBEM_ACCESS_DENIED"));
					throw sde;
				}
				String userEmailID = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL()
						.getEmailIDforUserID(technicianId.toString());
				// A technician whose email matches the configured EmailID, ignoring case, cannot
				// be deleted.
				if ((userEmailID != null) && (zrEmailId != null) && (userEmailID.equalsIgnoreCase(zrEmailId))) {
					ServiceDeskException sde = new ServiceDeskException(new com.adventnet.servicedesk.utils.SDResourceBundle(loggedInUserId)
							.getString("sdp.zreports.technician.deletion.errormessage"));
					sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WBEM_ACCESS_DENIED"));
					throw sde;
				}
				if (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
					Object[] loggedUserSitesArr = UserAdminUtil.getInstance().getUserSiteIDs(loggedInUserId);
					Object[] passedUserSitesArr = UserAdminUtil.getInstance().getUserSiteIDs(technicianId);
					// If either user's site list is null, the id is neither rejected nor added to
					// techIdArrayTemp, so it is silently left out of the deletion.
					if ((loggedUserSitesArr != null) && (passedUserSitesArr != null)) {
						List loggedUserSites = Arrays.asList(loggedUserSitesArr);
						List passedUserSites = Arrays.asList(passedUserSitesArr);
						Set loggedUserSitesSet = new HashSet(loggedUserSites);
						Set passedUserSitesSet = new HashSet(passedUserSites);

						// retainAll turns passedUserSitesSet into the sites both users share. An
						// empty result means the site admin has no site in common with the target.
						passedUserSitesSet.retainAll(loggedUserSitesSet);
						if (passedUserSitesSet.isEmpty()) {
							ServiceDeskException sde = new ServiceDeskException(new com.adventnet.servicedesk.utils.SDResourceBundle(loggedInUserId)
									.getString("sdp.admin.technician.account.nodelete.nositeaccess"));
							sde.setErrorCode(
									ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WBEM_ACCESS_DENIED"));
							throw sde;
						}
						techIdArrayTemp.add(technicianId.toString());
					}
				} else {
					techIdArrayTemp.add(technicianId.toString());
				}
			}
			techIdArray = new String[techIdArrayTemp.size()];
			for (int j = 0; j < techIdArrayTemp.size(); j++) {
				techIdArray[j] = techIdArrayTemp.get(j);
			}
			// This throws if every id was dropped, for example by the null-site case above.
			if (techIdArray.length == 0) {
				ServiceDeskException sde = new ServiceDeskException(new com.adventnet.servicedesk.utils.SDResourceBundle(loggedInUserId)
						.getString("sdp.admin.technician.account.delete.notech"));
				sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WBEM_ACCESS_DENIED"));
				throw sde;
			} 
			// The bridge implementation is loaded by class name at run time and instantiated on
			// each call.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class
					.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			logger.log(Level.INFO, "Invoking PII compliance decider. Please refer to piihandling log files for actions involving PII.");
			// A normal delete removes the login details through DCBundlingUtil and the bridge. A
			// portal delete instead updates CI relationships and removes the users from the portal
			// only.
			if (!isPortalDelete) {
				List<Row> userDetailsList = DCBundlingUtil.getInstance().getSDPLoginName(techIdArray);
				DCBundlingUtil.getInstance().deleteUserDetails(userDetailsList, "delete");
				sdpBridge.deleteUserDetails(userDetailsList);
			} else {
				ArrayList<Long> list = new ArrayList();
				for (String id : techIdArray) {
					list.add(Long.valueOf(id));
				}
				handleCIRelationshipChanges(null, list);
				UserUtil.getInstance().deleteUserFromPortal(techIdArray);
			}
			sdpBridge.deleteTechnicians(techIdArray, loggedInUserId, isPortalDelete);
			sdpBridge.deleteTimerEntriesForTechnicians(techIdArray);
			deleteUserAttachments(techIdArray, Boolean.valueOf(false));
			ManagerialDashBoardUtil.getInstance().handleDashboardsOfRemovedUser(techIdArray);
			com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().delete(
					new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techIdArray, 8));
			// The length is always positive here, since an empty array has already thrown.
			if ((techIdArray.length > 0) && !isPortalDelete) {
				// This local util shadows the static field of the same name.
				RememberMeUtil util = new RememberMeUtil();
				SecuritySettingsUtil ssutil = new SecuritySettingsUtil();
				ArrayList<Long> accountIds = new ArrayList();
				ArrayList<Long> ownerIDs = new ArrayList();
				for (String techId : techIdArray) {
					util.removeAllActiveSessions(Long.valueOf(techId));
					logger.log(Level.INFO, "Technician session remove successfully!!!");
					accountIds.add(util.getAccountID(Long.valueOf(techId)));
					// In an MDH setup, portal owners were already refused above, so owner rows are
					// only collected here when MDH is not set up.
					if (!MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isPortalOwner(Long.valueOf(Long.parseLong(techId)))) {
						ownerIDs.add(Long.valueOf(Long.parseLong(techId)));
					} 
				} 
				if ((accountIds.size() > 0) && !isPortalDelete) {
					ssutil.removeAccountLockDetails(accountIds);
					logger.log(Level.INFO, "Technician locked details remove successfully...!!!");
				}
				if (ownerIDs.size() > 0) {
					ResourcesUtil.getInstance().delete(
							new Criteria(Column.getColumn("HelpDeskOwners", "OWNEDBY"), ownerIDs.toArray(), 8));
				}
			}
		} catch (ServiceDeskException sde) {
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

	/**
	 * Removes the attachments owned by the given user ids. Nothing happens when no UserAttachments
	 * rows match.
	 */
	public void deleteUserAttachments(Object[] userIds, Boolean isCommonAttachment) throws Exception {
		DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("UserAttachments",
				new Criteria(Column.getColumn("UserAttachments", "USERID"), userIds, 8));
		if ((dObj != null) && (dObj.containsTable("UserAttachments"))) {
			Iterator itr = null;
			// Without the common flag, only attachments of the current helpdesk from
			// MDHThreadLocal are removed. With it, every attachment row of the given users goes.
			// The flag is passed on to deleteAttachments.
			if (!isCommonAttachment.booleanValue()) {
				itr = dObj.getRows("UserAttachments", new Criteria(
						Column.getColumn("UserAttachments", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
			} else {
				itr = dObj.getRows("UserAttachments");
			}
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				AttachmentUtil.getInstance().deleteAttachments((Long) row.get("ATTACHMENTID"), isCommonAttachment);
			}
		}
	}

	/**
	 * Deletes or retires the given users and then clears their references elsewhere: roles,
	 * reporting lines, department heads, backup approvers and history.
	 */
	public void deleteUserCommonDetails(DataObject delDO, Long[] delUserIDs, String userType,String complianceType, JSONObject anonymousUserNameMappingJSON, APIRequest apiRequest,
			Entity entity) throws Exception {
		// With no user in context, DELETED_BY is recorded as user 1.
		Long deleted_By = ServiceDeskUtil.getInstance().getUserId();
		if (deleted_By == null) {
			deleted_By = 1L;
		}
		// The user tables are only loaded when no DataObject is passed in. A caller-supplied delDO
		// skips the "User does not exist." check.
		if (delDO == null) {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sq.addSelectColumn(Column.getColumn("SDUser", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUserProfile", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUserProperty", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUserStatus", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
			sq.addSelectColumn(Column.getColumn("SDOrgUser", "*"));
			sq.addSelectColumn(Column.getColumn("SDOrgContactUser", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUserPostalAddr", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUserConfigRecord", "*"));
			sq.addSelectColumn(Column.getColumn("UserDepartment", "*"));
			sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
			sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			sq.addSelectColumn(Column.getColumn("AaaAccount", "*"));
			sq.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, 2));
			sq.addJoin(new Join("AaaUser", "AaaUserProfile", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			sq.addJoin(new Join("AaaUser", "AaaUserProperty", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			sq.addJoin(new Join("AaaUser", "AaaUserStatus", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			sq.addJoin(new Join("AaaUser", "SDOrgUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			sq.addJoin(new Join("AaaUser", "SDOrgContactUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			sq.addJoin(new Join("AaaUser", "AaaUserPostalAddr", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			sq.addJoin(new Join("AaaUser", "AaaUserConfigRecord", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			sq.addJoin(new Join("SDUser", "UserDepartment", new String[] { "USERID" }, new String[] { "USERID" }, 1));
			sq.addJoin(new Join("SDUser", "DepartmentDefinition", new String[] { "USERID" }, new String[] { "DEPTHEADID" }, 1));
			sq.addJoin(new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1));
			Criteria c = new Criteria(Column.getColumn("AaaUser", "USER_ID"), delUserIDs, 8);
			sq.setCriteria(c);
			delDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
			logger.log(Level.FINEST, "The delete user DO is {0}", delDO);
			if (delDO.isEmpty()) {
				ServiceDeskException sde = new ServiceDeskException("User does not exist.");
				sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
				throw sde;
			}
		}
		// The compliance handler runs before any user row below is deleted or changed, so the rows
		// are still present when it runs.
		if (complianceType != null) {
			logger.log(Level.INFO, "Invoking PII compliance decider. Please refer to piihandling log files for actions involving PII.");
			PIIUtil.getInstance().handleComplianceIfApplicable(complianceType,delUserIDs, anonymousUserNameMappingJSON);
		}

		for (int i = 0; i < delUserIDs.length; i++) {
			InlineImageUtil.getInstance().deleteHTMLContent(apiRequest.navigationInfo, entity, delUserIDs[i]);
		}

		if (delDO != null) {
			// SDUserProfile is not among the tables selected when delDO is built here, so this
			// branch only runs for a DataObject passed in by the caller.
			if (delDO.containsTable("SDUserProfile")) {
				delDO.getFirstRow("SDUserProfile");
				Criteria delContactInfo = new Criteria(Column.getColumn("SDUserProfile", "USERID"), delUserIDs, 8);
				ResourcesUtil.getInstance().delete(delContactInfo);
			}
			// Mapping rows for every id in delUserIDs are removed, but only the first row's
			// CONTACTINFO_ID is deleted from AaaContactInfo. The mapping goes before the contact
			// row it points to.
			if (delDO.containsTable("AaaUserContactInfo")) {
				Row userContactRow = delDO.getFirstRow("AaaUserContactInfo");
				Long contactId = (Long) userContactRow.get("CONTACTINFO_ID");
				Criteria delContactInfo = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactId,
						0);
				Criteria delUserContactCrit = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), delUserIDs,
						8);
				ResourcesUtil.getInstance().delete(delUserContactCrit);
				ResourcesUtil.getInstance().delete(delContactInfo);
			}
			if (delDO.containsTable("UserDepartment")) {
				Criteria delUserDeptRow = new Criteria(Column.getColumn("UserDepartment", "USERID"), delUserIDs, 8);
				ResourcesUtil.getInstance().delete(delUserDeptRow);
			}
			// For userType "SDUser" the email rows are deleted even when delDO does not hold
			// RequesterEMailIDs.
			if ((("SDUser".equals(userType)) || (delDO.containsTable("RequesterEMailIDs")))) {
				Criteria emailCrit = new Criteria(Column.getColumn("RequesterEMailIDs", "USERID"), delUserIDs, 8);
				ResourcesUtil.getInstance().delete(emailCrit);
			}
			if (delDO.containsTable("AaaLogin")) {
				Criteria delLoginRow = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), delUserIDs, 8);
				ResourcesUtil.getInstance().delete(delLoginRow);
			}
			// The SDUser row is kept rather than deleted. It is marked RESIGNED, its directory and
			// reporting fields are cleared, and who deleted it and when are stored.
			if (delDO.containsTable("SDUser")) {
				Criteria c1 = new Criteria(Column.getColumn("SDUser", "USERID"), delUserIDs, 8);
				DataObject updtUserState = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("SDUser", c1);
				updtUserState.set("SDUser", "STATUS", "RESIGNED");
				updtUserState.set("SDUser", "LDAP_ID", null);
				updtUserState.set("SDUser", "USER_DN", null);
				updtUserState.set("SDUser", "REPORTINGTO", null);
				updtUserState.set("SDUser", "EXTENSION", null);
				updtUserState.set("SDUser", "SIPUSER", null);
				updtUserState.set("SDUser", "DELETED_BY", deleted_By);
				updtUserState.set("SDUser", "DELETED_TIME", Long.valueOf(System.currentTimeMillis()));
				ResourcesUtil.getInstance().update(updtUserState);
				logger.log(Level.INFO, "The user {0} has been updated successfully with status as RESIGNED",
						delUserIDs);
			}
			Criteria adPropsCrit = new Criteria(Column.getColumn("ADUserProps", "USERID"), delUserIDs, 8);
			ResourcesUtil.getInstance().delete(adPropsCrit);
		}
		UserUtil.getInstance().deleteUserFromApplication(delUserIDs);
		deleteUserAttachments(delUserIDs, Boolean.valueOf(true));
		// delUserIDs cannot be null here, because its length was already read in the inline-image
		// loop above.
		if (delUserIDs != null) {
			Long[] userIds = (Long[]) delUserIDs;
			UserAdminUtil.getInstance().updateReportingto(userIds);
			updateDeptHead(userIds);
			BackupApproverUtil.getInstance().updateBackupApprovalForDeletedUsers(userIds);
		}
		RoleUtils.getInstance().deleteUserRoles(delUserIDs);
		deleteUserHistory(delUserIDs);
		UserAdminUtil.getInstance().updateDeletedUserAndTechCount();
		new SecuritySettingsUtil().disableAccountLockNotificationForTechnician(delUserIDs);
	}

	/**
	 * Clears DEPTHEADID on every department headed by one of the given users. The departments
	 * themselves are kept.
	 */
	public void updateDeptHead(Object[] userid) throws Exception {
		Criteria deptHeadCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTHEADID"), userid, 8);
		UpdateQuery updateQuery = new UpdateQueryImpl("DepartmentDefinition");
		updateQuery.setCriteria(deptHeadCriteria);
		updateQuery.setUpdateColumn("DEPTHEADID", null);
		ResourcesUtil.getInstance().update(updateQuery);
	}

	private void removeAllActiveSessions(Long userId) throws Exception {
		logger.log(Level.INFO, "inside of ---> removeAllActiveSessions from RememberMeUtil, userId : {0};", userId);
		MDHUsers.getInstance().removeAllActiveSessions(userId);
	}

	/**
	 * Returns true when a login with the lowercased name exists for the domain. A null domain is
	 * looked up as "-".
	 */
	public boolean checkExistingLoginName(String loginName, String domainName) throws Exception {
		boolean bolCheck = false;
		domainName = ((domainName == null) ? "-" : domainName);
		try {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));
			sql.addSelectColumn(new Column("AaaLogin", "*"));
			Join IdJoin = new Join("AaaLogin", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, 1);
			Criteria crt1 = new Criteria(new Column("AaaLogin", "NAME"), loginName.toLowerCase(), 0);
			Criteria crt2 = new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, 2);
			crt1 = crt1.and(crt2);
			sql.addJoin(IdJoin);
			sql.setCriteria(crt1);
			DataObject daob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
			Iterator it = daob.getRows("AaaLogin");
			if (it.hasNext()) {
				bolCheck = true;
			} else {
				bolCheck = false;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Errror in Adding user details {0} " + e);
		}
		return bolCheck;
	}

	/**
	 * Returns false when the technician count has reached the licensed number. For example, with
	 * NoOfUsers "5", a count of 5 gives false and a count of 4 gives true.
	 */
	public boolean isLicenseCountAvailable() {
		ConcurrentHashMap licenseProps = null;
		try {
			licenseProps = ServiceDeskUtil.getInstance().getLicenseProperties();
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while getting the license : ", e);
		}
		String allowedTechs = (String) licenseProps.get("NoOfUsers");
		// "unlimited" in any letter case always allows another technician.
		if (!(allowedTechs.equalsIgnoreCase("unlimited"))) {
			int allowedTechCount = Integer.parseInt(allowedTechs);
			int techCount = 0;
			try {
				techCount = UserAdminUtil.getInstance().getTechnicianCount();
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE, "Exception while getting the technician count : ", e);
			}
			if (allowedTechCount <= techCount) {
				return false;
			}
		}
		return true;
	}
}
