/*
 * Serves the CMDB list view. It sets the tab name, rejects the request when CMDB is off, and
 * answers two modes directly: one renders a component's CI attribute form, the other writes the CI
 * type tree as JSON. Otherwise it reads the CI type from the form, marks whether all CIs or one
 * type are listed, and flags User-mapped types as parent or child level. When the form's delete
 * flag is set, it calls handleDelete and turns the outcome or exception into a success or failure
 * message. handleDelete filters the chosen ids by the user's CI access, then routes to user,
 * department, group, service or general CI deletion.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.CMDBListViewForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class CMDBListViewAction extends Action
{
    private Logger logger = Logger.getLogger(CMDBListViewAction.class.getName());
    @Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The inventory label is the default tab name; it is replaced by the CMDB label, and
		// "CMDB" is recorded in userTabMap for the logged-in user, when CMDBUtil reports CMDB
		// enabled.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
		if((CMDBUtil.getInstance().isCMDBEnabled(request)))
		{
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
			ServiceDeskUtil.userTabMap.put(ServiceDeskUtil.getInstance().getLoggedInUserID(request),"CMDB");
		}
		// This second check asks ServiceDeskUtil rather than CMDBUtil, and a false result ends on
		// the auth error page.
		if(!(ServiceDeskUtil.getInstance().isCMDBEnabled(request)))
		{
			request.setAttribute("technicianAllowed", "false"); 
			return mapping.findForward("AuthError");        
		}
	
		logger.log(Level.INFO,"Form passed is : {0} ",form);
		
		String actionStr = request.getParameter("mode");
		// "deleteCI" is treated as "listView", so neither special mode below fires and the request
		// goes through the form-driven list and delete path.
		if(actionStr!=null && "deleteCI".equals(actionStr))
			actionStr = "listView";
		
		String componentId = request.getParameter("componentId");
		String ciId = request.getParameter("ciId");
		 
		logger.log(Level.INFO,"actionStr : {0} ",actionStr);
		
		// componentId must be numeric here. ciId is optional: null, "" and "null" all count as
		// absent, and in that case the blank attribute form for the type is shown.
		if( actionStr!=null && !actionStr.equals("null") && actionStr.equals("getCIAttibutesSection") ){
		
		Long compId = new Long(componentId);
		Long ciIdL = null;
		if(ciId != null && !ciId.equals("") && !ciId.equals("null")){
		    ciIdL = new Long(ciId);
		}
		setCITypeAttributesInfo(compId, ciIdL, request);
		return mapping.findForward("showCIAttributeForm");
		}
		
		// Writes {"citypes": [...]} straight to the response and returns null, so Struts renders
		// no forward.
		if(actionStr!=null && actionStr.equals("getCITypeTree")) {
			JSONArray data = CMDBUtil.getCITypesAsJSON();
			JSONObject result = new JSONObject();
			result.put("citypes",data);
			response.setContentType("application/json"); 
			response.setCharacterEncoding("UTF-8"); 
			response.getWriter().write(result.toString());

			return null;
		}
	
		CMDBListViewForm userForm = (CMDBListViewForm)form;

		String ciTypeId = userForm.getCiTypeId();
		
	
		// A missing type id means the list covers all CIs; otherwise the id is passed on to the
		// page as its filter.
		if(ciTypeId == null){
			request.setAttribute("allCIs", "true");
		}
		else{
			request.setAttribute("ciTypeId", ciTypeId);
			
		}
		DataObject dObj=CMDBUtil.getInstance().getAllCITypes();
		if(dObj != null && dObj.containsTable("CIType")){
			// Looks up the selected type among all types; with no matching row, otherMapTo stays
			// null and no level attribute is set.
			Row row=dObj.getRow("CIType",new Criteria(Column.getColumn("CIType","TYPEID"),ciTypeId, 0));
			String otherMapTo=null;
			if(row!=null &&row.get("OTHERMAPTO")!=null){
				otherMapTo=row.get("OTHERMAPTO").toString();
			}
			// For types mapped to User, a CHILDLEVEL of 1 in the hierarchy marks the type as
			// "parent"; any other level marks it "child".
			if("User".equals(otherMapTo)){
				row=dObj.getRow("CITypeHierarchy",new Criteria(Column.getColumn("CITypeHierarchy","TYPEID"),ciTypeId, 0));	
				if(((Long)row.get("CHILDLEVEL")).equals(1L)){
					request.setAttribute("citypelevel","parent");
				}
				else
				request.setAttribute("citypelevel", "child");
			}
		}
	
		if(userForm.getDelete() != null){
		    try{
				logger.log(Level.INFO,"In side delete ciTypeId{0} ",userForm.getCiTypeId());
				handleDelete(userForm,request);
				// Service deletion leaves a JSON result on the request. Its i18n_key is formatted
				// with the services text, and a result of "SUCCESS" picks a success message over a
				// failure message.
				if(request.getAttribute("deleteServiceStatus")!=null) {
					JSONObject responseData = (JSONObject)request.getAttribute("deleteServiceStatus");
					SDResourceBundle bundle = new SDResourceBundle(request);
					String info = bundle.getString(responseData.getString("i18n_key"), new String[] {responseData.optString("services","")});
					if("SUCCESS".equals(responseData.getString("result"))) {
						ServiceDeskUtil.addSuccessMessage(request, info);
					}
					else {
						ServiceDeskUtil.addFailureMessage(request, info, false);
					}
				}
				else if(request.getAttribute("operation_warning") == null && request.getAttribute("operation_failed") == null)
				{
					String msg=ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb.ciListviewAction.ciDeletedMsg");
					ServiceDeskUtil.addSuccessMessage(request, msg);
				}	
				// The type id read before deletion is put back on the form, so the list reloads on
				// the same type.
				userForm.setCiTypeId(ciTypeId);
				request.setAttribute("pageFrom", "deleteCI");
		    }
		    catch (DataAccessException dae){
				logger.log(Level.SEVERE,"Exception occurred.",dae);
				String msg=null;
				// The message comes first from the cause's text, which is shown as the
				// queue-reference message when it mentions "Queue". Failing a cause, the
				// exception's own message is used, and after that a generic referenced-record
				// message.
				if(dae.getCause() != null){
					msg=dae.getCause().toString();
					if(msg.contains("Queue"))
					{
						msg=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.queue.delete.failuremessage.referenced");
					}
				}
				else if(dae.getMessage() !=null){
					msg =dae.getMessage();
				}
				else{
					msg=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.deletedepartment.failure.referenced");
				}
				ServiceDeskUtil.addFailureMessage(request,msg,true);
		    }
		    catch (Exception e){
				String msg = e.getMessage();
				String message;
				message=ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb.ciListviewAction.ciDeletedProblemMsg");
				// A specific reports-account reference in the error swaps in the
				// technician-deletion error text.
				if(msg != null && msg.contains("ZohoReportsAccount"))
				{
					message=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.zreports.technician.deletion.errormessage");
				}
				logger.log(Level.SEVERE,message,e);
				ServiceDeskUtil.addFailureMessage(request,message,true);
		    }
		}
	return mapping.findForward("displayListView"); 
    }
  
	/**
	 * Deletes the records picked in the form, routing by which list is filled: the user list
	 * first, then the department list, otherwise the checkbox list according to the kind of CI
	 * type.
	 */
	protected void handleDelete(CMDBListViewForm form ,HttpServletRequest request) throws Exception
	{	
		String [] selectedList = form.getCheckbox();
		logger.log(Level.INFO,"In side delete {0} ",new Object[]{selectedList});
		String [] delUserList = form.getDelUserList();
		String [] delDepList = form.getDelDepList();
		boolean isGroup = false;
		// Group status is looked up only when the form carries a type id, which must be numeric or
		// the Long constructor throws.
		isGroup = (form.getCiTypeId() != null)?CMDBUtil.getInstance().checkIfCITypeIsGroup(new Long(form.getCiTypeId())):false;
		// A department list replaces the checkbox selection, so the access filter below runs over
		// the department ids.
		if(delDepList != null)
		{
			selectedList = delDepList;
		}
		if(selectedList != null)
		{
			ArrayList<String> correctedList = new ArrayList<String>();
			ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			for(int i= 0; i <selectedList.length; i++ )
			{
				String ciidStr = (String)selectedList[i];
				Long ciid = Long.parseLong(ciidStr);
				// With restricted access and no SDAdmin role, only CIs the logged-in user may
				// access are kept. For example, picks {4, 9} with only 9 allowed leave {"9"}.
				// Every other user keeps all ids.
				if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
					if(CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getLoggedInUserID(request), ciid)){
						correctedList.add(ciidStr);
					}
				}
				else {
					correctedList.add(ciidStr);
				}
			}
			String arr[] = new String[correctedList.size()];
			arr = correctedList.toArray(arr);
		
			selectedList = arr;
		}
		// For users, this method only removes technician timer entries, through the bridge class
		// loaded by name in a service desk build; failures are logged and do not stop the request.
		if(delUserList != null){
			
			 request.getParameter("complianceType");
			 String anonymousUserNameMapping = request.getParameter("anonymousMap");
			 JSONObject anonymousUserNameMappingJSON = (anonymousUserNameMapping != null && !"".equals(anonymousUserNameMapping)) ? new JSONObject(anonymousUserNameMapping) : null;
			
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				try {
					sdpBridge.deleteTimerEntriesForTechnicians(delUserList);
				}
				catch(Exception e){
					logger.log(Level.INFO, "Exception will deleting timer entries for technicians:{0}",e);
				}
			}
		}
		else if(delDepList != null){
			CMDBUtil.getInstance().deleteDepartmentList(delDepList,request);
		}
		else {
			// Outside asset builds, a group type takes the group deletion path.
			if(!ServiceDeskUtil.getInstance().isAssetBuild() && isGroup) {
				CMDBUtil.getInstance().deleteGroupCIs(selectedList, request);
			}
			else {
				if(!ServiceDeskUtil.getInstance().isAssetBuild() && form.getCiTypeId() != null) {
					// A service type is deleted as service categories through the bridge, and the
					// JSON status is left on the request for execute. The return skips the general
					// CI cleanup below.
					if(CMDBUtil.getInstance().checkIfCITypeIsService(Long.valueOf(form.getCiTypeId()))) {
						AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
						request.setAttribute("deleteServiceStatus", sdpBridge.deleteServiceCategories(selectedList, true));
						return;
					}
				}
				if(selectedList != null) {
		         CMDBUtil.getInstance().handleSoftwareDeleteInCIHis(selectedList);
				}
				// Resources associated with each selected CI are collected first, then each one is
				// moved to the In Store state with an explanatory note, and only after that are
				// the CIs themselves deleted.
				ArrayList associatedResourcesIds = new ArrayList();
				AssetUtil assetUtilObj = AssetUtil.getInstance();
				for(int i=0; i< selectedList.length; i++)
				{
					Long assetId = new Long( selectedList[i]);
					associatedResourcesIds.addAll(assetUtilObj.getAssociatedResources(CMDBUtil.getInstance().getResourceID(assetId)));
				}
				
				Long inStoreStateId = com.adventnet.servicedesk.common.util.CommonAssetUtil.getInstance().getAssetStateId("In Store");
				int totalStates = associatedResourcesIds.size();
				for(int i=0; i< totalStates; i++)
				{
					Long rId = (Long)associatedResourcesIds.get(i);
					assetUtilObj.handleState(rId, inStoreStateId, ServiceDeskUtil.getInstance().getUserId(), true, "After deleting main asset the associated resources are moved to In Store state.");
				}
				CMDBUtil.getInstance().deleteCI(selectedList);
			}
		}    
    	}	   
    
    // Sets the CI type attributes and site data on the request
	private void setCITypeAttributesInfo(Long compId, Long ciId, HttpServletRequest request) throws Exception {
		// The component decides the CI type. With a CI id, the attributes come with that CI's
		// values and its InstanceAttributes rows are exposed too; without one, only the type's
		// attribute definitions are.
		Long ciTypeId = CMDBUtil.getCITypeIdForComponent(compId);
		request.setAttribute("ciTypeId", ciTypeId);
		Vector ciInfo = new Vector();
		if(ciId != null){

			ciInfo = CMDBUtil.getInstance().getCITypeAttributesWithValues(new Long(ciTypeId.longValue()), request, ciId);   
			SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("InstanceAttributes"));
			sqImpl.addSelectColumn(Column.getColumn("InstanceAttributes", "*"));
			Criteria c = new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId, 0);
			sqImpl.setCriteria(c);
			DataObject CIInstanceAttrDO = DataAccessUtil.getInstance().get(sqImpl);
			request.setAttribute("CIInstanceAttrDO", CIInstanceAttrDO);
			request.setAttribute("ciId", ciId+"");
		}
		else{
			ciInfo = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId.longValue()), request); 
			
		}  
		request.setAttribute("CIInfoProp", ciInfo);
		// Pairs the form field names CI_CIName and ciSite with assetName and site for the
		// attribute page.
		HashMap formNameVsDBColumns = new HashMap();
		formNameVsDBColumns.put("CI_CIName", "assetName");
		formNameVsDBColumns.put("ciSite", "site");
		request.setAttribute("formNameVsDBColumns", formNameVsDBColumns);
		request.setAttribute("ciTypeName", CMDBUtil.getInstance().getCIType(new Long(ciTypeId.longValue())));
		// Overwrites the Long set earlier, so the page reads ciTypeId as a string.
		request.setAttribute("ciTypeId", ciTypeId+"");
		
		Map userSites = null;
		// Under restricted access only the logged-in user's sites are offered; otherwise every
		// site is.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			userSites = AssetUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request));
		}
		else{
			userSites = AssetUtil.getInstance().getAllSites();
		}
		request.setAttribute("usersites", userSites);
	}
}
