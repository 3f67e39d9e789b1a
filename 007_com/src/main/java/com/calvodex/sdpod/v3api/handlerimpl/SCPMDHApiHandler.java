/*
 * Only users holding SDOrgAdmin may act through the owners referring field. Requests with no
 * referring field, or through any other field, are decided by the parent's check alone.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

public class SCPMDHApiHandler extends MDHApiHandler
{
	public SCPMDHApiHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		if (info.referringField != null && "owners".equals(info.referringField.getName()))
		{
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))
			{
				// Returning here skips the parent check entirely, so no role definition can grant
				// access when this role is missing.
				return false;
			}
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
}
