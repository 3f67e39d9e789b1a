package com.calvodex.servicedesk.dashboard.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;

/**
 * The details of a dashboard's widget, which no file of the tree held, as the SCP edition's
 * SCPWidgetDetailsAction extends it. No file of the core names a widget's module, so only the administrator
 * (SDAdmin, whom the SCP edition's dashboard lets see every widget) is permitted here; the edition widens it.
 */
public class WidgetDetailsAction extends Action {

	/** Whether the user may see the widget of that module. */
	protected boolean checkUserModulePermission(HttpServletRequest request, String widgetModule, String widgetId) throws Exception {
		return ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
	}
}
