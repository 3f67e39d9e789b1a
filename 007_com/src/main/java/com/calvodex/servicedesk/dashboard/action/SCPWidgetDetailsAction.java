/*
 * Widens the parent's widget permission check for SCP modules: when the parent denies access, the
 * module name is matched to a single permission, which is checked through SDAuthorizationUtil
 * against the request.
 */
package com.calvodex.servicedesk.dashboard.action;

import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;

public class SCPWidgetDetailsAction extends WidgetDetailsAction {

	@Override
	protected boolean checkUserModulePermission(HttpServletRequest request,String widgetModule,String widgetId) throws Exception
	{
		boolean permitted = super.checkUserModulePermission(request, widgetModule, widgetId);
		// Only a denial is re-examined, so a grant from the parent is never taken back. A module
		// not named below keeps the parent's false.
		if(!permitted)
		{
			SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
			if("AllBU".equals(widgetModule))
			{
				permitted = sdpAuthUtil.isUserPermitted(request,"ViewRequests");
			}
			if("Customer".equals(widgetModule))
			{
				permitted = sdpAuthUtil.isUserPermitted(request,"ViewAccounts");
			}
			if("Solution".equals(widgetModule))
			{
				permitted = sdpAuthUtil.isUserPermitted(request,"ViewSolutions");
			}
			if("Requester".equals(widgetModule))
			{
				// Unlike the dashboard action, the Requester module here checks ViewRequester
				// rather than ViewRequests.
				permitted = sdpAuthUtil.isUserPermitted(request,"ViewRequester");
			}
			if("AccountContract".equals(widgetModule))
			{
				permitted = sdpAuthUtil.isUserPermitted(request,"SDAdmin");
			}
		}
		return permitted;
	}
	
}
