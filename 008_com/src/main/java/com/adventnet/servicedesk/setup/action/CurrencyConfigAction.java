/*
 * Struts action for the currency settings page, which handles two kinds of request. With
 * operation=fetchCurrencySymbol, it writes the symbol for the given currencyId directly to the
 * response and returns null. Any other request is forwarded to the CurrencyListPage mapping with
 * task=currencyConfig appended.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CurrencyConfigAction extends Action {
	private static Logger logger = Logger.getLogger(CurrencyConfigAction.class.getName());
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		logger.log(Level.INFO,"********Inside CurrencyConfigAction*******");
		CurrencyUtil cUtil = new CurrencyUtil();
		// The localized admin tab name is set before the branch, so it is present on either path.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		String forwardTo = "CurrencyListPage";
		String operation = request.getParameter("operation");
		String currencySymbol = null;
		if("fetchCurrencySymbol".equals(operation)){
			// Long.valueOf throws NumberFormatException when currencyId is missing or not numeric.
			currencySymbol = cUtil.getSymbolForCurrency(Long.valueOf(request.getParameter("currencyId")));
		    response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");	
			PrintWriter out = response.getWriter();
			out.print(currencySymbol);
			out.close();
			// Returning null tells Struts the response is already written, so no forward is
			// performed.
			return null;
		}
		ActionForward forward = mapping.findForward(forwardTo);
		String forwardPath = forward.getPath();
		// Appends the task to the configured path, e.g. /currency.jsp becomes
		// /currency.jsp?task=currencyConfig.
		forwardPath = forwardPath + "?task=currencyConfig";
	
	return new ActionForward(forwardPath);
	
		
	}

}
