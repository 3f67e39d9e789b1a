/*
 * Handles the software view of a workstation. After an optional restricted-access check, it
 * deletes either the selected service packs or the selected software, depending on the action
 * parameter. It then forwards to the add form or redirects to the details page with the wsId
 * appended. Both delete helpers read ids from the same form checkbox array and refresh the
 * workstation's last agent scan time after deleting. Their exceptions are caught in execute and
 * turned into failure messages. The finally block calls rollback after the delete step every time.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.asset.form.ViewSWDetailsForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.ArrayList;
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

public class ViewSWDetailsAction extends Action{

	private static Logger logger = Logger.getLogger(ViewSWDetailsAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
		throws IOException,ServletException,Exception {
          request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
			logger.log(Level.INFO,"Form passed is : " + form);
			ViewSWDetailsForm userForm = (ViewSWDetailsForm)form;
			// This page always flags the resource as a workstation, without checking the id.
			request.setAttribute("isWorkstation",new Boolean(true));
			request.setAttribute("isAsset",new Boolean(false));
			request.setAttribute("isComponent",new Boolean(false));
     		
			String deleteSp = (String)request.getParameter("deleteSp");
			String action = (String)request.getParameter("action");
			String wsIdStr = (String)request.getParameter("wsId"); 

			// The form's id is always replaced by the request parameter, which the redirect at the
			// end appends to the details path.
			userForm.setWsId(wsIdStr);
			if(ServiceDeskUtil.getInstance().isRestrictedAccess())
	        {
        		// The access check runs before any delete. A denied user gets AuthError and
        		// nothing is deleted.
        		boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),new Long(wsIdStr));
        		if(!isUserAllowedToViewAsset) 
                {
                 request.setAttribute("technicianAllowed", "false");
        		  return mapping.findForward("AuthError");
        		}
 			}

			try{
			    if(action.equalsIgnoreCase("deleteServicePacks")) {
			        // Service packs are deleted only when deleteSp is exactly "true".
			        if(deleteSp != null  && "true".equals(deleteSp)) {
			        		deleteHotfixes(request,userForm,wsIdStr);
			        }
			    }
			    else if(action.equalsIgnoreCase("deleteSoftware")) {
			    		// The success message is added whenever handleDelete returns without
			    		// throwing, including its early returns.
			    		if(userForm.getDelete() != null) {
			    				handleDelete(request,userForm);
			    				String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.swAction.deleteMsg");
			    				ServiceDeskUtil.addSuccessMessage(request,msg);
			    		}
			    }
			}
			catch(DataAccessException dae) {
			    // Database errors are rolled back, logged, and passed by error code to
			    // AssetUtil.handleException, with a default message.
			    ServiceDeskUtil.rollback("Exception while rolling back transaction, delete SW Action.");
			    logger.log(java.util.logging.Level.SEVERE, "Exception : ", dae);
			    Hashtable ht = new Hashtable();
			    ht.put("Default_Message","Database exception while deleting software from the workstation.");
			    AssetUtil.handleException(dae.getErrorCode(), request, ht);
			} 
			catch(Exception e) {
			    String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.swAction.deleteProblemMsg");
			    logger.log(java.util.logging.Level.SEVERE, message, e);
			    ServiceDeskUtil.addFailureMessage(request,message,true);
			}
			finally {
		    	ServiceDeskUtil.rollback("Exception while rolling back transaction, delete SW Action.");
			}

			if(userForm.getAdd() != null) {
			    logger.log(Level.INFO,"To associate Software with WS.");
			    return mapping.findForward("showaddform");
			}
			// A new ActionForward is built from the showdetails path plus the wsId query, so the
			// mapping's shared forward is left unchanged.
			ActionForward af = mapping.findForward("showdetails");
			String path = af.getPath();
			path = path + "?wsId=" + userForm.getWsId();
			af = new ActionForward(path);
			return af;
	}
	
	
	/**
	 * An empty selection returns silently. A missing wsId adds a failure message and returns. Ids
	 * are parsed before the transaction begins, so a non-numeric id throws without opening one.
	 */
	private void handleDelete(HttpServletRequest request,ViewSWDetailsForm form) throws Exception {
		String[] selectedList = form.getCheckbox();

		if(selectedList == null || selectedList.length == 0){
		  	return;
		}
		String wsIdStr = form.getWsId();
		if(wsIdStr == null || wsIdStr.equals("")) {
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.swAction.idMissingMsg");
			ServiceDeskUtil.addFailureMessage(request,message,false);
		  	return;
		}
		
		ArrayList swIdList = new ArrayList(selectedList.length);
		for(int i=0; i < selectedList.length; i++) {
		  	swIdList.add(Long.valueOf(selectedList[i]));
		}
		
		Long wsId = new Long(wsIdStr);

		try {
			// The software removal runs in its own user transaction. On failure it rolls back and
			// rethrows so that execute reports the error. The scan time is updated only after a
			// successful commit.
			ResourcesUtil.getInstance().getUserTransaction().begin();
		    AssetUtil.getInstance().deleteSoftwareForWs(wsId,swIdList);
		    ResourcesUtil.getInstance().getUserTransaction().commit();
		}
		catch(Exception e) {
		    e.printStackTrace();
		    AssetUtil.rollback();
		    throw e;
		}

		Long[] assetId = new Long[1];
		assetId[0] = wsId;
		AssetUtil.getInstance().updateLastAgentScanTime(assetId);
	}
        
	/**
	 * An empty checkbox array skips the delete and the message silently.
	 */
	private void deleteHotfixes(HttpServletRequest request,ViewSWDetailsForm hotfixForm,String wsIdStr) throws Exception {
        try {
            String spInfoIdStr[] = hotfixForm.getCheckbox();
            int size = spInfoIdStr.length;
            logger.log(Level.INFO,"Length of spInfoIdStr[] : " + size);
            if(size > 0) {
                Long spInfoIdLong[] = new Long[size];
                for(int i=0;i<size;i++) {
                    String idStr = spInfoIdStr[i];
                    Long idLong = new Long(idStr);
                    spInfoIdLong[i] = idLong;
                }
                // One criteria built from the whole id array lets a single delete call remove the
                // selected SystemHotFixInfo rows.
                Criteria c = new Criteria(Column.getColumn("SystemHotFixInfo","SYSTEMHOTFIXINFOID"),spInfoIdLong,8);
                ResourcesUtil.getInstance().delete(c);
                // The scan time is refreshed only when a workstation id was passed in.
                if(wsIdStr != null) {
                    Long assetId[] = new Long[1];
                    assetId[0] = new Long(wsIdStr);
                    AssetUtil.getInstance().updateLastAgentScanTime(assetId);
                }
                String msg = "Selected Service packs successfully deleted for the workstation.";
                ServiceDeskUtil.addSuccessMessage(request,msg);
            }

        }catch(Exception e) {
            logger.log(Level.SEVERE,"Exceptoin occured while deleting hotfix for WS : ");
            e.printStackTrace();
            String msg = "Exception occured while deleting the service pack(s) for the workstation.";
            ServiceDeskUtil.addFailureMessage(request,msg,true);
            throw e;
        }
    }
}
