package com.calvodex.servicedesk.accesscontrol;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Who a record shared to users and departments (a filter's shared_to: entries {"user": {"id"}} or
 * {"department": {"id"}}) is open to, and which entities a user may share it with.
 */
public class DefaultAccessControlManager {

	/** Whether one of the entries names the user, or a department the user belongs to (UserDepartment). */
	public boolean hasAccess(JSONArray sharedTo, Long userId) throws Exception {
		if (sharedTo == null || userId == null) {
			return false;
		}
		for (int i = 0; i < sharedTo.length(); i++) {
			JSONObject entry = sharedTo.optJSONObject(i);
			if (entry == null) {
				continue;
			}
			JSONObject user = entry.optJSONObject("user");
			if (user != null && userId.equals(user.optLong("id"))) {
				return true;
			}
			JSONObject department = entry.optJSONObject("department");
			if (department != null) {
				Criteria member = new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, 0)
						.and(new Criteria(Column.getColumn("UserDepartment", "DEPTID"), department.optLong("id"), 0));
				if (!DataAccessUtil.getInstance().get("UserDepartment", member).isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}

	/** Whether the entity exists and its module is licensed, so that records may be shared with its members. */
	public boolean isEntityAccessAllowedForUser(APIRequest apiRequest, String entityName) {
		return Entity.getByName(entityName) != null && SDPAPIUtil.validateLicenseForEntity(entityName);
	}
}
