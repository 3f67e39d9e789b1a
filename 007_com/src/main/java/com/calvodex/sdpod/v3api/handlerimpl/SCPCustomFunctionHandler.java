/*
 * Refuses add and update requests for custom functions when the license is SCP and the
 * AutomationBundle module is disabled, and logs the refusal. Every other combination, including
 * other operations and other licenses, falls through to the parent's role-based authorization.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class SCPCustomFunctionHandler extends CustomFunctionHandler
{
	/**
	 * The logger is named after CustomFunctionHandler, so these records go under the parent's
	 * logger rather than this class's.
	 */
	private static Logger logger = Logger.getLogger(CustomFunctionHandler.class.getName());

	public SCPCustomFunctionHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception
	{
		// The operation as originally requested is checked, not any operation derived from it
		// later.
		EntityOperation oper = info.originalEntityOperation;
		if (ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle"))
		{
			if (EntityOperation.ADD.equals(oper) || EntityOperation.UPDATE.equals(oper))
			{

				logger.log(Level.INFO, "Add / Update operation is not allowed for standard license in SCP");
				return false;
			}
		}
		return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
	}
}
