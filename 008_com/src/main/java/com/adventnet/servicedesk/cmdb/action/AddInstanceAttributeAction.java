/*
 * Handles a Struts request for one CI's instance attributes: it reads the ciId parameter, checks
 * access for restricted users and loads the CI name into the form and request before branching. A
 * POST carrying a save value inserts a new InstanceAttributes row through addInstanceAttribute. A
 * delete_Instance_Attribute action removes one row. Both of these redirect to the CI details page
 * with a result message, while any other request shows the AddAttribute form.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddInstanceAttributeForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddInstanceAttributeAction extends Action{
		private Logger logger = Logger.getLogger(AddInstanceAttributeAction.class.getName());
		public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception{
			logger.log(Level.INFO,"Form passed is : {0}",form);
			AddInstanceAttributeForm sForm = (AddInstanceAttributeForm)form;
			String ciIdStr = request.getParameter("ciId");
			String actionStr = request.getParameter("action");
			// The view and save action values are cleared so that only the delete action can take
			// the action branch below; saving is detected by the POST method and the form's save
			// field instead.
			if (actionStr!=null && ("view_instance_attribute".equals(actionStr)||"save_instance_attribute".equals(actionStr))) actionStr = null;
			logger.log(Level.INFO, " Inside the actionStr : {0} ", actionStr);
			Long ciId = null;
			// A blank or absent ciId skips the access check and the name lookup, leaving ciId null
			// for the rest of the request.
			if ((ciIdStr != null) && !ciIdStr.equals("")) {
				ciId = new Long(ciIdStr);
				if (ServiceDeskUtil.getInstance().isRestrictedAccess() && !CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getLoggedInUserID(request),  ciId) ) {
					return mapping.findForward("AuthError");
				}
				sForm.setCiId(ciIdStr);
				Criteria ciCr = new Criteria(Column.getColumn("CI", "CIID"),new Long(ciId),QueryConstants.EQUAL);
				String ciName = (String)DBUtilities.getInstance().getResultObject("CI", ciCr, "CINAME");
				request.setAttribute("ciName", ciName);
				sForm.setCiName(ciName);
			}
						
			// Both the request method and the form's save value are required, so a GET that
			// happens to carry save only shows the form again.
			if("POST".equals(request.getMethod()) && sForm.getSave() != null)
		      {
				addInstanceAttribute(sForm);
		    	SDResourceBundle bnd = new SDResourceBundle(request);
		    	ActionForward af = mapping.findForward("ViewCIDetails");
		 		String path = af.getPath();
		 		// The redirect reuses the ViewCIDetails path and appends query parameters,
		 		// including the localized success text and the ciId as parsed above.
		 		path = path+"?reloadWsDetails=true&loadDetailsPageAlone=true&operation_success="+bnd.getString("ae.cmdb.cidetails.addInstanAttr.addedSuccessFullyMSG")+"&ciId="+ciId;
		 		af = new ActionForward(path);
		 		return af;
		      }
			if(actionStr != null && actionStr.equals("delete_Instance_Attribute")){
				logger.log(Level.INFO, " Inside the actionStr : {0} ", actionStr);
				String primaryKeyId = request.getParameter("primarykeyid");		
				SDResourceBundle bnd = new SDResourceBundle(request);
				// The success message is set up front and replaced only if the delete throws.
				String status ="operation_success="+bnd.getString("ae.cmdb.cidetails.InstanAttr.deletedSuccessFullyMSG");
				try
				{
			    Criteria c1 = new Criteria(Column.getColumn("InstanceAttributes", "PRIMARYKEYID"),new Long(primaryKeyId),QueryConstants.EQUAL);
			    // Matching on ciId as well as the primary key means an id belonging to another
			    // CI's attribute deletes nothing.
			    c1 = c1.and(new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId, QueryConstants.EQUAL));
				 ResourcesUtil.getInstance().delete(c1);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					status="operation_failed="+bnd.getString("ae.cmdb.cidetails.InstanAttr.delete.failure");	
				}
			
			ActionForward af = mapping.findForward("ViewCIDetails");
			String path = af.getPath();
			path = path+"?reloadWsDetails=true&loadDetailsPageAlone=true&"+status+"&ciId="+ciId;
			af = new ActionForward(path);
			return af;
			}	
			// Reached for a plain view, or for a POST without a save value, and for any action
			// other than delete.
			return mapping.findForward("AddAttribute");
		}
		
		/**
		 * Inserts one InstanceAttributes row using the form's CI id and its trimmed label name and
		 * value, and only when the CI id is non-blank. Any failure inside the try block, including
		 * a NullPointerException from a null label, triggers a rollback and is rethrown as a plain
		 * Exception with the message prefixed by "Error : ".
		 */
		private void addInstanceAttribute(AddInstanceAttributeForm sForm) throws  Exception {
			String ciIdStr = sForm.getCiId();
			if ( (ciIdStr!= null) && !ciIdStr.trim().equals("") ) {
				try {

					DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
					Row ciInstanceAttributeRow = new Row("InstanceAttributes");
					ciInstanceAttributeRow.set("CIID", new Long(ciIdStr));
					ciInstanceAttributeRow.set("ATTRIBUTENAME", sForm.getLabelName().trim());
					ciInstanceAttributeRow.set("ATTRIBUTEVALUE", sForm.getLabelValue().trim());
					dObject.addRow(ciInstanceAttributeRow);
					ResourcesUtil.getInstance().add(dObject);
					
				}catch (Exception dae) {
					ServiceDeskUtil.rollback("While adding new CI Instance Attribute.");
					throw (new Exception("Error : "+dae.getMessage()));
				}
			}
		}

}
