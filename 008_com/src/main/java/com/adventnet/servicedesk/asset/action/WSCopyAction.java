/*
 * Shows the form for copying a workstation and, on submit, creates the requested number of copies.
 * execute needs the CreateInventoryWS permission and keeps the resourcePage value in the form
 * across requests. It then performs the copy when the form's copy field is set, or else prepares
 * the form for the workstation named by the wsId request parameter. Both paths check per-asset
 * access under restricted access. Unless access is refused, every path ends at showCopyForm, with
 * the result reported as a success or failure message.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.WSCopyForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WSCopyAction extends Action{

    private static Logger logger = Logger.getLogger(WSCopyAction.class.getName());


    /**
     * Shows the copy form and copies a workstation the given number of times.
     * @param mapping The ActionMapping used to select this instance.
     * @param form The Action form that is used in this action.
     * @param request The HTTP request I am handling.
     * @param response The HTTP response I am creating.
     * @return an <code>ActionForward</code> describing where and how
     *         control will be forwarded.
     *
     * @exception IOException the IO exception if any
     * @exception ServletException - the Servlet exception if any
     * @exception Exception - any other exception
     */
    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws IOException, ServletException,Exception{

        //adding authorization check
        if(! ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS"))
            return mapping.findForward("AuthError");
        
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
        logger.log(Level.INFO,"Form passed is : {0}",form);
        WSCopyForm userForm = (WSCopyForm) form;
		
		// A non-empty resourcePage request parameter takes precedence; otherwise the value already
		// held by the form is used, and the form is updated only when a value exists.
		String resourcePage = request.getParameter("resourcePage");
		
		System.out.println("ResourcePageeeeeeee "+resourcePage);

		if(resourcePage == null || resourcePage.equals("")) {
			
			resourcePage = userForm.getResourcePage();
		}
		System.out.println("ResourcePageeeeeeee "+resourcePage);

		if(resourcePage != null)
		{
			userForm.setResourcePage(resourcePage );
			System.out.println("form set ResourcePageeeeeeee "+userForm);
		}
		System.out.println("ResourcePageeeeeeee "+resourcePage);

		// On submit the workstation ID comes from the form, not the request; without an ID no copy
		// is made and the form is shown again.
		String wsIdStr = userForm.getWsId();
        if(userForm.getCopy() != null){
            
            if(wsIdStr != null){
            	if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
					boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),new Long(wsIdStr));
					if(!isUserAllowedToViewAsset){
						return mapping.findForward("AuthError");
					}
				}
                // A non-numeric count adds a localized failure message and returns to the form
                // before any copying. Any int, including zero or a negative number, is passed on
                // as parsed.
                String countStr = userForm.getCopyCount();
                int count = 0;
                try{
                    count = Integer.parseInt(countStr);
                }
                catch(NumberFormatException nume){
                    String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.copyWSAction.countMsg");
                    logger.log(Level.SEVERE,message,nume);
                    ServiceDeskUtil.addFailureMessage(request, message, false);
                    return mapping.findForward("showCopyForm");
                }
                logger.log(Level.INFO,"Going to scan WS.");
                try {
                    Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                    // AssetUtil makes the copies under the logged-in user's ID, and a success
                    // message is added only if that call returns normally.
                    AssetUtil.getInstance().handleCopyWorkstation(new Long(wsIdStr),count,userID);
                    AssetUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsscan.success.copy"));
                } catch (ServiceDeskException se) {
                    logger.log(Level.SEVERE,"Exception occurred.",se);
                    Hashtable ht = new Hashtable();
                    String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.licViolation");
                    ServiceDeskUtil.addFailureMessage(request, message, false);
                }
                catch(DataAccessException dae){
                    logger.log(Level.SEVERE,"Exception occurred.",dae);
                    Hashtable ht = new Hashtable();
                    //handle dae in exceptionhandler
                    ht.put("Default_Message","Database exception while copying Workstation.");
                    AssetUtil.handleException(dae.getErrorCode(), request, ht);
                }
                catch(Exception e){
                    String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.copyWSAction.problemMsg");
                    logger.log(Level.SEVERE,message,e);
                    ServiceDeskUtil.addFailureMessage(request, message, true);
                }
            }
            return mapping.findForward("showCopyForm");
        }
        if(userForm.getCancel() != null){
        }

        // Without a copy submission, the form is prepared for the wsId request parameter, checked
        // for access under restricted access, and then shown.
        String wsId = request.getParameter("wsId");
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),new Long(wsId));
			if(!isUserAllowedToViewAsset){
				return mapping.findForward("AuthError");
			}
		}
        userForm.setWsId(wsId);
        return mapping.findForward("showCopyForm");
    }
}
