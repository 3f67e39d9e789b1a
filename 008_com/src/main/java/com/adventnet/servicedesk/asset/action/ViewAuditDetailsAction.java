/*
 * Struts action for the inventory audit details page: it sends users to AuthError unless the IT
 * helpdesk setting is on, and otherwise sets the tab name and forwards to showDetails. It resolves
 * the audit type and audit period from the form first and request attributes second, with
 * defaults, and stores both back as request attributes for the page.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.servicedesk.asset.form.ViewAuditDetailsForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewAuditDetailsAction extends Action {
    Logger logger = Logger.getLogger(ViewAuditDetailsAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {

    	if(!MDHSettings.getInstance().isITHelpdesk()){
            return mapping.findForward("AuthError");
        }
    	
    	request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
        logger.log(Level.INFO,"Form passed is : "+ form);
        ViewAuditDetailsForm userForm = (ViewAuditDetailsForm)form;
        // Each value falls back from the form field to the request attribute of the same name and
        // then to a default: "All" for the type, "7" for the time.
        String auditType = userForm.getAuditType();
        String auditTime = userForm.getAuditTime();        
        
        if (auditType == null) {
            auditType = (String)request.getAttribute("auditType");
        }
        if (auditType == null) {
            auditType = "All";
        }
        if (auditTime == null) {
            auditTime = (String)request.getAttribute("auditTime");
        }
        if (auditTime == null) {
            auditTime = "7";
        }
        if (auditTime != null) {
            // The page reads the final values from request attributes, so form-supplied values are
            // copied there as well.
            request.setAttribute("auditTime", auditTime);            
        }
        if (auditType != null) {
            request.setAttribute("auditType", auditType);
        }                
    
        return mapping.findForward("showDetails");
    }
}
