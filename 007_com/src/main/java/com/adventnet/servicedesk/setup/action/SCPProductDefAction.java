/*
 * Struts action that reads nothing from the request or form and always returns the forward the
 * mapping names SCPProductPage, which opens the product page.
 */
package com.adventnet.servicedesk.setup.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SCPProductDefAction extends Action{
	
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	return mapping.findForward("SCPProductPage");
	}
}
