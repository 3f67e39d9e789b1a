/*
 * Passes user lifecycle events on to integration hooks. On service desk builds, a bridge
 * implementation is loaded by class name and told about user creates, updates and deletes.
 * Two-factor enrollment and integration keys are updated on user update and before deletion, and
 * integration keys are cleared on portal delete. Each method catches and logs its own exceptions,
 * so a failing hook does not stop the caller.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UserUtil {

	private static Logger logger;

	private static UserUtil util;

	/**
	 * Creates the instance lazily and sets the logger only on this first call.
	 */
	public static UserUtil getInstance() throws Exception {

		if (util == null) {
			util = new UserUtil();
			UserUtil.logger = Logger.getLogger(UserUtil.class.getName());
		}
		return util;
	}

	public void deleteUserFromApplication(Long[] userIDs) {
		try {

			if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {

				// The bridge is instantiated by reflection anew on every call.
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class
						.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")
						.newInstance();

				// The whole ID array goes to one entity-delete call, then each ID gets its own
				// integration delete and extension deregistration.
				sdpBridge.handleEntityDelete("user", userIDs);

				for (Long moduleID : userIDs) {
					sdpBridge.handleEntityForIntegration(
							"delete", moduleID, null, null);
					sdpBridge.deregisterExtension(moduleID);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			UserUtil.logger.log(Level.INFO,
					"File : UserUtil.java. Exception while deleting user common data : "
							+ e.getMessage());
		}
	}

	public void deleteUserFromPortal(String[] userIDs) {
		try {

			UserUtil.logger
					.log(Level.INFO,
							"deleteUserFromPortal Method invoked for common portal specific delete");
			// Each ID is parsed with Long.valueOf; a non-numeric ID throws, and the catch then
			// skips every remaining ID.
			for (String id : userIDs) {
				IntegrationKeyUtil.getInstance()
				.handleUserDeleteForIntegrationKey(Long.valueOf(id), false);
			}

		} catch (Exception e) {
			e.printStackTrace();
			UserUtil.logger
			.log(Level.INFO,
					"File : UserUtil.java. Exception while deleting portal data : "
							+ e.getMessage());
		}
	}

	public void addUser(EntityBeanObject newBean, String entityName,
			Long userID) throws Exception {

		try {
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {

				UserUtil.logger
				.log(Level.INFO,
						"addUser Method invoked for user add");

				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class
						.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")
						.newInstance();

				sdpBridge.handleEntityForIntegration("create", userID, null, newBean);
			}

		} catch (Exception e) {
			e.printStackTrace();
			UserUtil.logger
			.log(Level.INFO,
					"File : UserUtil.java. Exception while adding user data : "
							+ e.getMessage());
		}
	}

	public void updateUser(EntityBeanObject newBean,
			EntityBeanObject oldBean, String entityName, Long userID) throws Exception {

		try {
			// Old and new login names and domains are passed together so the enrollment handler
			// can compare them.
			JSONObject tfaArguments = new JSONObject();
			tfaArguments.put("loginName", (Object) newBean.get("login_name"));
			tfaArguments.put("oldLoginName", (Object) oldBean.get("login_name"));
			tfaArguments.put("domainName", (Object) newBean.get("domain"));
			tfaArguments.put("oldDomainName", (Object) oldBean.get("domain"));

			SDTFAUtil.getInstance()
			.handleME1FWUserEnrollmentDetails("userUpdate",
					tfaArguments);
			IntegrationKeyUtil.getInstance()
			.handleUserUpdateForIntegrationKey(userID,
					oldBean, newBean, entityName);

		} catch (Exception e) {
			e.printStackTrace();
			UserUtil.logger
			.log(Level.INFO,
					"File : UserUtil.java. Exception while updating user data : "
							+ e.getMessage());
		}
		// Runs in its own try so the bridge update still happens if the enrollment or
		// integration-key step failed.
		try {

			if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				String action = "update";
				// The entity name "changes_as_user" is passed through as the action in place of
				// "update".
				if (entityName.equals("changes_as_user")) {
					action = entityName;
				}

				UserUtil.logger
				.log(Level.INFO,
						"updateUser Method invoked for user update");
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class
						.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")
						.newInstance();

				sdpBridge.handleEntityForIntegration(action, userID, oldBean, newBean);

				// When telephony goes from enabled to disabled, the old bean's sip_user extension
				// is deregistered.
				if(!newBean.getBoolean("enable_telephony") && oldBean.getBoolean("enable_telephony")){
					sdpBridge.deregisterExtension(oldBean.getString("sip_user"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			UserUtil.logger
			.log(Level.INFO,
					"File : UserUtil.java. Exception while updating user data : "
							+ e.getMessage());
		}

	}


	/**
	 * Runs the enrollment and integration-key cleanup for one user; the second argument here is
	 * true, whereas deleteUserFromPortal passes false.
	 */
	public void beforeDeleteUserFromApp(Long userID) {

		try {

			UserUtil.logger
			.log(Level.INFO,
					"beforeDeleteUserFromApp Method invoked for before user delete from application");
			JSONObject tfaArguments = new JSONObject();
			tfaArguments.put("delUserID", userID);
			SDTFAUtil.getInstance()
			.handleME1FWUserEnrollmentDetails("userDelete",
					tfaArguments);
			IntegrationKeyUtil.getInstance()
			.handleUserDeleteForIntegrationKey(userID, true);
		}

		catch (Exception e) {
			e.printStackTrace();
			UserUtil.logger
			.log(Level.INFO,
					"File : UserUtil.java. Exception before deleting user from application : "
							+ e.getMessage());
		}

	}

}
