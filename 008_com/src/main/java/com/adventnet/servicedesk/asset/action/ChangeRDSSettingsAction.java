/*
 * Lets an IT helpdesk installation set, per workstation, whether the RDS prompt is on, stored as
 * IS_RDS_PROMPT in AgentInfo. On action "Save", the workstation id, or a ';'-separated list of
 * resource ids, goes to changeRDSPromptSettings, and the choice is then passed to DCCommonUtil. On
 * action "getstatus", the stored flag for one workstation is loaded into the form. Every path ends
 * at the promptconfig forward, and any exception becomes a failure message.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.ChangeRDSSettingsForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeRDSSettingsAction extends Action {

    private Logger logger = Logger.getLogger(ModifyDeviceTypeAction.class.getName());

    /**
     * Used to split the ';'-separated id list into a Vector.
     */
    private StringUtil strUtil = new StringUtil();
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!MDHSettings.getInstance().isITHelpdesk()) {
            return mapping.findForward("AuthError");
        }
        ChangeRDSSettingsForm f = (ChangeRDSSettingsForm) form;

        String action = request.getParameter("action");
        
        try {

            if (action != null && "Save".equals(action)) {
                String resourceIds = null;
                String wsId = f.getWsId(); 
                System.out.println("wsId 11 "+wsId);
                // A single workstation id takes precedence over the list. The list path also marks
                // the request as coming from the list view.
                if(wsId != null && !wsId.equals("")) {
                	resourceIds = wsId;
                	System.out.println("resourceIds wsId 11 "+resourceIds);
                }
                else {
                	 resourceIds = f.getResourceIds();
                	 System.out.println("resourceIds wsId 1122 "+resourceIds);
                	 request.setAttribute("isFromListView","true");
                }
                // The prompt stays on unless the form sends exactly "false"; null or any other
                // text keeps it true.
                boolean isPrompt = true;
                System.out.println("Promptttttttt  : "+ f.getPrompt());
                if(f.getPrompt() != null && f.getPrompt().equals("false")) {
                	isPrompt = false;
                }
                changeRDSPromptSettings(resourceIds,isPrompt);
                
                 request.setAttribute("isConfigured", "true");
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.wslistview.rds.settings.success");

                ServiceDeskUtil.addSuccessMessage(request, msg);
                // Runs only after the database update succeeded, and receives only wsId, not the
                // resource-id list, so in the list-view path it gets the empty or null value.
                DCCommonUtil.getInstance().updateRdsPromptSettingsToDC(request,response,isPrompt,wsId);
            }
            else if(action != null  && "getstatus".equals(action)) {
            	String wsId = request.getParameter("wsId");
            	if(wsId != null) {
            		// A non-numeric wsId makes the Long constructor throw, which the outer catch
            		// turns into the failure message.
            		Boolean isPrompt = (Boolean)DBUtilities.getInstance().getResultObject("AgentInfo",new Criteria(Column.getColumn("AgentInfo","WORKSTATIONID"),new Long(wsId),0),"IS_RDS_PROMPT");
            		f.setWsId(wsId);
            		// With no AgentInfo row or a null flag, the form shows the prompt as on
            		// ("true").
            		if(isPrompt != null) {
            			f.setPrompt(isPrompt+"");
            		}
            		else {
            			f.setPrompt("true");
            		}
            		 logger.log(Level.INFO, "wsId set as "+f.getWsId());
            	}
            	else {
            		f.setPrompt("true");
            	}
            	 
            }
        }
        catch(Exception e) {
        	 String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.wslistview.rds.settings.failure");
              logger.log(Level.SEVERE, message, e);
            ServiceDeskUtil.addFailureMessage(request, message, true);
        }
        return mapping.findForward("promptconfig");


    }
    
     /**
      * Does nothing for a null or empty id string. Otherwise it updates the flag on the existing
      * AgentInfo rows and adds rows for workstations that have none.
      */
     private void changeRDSPromptSettings(String resourceIds, boolean isPrompt) throws Exception {
        if (resourceIds != null && !"".equals(resourceIds)) {
            Vector v = strUtil.makeVector(resourceIds, ";");
            Vector resourcesID = new Vector();
           // Only a ';' after the first character routes the ids through
           // CMDBUtil.getResourceIDVec. For example, "12" is used as ["12"] directly, while
           // "12;15" is mapped first.
           if ((resourceIds != null) && (resourceIds.indexOf(";") > 0)) {
                resourcesID = CMDBUtil.getInstance().getResourceIDVec(v);
           } else {
                resourcesID = v;
           }
        
        int size = resourcesID.size();
        Long[] resId = new Long[size];

        // Each entry must be a numeric string; any other value throws NumberFormatException and
        // aborts before anything is written.
        for (int i=0; i < size; i++) {
            Long rId = new Long((String)resourcesID.get(i));
            resId[i] = rId;
        }
    
         // Loads the AgentInfo rows for all ids in one query, so the loop below only checks the
         // in-memory DataObject.
         DataObject aiDO = DataAccessUtil.getInstance().get("AgentInfo",new Criteria(Column.getColumn("AgentInfo","WORKSTATIONID"),resId,8));
        for(int j=0;j<size;j++) {
            Criteria c = new Criteria(Column.getColumn("AgentInfo","WORKSTATIONID"),resId[j],0);
            // A null WORKSTATIONID means no row was loaded for this id, so a new row is added with
            // the flag.
            Long tmpWsId = (Long)aiDO.getValue("AgentInfo","WORKSTATIONID",c);
            if(tmpWsId != null) {
                Row existRow = aiDO.getRow("AgentInfo",c);
                existRow.set("IS_RDS_PROMPT",isPrompt);
                aiDO.updateRow(existRow);
            }
            else {
                Row newRow = new Row("AgentInfo");
                newRow.set("WORKSTATIONID",resId[j]);
                newRow.set("IS_RDS_PROMPT",isPrompt);
                aiDO.addRow(newRow);
            }
        }
    
        // Writes the updated and the newly added rows back in a single call.
        ResourcesUtil.getInstance().update(aiDO);
    } 
}

}
