/*
 * Routes an auto-assign request to one of several Struts forwards. A caller needs the
 * ModifyInventoryWS permission and an IT helpdesk setup, or is sent to AuthError. A request with
 * assign=true carries the checked workstations on to the progress page. Any other request goes
 * either to the Active Directory user import or straight to the auto-assign wizard, depending on
 * the host OS, whether an import was already recorded and the mode parameter.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.servicedesk.asset.form.AutoAssignForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AutoAssignAction extends Action {

	private Logger logger = Logger.getLogger(AutoAssignAction.class.getName());
	
	public AutoAssignAction() {
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS") && MDHSettings.getInstance().isITHelpdesk())
		{
			String assign = request.getParameter("assign");
			// Only the value true, with surrounding spaces allowed, starts the assignment; a
			// missing or other value falls through to choosing a page.
			if(assign != null && "true".equals(assign.trim()))
			{
				AutoAssignForm aaForm = (AutoAssignForm)form;
				String wsIds[] = aaForm.getCheckbox();
				System.out.println("########### array length ==> "+wsIds.length);
				// The form and the request itself are placed in request attributes so the progress
				// page can read the selected workstations.
				request.setAttribute("FORM", aaForm);
				request.setAttribute("REQUEST", request);
				
				return mapping.findForward("showAssignProgress");
			}
			
			String lastADImport = AssetUtil.getInstance().isADUsersImported();
			String directAssign = request.getParameter("mode");
			boolean importUser = true;
			boolean isWindows = true;
			if(System.getProperty("os.name").indexOf("Windows") == -1)
			{
				isWindows = false;
			}
			
			// Import is skipped on any non-Windows host, once an import is recorded, or with
			// mode=directAssign; for example, Windows with a blank import record and no mode keeps
			// importUser true.
			if(!isWindows || ( lastADImport != null && !"".equals(lastADImport.trim()) ) || (directAssign != null && "directAssign".equals(directAssign.trim())))
			{
				importUser = false;
			}
			if(importUser)
			{
				System.out.println("########### Forwarding to AD Import");
				// Under restricted access, only a user with an MSP license and the SDAccountAdmin
				// role may open the import page.
				if(ServiceDeskUtil.getInstance().isRestrictedAccess() && (!ServiceDeskUtil.isMSPLicense() || !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin"))) ){
					return mapping.findForward("nouserslistwindow");
				}
				request.setAttribute("operation", "view");
				return mapping.findForward("importADUsers");
			}
			else
			{
				System.out.println("########### Forwarding to Auto Assign");
				request.setAttribute("LAST_AD_IMPORT", lastADImport);
				return mapping.findForward("showAutoAssignWiz");
			}
		}
		else
		return mapping.findForward("AuthError");
	}
}
