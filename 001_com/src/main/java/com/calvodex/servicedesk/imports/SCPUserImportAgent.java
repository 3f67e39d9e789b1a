/*
 * Supplies customer-portal import rules for user records, layered over the inherited import agent
 * by overriding its hooks. A directory check and an MDH setup check together decide who may open
 * the import wizard, which entity name and label the first import entry gets, and which user type
 * is used when an existing user is looked up for update. It also maps text values of the
 * viewing-scope column to numeric codes, puts the job title field under personal details, and
 * leaves account data in the input unchanged.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SCPUserImportAgent extends MSPUserImportAgent{
	
	private static final Logger LOGGER = Logger.getLogger(SCPUserImportAgent.class.getName());
	public SCPUserImportAgent(String module){
		super(module);
	}
	
	public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId)
			throws Exception {
		// Returns false in two cases: MDH is set up, the ESM directory is active and the user
		// lacks SDOrgAdmin; or the ESM directory is not active and the user lacks SDAdmin. With
		// the ESM directory active but MDH not set up, neither case matches and access is granted.
		if ((MDHSettings.getInstance().isMDHSetup() && MDHThreadLocal.isESMDirectory() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) || (!MDHThreadLocal.isESMDirectory() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))){
			return false;
		}
		return true;
	}

	@Override
	protected String getFieldCategory(String fieldName) {
		// Only jobtitle is moved to a different category; every other field keeps the inherited
		// one.
		if("jobtitle".equals(fieldName)){
			return "personalDetails";
		}
		return super.getFieldCategory(fieldName);
	}
	
	public JSONArray finaliseEntitiesListForUser(JSONArray entities_to_import) {
		// Only index 0 is rewritten, so the array must have at least one entry or org.json throws;
		// the same array is changed in place and returned.
		if (MDHSettings.getInstance().isMDHSetup()
				&& MDHThreadLocal.isESMDirectory()) {
			entities_to_import.getJSONObject(0).put("entity", "orguser");
			entities_to_import.getJSONObject(0).put("display_name", SDPAPIUtil.getI18NString("sdp.admin.technician.title"));
		}
		else{
			entities_to_import.getJSONObject(0).put("entity", "user");
			entities_to_import.getJSONObject(0).put("display_name", SDPAPIUtil.getI18NString("sdp.admin.leftpanel.users.requester"));
		}
		return entities_to_import;
	}
	
	public Long getEntityId(Entity entity, JSONObject inputJSON, Long impHistoryId) {
		Long userId = null;
		String userType = null;
		// userType stays null unless both the license and the MDH checks pass.
		if (ServiceDeskUtil.isSCPLicense() && MDHSettings.getInstance().isMDHSetup()) {
			userType = MDHThreadLocal.isESMDirectory() ? "OrganizationUser" : "Contact";
		}
		String emailAddress = (inputJSON.has("email_id") ? inputJSON.getString("email_id") : null);
		// login_name is read outside the try block, so a missing key throws to the caller, while a
		// missing email_id just gives null.
		String loginName = inputJSON.getString("login_name");
		// An absent or JSON-null domain leaves domainId null, which skips the domain-name lookup
		// below.
		Long domainId = (inputJSON.has("domain") && !inputJSON.isNull("domain"))?inputJSON.getJSONObject("domain").getLong("id"):null;
		try {
			String domainName = (domainId != null) ? SDPAPIUtil.getRefEntityPartialData(Entity.getByName("domain"), domainId).getString("name") : null;
			userId = UserAdminUtil.getInstance().getUserIdToUpdate(emailAddress, loginName, domainName, getAccountId(inputJSON), "csv", userType);
		} catch (Exception e) {
			// Lookup failures are logged and not rethrown, so the caller receives null in the same
			// way as when no user matched.
			LOGGER.log(Level.SEVERE,"Exception while fetching user id ",e);
		}
		return userId;
	}
	
	protected Long getManageRole(String role) throws SDPAPIException {
		// Matching is exact and case-sensitive; any other text, including null, falls through to
		// the exception with code 4001.
		if ("Only their own requests".equals(role)) {
			return 0l;
		} else if ("Requests belonging only to their account/sub account".equals(role)) {
			return 5l;
		} else if ("All their account requests".equals(role)) {
			return 3l;
		}
		throw new SDPAPIException("sdp.admin.user.contactallowedtoview", 4001, "requester_allowed_to_view");
	}

	protected void updateAccountToInputData(JSONObject inputData, Properties mapping) {
		return;
	}

}
