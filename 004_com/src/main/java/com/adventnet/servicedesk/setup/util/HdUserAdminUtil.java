package com.adventnet.servicedesk.setup.util;

import org.json.JSONObject;

import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

/** The help desk's checks of users. */
public class HdUserAdminUtil
{
	private static final HdUserAdminUtil INSTANCE = new HdUserAdminUtil();

	public static HdUserAdminUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The technician the JSON names (id, email_id or name) when he is a technician of the site
	 * (UserAdminUtil.validateAndGetTechIdForWorkOrderAPI) and, with a group, in the group; null otherwise.
	 */
	public Long validateAndGetTechIdForWorkOrderAPI(JSONObject techJSON, Long siteId, Long groupId) throws Exception
	{
		Long techId = UserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(techJSON, siteId);
		if (techId != null && groupId != null && !TechSiteMappingUtil.getInstance().validateGroupTech(groupId, techId)) {
			return null;
		}
		return techId;
	}
}
