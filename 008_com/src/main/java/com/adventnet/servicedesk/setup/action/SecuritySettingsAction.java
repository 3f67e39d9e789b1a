/*
 * Guards the security settings admin page. Users without the SDOrgAdmin or SDAdmin role are sent
 * to the authorization error page. Everyone else gets the admin tab name set on the request and is
 * forwarded to whatever mapping forward the action parameter names.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SecuritySettingsAction extends Action {

    private static Logger logger = Logger.getLogger(SecuritySettingsAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

         if(!(ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) //NO I18N
         {
             RequestDispatcher rd = request.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError");             //NO I18N
             rd.forward(request,response);
             // The error page has already been dispatched, so returning null stops Struts from
             // forwarding a second time.
             return null;
         }
         request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
         logger.log(Level.INFO,"SecuritySettingsAction : tabName ---> " +  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
         String action = request.getParameter("action"); // NO I18N
         // The forward name comes straight from the request parameter, so each value used needs a
         // matching forward in this mapping.
         return mapping.findForward(action);
    }
}
