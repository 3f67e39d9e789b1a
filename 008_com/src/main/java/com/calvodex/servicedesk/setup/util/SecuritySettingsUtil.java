package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.setup.SSConstants;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The security settings' accounts locked after bad logins (LockedAccountDetails, with the bad login status of
 * the account from that address, AaaAccBadLoginStatus): an account stays locked while its last bad login lies
 * within the unlock interval. Bad login lockout is configured by the setting IS_BAD_LOGIN_CONFIGURED
 * (category SECURITY_SETTINGS).
 */
public class SecuritySettingsUtil {

	/** The administrators and the organization administrators see and unlock the locked accounts. */
	public static boolean hasPermitToViewLockAccountsDetails() throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || MDHSettings.getInstance().isOrganizationAdmin();
	}

	private boolean isBadLoginConfigured() throws Exception {
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_BAD_LOGIN_CONFIGURED", "SECURITY_SETTINGS", "false"));
	}

	/**
	 * The accounts locked now: {"locked_accounts": [{id, locked_username, locked_ipaddress}]}; empty when bad
	 * login lockout is not configured.
	 */
	public JSONObject getLockedAccountDetails() throws Exception {
		JSONObject result = new JSONObject();
		if (!isBadLoginConfigured()) {
			return result;
		}
		TechnicianSpaceUtil spaceUtil = TechnicianSpaceUtil.getInstance();
		SelectQuery query = spaceUtil.getSelectQueryforLockedAccount();
		query.setCriteria(new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, 0));
		DataObject locks = DataAccessUtil.getInstance().get(query);
		JSONArray accounts = new JSONArray();
		for (Iterator<?> rows = locks.getRows("LockedAccountDetails"); rows.hasNext();) {
			Long lockId = (Long) ((Row) rows.next()).get("LOCK_ID");
			JSONObject details = spaceUtil.getLockedAccountDetails(lockId, locks);
			if (details.getBoolean("is_account_locked")) {
				accounts.put(new JSONObject().put("id", lockId).put("locked_username", details.get("locked_username")).put("locked_ipaddress", details.get("locked_ipaddress")));
			}
		}
		return result.put("locked_accounts", accounts);
	}

	/**
	 * Unlocks the accounts that the input names ({"unlocked_accounts": {"id": a lock's id, or a list of them}}):
	 * their bad logins from that address are forgotten and the lock is lifted. Status 200, or the code of the
	 * failure with its message.
	 */
	public DataTransferObject deleteLockedAccountDetails(JSONObject json) throws Exception {
		DataTransferObject dto = new DataTransferObject();
		JSONObject input = json.optJSONObject("unlocked_accounts");
		Object ids = input == null ? null : input.opt("id");
		JSONArray lockIds = ids instanceof JSONArray ? (JSONArray) ids : new JSONArray().put(ids);
		if (ids == null) {
			dto.statusCode = SSConstants.INVALID_DATA;
			dto.message = "sdp.api.errormessage.no.data.dound";
			return dto;
		}
		for (int i = 0; i < lockIds.length(); i++) {
			Criteria lockCriteria = new Criteria(Column.getColumn("LockedAccountDetails", "LOCK_ID"), lockIds.getLong(i), 0);
			Row lock = DataAccessUtil.getInstance().get("LockedAccountDetails", lockCriteria).getRow("LockedAccountDetails");
			if (lock == null) {
				dto.statusCode = SSConstants.INVALID_DATA;
				dto.message = "sdp.api.errormessage.no.data.dound";
				return dto;
			}
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), lock.get("ACCOUNT_ID"), 0)
					.and(Column.getColumn("AaaAccBadLoginStatus", "HOST"), lock.get("IPADDRESS"), 0));
			DataAccessUtil.getInstance().delete(lockCriteria);
		}
		dto.statusCode = 200;
		return dto;
	}

	/**
	 * The locks that ended (no bad login of the account from that address lies within the unlock interval any more)
	 * are forgotten.
	 */
	public static void deleteUnnecessaryLockedDetails() throws Exception {
		TechnicianSpaceUtil spaceUtil = TechnicianSpaceUtil.getInstance();
		DataObject locks = DataAccessUtil.getInstance().get(spaceUtil.getSelectQueryforLockedAccount());
		for (Iterator<?> rows = locks.getRows("LockedAccountDetails"); rows.hasNext();) {
			Row lock = (Row) rows.next();
			Criteria badLogin = new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), lock.get("ACCOUNT_ID"), 0)
					.and(Column.getColumn("AaaAccBadLoginStatus", "HOST"), lock.get("IPADDRESS"), 0);
			if (locks.getRow("AaaAccBadLoginStatus", badLogin) == null || !spaceUtil.getLockedAccountDetails((Long) lock.get("LOCK_ID"), locks).getBoolean("is_account_locked")) {
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("LockedAccountDetails", "LOCK_ID"), lock.get("LOCK_ID"), 0));
			}
		}
	}

	/** The accounts' locks and bad logins go (their users are deleted). */
	public void removeAccountLockDetails(java.util.ArrayList<Long> accountIds) throws Exception {
		if (accountIds == null || accountIds.isEmpty()) {
			return;
		}
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountIds.toArray(), QueryConstants.IN));
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), accountIds.toArray(), QueryConstants.IN));
	}

	/**
	 * The deleted technicians no longer get the notification of a locked account: they leave the escalation list
	 * (EscalateToN) of the notification type AccountLockNotification.
	 */
	public void disableAccountLockNotificationForTechnician(Long[] userIds) throws Exception {
		if (userIds == null || userIds.length == 0) {
			return;
		}
		DataObject notifications = DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "AccountLockNotification", 0));
		for (Iterator<?> rows = notifications.getRows("NotificationContent"); rows.hasNext();) {
			Object escalationId = ((Row) rows.next()).get("ESCALATETOID");
			if (escalationId != null) {
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalationId, 0)
						.and(new Criteria(Column.getColumn("EscalateToN", "USERID"), userIds, QueryConstants.IN)));
			}
		}
	}

	/** The settings of category SECURITY_SETTINGS that the program reads (each where it is used: none takes a restart). */
	private static final List<String> SETTINGS = Arrays.asList("IS_BAD_LOGIN_CONFIGURED", "REMOVE_EXIF_METADATA", "ENABLE_AV", "AV_HOST", "AV_PORT", "AV_SERVICE", "IS_PASSWORD_POLICY_ENABLED", "IS_FORCE_PASSWORD_RESET");

	/**
	 * The security settings saved (GlobalConfig, category SECURITY_SETTINGS), by their names in lower case, put
	 * into the details given under "security_settings" as a map: an empty map when none is saved.
	 */
	public JSONObject getSecuritySettingsDetails(JSONObject details) throws Exception {
		LinkedHashMap<String, Object> settings = new LinkedHashMap<String, Object>();
		for (String setting : SETTINGS) {
			String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(setting, "SECURITY_SETTINGS");
			if (value != null) {
				settings.put(setting.toLowerCase(), value);
			}
		}
		return details.put("security_settings", (Object) settings);
	}

	/**
	 * Saves the security settings of the input ({"security_settings": {name: value}}): status 200; a name that
	 * is no security setting is refused (INVALID_DATA) and nothing is saved.
	 */
	public DataTransferObject updateSecuritySettingsData(JSONObject json) throws Exception {
		DataTransferObject dto = new DataTransferObject();
		JSONObject input = json.optJSONObject("security_settings");
		if (input == null || input.length() == 0) {
			dto.statusCode = SSConstants.INVALID_DATA;
			dto.message = "sdp.api.errormessage.no.data.dound";
			return dto;
		}
		for (String name : input.keySet()) {
			if (!SETTINGS.contains(name.toUpperCase())) {
				dto.statusCode = SSConstants.INVALID_DATA;
				dto.message = name + " is not a security setting";
				return dto;
			}
		}
		for (String name : input.keySet()) {
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(name.toUpperCase(), "SECURITY_SETTINGS", String.valueOf(input.get(name)));
		}
		dto.statusCode = 200;
		return dto;
	}

	/** Whether a password policy is set for the passwords kept here (setting IS_PASSWORD_POLICY_ENABLED). */
	public static boolean isPasswordPolicyEnabled() throws Exception {
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_PASSWORD_POLICY_ENABLED", "SECURITY_SETTINGS", "false"));
	}

	/** Whether a new user must change his password at his first sign-in (setting IS_FORCE_PASSWORD_RESET). */
	public static boolean isForcePasswordReset() throws Exception {
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_FORCE_PASSWORD_RESET", "SECURITY_SETTINGS", "false"));
	}

	/**
	 * Checks a user's new password against the password rule: "success", or the message key of the rule it breaks
	 * (the rule holds no more than that a password is given).
	 */
	public static String validateForPasswordRule(String loginName, String password) {
		if (password == null || password.trim().isEmpty()) {
			return "sdp.api.user.password.empty";
		}
		return "success";
	}

	/**
	 * The password policy: whether it is on (IS_PASSWORD_POLICY_ENABLED) and its rules as the administrator saved them
	 * (setting PASSWORD_POLICY, a JSON object; none saved: {}), as {"is_password_policy_enabled", "password_policy"}.
	 */
	public static JSONObject getPasswordPolicy() throws Exception {
		String policy = GlobalConfigUtil.getInstance().getGlobalConfigValue("PASSWORD_POLICY", "SECURITY_SETTINGS");
		return new JSONObject().put("is_password_policy_enabled", isPasswordPolicyEnabled()).put("password_policy", new JSONObject(policy == null ? "{}" : policy));
	}

	/**
	 * Saves the password policy of the input (its "is_password_policy_enabled" and, as a JSON object, its
	 * "password_policy"), and answers the policy saved with "status" success.
	 */
	public JSONObject getUpdatePasswordPolicy(JSONObject input) throws Exception {
		if (input.has("is_password_policy_enabled")) {
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_PASSWORD_POLICY_ENABLED", "SECURITY_SETTINGS", String.valueOf(input.getBoolean("is_password_policy_enabled")));
		}
		if (input.optJSONObject("password_policy") != null) {
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PASSWORD_POLICY", "SECURITY_SETTINGS", input.getJSONObject("password_policy").toString());
		}
		return getPasswordPolicy().put("status", "success");
	}

	/** Whether the new password of the input ({"login_name", "password"}) keeps the password rule (validateForPasswordRule). */
	public static boolean validateNewPassword(JSONObject input) {
		return "success".equals(validateForPasswordRule(input.optString("login_name", null), input.optString("password", null)));
	}
}
