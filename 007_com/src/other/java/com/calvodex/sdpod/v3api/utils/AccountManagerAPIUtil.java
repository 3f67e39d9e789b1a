/*
 * Handles API work for users whose SDUser type is AccountManager: narrowing list queries, filling
 * the rows of an added or updated user, deleting users, and dissociating them from or associating
 * them with the current helpdesk. Add and associate both go through addCIDetails, which creates a
 * CI for the user and links it from PortalUsers. Delete and dissociate both go through
 * deleteAccountManager(Long), which removes that CI, marks PortalUsers RESIGNED and drops the
 * user's role and attachments. The current helpdesk comes from MDHThreadLocal. Bulk operations run
 * one transaction per user and collect per-user messages in apiRequest.er.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AccountManagerAPIUtil {

	/**
	 * Assigned only inside getInstance, on the call that creates the shared instance.
	 */
	private static Logger logger;
	private static AccountManagerAPIUtil util = null;

	/**
	 * Creates the instance and the logger on the first call and returns the same instance after
	 * that.
	 */
	public static AccountManagerAPIUtil getInstance() throws Exception {
		if (util == null) {
			util = new AccountManagerAPIUtil();
			logger = Logger.getLogger(AccountManagerAPIUtil.class.getName());
		}
		return util;
	}
	
	/**
	 * Adds a filter for SDUser rows whose TYPEID is the AccountManager type and whose STATUS is
	 * ACTIVE. A null cri is replaced by this filter, and any other cri is ANDed with it. Any
	 * failure, including the type lookup, becomes SDPAPIException 4004.
	 */
	public Criteria getCriteriaForGetList(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo, Criteria cri, Entity entity) throws SDPAPIException {
        try {
        	Criteria cri1=new Criteria(Column.getColumn("SDUser", "TYPEID"), MSPUserAPIUtil.getInstance().getSDUserTypeID("AccountManager"), QueryConstants.EQUAL);  
			cri1=cri1.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
			if(cri==null) {
				cri=cri1;
			}
			else {
				cri=cri.and(cri1);
			}
		} 
            catch (Exception e) {
                logger.log(Level.INFO, e.getMessage());
                throw new SDPAPIException(4004, e.getMessage());
            }
            return cri;
        }
	/**
	 * Expects dObj to hold AaaUser and SDUser rows. It forces the SDUser type to AccountManager
	 * before the contact, login, status and CI rows are added.
	 */
	public void userAddHandler(DataObject dObj, APIRequest apiRequest, Entity entity) throws Exception {
		Object userID = dObj.getRow("AaaUser").get("USER_ID");
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		Row sdRow=dObj.getFirstRow("SDUser");
		sdRow.set("TYPEID", MSPUserAPIUtil.getInstance().getSDUserTypeID("AccountManager"));
		dObj.updateRow(sdRow);

		if (dObj.containsTable("AaaContactInfo")) {
			UserAPIUtil.getInstance().setContactInfo(dObj);
		}

		if (dObj.containsTable("AaaLogin")) {
			Row aaaRow = dObj.getFirstRow("AaaLogin");
			// A login row without a NAME means the user gets no login, so the AaaLogin rows and
			// the first AaaPassword row are removed instead of being filled in.
			if (aaaRow.get("NAME") != null) {
				UserAPIUtil.getInstance().setAccountInfo(inputJSON, dObj, entity);
			} else {
				dObj.deleteRows("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL));
				aaaRow = dObj.getFirstRow("AaaPassword");
				dObj.deleteRow(aaaRow);
			}
		}

		Row r_user_status = new Row("AaaUserStatus");
		r_user_status.set("USER_ID", userID);
		// The status time is taken from the value field of the input's created_time object.
		r_user_status.set("UPDATEDTIME", inputJSON.getJSONObject("created_time").get("value"));
		dObj.addRow(r_user_status);
		addCIDetails(dObj, MDHThreadLocal.getHelpdesk());
	}
	
	/**
	 * Does nothing if the edited "User" CI type has no id. Otherwise it adds a CI row named after
	 * the user's FIRST_NAME, reads its CIID back, and uses that id for one row in the table of
	 * each type getParentCITypeIds returns. It then stores the CIID and the helpdesk on the first
	 * PortalUsers row.
	 */
	private void addCIDetails(DataObject dObj, Long helpdeskID) throws Exception {

		Row row = dObj.getFirstRow("AaaUser");
		Row pRow = dObj.getFirstRow("PortalUsers");
		Long ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
		if (ciTypeID != null) {
			Row rowObj = new Row("CI");
			rowObj.set("CINAME", row.get("FIRST_NAME"));
			rowObj.set("CITYPEID", ciTypeID);
			rowObj.set("DESCRIPTION", row.get("DESCRIPTION"));
			dObj.addRow(rowObj);
			Object ciID = rowObj.get("CIID");
			Vector ciTypeIDs = CMDBUtil.getInstance().getParentCITypeIds(ciTypeID, null);

			for (int i = 0; i < ciTypeIDs.size(); i++) {
				String tableName = CMDBUtil.getCITypeTableName((Long) ciTypeIDs.get(i));
				rowObj = new Row(tableName);
				rowObj.set("CIID", ciID);
				dObj.addRow(rowObj);
			}

			pRow.set("CIID", ciID);
			pRow.set("HELPDESKID", helpdeskID);
			dObj.updateRow(pRow);
		}
	}
	
	/**
	 * When the input's login_name is null, the login is removed. Sessions of the existing account
	 * are invalidated and its cached account id is dropped before the AaaLogin rows are deleted.
	 * Account info is then set only if dObj still contains AaaLogin.
	 */
	public void userUpdateHandler(APIRequest apiRequest, DataObject dObj, Entity entity) throws Exception {
		Long userID = apiRequest.inputData.getCurrentEntityID();
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		if (inputJSON.isNull("login_name")) {
			if (dObj.containsTable("AaaAccount")) {
				UserAdminUtil.getInstance().invalidateSessions((Long) dObj.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
				MDHUsers.getInstance().removeAccountIdCache(userID);
			}
			dObj.deleteRows("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL));
		}

		if (dObj.containsTable("AaaLogin")) {
			UserAPIUtil.getInstance().setAccountInfo(inputJSON, dObj, entity);
		}
	}
	
	public void deleteUser(DataObject entityDO, APIRequest apiRequest, Entity entity) throws Exception {
		Long amID = apiRequest.inputData.getCurrentEntityID();
		String complianceType = null;
		// Any non-null input JSON is treated as a name mapping for anonymising the user and marks
		// the deletion as GDPR.
		JSONObject anonymousUserNameMappingJSON = apiRequest.inputData.getInputJSON();
		if (anonymousUserNameMappingJSON != null && anonymousUserNameMappingJSON != JSONObject.NULL) {
			complianceType = "GDPR";
		}
		// Without an MDH setup, only the current helpdesk's portal data is removed. With one,
		// every helpdesk's data is removed. A null id deletes nothing.
		if (amID != null) {
			if (!MDHSettings.getInstance().isMDHSetup()) {
				deleteAccountManager(amID);
				UserAPIUtil.getInstance().deleteUserCommonDetails(entityDO, new Long[] { amID }, "SDUser", complianceType, anonymousUserNameMappingJSON, apiRequest, entity);
			} else {
				deleteAccountManager(amID, entityDO, complianceType, anonymousUserNameMappingJSON, apiRequest, entity);
			}
		}
	}

	/**
	 * Saves the three thread-local values, then runs the single-user deletion once for each
	 * HelpDeskDetails row in the cache. Before each run it switches the thread to that helpdesk
	 * with user validation skipped and org-admin mode on. The values are restored before
	 * deleteUserCommonDetails, so the common details are removed in the caller's context. The
	 * finally block restores them again so a failure in the middle of the loop does not leave the
	 * thread on the last helpdesk.
	 */
	private void deleteAccountManager(Long userID, DataObject dObj, String complianceType, JSONObject anonymousUserNameMappingJSON, APIRequest apiRequest, Entity entity) throws Exception {
		Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
		Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
		Boolean isOrgAdminOperation = MDHThreadLocal.isOrgAdminOperationEnabled();
		try {
			Row rowObj = null;
			Long helpdeskID = null;
			DataObject dObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
			Iterator it = dObject.getRows("HelpDeskDetails");
			while (it.hasNext()) {
				rowObj = (Row) it.next();
				helpdeskID = (Long) rowObj.get("ID");
				MDHThreadLocal.setHelpdeskId(helpdeskID);
				MDHThreadLocal.setUserSkipValidation(true);
				MDHThreadLocal.setOrgAdminOperation(true);
				deleteAccountManager(userID);
			}
			MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
			MDHThreadLocal.setUserSkipValidation(skipUserValidation);
			MDHThreadLocal.setOrgAdminOperation(isOrgAdminOperation);
			UserAPIUtil.getInstance().deleteUserCommonDetails(dObj, new Long[] { userID }, "SDUser", complianceType, anonymousUserNameMappingJSON, apiRequest, entity);
		} catch (ServiceDeskException sde) {
			throw sde;
		} catch (DataAccessException dae) {
			throw dae;
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage());
			throw e;
		} finally {
			try {
				MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
				MDHThreadLocal.setUserSkipValidation(skipUserValidation);
				MDHThreadLocal.setOrgAdminOperation(isOrgAdminOperation);
			} catch (Exception ex) {
				logger.log(Level.INFO, ex.getMessage());
			}
		}
	}

	/**
	 * A bulk request takes all its entity IDs, and a single request becomes a one-element array.
	 * Failures for each user are recorded inside the loop, so only an exception that escapes it
	 * turns into SDPAPIException 4004.
	 */
	public APIResult dissociateAccountManager(APIRequest apiRequest) throws Exception {
		try {
			Long[] userIDs = null;
			if (apiRequest.isBulkOperation()) {
				userIDs = apiRequest.inputData.getEntityIDs();
			} else {
				userIDs = new Long[1];
				userIDs[0] = apiRequest.inputData.getEntityId();
			}
			dissociateAccountManager(userIDs, apiRequest);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while dissociating user from instancce : ");
			logger.log(Level.INFO, e.getMessage());
			throw new SDPAPIException(4004, "dissociate_from_instance");
		}
		return new APIResult(apiRequest.er);
	}
	
	/**
	 * Each user runs in its own transaction. A user who is not a portal user of this helpdesk
	 * fails with 4001. A failure is added to that user's messages and the loop moves on to the
	 * next user. The finally block always attaches the messages and ends the transaction, and
	 * commit is reached only on success.
	 */
	private void dissociateAccountManager(Long[] userIDs, APIRequest apiRequest) throws Exception {
		EntityMessages messages = null;
		for (Long userID : userIDs) {
			apiRequest.beginTxn();
			try {
				messages = new EntityMessages(userID);
				if (!MDHUsers.getInstance().isPortalUser(userID)) {
					throw new SDPAPIException("sdp.project.member.inactive.deleteduser", 4001);
				} else {
					deleteAccountManager(userID);
				}
				apiRequest.commitTxn();
			} catch (Exception e) {
				messages.addFailure(e);
				logger.log(Level.INFO, e.getMessage());
			} finally {
				apiRequest.er.addMessages(messages);
				apiRequest.endTxn();
			}
		}
	}
	
	/**
	 * Deletes the CI and marks the portal row RESIGNED first, then removes the user's role and
	 * attachments.
	 */
	private void deleteAccountManager(Long userID) throws Exception {
		handlePortalUserStatus(userID);
		UserAPIUtil.getInstance().deleteUserRole(userID);
		UserAPIUtil.getInstance().deleteUserAttachments(new Long[] { userID }, false);
	}
	
	private void handlePortalUserStatus(Long userID) throws Exception {
		// The user's CIID is looked up before the CI row is deleted. The update then sets STATUS
		// to RESIGNED on the PortalUsers rows matching the user id.
		Long ciid = UserAPIUtil.getInstance().getUserCIID(userID);
		com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("CI", "CIID"), ciid, QueryConstants.EQUAL));
		UpdateQuery updateQuery = new UpdateQueryImpl("PortalUsers");
		updateQuery.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, QueryConstants.EQUAL));
		updateQuery.setUpdateColumn("STATUS", "RESIGNED");
		ResourcesUtil.getInstance().update(updateQuery);
	}
	
	/**
	 * Works like dissociateAccountManager and throws the same 4004 code and message key when an
	 * exception escapes the per-user loop.
	 */
	public APIResult associateAccountManagerToInstance(APIRequest apiRequest) throws Exception {
		try {
			Long[] userIDs = null;
			if (apiRequest.isBulkOperation()) {
				userIDs = apiRequest.inputData.getEntityIDs();
			} else {
				userIDs = new Long[1];
				userIDs[0] = apiRequest.inputData.getEntityId();
			}
			associateAccountManagerToInstance(userIDs, apiRequest);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while dissociating user from instancce : ");
			logger.log(Level.INFO, e.getMessage());
			throw new SDPAPIException(4004, "dissociate_from_instance");
		}

		return new APIResult(apiRequest.er);
	}
	
	private void associateAccountManagerToInstance(Long[] userIDs, APIRequest apiRequest) throws Exception {
		EntityMessages messages = null;
		// The check is the reverse of dissociation: a user who is already a portal user fails with
		// 4001.
		for (Long userID : userIDs) {
			apiRequest.beginTxn();
			try {
				messages = new EntityMessages(userID);
				if (MDHUsers.getInstance().isPortalUser(userID)) {
					throw new SDPAPIException("sdp.api.user.associate.exist.in.portal", 4001);
				} else {
					associateAccountManagerToInstance(userID);
				}
				apiRequest.commitTxn();
			} catch (Exception e) {
				messages.addFailure(e);
				logger.log(Level.INFO, e.getMessage());
			} finally {
				apiRequest.er.addMessages(messages);
				apiRequest.endTxn();
			}
		}
	}
	
	private void associateAccountManagerToInstance(Long userID) throws Exception {
		List tableNames = new ArrayList<>();
		tableNames.add("SDUser");
		tableNames.add("AaaUser");
		tableNames.add("AaaLogin");
		tableNames.add("AaaAccount");
		// Every join is a left join, so the SDUser and AaaUser rows still load when the user has
		// no login or account rows.
		boolean[] isLeftJoins = new boolean[tableNames.size()];
		Arrays.fill(isLeftJoins, true);
		SelectQuery sql = QueryConstructor.get(tableNames, isLeftJoins, (Criteria) null);
		sql.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userID, QueryConstants.EQUAL));
		DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		Boolean isUserAlreadyExists = UserAPIUtil.getInstance().isPortalRequesterAlreadyExist(userID, helpdeskId);
		Boolean isUserDeleted = UserAPIUtil.getInstance().isPortalRequesterDeleted(userID, helpdeskId);
		// There are three cases. A user who is neither present nor deleted gets a new PortalUsers
		// row. A deleted user's PortalUsers row for this helpdesk is loaded, set ACTIVE and merged
		// in. Otherwise PortalUsers is left as it is.
		if (isUserAlreadyExists == false && isUserDeleted == false) {
			Row row = new Row("PortalUsers");
			row.set("USERID", userID);
			dObj.addRow(row);
		}
		else if(isUserDeleted)
		{
				SelectQuery pSql = new SelectQueryImpl(Table.getTable("PortalUsers"));
				pSql.addSelectColumn(Column.getColumn("PortalUsers","*"));
				Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, QueryConstants.EQUAL);
				cri=cri.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL ));
				pSql.setCriteria(cri);
				DataObject pDO=MDHSettings.getInstance().getAllHelpdeskData(pSql);
				Row pRow=pDO.getFirstRow("PortalUsers");
				pRow.set("STATUS","ACTIVE");
				pDO.updateRow(pRow);
				dObj.merge(pDO);
			}

		// Links a new CI to the PortalUsers row in dObj, so it runs after the row is added or
		// merged.
		addCIDetails(dObj, MDHThreadLocal.getHelpdesk());
		// Only a user with an account is given the SCPSalesRep role.
		if (dObj.containsTable("AaaAccount")) {
			Row row = new Row("SDAuthorizedRole");
			row.set("ACCOUNT_ID", dObj.getFirstValue("AaaAccount", "ACCOUNT_ID"));
			row.set("ROLE_ID", UserAPIUtil.getInstance().getRoleId("SCPSalesRep"));
			dObj.addRow(row);
		}
		// All the added, merged and updated rows are written in this single update.
		com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(dObj);
	}
}
