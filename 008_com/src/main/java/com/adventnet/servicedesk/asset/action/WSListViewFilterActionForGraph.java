/*
 * Handles the request that shows the workstation inventory list view. It first checks that the
 * user holds the ViewInventoryWS role and sends anyone without it to the AuthError forward. It
 * then copies the wsType, criteria and isServer request values into request attributes and
 * forwards to showListlistviewws.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WSListViewFilterActionForGraph extends Action{

	Logger logger;

	{
		logger = Logger.getLogger( WSListViewFilterAction.class.getName());
	}

    public WSListViewFilterActionForGraph() {
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {


	
		// The role check runs first, so a user without the role gets no request attributes set at
		// all.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")){
			return mapping.findForward("AuthError");
		}

		// The tab label comes from the resource bundle chosen for this request, so it follows the
		// user's locale.
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));

		String wsType = request.getParameter("wsType");
		if (wsType != null) {
			request.setAttribute("wsType", wsType);
		}
		String criteria = request.getParameter("criteria");
		if (criteria != null) {
			request.setAttribute("criteria", criteria);
		}
		String isServer = request.getParameter("isServer");
		
		System.out.println("isServerrrrrrrrrrrrrr 11111111 WSListViewFilterAction "+isServer);
		// A missing isServer parameter falls back to a request attribute of the same name, so a
		// value placed there before this action runs is kept.
		if(isServer == null) {
			isServer = (String) request.getAttribute("isServer");
		}
		
		System.out.println("isServerrrrrrrrrrrrrr 222222222 WSListViewFilterAction "+isServer);
		// Defaulting to "false" means the isServer attribute is never null by the time the list
		// view renders.
		if(isServer != null) {
			request.setAttribute("isServer",isServer);
		}else {
			request.setAttribute("isServer","false");
		}
		return mapping.findForward("showListlistviewws");

    }
}
