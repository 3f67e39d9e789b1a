/*
 * Adds software to a workstation by hand, or lists the software available to add, after checking
 * the ModifyInventoryWS permission. When the form's add field is set and action is "add",
 * SoftwareFactory records the manual installation, and a success or failure message is stored on
 * the request. Otherwise the request gets swArrayList, the software not yet installed on the
 * form's workstation. Both paths end at showAssociateForm.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.servicedesk.software.core.SoftwareFactory;
import com.adventnet.servicedesk.software.form.AssociateSWToWSForm;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class AssociateSWToWSAction extends Action {

        public ActionForward execute(ActionMapping mapping, ActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response) throws Exception {
        	if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")) //No I18N
        	{return mapping.findForward("AuthError");} //No I18N

          request.setAttribute("tabName",new SDResourceBundle(request).getString("sdp.header.software"));
	  AssociateSWToWSForm formObj =(AssociateSWToWSForm) form;
	  String action = request.getParameter("action");
	  // All three conditions are needed for the add path; any other request, including one with
	  // add set but no action, only loads the list.
	  if(formObj.getAdd() != null && action != null && action.equalsIgnoreCase("add")){
			 try{
				 SoftwareFactory softwareFactory = new SoftwareFactory();
				 softwareFactory.addManualSoftwareInstallation(formObj);
				 // After a successful add, the request carries no swArrayList, only the success
				 // message.
				 request.removeAttribute("swArrayList");
				 ServiceDeskUtil.addSuccessMessage(request,new SDResourceBundle(request).getString("sdp.inventory.assocSWAction.swAddedMsg")); //No I18N
				 return mapping.findForward("showAssociateForm");
			 }catch(Exception e){
				 e.printStackTrace();
				 String msg = new SDResourceBundle(request).getString("sdp.inventory.assocSWAction.problemAdding"); //No I18N
				 // A failed add is not rethrown. Control falls through to the same
				 // showAssociateForm forward, carrying the failure message.
				 ServiceDeskUtil.addFailureMessage(request,msg,true); //No I18N
				 }
		}else{
		     	 try{
				SoftwareFactory softwareFactory = new SoftwareFactory();  
				request.setAttribute("swArrayList", softwareFactory.getNotInstalledSoftwares(formObj.getWsId()));
			 }catch(Exception e){
				 e.printStackTrace();
				 String msg = new SDResourceBundle(request).getString("sdp.inventory.assocSWAction.problemFetching"); //No I18N
				 ServiceDeskUtil.addFailureMessage(request,msg,true); 
				 }
    	 }
	  return mapping.findForward("showAssociateForm");//No I18N
	}
}
