/*
 * Handles software license allocation requests after checking the ModifyInventoryWS permission.
 * With action "view" it forwards to the license page. With "allocateLicense" it checks, under
 * restricted access, that the user may reach each selected workstation and the license. It then
 * runs SoftwareLicenseFactory.handleAutoAssignLicense and writes a small XML result with a status
 * code and a localized message. Any other action value, or none, forwards to AuthError.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import com.adventnet.servicedesk.software.form.AllocateSWLicenseForm;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

        public class AllocateSWLicenseAction extends Action{

        public ActionForward execute(ActionMapping map, ActionForm form ,HttpServletRequest req, HttpServletResponse res) throws Exception{
        	if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ModifyInventoryWS")) //No I18N
        	{return map.findForward("AuthError");} //No I18N
        	
        	AllocateSWLicenseForm formObj = (AllocateSWLicenseForm)form;
        	String action = req.getParameter("action");
        	if((action != null) && (action.equalsIgnoreCase("view")))
        	{
        		return map.findForward("showlicenses");
        	}
        	if((action!=null) && (action.equalsIgnoreCase("allocateLicense")) ){
    			SDResourceBundle bnd = new SDResourceBundle(req);
            // From here on the response is written directly as UTF-8 XML, starting with the
            // opening result element before any access check runs.
            res.setContentType("text/xml");
            res.setCharacterEncoding("UTF-8");
            PrintWriter out = res.getWriter();
            out.print("<result>"); //No I18N
            try{
            	Long[] workstationIds = formObj.getWsId();
            	Long licenseId = formObj.getLicenseId();
                // Under restricted access every selected workstation must be allowed for the
                // current user. The first workstation that is not allowed stops the request with
                // AuthError.
                if(workstationIds!=null && workstationIds.length!=0){
                    if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
                        for(Long wsId : workstationIds){
                            if(!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId)){
                            	req.setAttribute("technicianAllowed", "false");
                                return map.findForward("AuthError");
                            }
                        }
                    }    			
                }
                if(ServiceDeskUtil.getInstance().isRestrictedAccess() && licenseId != null){
                	if(!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseId)){
                        req.setAttribute("technicianAllowed", "false");
                        return map.findForward("AuthError");
                    }
                }        			
            	DataTransferObject resultObj = new SoftwareLicenseFactory().handleAutoAssignLicense(formObj);
            	// The factory's own status code is translated for the client: ALLOCATION_SUCCESS
            	// becomes 200, and any other code becomes 201. In both cases the message text
            	// comes from the bundle key that SoftwareConstants maps to that code.
            	if(resultObj.statusCode == SoftwareConstants.ALLOCATION_SUCCESS){
            		out.print("<statuscode>200</statuscode>");//No I18N
            		out.print("<message><![CDATA["+bnd.getString(SoftwareConstants.getInstance().getStatusMessage(resultObj.statusCode))+"]]></message>");//No I18N
            	}
            		else {
            		out.print("<statuscode>201</statuscode>");//No I18N
            		out.print("<message><![CDATA["+bnd.getString(SoftwareConstants.getInstance().getStatusMessage(resultObj.statusCode))+"]]></message>");//No I18N
            	}
            	
            }catch(Exception e){
            	// An exception from the checks or the allocation reports status -1 with the
            	// generic allocation-problem message.
            	out.print("<statuscode>-1</statuscode>");//No I18N
            	out.print("<message>"+bnd.getString("sdp.swdetailspage.workstation.swallocation.problem")+"</message>");//No I18N
            }

            out.print("</result>");//No I18N
            out.close();
            // Returning null tells Struts that the response is already complete and no forward
            // should follow.
            return null;
        	} //end of if
        	else
        	return map.findForward("AuthError");//No I18N
        }

    }
