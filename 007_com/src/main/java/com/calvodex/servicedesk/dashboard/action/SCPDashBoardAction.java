/*
 * Decides whether the current user may see a dashboard widget module from the user's roles: an
 * SDAdmin role grants every module.
 */
package com.calvodex.servicedesk.dashboard.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class SCPDashBoardAction extends MSPDashBoardAction {

	protected boolean checkUserModulePermission(String widgetModule) throws Exception
	{
		boolean permitted = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		// Without an SCP license, a non-admin is denied for every module. With one, each listed
		// module name needs its own role, and an unlisted module stays denied.
		if(!permitted && ServiceDeskUtil.isSCPLicense()){
			if("AllBU".equals(widgetModule))
			{
				permitted = ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests");
			}
			if("Customer".equals(widgetModule))
			{
				permitted = ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts");
			}
			if("Solution".equals(widgetModule))
			{
				permitted = ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions");
			}
			if("AccountContract".equals(widgetModule))
			{
				permitted = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
			}
			if("Requester".equals(widgetModule))
			{
				permitted = ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests");
			}
		}
		return permitted;
	}
}
