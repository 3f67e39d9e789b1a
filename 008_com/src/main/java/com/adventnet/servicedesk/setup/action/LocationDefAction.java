/*
 * Handles the admin screen for regions (stored in RegionDefinition) through a single Struts action
 * that reads a "mode" request parameter and either loads a region for editing, deletes it, updates
 * it, adds one or cancels. Only organization administrators get past the first check, and every
 * changing mode also requires an HTTP POST. Update and add run their database writes inside a user
 * transaction, then push organization role assignments parsed from the form's role JSON. The
 * private helpers share the SetUpCommonForm as state: they read the name and description from it,
 * fill it for editing, and clear it after a successful save. Every path that does not return early
 * ends by choosing list or detail view, loading the region list into the request and forwarding to
 * "locationPage".
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.form.SetUpCommonForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts action for region create, read, update and delete; it keeps no per-request state in
 * fields, so all request data travels through the form and request attributes.
 */
public class LocationDefAction extends Action {

    private static Logger logger = Logger.getLogger(LocationDefAction.class.getName());

    /**
     * Returns null after forwarding to the error page, because the response has already been
     * handed over; otherwise returns the "AuthError" forward for non-POST changes or the
     * "locationPage" forward.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {  

    // Checked before any form or parameter is read, so a non-admin request never reaches the edit,
    // delete or save code below.
    if (!MDHSettings.getInstance().isOrganizationAdmin()) {
            RequestDispatcher rd = request.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError"); 
            rd.forward(request, response);
        return null;
    }

	logger.log(Level.INFO, "Inside LocationDefAction ......... ");
	request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
	// The form carries both the input fields and the submit-button values; a non-null button value
	// such as updateAndAddNew means that button was pressed.
	SetUpCommonForm f = (SetUpCommonForm)form;
	String locationID = f.getItemID();
	logger.log(Level.FINEST, "locationID : {0}", locationID);
	String updateButton = f.getUpdateButton();
	logger.log(Level.FINEST, "updateButton : {0}", updateButton);
	String updateAndAddNew = f.getUpdateAndAddNew();
	logger.log(Level.FINEST, "updateAndAddNew : {0}", updateAndAddNew);
	String cancel = f.getCancel();
	logger.log(Level.FINEST, "cancel : {0}", cancel);
	String addButton = f.getAddButton();
	logger.log(Level.FINEST, "addButton : {0}", addButton);
	String addAndAddNew = f.getAddAndAddNew();
	logger.log(Level.FINEST, "addAndAddNew : {0}", addAndAddNew);
        // The list view is the default result; branches switch to "detView" when the edit form
        // should reappear, either to keep editing or to show an error next to the entered values.
        String divToShow = "listView";
        String locID;
        String  mode = request.getParameter("mode");
        // Edit and delete need both an "id" and a "mode"; an id with any other mode value falls
        // through to the plain list view.
        if((locID = request.getParameter("id"))!=null && mode!=null) {
	// edit or delete function.
                 if(mode.equals("edit")) { 
                 // Edit is the only mode here that does not demand POST, since it only reads the
                 // region and its role associations into the form.
                 try {
                   setLocationInfoInForm(new Long(locID), form, request);
                   request.setAttribute("locationID",locID);
                   divToShow = "detView";
                 }
                 catch(ServiceDeskException sde) {
                    Hashtable ht = new Hashtable();
                    ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.editlocation.failure.nodata"));
                    ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.editlocation.failure.defaulterror"));
                    ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while fetching the location details ", sde);
                }
                 catch(DataAccessException dae) {
                    Hashtable ht = new Hashtable();
                    ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.editlocation.failure.defaulterror"));
                    ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while fetching the location details ", dae);
                }
                
                catch(Exception e) {
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.editlocation.failure.defaulterror"), true);
                    logger.log(Level.SEVERE, " Exception while trying to get the location details : ", e);
                }

                }
                else if(mode.equals("delete")) {

                    // Deleting changes data, so a GET request is sent to the error forward instead
                    // of being processed.
                    if (!"post".equalsIgnoreCase(request.getMethod())) {
                        return mapping.findForward("AuthError");
                    }
                        
                    try {
                        /* before deleting a location , we will check if any sites references the same and if present will throw error message */
                        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SiteDefinition"));
                        sq.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
                        // Finds sites still pointing at this region and not soft-deleted
                        // (ISDELETED false); the region is removed only when this set is empty.
                        sq.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "REGIONID"),locID, 0));
                        sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"),false, 0)));
                        DataObject siteDO = DataAccessUtil.getInstance().get(sq);
                        // When at least one site references the region, nothing is deleted and
                        // only a failure message is added.
                        if(siteDO.size("SiteDefinition") > 0) {
                            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.region.delete.failure.siteerror"), false);
                        }
                        else {
                            // Removes the region row first, then its role rows via RoleUtils. A
                            // DataAccessException from either call lands in the handler below,
                            // where ER_ROW_IS_REFERENCED maps to the "referenced" message.
                            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("RegionDefinition", "REGIONID"), new Long(locID), 0));
                            RoleUtils.getInstance().deleteRegionRoles(new Long(locID));
                            ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.deletelocation.success"));
                            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Region", "Deleted the Region - Location ID :" + locID, "", 2, 3);
                       }
                        
                    }
                    catch(DataAccessException dae) {
                            logger.log(Level.SEVERE, "Exception occurred while deleting location.", dae);
                        Hashtable ht = new Hashtable();
                        ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.deletelocation.failure.nodata"));
                        ht.put("ER_ROW_IS_REFERENCED", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.deletelocation.failure.referenced"));
                        ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.deletelocation.failure.defaulterror"));
                        ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                    }
                    catch(Exception e) {
                        logger.log(Level.SEVERE, "Exception occurred while deleting location.", e);
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.deletelocation.failure.defaulterror"), true);
                        ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Region", "Error while Deleting Region - Location ID" + locID, e.toString(), 1, 3);
                    }

             }
        }
        else if(mode!=null && "update".equals(mode)) {
		//Updation of the Location..
		if (!"post".equalsIgnoreCase(request.getMethod())) {
           		 return mapping.findForward("AuthError");
      		}
		
		// With "update and add new" the detail view stays open; setFormValuesNull later empties it
		// for the next entry.
		if(updateAndAddNew!= null) {
		    divToShow = "detView";
		}
		try {
		    // The re-read and the save run in one transaction. getLocationDetails throws
		    // ServiceDeskException if the region has vanished, so nothing is saved for a missing
		    // id.
		    ResourcesUtil.getInstance().getUserTransaction().begin();
                    DataObject locDO = getLocationDetails(new Long(locationID));
                     if(locDO.containsTable("RegionDefinition"))
                         request.setAttribute("locationName", (String)locDO.getFirstValue("RegionDefinition","REGIONNAME"));
		    saveLocationInfo(new Long(locationID), form);
		    ResourcesUtil.getInstance().getUserTransaction().commit();
                    ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.savelocation.success"));
                    // Role assignment is skipped on asset builds. The form's roleDetails must be a
                    // JSON object whose "orgroles" array holds at least one entry, and only the
                    // first entry's "role_details" array is used, e.g.
                    // {"orgroles":[{"role_details":[a,b]}]} becomes {"role_associations":[a,b]}.
                    if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                        logger.log(Level.FINE, "updating orgRoles");
                        String roleObj = f.getRoleDetails();
                        JSONObject roleJson = new JSONObject(roleObj);
                        JSONArray inputArr = roleJson.getJSONArray("orgroles");
                        if (inputArr.length() > 0) {
                            inputArr = inputArr.getJSONObject(0).getJSONArray("role_details");
                            JSONObject regionJson = new JSONObject();
                            regionJson.put("role_associations", inputArr);
                            RoleUtils.getInstance().updateAdminEntity("region", Long.valueOf(locationID), regionJson);
                        } else {
                            // An empty "orgroles" array is treated as a failure and goes to the
                            // generic Exception handler below.
                            throw new Exception("Error while updating organization roles assignment.");
                        }
                    }
		    // Runs only when the save and role update both succeeded; error paths keep the typed
		    // values so the detail view can show them again.
		    setFormValuesNull(f);
		}
		catch(ServiceDeskException sde) {
		    ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Location : " + locationID);
		    Hashtable ht = new Hashtable();
		    ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.savelocation.failure.nodata"));
		    ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.savelocation.failure.defaulterror"));
		    ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
		    logger.log(Level.SEVERE, "Exception while saving the location.", sde);
		    divToShow = "detView";
		}
		catch(DataAccessException dae) {
		    ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Location : " + locationID);
		    Hashtable ht = new Hashtable();
		    // Maps database error codes such as a duplicate name, a missing referenced row or a
		    // null required column to their specific save-failure messages.
		    ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.savelocation.failure.duplicate"));
		    ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.savelocation.failure.noreference"));
                    ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.savelocation.failure.nullvalue"));
		    ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.savelocation.failure.defaulterror"));
		    ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
		    logger.log(Level.SEVERE, "Exception while saving the location details ", dae);
                    // Keeps the region id on the request so the reopened detail view still refers
                    // to the region being edited.
                    request.setAttribute("locationID",locationID);
		    divToShow = "detView";
		}

		catch(Exception e) {
		    ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Location : " + locationID);
		    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.savelocation.failure.defaulterror"), true);
		    logger.log(Level.SEVERE, " Exception while saving the location details : ", e);
		    request.setAttribute("locationID",locationID);
		    ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Region", "Error while Updating Region - Location ID" + locationID, e.toString(), 1, 2);
		    divToShow = "detView";
		}
		// Both button values are cleared whatever the outcome, so a reused form does not make a
		// later request look like the same button press.
		f.setUpdateButton(null);
		f.setUpdateAndAddNew(null);
	}
	else if(mode!=null && "add".equals(mode)) {
		if (!"post".equalsIgnoreCase(request.getMethod())) {
           		 return mapping.findForward("AuthError");
      		}
		if(addAndAddNew!= null) {
		    divToShow = "detView";
		}
		// Stays null unless addLocationInfo returns, so it is the signal below for whether the
		// region row was created.
		DataObject addedMod = null;
		try {
		    ResourcesUtil.getInstance().getUserTransaction().begin();
		    // The returned DataObject holds the inserted row, including its REGIONID, which the
		    // role step reads to link roles to the new region.
		    addedMod = addLocationInfo(form);
		    ResourcesUtil.getInstance().getUserTransaction().commit();
                    if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                        logger.log(Level.FINE, "adding orgRoles");
                        // REGIONID is read from the first RegionDefinition row in the DataObject
                        // returned by the add call, not from the form.
                        String itemID = addedMod.getFirstRow("RegionDefinition").get("REGIONID").toString();
                        String roleObj = f.getRoleDetails();
                        JSONObject roleJson = new JSONObject(roleObj);
                        JSONArray inputArr = roleJson.getJSONArray("orgroles");
                        if (inputArr.length() > 0) {
                            inputArr = inputArr.getJSONObject(0).getJSONArray("role_details");
                            JSONObject regionJson = new JSONObject();
                            regionJson.put("role_associations", inputArr);
                            RoleUtils.getInstance().updateAdminEntity("region", Long.valueOf(itemID), regionJson);
                        } else {
                            throw new Exception("Error while updating organization roles assignment.");
                        }
                    }
		}
		catch(DataAccessException dae) {
		    ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Level.");
		    Hashtable ht = new Hashtable();
		    ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.addlocation.failure.duplicate"));
		    ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.addlocation.failure.noreference"));
                    ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.addlocation.failure.nullvalue"));
		    ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.addlocation.failure.defaulterror"));
		    ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
		    logger.log(Level.SEVERE, "Exception while adding the location details ", dae);
		    divToShow = "detView";
		}
		catch(Exception e) {
		    ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Level.");
		    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.addlocation.failure.defaulterror"), true);
		    logger.log(Level.SEVERE, " Exception while adding the location details : ", e);
		    ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Region", "Error while Adding Region", e.toString(), 1, 1);
		    divToShow = "detView";
		}
		// The success message and the form reset depend on addedMod having been set.
		if(addedMod!= null) {
		    ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.addlocation.success"));
		    setFormValuesNull(f);
		}
		// Clears both add buttons on every outcome, mirroring the update branch.
		f.setAddButton(null);
		f.setAddAndAddNew(null);
	}
	else if(mode!=null && "cancel".equals(mode)) {
		// Even cancel must arrive by POST; it only clears the form, leaving divToShow at
		// "listView".
		if (!"post".equalsIgnoreCase(request.getMethod())) {
           		 return mapping.findForward("AuthError");
      		}
		f.setCancel(null);
		setFormValuesNull(f);
	}
	// divToShow is stored on the form for the page to decide which section to render.
	f.setDivToShow(divToShow);

        try{
            // Loads the region list data into the request for every mode that reaches this point.
            // If it fails, a failure message is added but the page is still forwarded.
            AdminUtil.getInstance().setCVToRequest("region",request);
        }catch(  Exception dae) {
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.location.listview.failure"), true);
            logger.log(Level.SEVERE, " Exception while trying to get the locations List.", dae);
        }
        return mapping.findForward("locationPage");


	
    }
    /**
     * Builds one new RegionDefinition row from the form's name and description and inserts it. It
     * starts no transaction itself; execute opens and commits the surrounding one.
     */
    private DataObject addLocationInfo(ActionForm form) throws Exception{
	logger.entering("LocationDefAction","addLocationInfo",new Object[]{form});
	SetUpCommonForm f = (SetUpCommonForm)form;
	// Collects a text like "Region Details - Region Name:North,Desc:Main office" for the system
	// log entry written after the insert.
	StringBuffer locBuf = new StringBuffer();
	String name = f.getName();
	logger.log(Level.FINEST, "name : {0}", name);
	String description = f.getDescription();
	logger.log(Level.FINEST, "description : {0}", description);
	DataObject addModDO = null;

	DataObject dobj1 = ResourcesUtil.getInstance().constructDataObject();
	Row r_location = new Row("RegionDefinition");
	r_location.set("REGIONNAME", name);
	r_location.set("REGIONDESC", description);
	dobj1.addRow(r_location);
	
	// The DataObject returned by the add call is passed back rather than dobj1, because execute
	// reads REGIONID from it.
	addModDO = ResourcesUtil.getInstance().add(dobj1);
	locBuf.append("Region Details - ");
	locBuf.append("Region Name:"+name+",");
	locBuf.append("Desc:"+description);
        // The log entry is written only after the add call returns, so a failed insert leaves no
        // "added" entry.
        ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Region", locBuf.toString(), "", 2, 1);
	logger.exiting("LocationDefAction","addLocationInfo",addModDO);

	return addModDO;
    }
    
    /**
     * Fills the form and request for the edit view: first the region's own fields, then, outside
     * asset builds, the role associations fetched page by page through the v3 list API.
     */
    private void setLocationInfoInForm(Long locationID, ActionForm form, HttpServletRequest request) throws Exception{
	logger.entering("LocationDefAction","setLocationInfoInForm",new Object[]{locationID,form, request});
	SetUpCommonForm f = (SetUpCommonForm)form;
	// Throws ServiceDeskException when the id does not exist, so nothing below runs for a missing
	// region.
	DataObject locDO = getLocationDetails(locationID);
	logger.log(Level.FINEST, "The location details : {0}", locDO);

	if(locDO.containsTable("RegionDefinition")) {
                // Setting the item ID here makes the id come back in the form on the following
                // update request.
                f.setItemID(locationID.toString());
		String name = (String)locDO.getFirstValue("RegionDefinition", "REGIONNAME");
		f.setName(name);
                request.setAttribute("locationName",name);
		f.setDescription((String)locDO.getFirstValue("RegionDefinition", "REGIONDESC"));
	}
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            logger.log(Level.FINE, "setting orgRole info in form.");
            // Not passed to any call; only list_info is sent to the API.
            JSONObject ipJson = new JSONObject();
            Long start_index = 0L;
            Boolean hasMoreRows = false;
            JSONObject search_criteria = new JSONObject();
            // Restricts the listing to associations whose region id equals this region, sorted by
            // role name, up to 100 rows per page.
            search_criteria.put("field", "region.id");
            search_criteria.put("condition", "is");
            search_criteria.put("value", locationID);
            JSONObject list_info = new JSONObject();
            list_info.put("row_count", 100);
            list_info.put("start_index", start_index);
            list_info.put("search_criteria", search_criteria);
            list_info.put("sort_field", "org_role.name");
            ipJson.put("list_info", list_info);
            JSONArray associationArray = null;
            // list_info is changed in place and sent again on every pass, so each call uses the
            // start_index set at the end of the previous pass.
            do {
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("region_role_association", list_info,null,null,true,false);
                if (apiRequest.result.er.getFinalStatus() == MessageType.SUCCESS) {
                    // The first page becomes the result array; later pages are appended to it one
                    // element at a time.
                    if (associationArray == null) {
                        associationArray = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray(apiRequest.entity.getPluralName());
                    } else {
                        JSONArray respArray = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray(apiRequest.entity.getPluralName());
                        for (int i = 0; i < respArray.length(); i++) {
                            associationArray.put(respArray.get(i));
                        }
                    }
                    // The start index grows by the row_count the response reports; for example, a
                    // first page reporting 100 rows with has_more_rows true makes the next call
                    // start at 100.
                    start_index += apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getLong("row_count");
                    list_info.put("start_index", start_index);
                    hasMoreRows = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getBoolean("has_more_rows");
                } else {
                    // Any non-success status stops paging and surfaces in execute's generic
                    // edit-failure handler.
                    throw new Exception("Error in fetching role association details");
                }
            } while (hasMoreRows);
            // No association at all still gives the page an empty array, "[]" in the form and an
            // empty JSONArray on the request, so the page always receives a JSON array.
            if (associationArray != null) {
                f.setRoleDetails(associationArray.toString());
                request.setAttribute("roleDetails", associationArray);
            } else {
                f.setRoleDetails("[]");
                request.setAttribute("roleDetails", new JSONArray());
            }
        }
	logger.exiting("LocationDefAction","setLocationInfoInForm");
    }
    
    /**
     * Reloads the region, writes the form's name and description onto that loaded DataObject and
     * updates it. Execute wraps this in the transaction, and it throws ServiceDeskException if the
     * region no longer exists.
     */
    private DataObject saveLocationInfo(Long locationID, ActionForm form) throws Exception{
	logger.entering("LocationDefAction","saveLocationInfo",new Object[]{locationID,form});
	SetUpCommonForm f = (SetUpCommonForm)form;
	StringBuffer locBuf = new StringBuffer();
	String name = f.getName();
	logger.log(Level.FINEST, "name : {0}", name);
	String description = f.getDescription();
	logger.log(Level.FINEST, "description : {0}", description);

	// Changing the loaded DataObject rather than building a new row means the update applies only
	// to this existing region row.
	DataObject locDO_before = getLocationDetails(locationID);
	logger.log(Level.FINEST, "The location details before updation is {0}", locDO_before);
	DataObject locDO_after = null;

	// getLocationDetails already throws on an empty result, so this check only guards against a
	// result without the RegionDefinition table.
	if(locDO_before.containsTable("RegionDefinition")) {
		locDO_before.set("RegionDefinition", "REGIONNAME", name);
		locDO_before.set("RegionDefinition", "REGIONDESC", description);
	}
	locBuf.append("Region Details - ");
	locBuf.append("Region Name:"+name+",");
	locBuf.append("Desc:"+description);

	// The system log entry below is written only if this update call returns without throwing.
	locDO_after = ResourcesUtil.getInstance().update(locDO_before);
        
        ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Region", locBuf.toString(), "", 2, 2);

	logger.exiting("LocationDefAction","saveLocationInfo",locDO_after);

	return locDO_after;
    }
    
    /**
     * Looks up the single RegionDefinition row for the id and is shared by edit, update and save;
     * callers rely on it throwing rather than returning an empty DataObject.
     */
    private DataObject getLocationDetails(Long locationID) throws Exception{
	logger.entering("LocationDefAction","getLocationDetails",locationID);
	Criteria criteria = new Criteria(Column.getColumn("RegionDefinition", "REGIONID"), locationID, 0);
	DataObject locDO = DataAccessUtil.getInstance().get("RegionDefinition", criteria);

	// An empty result becomes a ServiceDeskException carrying the ER_NO_DATA_EXISTS code, which
	// execute's handlers map to the matching "nodata" message.
	if(locDO.isEmpty()) {
		ServiceDeskException sde = new ServiceDeskException("Location does not exist.");
		sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
		throw sde;
	}

	logger.exiting("LocationDefAction","getLocationDetails",locDO);
	return locDO;


    }

    /**
     * Clears only the name, item ID and description, so the next detail view opens blank for a new
     * entry; roleDetails and the button fields are left as they are.
     */
    private void setFormValuesNull(SetUpCommonForm f) {
	f.setName(null);
	f.setItemID(null);
	f.setDescription(null);
    }
}
