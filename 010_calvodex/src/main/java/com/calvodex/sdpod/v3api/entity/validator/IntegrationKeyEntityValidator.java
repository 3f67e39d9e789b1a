/*
 * Prepares and checks integration keys. On add, a missing key is filled with an encrypted random
 * upper-case UUID and a missing technician id with the current user's id; then the inherited
 * preprocessing runs. On add and update the role list is checked, and an update to a key whose old
 * status is deleted is refused. The role check rejects duplicates, two admin roles together, two
 * roles outright, and lists made up only of restricted roles.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationKeyEntityValidator extends DefaultEntityValidator {

	public IntegrationKeyEntityValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		
		APIRequest req = APIContext.getAPIRequest();

		// Defaults are filled before super.validateAndPreProcess so the inherited checks see a
		// complete bean; values the caller supplied are kept.
		if (EntityOperation.ADD.equals(req.operation)) {
			if (!newBean.has("key")) {
				newBean.put("key", CryptoUtil.encrypt(UUID.randomUUID().toString().toUpperCase()));
			}
			if (!newBean.has("technician_id")) {
				newBean.put("technician_id", ServiceDeskUtil.getInstance().getUserId());
			}
		}

		super.validateAndPreProcess(oldBean, newBean);

		if (EntityOperation.ADD.equals(req.operation) || EntityOperation.UPDATE.equals(req.operation)) {
			validateAssociatedRoles(newBean.getJSONArray("roles"));
		}

		// This check runs after the role validation, so a deleted key sent with bad roles is
		// reported as a role error first.
		if(EntityOperation.UPDATE.equals(req.operation) && "deleted".equals(oldBean.getString("status"))){
			throw new SDPAPIException("mdh.unsupported.operation", 11002);
		}

    }

	private void validateAssociatedRoles(JSONArray associatedRoleObj) throws Exception {
		if (associatedRoleObj != null) {
			JSONObject roleObj = null;
			Long roleID = null;
			List<Long> roleIDs = new ArrayList<Long>();
			List<Long> adminRoleIDs = new ArrayList<Long>();
			// Role ids are looked up by name on each call; the site admin id may be null, and it
			// then never counts as an admin role.
			Long adminRoleID = IntegrationKeyUtil.getInstance().getRoleId("SDAdmin");
			Long siteAdminRoleID = IntegrationKeyUtil.getInstance().getRoleId("SDSiteAdmin");
			Long ziaVerifierRoleID = IntegrationKeyUtil.getInstance().getRoleId("ZiaVerifier");
			Long searchAdminRoleID = IntegrationKeyUtil.getInstance().getRoleId("SearchAdmin");
			List<Long> restrictedIDs = new ArrayList<Long>(
					Arrays.asList(IntegrationKeyUtil.getInstance().getRoleId("AERemoteControl"),
					IntegrationKeyUtil.getInstance().getRoleId("SDReport")));

			for (int i = 0; i < associatedRoleObj.length(); i++) {
				roleObj = associatedRoleObj.getJSONObject(i);
				roleID = roleObj.getLong("id");
				if (roleID != null) {
					// Duplicates are rejected first, so adminRoleIDs can reach two only when
					// SDAdmin and SDSiteAdmin are both present.
					if (roleIDs.contains(roleID)) {
						throw new SDPAPIException(4001, "roles");
					}
					roleIDs.add(roleID);
					// && binds tighter than ||, so SDAdmin always counts as an admin role, while
					// SDSiteAdmin counts only when sites are enabled.
					if (adminRoleID.equals(roleID) || ServiceDeskUtil.getInstance().isSiteEnabled() && siteAdminRoleID!=null && siteAdminRoleID.equals(roleID)) {
						adminRoleIDs.add(roleID);
						if (adminRoleIDs.size() > 1) {
							throw new SDPAPIException(4001, "roles");
						}
					}
					// ZiaVerifier and SearchAdmin may not be assigned through a key at all.
					if (roleID.equals(ziaVerifierRoleID)) {
						throw new SDPAPIException(4001, "roles");
					}
					if (roleID.equals(searchAdminRoleID)) {
						throw new SDPAPIException(4001, "roles");
					}
				}
			}
			// At least one role outside the restricted set is required
			Long count = roleIDs.stream().filter(id -> !restrictedIDs.contains(id)).count();
			// Example: roles [AERemoteControl, SDReport] give a count of 0 and fail, while adding
			// any other allowed role gives 1 and passes; an empty roles array also gives 0 and
			// fails.
			if(count == 0L){
				throw new SDPAPIException(4001, "roles");
			}
		}
	}
}
