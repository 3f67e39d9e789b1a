/*
 * Provides API handling for account manager users: list filtering, add and update hooks, deletion,
 * dissociation from and association to a portal instance, and password reset. An account manager
 * is an SDUser whose TYPEID is the account-manager type id from MSPUserAPIUtil. The add handler
 * stamps that id, and the list criteria filter on it together with ACTIVE status. Portal
 * membership is kept in PortalUsers. Removal marks the row RESIGNED and deletes the user's role
 * and attachments, while association adds or reactivates the row and grants the SCPSalesRep role.
 * When MDH is set up, deletion repeats the removal for each helpdesk by switching the
 * MDHThreadLocal helpdesk and restoring it afterwards.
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
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AccountManagerAPIUtil {

	private static Logger logger;
	private static AccountManagerAPIUtil util = null;

	/**
	 * Creates the shared instance and its logger on the first call and returns that same instance
	 * on later calls.
	 */
	public static AccountManagerAPIUtil getInstance() throws Exception {
		if (util == null) {
			util = new AccountManagerAPIUtil();
			logger = Logger.getLogger(AccountManagerAPIUtil.class.getName());
		}
		return util;
	}

	/**
	 * ANDs the account-manager filter (type id equal and STATUS ACTIVE) with any criteria passed
	 * in; when cri is null, the filter alone is returned. Any failure, including the type id
	 * lookup, is logged and rethrown as SDPAPIException 4004 with the original message.
	 */
	public Criteria getCriteriaForGetList(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo, Criteria cri,Entity entity) throws SDPAPIException {
		try {
			Criteria cri1 = new Criteria(Column.getColumn("SDUser", "TYPEID"), MSPUserAPIUtil.getInstance().getSDUserTypeID("AccountManager"), QueryConstants.EQUAL);
			cri1 = cri1.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));

			if (cri == null) {
				cri = cri1;
			} else {
				cri = cri.and(cri1);
			}
		} catch (Exception e) {
			logger.log(Level.INFO , e.getMessage());
			throw new SDPAPIException(4004, e.getMessage());
		}

		return cri;
	}

	/**
	 * Prepares a new user's DataObject before it is saved: it forces the account-manager type on
	 * SDUser, fills in contact and login details, and adds an AaaUserStatus row.
	 */
	public void userAddHandler(DataObject dObj, APIRequest apiRequest,Entity entity) throws Exception {
		Object userID = dObj.getRow("AaaUser").get("USER_ID");
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();

		Row sdRow = dObj.getFirstRow("SDUser");
		sdRow.set("TYPEID", MSPUserAPIUtil.getInstance().getSDUserTypeID("AccountManager"));
		dObj.updateRow(sdRow);

		if (dObj.containsTable("AaaContactInfo")) {
			UserAPIUtil.getInstance().setContactInfo(dObj);
		}

		if (dObj.containsTable("AaaLogin")) {
			Row r = dObj.getFirstRow("AaaLogin");
			// A login row with no NAME is not saved; instead, this user's AaaLogin rows and the
			// first AaaPassword row are removed from the DataObject.
			if (r.get("NAME") != null) {
				UserAPIUtil.getInstance().setAccountInfo(inputJSON, dObj,entity);
			} else {
				dObj.deleteRows("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL));
				r = dObj.getFirstRow("AaaPassword");
				dObj.deleteRow(r);
			}
		}

		Row r_user_status = new Row("AaaUserStatus");
		r_user_status.set("USER_ID", userID);
		// UPDATEDTIME is read from the input bean's created_time object, so the input must carry
		// created_time with a value key.
		r_user_status.set("UPDATEDTIME", inputJSON.getJSONObject("created_time").get("value"));
		dObj.addRow(r_user_status);
	}

	public void userUpdateHandler(APIRequest apiRequest, DataObject dObj,Entity entity) throws Exception{
		Long userID = apiRequest.inputData.getCurrentEntityID();
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();

		// An explicit null login_name removes the user's login rows. If an AaaAccount row is
		// loaded, that account's sessions are invalidated and the cached account id is dropped
		// first.
		if (inputJSON.isNull("login_name")) {
			if (dObj.containsTable("AaaAccount")) {
				UserAdminUtil.getInstance().invalidateSessions((Long) dObj.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
				MDHUsers.getInstance().removeAccountIdCache(userID);
			}
			dObj.deleteRows("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL));
		}

		if(dObj.containsTable("AaaLogin")){
			UserAPIUtil.getInstance().setAccountInfo(inputJSON, dObj,entity);
		}
	}

	/**
	 * Deletes the account manager given by the request's current entity id; a null id does
	 * nothing.
	 */
	public void deleteUser(DataObject entityDO, APIRequest apiRequest, Entity entity) throws Exception {
		Long amID = apiRequest.inputData.getCurrentEntityID();

		String complianceType = null;
		JSONObject anonymousUserNameMappingJSON = apiRequest.inputData.getInputJSON();
		// Any non-null input JSON is passed on as the anonymous user name mapping with
		// complianceType GDPR; with no input, complianceType stays null.
		if (anonymousUserNameMappingJSON != null && anonymousUserNameMappingJSON != org.json.JSONObject.NULL) {
			complianceType = "GDPR";
		}

		if (amID != null) {
			// Without MDH, the removal runs only in the current context. With MDH, the overload
			// below runs it once for each helpdesk.
			if (!MDHSettings.getInstance().isMDHSetup()) {
				deleteAccountManager(amID);
				UserAPIUtil.getInstance().deleteUserCommonDetails(entityDO, new Long[] { amID }, "SDUser", complianceType, anonymousUserNameMappingJSON, apiRequest, entity);
			} else {
				deleteAccountManager(amID, entityDO, complianceType, anonymousUserNameMappingJSON, apiRequest, entity);
			}
		}
	}

	/**
	 * The caller's helpdesk id and validation flags are saved first because the loop overwrites
	 * them. They are restored before the common cleanup and again in finally, so an exception
	 * partway through cannot leave the thread set to the last helpdesk.
	 */
	private void deleteAccountManager(Long userID, DataObject dObj, String complianceType, JSONObject anonymousUserNameMappingJSON, APIRequest apiRequest, Entity entity) throws Exception {
		Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
		Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
		Boolean isOrgAdminOperation = MDHThreadLocal.isOrgAdminOperationEnabled();
		try {
			Row rowObj = null;
			Long helpdeskID = null;

			DataObject dObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
			// There is one cached HelpDeskDetails row per helpdesk. For each one, the thread is
			// pointed at that helpdesk with user validation skipped and org-admin mode on before
			// the removal runs.
			Iterator it = dObject.getRows("HelpDeskDetails");

			while (it.hasNext()) {
				rowObj = (Row) it.next();
				helpdeskID = (Long) rowObj.get("ID");
				MDHThreadLocal.setHelpdeskId(helpdeskID);
				MDHThreadLocal.setUserSkipValidation(true);
				MDHThreadLocal.setOrgAdminOperation(true);

				deleteAccountManager(userID);
			}

			//Resetting Old HelpdeskId, skipUserValidation, isOrgAdminOperation
			MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
			MDHThreadLocal.setUserSkipValidation(skipUserValidation);
			MDHThreadLocal.setOrgAdminOperation(isOrgAdminOperation);
			// Common user cleanup runs once, after the thread state has been set back to the
			// caller's values.
			UserAPIUtil.getInstance().deleteUserCommonDetails(dObj, new Long[] { userID }, "SDUser", complianceType, anonymousUserNameMappingJSON, apiRequest, entity);
		} catch (ServiceDeskException sde) {
			throw sde;
		} catch (DataAccessException dae) {
			throw dae;
		} catch (Exception e) {
			logger.log(Level.INFO , e.getMessage());
			throw e;
		}finally{
			try {
				MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
				MDHThreadLocal.setUserSkipValidation(skipUserValidation);
				MDHThreadLocal.setOrgAdminOperation(isOrgAdminOperation);
			}catch(Exception ex) {
				logger.log(Level.INFO , ex.getMessage());
			}
		}
	}

	/**
	 * Uses the id list for a bulk call and otherwise the single entity id. Each user's outcome is
	 * reported through apiRequest.er, and only failures that escape the per-user loop become
	 * SDPAPIException 4004.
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
			logger.log(Level.INFO , "Exception while dissociating user from instancce : ");
			logger.log(Level.INFO , e.getMessage());
			throw new SDPAPIException(4004, "dissociate_from_instance");
		}
		return new APIResult(apiRequest.er);
	}
	
	/**
	 * Each user gets its own transaction, so a failure for one user does not undo the others; the
	 * exception is recorded as that user's failure and the loop goes on.
	 */
	private void dissociateAccountManager(Long[] userIDs, APIRequest apiRequest) throws Exception {
		EntityMessages messages = null;

		for (Long userID : userIDs) {
			apiRequest.beginTxn();
			try {
				messages = new EntityMessages(userID);

				// Only users currently in the portal can be dissociated; any other user fails with
				// 4001.
				if (!MDHUsers.getInstance().isPortalUser(userID)) {
					throw new SDPAPIException("sdp.project.member.inactive.deleteduser", 4001);
				}
				deleteAccountManager(userID);
				apiRequest.commitTxn();
			} catch (Exception e) {
				messages.addFailure(e);
				logger.log(Level.INFO , e.getMessage());
			} finally {
				// The messages are added and the transaction is ended in finally, so both happen
				// whether or not the commit ran.
				apiRequest.er.addMessages(messages);
				apiRequest.endTxn();
			}
		}
	}
	
	/**
	 * Removes the user from the current helpdesk context in three steps: mark the PortalUsers row
	 * RESIGNED, delete the user's role, then delete the user's attachments.
	 */
	private void deleteAccountManager(Long userID) throws Exception {
		handlePortalUserStatus(userID);
		UserAPIUtil.getInstance().deleteUserRole(userID);
		UserAPIUtil.getInstance().deleteUserAttachments(new Long[] { userID }, false);
	}
	
	/**
	 * Changes the STATUS of the matching PortalUsers row in place instead of deleting the row.
	 */
	private void handlePortalUserStatus(Long userID) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("PortalUsers");
		updateQuery.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, QueryConstants.EQUAL));
		updateQuery.setUpdateColumn("STATUS", "RESIGNED");
		ResourcesUtil.getInstance().update(updateQuery);
	}

	/**
	 * Mirrors dissociation: it resolves bulk or single ids, associates each one in its own
	 * transaction, and wraps failures from outside the loop as 4004.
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
			logger.log(Level.INFO , "Exception while dissociating user from instancce : ");
			logger.log(Level.INFO , e.getMessage());
			throw new SDPAPIException(4004, "dissociate_from_instance");
		}
		return new APIResult(apiRequest.er);
	}

	private void associateAccountManagerToInstance(Long[] userIDs, APIRequest apiRequest) throws Exception {
		EntityMessages messages = null;

		for (Long userID : userIDs) {
			apiRequest.beginTxn();
			try {
				messages = new EntityMessages(userID);
				// A user who is already in the portal is rejected with 4001, the reverse of the
				// dissociation check.
				if (MDHUsers.getInstance().isPortalUser(userID)) {
					throw new SDPAPIException("sdp.api.user.associate.exist.in.portal", 4001);
				}
				associateAccountManagerToInstance(userID);

				apiRequest.commitTxn();
			} catch (Exception e) {
				messages.addFailure(e);
				logger.log(Level.INFO , e.getMessage());
			} finally {
				apiRequest.er.addMessages(messages);
				apiRequest.endTxn();
			}
		}
	}

	/**
	 * Loads the user's data from all helpdesks, adds or reactivates the PortalUsers row for the
	 * current helpdesk, grants the SCPSalesRep role, and saves it all in one update.
	 */
	private void associateAccountManagerToInstance(Long userID) throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("SDUser");
		tableNames.add("AaaUser");
		tableNames.add("AaaLogin");
		tableNames.add("AaaAccount");

		// Every join is a left join, so a user with no login or account still returns the SDUser
		// and AaaUser rows.
		boolean[] isLeftJoins = new boolean[tableNames.size()];
		Arrays.fill(isLeftJoins, true);

		SelectQuery sql = QueryConstructor.get(tableNames, isLeftJoins, (Criteria) null);		sql.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userID, QueryConstants.EQUAL));
		DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
		Long helpdeskId = MDHThreadLocal.getHelpdesk();

		Boolean isUserAlreadyExists = UserAPIUtil.getInstance().isPortalRequesterAlreadyExist(userID, helpdeskId);
		Boolean isUserDeleted = UserAPIUtil.getInstance().isPortalRequesterDeleted(userID, helpdeskId);
		// There are three cases. A user with no row who is not deleted gets a new PortalUsers row.
		// A deleted user's row for this helpdesk is set back to ACTIVE and merged in. An existing
		// user who is not deleted adds nothing here.
		if (!isUserAlreadyExists && !isUserDeleted) {
			Row row = new Row("PortalUsers");
			row.set("USERID", userID);
			dObj.addRow(row);
		} else if (isUserDeleted) {
			SelectQuery pSql = new SelectQueryImpl(Table.getTable("PortalUsers"));
			pSql.addSelectColumn(Column.getColumn("PortalUsers", "*"));
			Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
			pSql.setCriteria(cri);

			DataObject pDO = MDHSettings.getInstance().getAllHelpdeskData(pSql);
			Row pRow = pDO.getFirstRow("PortalUsers");
			pRow.set("STATUS", "ACTIVE");
			pDO.updateRow(pRow);

			dObj.merge(pDO);
		}

		// The role row needs an account id, so a user without an AaaAccount row gets no
		// SCPSalesRep role.
		if (dObj.containsTable("AaaAccount")) {
			Row row = new Row("SDAuthorizedRole");
			row.set("ACCOUNT_ID", dObj.getFirstValue("AaaAccount", "ACCOUNT_ID"));
			row.set("ROLE_ID", UserAPIUtil.getInstance().getRoleId("SCPSalesRep"));
			dObj.addRow(row);
		}
		com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(dObj);
	}

	/**
	 * Refuses with 4001 on demo builds and for users with no login id. Otherwise it returns a
	 * reset_password response whose data is the generated reset link.
	 */
	public APIResult resetPassword(APIRequest apiRequest) throws Exception {
		Long userId = apiRequest.entityId;
		if (SDDataManager.getInstance().isDemoBuild() || UserAPIUtil.getInstance().getLoginIDForUserID(userId) == null) {
			throw new SDPAPIException("sdp.robo.messages.passwordreset.nouserlogin", 4001);
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("reset_password", false);
		er.setData(UserAPIUtil.getInstance().generatePasswordResetLink(apiRequest));
		return new APIResult(er);
	}

}
