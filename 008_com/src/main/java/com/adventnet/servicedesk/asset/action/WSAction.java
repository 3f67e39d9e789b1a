/*
 * Handles a request to scan one workstation straight away. execute checks the "Scan Now"
 * permission and, under restricted access, whether the user may see that asset. It then passes the
 * ID through the form to handleScan. handleScan resolves the resource name, refuses devices that
 * are excluded from scanning or have scanning disabled, and otherwise starts a scan through
 * NodeDiscovery. Results are reported as info or failure messages on the request, and execute
 * forwards to showlist unless authorization fails.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.form.WSForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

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

public class WSAction extends Action{

    private static Logger logger = Logger.getLogger(WSAction.class.getName());


    /**
     * Handles the scan request for a workstation.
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
            throws IOException, ServletException, Exception{

        //adding authorization check
        if(! ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "Scan Now"))
            return mapping.findForward("AuthError");

        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
        logger.log(Level.INFO,"Form passed is : {0}",form);
        WSForm userForm = (WSForm) form;

        String wsIdStr = request.getParameter("wsId");
        logger.log(Level.INFO,"Workstation id as parameter : {0}",wsIdStr);
        // The raw wsId parameter, possibly null, is stored in the form, and handleScan reads it
        // back from there.
        userForm.setWorkstationId(wsIdStr);
        String actionName = request.getParameter("action");
        // Only an action equal to "scan", ignoring case and surrounding spaces, starts a scan.
        // Anything else, including a missing action, adds an "Invalid action triggered" failure
        // message and still forwards to showlist.
        if(actionName != null && "scan".equalsIgnoreCase(actionName.trim())){
            // The per-asset check runs only under restricted access and only when an ID is given;
            // a non-numeric ID makes new Long throw NumberFormatException out of execute. A user
            // who is denied gets technicianAllowed set to "false" and the AuthError forward.
            if(wsIdStr != null && ServiceDeskUtil.getInstance().isRestrictedAccess()){
                Long wsId = new Long(wsIdStr);
                boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),wsId);
                if(!isUserAllowedToViewAsset){
                    request.setAttribute("technicianAllowed","false");
                    return mapping.findForward("AuthError");
                }
            }
            handleScan(request, userForm);
        }else
            ServiceDeskUtil.addFailureMessage(request, "Invalid action triggered", true);
        return mapping.findForward("showlist");
    }


    private void handleScan(HttpServletRequest request, WSForm form){
        try{
            String wsIdStr = form.getWorkstationId();
            logger.log(Level.INFO,"Workstation Id for scanning : {0}",wsIdStr);
            if(wsIdStr!=null){
    			String wsName= null;
                try {
					 
						Long wsId = new Long(wsIdStr);
						// The device name is the Resources.RESOURCENAME of the row whose
						// RESOURCEID is the workstation ID, and both the exclusion and the
						// disabled checks go by this name.
						wsName = (String)DBUtilities.getInstance().getResultObject("Resources",new Criteria(Column.getColumn("Resources", "RESOURCEID"),wsId,0,false),"RESOURCENAME");
						// The excluded check runs first, so a device that is both excluded and
						// disabled is reported as excluded. Each refusal throws a
						// ServiceDeskException carrying an error code, which is caught just below.
						Boolean isExcludeFromScan = DiscoveryUtil.getInstance().isExcludeFromScan(wsName);
						if(isExcludeFromScan){
							ServiceDeskException se = new ServiceDeskException();
							se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
							throw se;
						}
						Boolean isScanDisabled= DiscoveryUtil.getInstance().isScanDisabled(wsName);
						if(isScanDisabled){
							ServiceDeskException se = new ServiceDeskException();
							se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_STATE_SCAN_DISABLED"));
							throw se;
						}
						NodeDiscovery.getInstance().scanDevice( Long.valueOf(Long.parseLong(wsIdStr)), false,null,request,"Scan now");                   
                    
                } catch (ServiceDeskException ae) {
                	// The numeric code is mapped back to its error name to pick the branch. Both
                	// branches write an Inventory error row naming the device and add a localized
                	// info message rather than a failure message.
                	String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(ae.getErrorCode()));
					if(errorString!=null)
					{
						if(errorString.equals("ER_WS_EXCLUDED")) {
							String deviceList = "Excluded Device from Scan now in Asset details page: " + wsName;
							com.adventnet.persistence.DataObject errorLog = null;
							errorLog = ResourcesUtil.getInstance().constructDataObject();
							errorLog.addRow(AssetUtil.getInstance().getErrorRow(deviceList, "Inventory", "-"));
							ResourcesUtil.getInstance().add(errorLog);
							String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.listview.excludedDevice.errorMsg");
							ServiceDeskUtil.addInfoMessage(request, errMsg);	  
						}
						else if(errorString.equals("ER_STATE_SCAN_DISABLED")) {
							String deviceList = "Excluded Device from Scan now in Asset details page: " + wsName;
							com.adventnet.persistence.DataObject errorLog = null;
							errorLog = ResourcesUtil.getInstance().constructDataObject();
							errorLog.addRow(AssetUtil.getInstance().getErrorRow(deviceList, "Inventory", "-"));
							ResourcesUtil.getInstance().add(errorLog);
							String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.listview.scanDisabled.excludedDevice.errorMsg");
							ServiceDeskUtil.addInfoMessage(request, errMsg);	  
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
            }else{
                String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.scanWSAction.idMissingMsg");
                ServiceDeskUtil.addFailureMessage(request, message, false);
                logger.log(Level.SEVERE,message);
            }
        }catch(Exception e){
            e.printStackTrace();
            try{
                String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstation.scan.err.msg.generalfailure");
                ServiceDeskUtil.addFailureMessage(request, message, true);
                logger.log(Level.SEVERE,message);
            }
            catch(Exception e1){
                e1.printStackTrace();
                ServiceDeskUtil.addFailureMessage(request, "General failure while performing the operation.", true);
            }
        }
    }
}
