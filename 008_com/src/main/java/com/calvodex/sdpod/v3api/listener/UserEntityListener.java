/*
 * Runs after a user entity has been written to the database and brings dependent records in line
 * with it. The work runs inside a new transaction when the request asks for one. For each help
 * desk it updates the user's CI and the user-department CI relationships. On updates that disable
 * login it clears technician data, on adds it sends login mail, and it passes adds and updates to
 * the chat bridge and UserUtil. Each per-help-desk loop saves the thread-local help desk id and
 * skip-validation flag, overwrites them, and restores them in finally. A failure rolls back the
 * transaction begun here and is rethrown to listen, which logs it.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.UserUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.json.JSONObject;

public class UserEntityListener implements EntityGlobalListener  {
	private static Logger logger = Logger.getLogger(UserEntityListener.class.getName());

	/**
	 * Entry point for the global listener. Exceptions from afterDBEvent stop here and are only
	 * logged at severe level, so the caller never sees a failure.
	 */
	@Override
	public void listen(EntityEvent event) {
		try {
			afterDBEvent(event);
		}catch (Exception e) {
			logger.severe("Exception occured : "+e);
		}

	}
	private void afterDBEvent(EntityEvent event) throws Exception {
		DataObject userDO = null; 
		APIRequest apiRequest = event.request;
			String entityName = event.getEntity().getName();
			// True only for an ADD on the "user" entity. It controls the temporary org-admin flag
			// and widens the MDH conditions below.
			Boolean isPortalUserAdd = "user".equals(entityName) && apiRequest.operation ==EntityOperation.ADD; 
			// The current org-admin flag is saved so the finally block can restore it after the
			// portal-user add.
			Boolean isOrgAdminOpEnabled = MDHThreadLocal.isOrgAdminOperationEnabled(); 
			DataTransferObject dto = new DataTransferObject();
			// The transaction manager is fetched only when the request asks for a new transaction.
			// Otherwise txnMgr stays null, and every later begin, commit or rollback is guarded by
			// canBeginTxn.
			Boolean canBeginTxn = apiRequest.beginNewTxn;
			TransactionManager txnMgr=null;
			if(canBeginTxn) {
				txnMgr = ResourcesUtil.getInstance().getUserTransaction();
			}
			try  {
				if(canBeginTxn) {
			 		txnMgr.begin();
			 	}
				// userDO is the saved DataObject kept in the request's transient values. When it
				// is absent, the dynamic-user, CI and department steps are skipped.
				if(apiRequest.getTransientValue("userDO") != null) {
					userDO = (DataObject) APIContext.getAPIRequest().getTransientValue("userDO"); 
				}
			if(isPortalUserAdd) {
				MDHThreadLocal.setOrgAdminOperation(true);
			}
			// Under MDH setup, dynamic users are registered only for an esm-directory entity or a
			// portal-user add, and only when userDO exists.
			if(userDO!=null && MDHSettings.getInstance().isMDHSetup() &&(UserAPIUtil.getInstance().isEsmDirectory(entityName)||isPortalUserAdd)) {
				UserAPIUtil.getInstance().addDynamicUsers(userDO); 
			}
			// The condition is true when MDH is not set up, or when it is set up and the entity is
			// an esm directory or a portal-user add. For example, with MDH set up and a
			// non-directory entity being updated, this block is skipped.
			if(!MDHSettings.getInstance().isMDHSetup() || (MDHSettings.getInstance().isMDHSetup() &&(UserAPIUtil.getInstance().isEsmDirectory(entityName)||isPortalUserAdd))) {  
				if(userDO!=null) { 
					updateCIData(userDO); 
					UserBean inputJSON = (UserBean) event.new_beanobj;
					if(apiRequest.operation ==EntityOperation.ADD ) {
						addUserDeptRelationships(userDO); 
					}
					else if(apiRequest.operation ==EntityOperation.UPDATE) {
						UserBean oldBean = (UserBean) event.old_ro_beanobj; 
						// When the saved DO carries a UserDepartment row, relationships are
						// rebuilt only if the department lookup changed. When it carries none but
						// the old bean had a department, the department was cleared, so the old
						// relationship and site are removed.
						if(userDO.containsTable("UserDepartment")) {
							if (UserAPIUtil.getInstance().compareLookUPFields(inputJSON, oldBean, "department")) {
								updateUserDeptRelationships(userDO, inputJSON, oldBean);
							}		
						}
						else if(oldBean.has("department") && !oldBean.isNull("department")) {
							deleteUserDeptRelationshipAndSite(oldBean, inputJSON);
						}
					}

				}
			}
			// This block handles esm-directory updates under MDH: login-disable clean-up, eviction
			// of cached roles when org-admin status flips, and optional asset moves on a
			// department change.
			if (MDHSettings.getInstance().isMDHSetup() && UserAPIUtil.getInstance().isEsmDirectory(entityName)&&apiRequest.operation ==EntityOperation.UPDATE){
				handleDisableLoginForTech(apiRequest);
				UserBean oldBean = (UserBean) event.old_ro_beanobj; 
				UserBean inputJSON = (UserBean) event.new_beanobj;

				// Both AaaUser and AaaAccount must be present, because the user and account ids
				// are read from their first rows.
				if(!oldBean.isOrgAdmin().equals(inputJSON.isOrgAdmin()) && userDO.containsTable("AaaUser") && userDO.containsTable("AaaAccount")) {
					MDHUsers.getInstance().removeUserRolesFromLRUForOrgAdmin((Long)userDO.getFirstRow("AaaUser").get("USER_ID"), (Long)userDO.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
				}
				// A null department on either side leaves its id null. For example, clearing
				// department 5 gives deptID null and oldDeptID 5, and isIDChanged decides whether
				// the move runs.
				if(!inputJSON.isNull("moveAssetsAlso") && inputJSON.getBoolean("moveAssetsAlso")){
					Long deptID = null;
					Long oldDeptID =null; 
					if(!inputJSON.isNull("department")) {
						deptID = inputJSON.getJSONObject("department").getLong("id"); 
					}
					if(!oldBean.isNull("department")) {
						oldDeptID = oldBean.getJSONObject("department").getLong("id"); 
					}
					if(UserAPIUtil.getInstance().isIDChanged(deptID, oldDeptID)) {
						updateDepartmentForUser(inputJSON.getId(), deptID, oldDeptID);
					}
				}
			}

			if (apiRequest.operation ==EntityOperation.ADD) {
				handleAfterDBEventForAdd(apiRequest, entityName,userDO , (UserBean)event.new_beanobj);
			}
			// The bridge implementation is loaded reflectively by class name. It receives the old
			// and new beans wrapped in one JSONObject.
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				Entity entity = apiRequest.entity;
				String entity_name = entity.getName();
				UserBean oldBean = (UserBean) event.old_ro_beanobj; 
				UserBean newBean = (UserBean) event.new_beanobj;
				JSONObject userBeanObj = new JSONObject();
				userBeanObj.put("oldBean", oldBean);
				userBeanObj.put("newBean", newBean);
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				sdpBridge.addOrRemoveUserFromChats(userBeanObj, apiRequest, entity_name);
			} 
			// Both calls read USER_ID from userDO. If userDO is null here, the resulting exception
			// is caught below and the transaction is rolled back.
			if(apiRequest.operation ==EntityOperation.ADD) {
				UserUtil.getInstance().addUser(event.new_beanobj,entityName, (Long) userDO.getFirstValue("AaaUser", "USER_ID"));
			}
			else if(apiRequest.operation ==EntityOperation.UPDATE) {
				UserUtil.getInstance().updateUser(event.new_beanobj,event.old_ro_beanobj,entityName,(Long) userDO.getFirstValue("AaaUser", "USER_ID"));
			}

		 	// The status is set to 200 only when every step above has completed. The finally block
		 	// commits only on that status.
		 	dto.statusCode=200; 
		 	} catch (Exception e) { 
			e.printStackTrace();
			// Failures are marked with 11001 and a localized message, then rethrown so listen logs
			// them.
			dto.statusCode=11001;
			dto.message= new SDResourceBundle(MDHThreadLocal.getUserId()).getString("mdh.instance.requesters.error");
			throw e ;
		}	
			finally {
			// The org-admin flag is restored before the transaction ends. Exceptions from the
			// restore, commit or rollback are printed and not rethrown.
			try {
				if(isPortalUserAdd) { 
					MDHThreadLocal.setOrgAdminOperation(isOrgAdminOpEnabled);
				} 
				
				if (dto.statusCode.intValue() != 200 && canBeginTxn) {
					txnMgr.rollback();
				}
				else {
					if(canBeginTxn) {
						txnMgr.commit();
					}
					dto.message="success";
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Walks every row of the cached HelpDeskDetails. For each one it sets that help desk and
	 * skip-validation on the thread, then moves the user's department from oldDeptID to deptID
	 * only where the user is a portal user. The caller's thread-local values are restored even on
	 * failure.
	 */
	private void updateDepartmentForUser(Long userID, Long deptID, Long oldDeptID) throws Exception{
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk(); 
		Boolean skipUserValidation = MDHThreadLocal.skipUserValidation(); 
		try {
			DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache(); 
			java.util.Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
			while(itr.hasNext()) {
				Row row = (Row)itr.next(); 
				Long helpDeskID = (Long)row.get("ID");
				MDHThreadLocal.setHelpdeskId(helpDeskID); 
				MDHThreadLocal.setUserSkipValidation(true);
				if(MDHUsers.getInstance().isPortalUser(userID)) {
					UserAPIUtil.getInstance().updateDeptForUser(oldDeptID, userID, deptID); 
				}

			}
		}catch(Exception e) {
			e.printStackTrace(); 
			throw e; 
		}
		finally {
			MDHThreadLocal.setHelpdeskId(oldHelpDeskID); 
			MDHThreadLocal.setUserSkipValidation(skipUserValidation); 
		} 
	}


	/**
	 * Acts only when login goes from enabled to disabled. The new bean comes from the request
	 * input and the old bean from authInfo. In each help desk where the user is a portal
	 * technician, scheduled reports pass to the requesting user (apiRequest.userId), and
	 * registered devices and timer entries are removed.
	 */
	private void handleDisableLoginForTech(APIRequest apiRequest) throws Exception {
		UserBean bean = (UserBean) apiRequest.inputData.getCurrentBeanObject();
		UserBean oldBean = (UserBean) apiRequest.authInfo.oldBean;
		if(!bean.isLoginEnabled() && oldBean.isLoginEnabled()) {
			Long userID = bean.getId(); 
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			String techArray[] = {userID.toString()};
			Long oldHelpDeskID = MDHThreadLocal.getHelpdesk(); 
			Boolean skipUserValidation = MDHThreadLocal.skipUserValidation(); 
			try {
				DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache(); 
				java.util.Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
				while(itr.hasNext()) {
					Row row = (Row)itr.next(); 
					Long helpDeskID = (Long)row.get("ID");
					MDHThreadLocal.setHelpdeskId(helpDeskID); 
					MDHThreadLocal.setUserSkipValidation(true);
					if(MDHUsers.getInstance().isPortalTechnician(userID, helpDeskID)) {
						sdpBridge.moveScheduledReportsOwnership(new Long[] { userID }, apiRequest.userId);
						sdpBridge.removeRegisteredDevices(techArray);
						sdpBridge.deleteTimerEntriesForTechnicians(techArray);
						// On IT help desks, user details are deleted through the bridge. The list
						// holds an AaaLogin row only when the DC plugin check passes; otherwise
						// the bridge receives an empty list.
						if (MDHSettings.getInstance().isITHelpdesk(helpDeskID)) 
						{
							List<Row> userDetailsList = new ArrayList();
							if(DCPluginUtil.getInstance().isDCSeverAndPluginEnabled()) {
								Row aaalogin = new Row("AaaLogin");
								aaalogin.set("USER_ID", userID);
								aaalogin.set("NAME", oldBean.getLoginName());
								String domainName = oldBean.getDomainName();
								// A null domain is stored as "-" so the row always has a
								// DOMAINNAME value.
								if (domainName == null) {
									aaalogin.set("DOMAINNAME", "-");
								} else
								{
									aaalogin.set("DOMAINNAME", domainName);
								}
								
								userDetailsList.add(aaalogin);
								DCBundlingUtil.getInstance().deleteUserDetails(userDetailsList, "disableLogin");
							}
							sdpBridge.deleteUserDetails(userDetailsList);
						}
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace(); 
				throw e; 
			}
			finally {
				MDHThreadLocal.setHelpdeskId(oldHelpDeskID); 
				MDHThreadLocal.setUserSkipValidation(skipUserValidation); 
			} 
		}
	}

	/**
	 * Copies the user's first name and description onto the user's CI in each available portal.
	 * The site comes from the first UserDepartment row's department, and it is null when there is
	 * no such row, which clears SITEID.
	 */
	private void updateCIData(DataObject userDO) throws Exception {
		Row row = userDO.getFirstRow("AaaUser");
		Long userID = (Long) row.get("USER_ID");
		Long siteID =null; 
		if(userDO.containsTable("UserDepartment")) {
			Row deprtRow = userDO.getFirstRow("UserDepartment");
			siteID = UserAPIUtil.getInstance().getSiteIDForDepartment((Long)deprtRow.get("DEPTID"));
		}

		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk(); 
		Boolean skipUserValidation = MDHThreadLocal.skipUserValidation(); 
		try {
			Map hmap = MDHSettings.getInstance().getAvailablePortals(userID.longValue());
			for(Object name:hmap.keySet()) {
				// The map keys are portal ids, converted to Long through their string form to
				// select the help desk.
				MDHThreadLocal.setHelpdeskId(Long.valueOf(name.toString()));
				MDHThreadLocal.setUserSkipValidation(true);
				Long ciid = UserAPIUtil.getInstance().getUserCIID(userID);
				// Users without a positive CI id in this help desk are skipped.
				if (ciid != null && ciid > 0) {
					UpdateQuery up = new UpdateQueryImpl("CI");
					up.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), ciid, 0));
					up.setUpdateColumn("CINAME", row.get("FIRST_NAME"));
					up.setUpdateColumn("DESCRIPTION", row.get("DESCRIPTION"));
					up.setUpdateColumn("SITEID", siteID);
					DataAccessUtil.getInstance().update(up);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace(); 
			throw e; 
		}
		finally {
			MDHThreadLocal.setHelpdeskId(oldHelpDeskID); 
			MDHThreadLocal.setUserSkipValidation(skipUserValidation); 
		} 
	}

	/**
	 * Needs all three tables. Each PortalUsers row supplies its own help desk and CI id, and all
	 * of them are linked to the first UserDepartment row's department.
	 */
	private void addUserDeptRelationships(DataObject userDO) throws Exception {
		if(userDO.containsTable("UserDepartment") && userDO.containsTable("PortalUsers") && userDO.containsTable("CI")) {
			Long oldHelpDeskID = MDHThreadLocal.getHelpdesk(); 
			Boolean skipUserValidation = MDHThreadLocal.skipUserValidation(); 
			try {
				java.util.Iterator itr = userDO.getRows("PortalUsers"); 
				while(itr.hasNext()) {
					Row row = (Row)itr.next(); 
					MDHThreadLocal.setHelpdeskId((Long) row.get("HELPDESKID"));
					MDHThreadLocal.setUserSkipValidation(true);
					DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
					dObj =CMDBUtil.getInstance().addUserDeptRelationships(dObj, 
							(Long) userDO.getFirstRow("UserDepartment").get("DEPTID"), (Long) 
							row.get("CIID"));
					DataAccessUtil.getInstance().add(dObj);
				}
			}
			catch(Exception e) {
				e.printStackTrace(); 
				throw e; 
			}
			finally {
				MDHThreadLocal.setHelpdeskId(oldHelpDeskID); 
				MDHThreadLocal.setUserSkipValidation(skipUserValidation); 
			} 
		}
	}

	/**
	 * For each help desk this runs in three steps. It deletes the USER_DEPARTMENT relationship
	 * between the user CI and the old department CI in either direction. It then deletes any
	 * relationship between the user CI and the new department CI so the add below does not
	 * duplicate it. Finally it adds the new link where the user is a portal user.
	 */
	private void updateUserDeptRelationships(DataObject userDO,UserBean newBean, UserBean oldBean ) throws Exception {
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk(); 
		Boolean skipUserValidation = MDHThreadLocal.skipUserValidation(); 
		try {
			DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache(); 
			Long oldDeptID = null;
			if(oldBean.has("department") && !oldBean.isNull("department")) {
				oldDeptID = oldBean.getJSONObject("department").getLong("id");
			}

			Criteria crit =null, crit2=null; 
			Long userID = newBean.getId(); 
			java.util.Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
			while(itr.hasNext()) {
				Row row = (Row)itr.next(); 
				MDHThreadLocal.setHelpdeskId((Long)row.get("ID"));
				MDHThreadLocal.setUserSkipValidation(true);
				Long userCIID = CMDBUtil.getInstance().getCIIDForUser(userID);

				if(oldDeptID != null) {
					Long deptCIID = CMDBUtil.getInstance().getCIIDForDepartment(oldDeptID);	
					if(userCIID != null && deptCIID != null) {
						crit = new Criteria( Column.getColumn("CIRelationships", "CIID"),userCIID, 0);
						crit=crit.and(new Criteria(Column.getColumn("CIRelationships","CIID2"),deptCIID,0));
						crit2=new Criteria(Column.getColumn("CIRelationships","CIID2"),userCIID,0);
						crit2=crit2.and(new Criteria(Column.getColumn("CIRelationships","CIID"),deptCIID,0));
						// The relationship is matched in both directions: (CIID=user AND
						// CIID2=dept) OR (CIID2=user AND CIID=dept).
						crit=crit.or(crit2);
						crit = crit.and(new Criteria( Column.getColumn("CIRelationships", "RELATIONSHIPTEXT"),"USER_DEPARTMENT", 0));
						DataAccessUtil.getInstance().delete(crit);

						// This second delete has no RELATIONSHIPTEXT filter, so every link between
						// the user CI and the new department CI is removed.
						deptCIID = CMDBUtil.getInstance().getCIIDForDepartment((Long) userDO.getFirstRow("UserDepartment").get("DEPTID"));
						crit = new Criteria( Column.getColumn("CIRelationships", "CIID"),userCIID, 0);
						crit=crit.and(new Criteria(Column.getColumn("CIRelationships","CIID2"),deptCIID,0));
						crit2=new Criteria(Column.getColumn("CIRelationships","CIID2"),userCIID,0);
						crit2=crit2.and(new Criteria(Column.getColumn("CIRelationships","CIID"),deptCIID,0));
						crit=crit.or(crit2);
						DataAccessUtil.getInstance().delete(crit);
					}
				}

				if(userCIID!=null && MDHUsers.getInstance().isPortalUser(userID)) {
					DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
					dObj =CMDBUtil.getInstance().addUserDeptRelationships(dObj, (Long) userDO.getFirstRow("UserDepartment").get("DEPTID"), userCIID);
					DataAccessUtil.getInstance().add(dObj);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace(); 
			throw e; 
		}
		finally {
			MDHThreadLocal.setHelpdeskId(oldHelpDeskID); 
			MDHThreadLocal.setUserSkipValidation(skipUserValidation); 
		} 
	}

	/**
	 * Called when an update drops the department. The caller has already checked that the old bean
	 * holds a non-null department. In each help desk it removes the old USER_DEPARTMENT link and
	 * sets SITEID to null on the user's CI.
	 */
	private void deleteUserDeptRelationshipAndSite(UserBean oldBean,UserBean newBean) throws Exception {
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk(); 
		Boolean skipUserValidation = MDHThreadLocal.skipUserValidation(); 
		try {
			DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache(); 
			Criteria crit =null, crit2=null; 
			Long oldDeptID = null;
			oldDeptID = oldBean.getJSONObject("department").getLong("id");
			Long userID = newBean.getId(); 
			java.util.Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
			while(itr.hasNext()) {
				Row row = (Row)itr.next(); 
				MDHThreadLocal.setHelpdeskId((Long)row.get("ID"));
				MDHThreadLocal.setUserSkipValidation(true);
				Long userCIID = CMDBUtil.getInstance().getCIIDForUser(userID);         

				if(oldDeptID != null) {
					Long deptCIID = CMDBUtil.getInstance().getCIIDForDepartment(oldDeptID);    
					if(userCIID != null && deptCIID != null) {
						crit = new Criteria( Column.getColumn("CIRelationships", "CIID"),userCIID, 0);
						crit=crit.and(new Criteria(Column.getColumn("CIRelationships","CIID2"),deptCIID,0));
						crit2=new Criteria(Column.getColumn("CIRelationships","CIID2"),userCIID,0);
						crit2=crit2.and(new Criteria(Column.getColumn("CIRelationships","CIID"),deptCIID,0));
						crit=crit.or(crit2);
						crit = crit.and(new Criteria( Column.getColumn("CIRelationships", "RELATIONSHIPTEXT"),"USER_DEPARTMENT", 0));
						DataAccessUtil.getInstance().delete(crit);
					}
				}
				UpdateQuery up = new UpdateQueryImpl("CI");
				up.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), userCIID, 0));
				up.setUpdateColumn("SITEID", null);
				DataAccessUtil.getInstance().update(up);
			}
		}
		catch(Exception e) {
			e.printStackTrace(); 
			throw e; 
		}
		finally {
			MDHThreadLocal.setHelpdeskId(oldHelpDeskID); 
			MDHThreadLocal.setUserSkipValidation(skipUserValidation); 
		} 
	}

	/**
	 * Runs only for "orguser" or "user" entities whose login notification is enabled. The
	 * isCommonNotification thread-local marker is set while the mail is sent and removed
	 * afterwards. Failures are rethrown as a plain Exception that carries only the message.
	 */
	private void handleAfterDBEventForAdd(APIRequest apiRequest, String entityName, DataObject addDO, UserBean inputJSON) throws Exception {
		Long userID = (Long)addDO.getFirstValue("AaaUser", "USER_ID");
		if(("orguser".equals(entityName)||"user".equals(entityName)) && ServiceDeskUtil.getInstance().isLoginNotificationEnabled(userID)) {
			try{
				MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
				HashMap userMap = getUserDetailsMap(userID, inputJSON);
				NotificationStringParser.getInstance().mailRequesterOnLoginInfo(inputJSON, userMap);

			}catch (Exception e) {
				throw new Exception(e.getMessage());
			}finally{
				MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
			}
		}
	}

	/**
	 * Builds the keyed values for the login mail: id, email, login name, the password from the
	 * input, and full name. Each value except the id is read with optString.
	 */
	private HashMap getUserDetailsMap(Long userId,UserBean inputJSON) {
		HashMap ht = new HashMap();
		ht.put("userID", userId);
		ht.put("email", inputJSON.optString("email_id"));
		ht.put("userName", inputJSON.optString("login_name"));
		ht.put("userPwd", inputJSON.optString("password"));
		ht.put("fullName", inputJSON.optString("name"));
		return ht;
	}}
