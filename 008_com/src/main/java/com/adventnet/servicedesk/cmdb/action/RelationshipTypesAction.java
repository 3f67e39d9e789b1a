/*
 * Handles the admin screens for CMDB relationship types by branching on the "mode" request
 * parameter. Two checks come first: if the module is off the request is sent to AuthError, and if
 * CMDB is disabled for the request the list view is shown with technicianAllowed set to false. The
 * "delRelType" and "editRelType" modes write a small XML document straight to the response and
 * return null. The "addRel" and "saveRel" modes accept only POST, record a success or failure
 * message on the request, and then continue to the list view forward shared with any other mode.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class RelationshipTypesAction extends Action{
    private Logger logger = Logger.getLogger(RelationshipTypesAction.class.getName());
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule"))
        {
                return mapping.findForward("AuthError");
        }
        // tabName is set before the CMDB check, so the list view has it on every path that reaches
        // it.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        String mode = request.getParameter("mode");
        logger.log(Level.INFO, "mode==="+mode);
        if (!CMDBUtil.getInstance().isCMDBEnabled(request)) {
            request.setAttribute("technicianAllowed", "false");
            return mapping.findForward("displayListView");
        }
        // Accepts POST only, because it deletes data; the reply is <result> holding an optional
        // RELTYPENAME and always a STATUS.
        if("delRelType".equals(mode)) {
            if(!"POST".equals(request.getMethod())) {
                logger.log(Level.INFO,"Error Thrown for Get Request");
                return mapping.findForward("AuthError");
            }
            // Content type and encoding are set before getWriter, because the servlet API ignores
            // a character encoding set after the writer has been obtained.
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            PrintWriter pout = response.getWriter();
            pout.print("<result>");
            String mess = "";
            String statusmess="";
            // Holds the ID being deleted when a failure happens, so the DataAccessException
            // handler can name that type; IDs earlier in the loop were already passed to
            // deleteRelTypes.
            String relationshipTypeID="";
            try {
                // With no relTypeID parameter this array is null and the loop throws
                // NullPointerException, and a non-numeric ID throws NumberFormatException; both
                // reach the generic handler and give STATUS "failed".
                String[] relTypeIDs = request.getParameterValues("relTypeID");
                for (int i=0; i < relTypeIDs.length;i++){
                    logger.log(Level.INFO, "relTypeID==="+relTypeIDs[i]);
                	relationshipTypeID=relTypeIDs[i];
                    CMDBUtil.getInstance();
					CMDBUtil.deleteRelTypes(Long.valueOf(relTypeIDs[i]));
                    // Set on every pass, so "success" is reported only when the loop finishes
                    // without an exception.
                    mess = "success";
                }
            } catch (DataAccessException dae) {
                logger.log(Level.SEVERE, "Exception occurred.", dae);
                logger.log(Level.INFO, "Exception relationshipTypeIDoccurred.="+relationshipTypeID);
                // An empty value means the failure happened before any ID was read, so there is no
                // type to name.
                if(!"".equals(relationshipTypeID))
                {
                    String relType = (String)DBUtilities.getInstance().getResultObject("RelationshipType", new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"), Long.valueOf(relationshipTypeID), 0 ), "RELATIONSHIP");
                    pout.print("<RELTYPENAME>"+XSSEncoder.getInstance().encodeHTML(relType)+"</RELTYPENAME>");
                }
                mess = "warning";
            } catch (Exception e) {
                e.printStackTrace();
                mess = "failed";
            }
            pout.print("<STATUS>"+mess+"</STATUS>");
            pout.print("</result>");
            pout.close();
            // Returning null tells Struts that the response is already written, so no forward is
            // used.
            return null;
        } else if("editRelType".equals(mode)) {
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            PrintWriter pout = response.getWriter();
            pout.print("<result>");
            String mess = "";
            try {
                String relTypeID = request.getParameter("relTypeID");
                String isEditable = "true";                
                Long childID = (Long)DBUtilities.getInstance().getResultObject("RelationshipTypeHierarchy", new Criteria(Column.getColumn("RelationshipTypeHierarchy", "PARENTRTID"), Long.valueOf(relTypeID), 0 ), "CHILDRTID");
                String parentRelType = (String)DBUtilities.getInstance().getResultObject("RelationshipType", new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"), Long.valueOf(relTypeID), 0 ), "RELATIONSHIP");
                String childRelType = (String)DBUtilities.getInstance().getResultObject("RelationshipType", new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"), childID, 0 ), "RELATIONSHIP");
                String desc = (String)DBUtilities.getInstance().getResultObject("RelationshipType", new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"), childID, 0 ), "DESCRIPTION");
                // A null description, the literal "null" or a blank string is shown as "-".
                if (desc==null || "null".equals(desc) || "".equals(desc.trim())) {
                    desc = "-";
                }
                pout.print("<RELID>"+Long.valueOf(relTypeID)+"</RELID>");
                pout.print("<PARENTRELTYPE>"+XSSEncoder.getInstance().encodeXML(parentRelType)+"</PARENTRELTYPE>");
                pout.print("<CHILDRELTYPE>"+XSSEncoder.getInstance().encodeXML(childRelType)+"</CHILDRELTYPE>");
                pout.print("<DESCRIPTION>"+XSSEncoder.getInstance().encodeXML(desc)+"</DESCRIPTION>");
                pout.print("<ISEDITABLE>"+isEditable+"</ISEDITABLE>");
            } catch (Exception e) {
                e.printStackTrace();
                mess = "Failed";
            }
            pout.print("<STATUS>"+XSSEncoder.getInstance().encodeXML(mess)+"</STATUS>");
            pout.print("</result>");
            pout.close();
            return null;
            
        }
        else if("addRel".equals(mode)) {
            if(!"POST".equals(request.getMethod())) {
                logger.log(Level.INFO,"Error Thrown for Get Request");
                return mapping.findForward("AuthError");
            }
            try {
                CMDBUtil.getInstance();
				CMDBUtil.addRelationshipType(request);
                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb.admin.relationshiptype.add.sucess"));
            } catch (DataAccessException dae) {
                dae.printStackTrace();
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb.admin.relationshiptype.duplicate.failure"),true);
            }
            catch (Exception e){
                logger.log(Level.SEVERE, "Exception while trying to add  Relationship Type", e);
                ServiceDeskUtil.addFailureMessage(request, e.getMessage(),false);
            }
        }
        else if("saveRel".equals(mode)) {
            if(!"POST".equals(request.getMethod())) {
                logger.log(Level.INFO,"Error Thrown for Get Request");
                return mapping.findForward("AuthError");
            }
            try {
                CMDBUtil.getInstance();
				CMDBUtil.updateRelationshipType(request);
                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb.admin.relationshiptype.update.sucess"));
            } catch (DataAccessException dae) {
                dae.printStackTrace();
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb.admin.relationshiptype.duplicate.failure"),true);
            }
            catch (Exception e){
                logger.log(Level.SEVERE, "Exception while trying to update  Relationship Type", e);
                ServiceDeskUtil.addFailureMessage(request, e.getMessage(),false);
            }
        }
        // Reached by addRel, saveRel and any other mode value, including a missing one.
        request.setAttribute("task", "relationshipType");
        return mapping.findForward("displayListView");
    }
    
}
