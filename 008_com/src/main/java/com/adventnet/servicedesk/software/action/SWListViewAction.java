/*
 * Dispatches the software list page's buttons, and only when MDHSettings reports an IT helpdesk;
 * in every other case the request goes to AuthError. Add and list-workstations forward to other
 * views. Delete needs the DeleteInventoryWS role and runs handleDelete, after which the software
 * list is shown again, the same as for a request with no button set. handleDelete removes the
 * checked software inside a user transaction. It then refreshes the last agent scan time of the
 * workstations found in the SoftwareInfo rows for that software.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.form.SWListViewForm;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SWListViewAction extends Action {

    private static Logger logger = Logger.getLogger(SWListViewAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
        if (MDHSettings.getInstance().isITHelpdesk()) {
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.software"));
            logger.log(Level.INFO,"Form passed is : "+form);
            SWListViewForm userForm = (SWListViewForm) form;
			String attribute = "software";
            // The buttons are checked in this order, so if several are set only the first takes
            // effect. Each flag is set to null before acting so a reused form bean does not repeat
            // the action.
            if (userForm.getAdd() != null) {
                logger.log(Level.INFO,"Add of software is invoked.");
                userForm.setAdd(null);
                return mapping.findForward("show_sw_add_form");
            } 
            else if (userForm.getDelete() != null) {
                if(!ServiceDeskUtil.getInstance().isUserContainsRole("DeleteInventoryWS")){
                    return mapping.findForward("AuthError");
                }
                logger.log(Level.INFO,"Delete of software is invoked.");
                userForm.setDelete(null);
                handleDelete(userForm, request);
            }
            else if (userForm.getListws() != null) {
                logger.log(Level.INFO,"To show WS matching the SW selected.");
                userForm.setListws(null);
                Long[] selectedList = userForm.getCheckbox();
                try {
                    // The checked software IDs, possibly null, reach the workstation list view as
                    // the swcriteria request attribute.
                    request.setAttribute("swcriteria", selectedList);
                    return mapping.findForward("showListviewWS");
                } 
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Resolves to the showListsoftware forward.
            return mapping.findForward("showList" + attribute);
        }
        return mapping.findForward("AuthError");
    }

    private void handleDelete(SWListViewForm userForm, HttpServletRequest request) throws Exception {
        Long[] selectedSoftwareIds = userForm.getCheckbox();
        // A null or empty selection does nothing and adds no message.
        if (selectedSoftwareIds != null) {
            if (selectedSoftwareIds.length > 0) {
                ArrayList list = new ArrayList(selectedSoftwareIds.length);
                for (Long swId : selectedSoftwareIds) {
                    list.add(swId);
                }
                try {
                	// The installation rows are read before the delete so their workstation IDs
                	// are still available after the software is removed.
                	Criteria c = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), list.toArray(), 8);
                	DataObject swInstalledObj = DataAccessUtil.getInstance().get("SoftwareInfo", c);
                    // Only deleteSoftwares runs inside the transaction; the scan-time update below
                    // happens after the commit.
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    SoftwareUtil util = new SoftwareUtil();
                    util.deleteSoftwares(list);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                    int wsIdCount = swInstalledObj.size("SoftwareInfo");
                    if(wsIdCount>0)
                    {
	                    // The array holds one entry per installation row, so a workstation that
	                    // had two of the deleted software installed appears twice.
	                    Long[] wsIds= new Long[wsIdCount];
	                    Iterator iterator = swInstalledObj.getRows("SoftwareInfo");
	                    int i=0;
	                    while(iterator.hasNext()) {
	                    	wsIds[i++]=(Long) ((Row) iterator.next()).get("WORKSTATIONID");
	                    	}
	                    AssetUtil.getInstance().updateLastAgentScanTime(wsIds);
                    }
                } 
                catch (DataAccessException dae) {
                    // Database errors are mapped by error code: a referenced-row error shows the
                    // "referred by workstations" text, and any other code shows the default
                    // message.
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, delete SW Action.");
                    logger.log(Level.SEVERE, "Exception occurred.", dae);
                    Hashtable ht = new Hashtable();
                    ht.put("ER_ROW_IS_REFERENCED", "Some of the software is been referred by workstations.  Hence cannot delete software further.");
                    ht.put("Default_Message","Database exception while deleting software.");
                    AssetUtil.handleException(dae.getErrorCode(),request,ht);
                    // Returning here skips the success message below.
                    return;
                } 
                catch (Exception e) {
                    // Any other failure reaches this generic handler, including one thrown by
                    // updateLastAgentScanTime after the commit.
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, delete SW Action.");
                    String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.softwareAction.deleteExceptionMsg");
                    logger.log(Level.SEVERE, message, e);
                    ServiceDeskUtil.addFailureMessage(request, message, true);
                    return;
                }
                // The success message is added only when the try block finished without an
                // exception.
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.softwareAction.deletedMsg");
                ServiceDeskUtil.addSuccessMessage(request, msg);
            }
        }
    }
}
