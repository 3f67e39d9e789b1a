/*
 * Shows the loan resource picker list view, with the inventory tab label, to users holding
 * ModifyInventoryWS and forwards all other users to AuthError.
 */
package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LoanSelectResourcesAction extends Action {
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS")) {
			return mapping.findForward("AuthError");
		}
		// tabName carries the text for sdp.header.inventory from the request's resource bundle.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
		
		return mapping.findForward("listview");
	}

}
