package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAPIUtil {

	private static Logger logger;

	/**
	 * Only the first PortalUsers row is used, and its ID is reused for the PortalTechnicians row.
	 * Nothing is added when the user has no PortalUsers row.
	 */
	private void handleTechnicianEntries(Long userID) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
		sql.addSelectColumn(Column.getColumn("PortalUsers","*"));
		sql.setCriteria(new Criteria(Column.getColumn("PortalUsers","USERID"),userID,0));
	    DataObject dObj = DataAccessUtil.getInstance().get(sql);

		if(dObj != null && dObj.containsTable("PortalUsers")) {
			Row row = dObj.getFirstRow("PortalUsers");
			
			DataObject addDO = DataAccessUtil.getInstance().constructDataObject();
			Row techRow = new Row("PortalTechnicians");
			techRow.set("ID",row.get("ID"));
			techRow.set("USERID",userID);
			addDO.addRow(techRow);

			if(ServiceDeskUtil.getInstance().isAssetBuild()) {
				SelectQuery aaaSql = new SelectQueryImpl(Table.getTable("AaaUser"));
				aaaSql.addSelectColumn(Column.getColumn("AaaUser","*"));
				aaaSql.setCriteria(new Criteria(Column.getColumn("AaaUser","USER_ID"),userID,0));
				dObj = DataAccessUtil.getInstance().get(aaaSql);

				Row r_user_status = new Row("AaaUserStatus");
				r_user_status.set("USER_ID", userID);
				// On asset builds, the status time is taken from the user's creation time.
				r_user_status.set("UPDATEDTIME", dObj.getFirstValue("AaaUser","CREATEDTIME"));
				addDO.addRow(r_user_status);
			}
			ResourcesUtil.getInstance().add(addDO);
		}
	}

	/*      change as user              */
    public JSONObject changeAsUserHandler(APIRequest apiRequest) throws Exception {
		Long[] techIdArray = apiRequest.inputData.getEntityIDs();
        Long loggedInUserId = apiRequest.userId;
		
		if(MDHSettings.getInstance().isMDHSetup()) {
            // Portal owners are collected first so that a single error names all of them.
            ArrayList portalOwners = new ArrayList();
            for (Long techId : techIdArray) {
                if (techId != null && MDHSettings.getInstance().isPortalOwner(techId)) {
                    portalOwners.add(ServiceDeskUtil.getInstance().getUserName(techId));
                }
            }
            if (portalOwners.size() > 0) {
                throw new SDPAPIException("sdp.api.user.unable.to.move.portal.owner.requester", portalOwners, 4001, "Change as User");
            }
        }
        // Every ID is validated before any user is changed, so one rejected ID leaves the whole
        // batch untouched.
        for(Long techId : techIdArray) {
			if(loggedInUserId.equals(techId)){
			    throw new SDPAPIException("sdp.api.user.change.as.user.not.allowed.loggedin.technician", ServiceDeskUtil.getInstance().getUserName(techId), 4001, "Change as User");
            }
			// A site admin may not demote an SDAdmin, and may only demote technicians that share
			// the admin's logical sites.
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
				if(UserAdminUtil.getInstance().isUserHasRole(techId, "SDAdmin")) {
                    throw new SDPAPIException("sdp.api.exception.cannot.change.sdadmin.as.user", 4002, "change as user");
                }
				if(!isTechniciansMatchWithLogicalSites(loggedInUserId, techId)) {
					throw new SDPAPIException("sdp.admin.technician.change.as.user.nositeaccess", 4002);
                }
			}
		}
        String[] technicianIds = new String[techIdArray.length];
        for(int i=0; i< techIdArray.length; i++) {
            technicianIds[i] = techIdArray[i].toString();
            UserUtil.getInstance().updateUser(null, null, "change_as_user", techIdArray[i]);
        }
		// With no IDs, nothing is changed and the call still reports success.
		if(technicianIds.length > 0) {
			// Login names are read before the move and the deletes below, which depend on them.
			List<Row> techRows = DCBundlingUtil.getInstance().getSDPLoginName(technicianIds);
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                Long loggedUID = apiRequest.userId;
                sdpBridge.moveTechniciansAsRequesters(technicianIds, loggedUID);
				if(MDHSettings.getInstance().isITHelpdesk()) {
					// When the DC server and plugin are enabled, the local user cleanup runs
					// before the bridge removes the same users.
					if(sdpBridge.isDCSeverAndPluginEnabled()) {
						deleteUserDetails(techRows, sdpBridge);
					}
					sdpBridge.deleteUserDetails(techRows);
				}
				sdpBridge.deleteTimerEntriesForTechnicians(technicianIds);
			}
			else {
				DCBundlingUtil.getInstance().deleteUserDetails(techRows, "delete");
			}
			handleUserTypeChangesHistory(technicianIds);
			removeTechnicianEntries(technicianIds);
            // In an MDH setup, portal owners were already rejected above, so owner rows are
            // cleared only outside MDH.
            if(!MDHSettings.getInstance().isMDHSetup()) {
			    deleteHelpdeskOwners(technicianIds);
            }
			UserAdminUtil.getInstance().updateDeletedTechCountForPortal(MDHThreadLocal.getHelpdesk());
		}
        JSONObject jObj = new JSONObject();
        jObj.put("response", "success");
        return jObj;
    }
	private void handleUserTypeChangesHistory(String[] technicianIds) throws  Exception{
		try{
            // The flag is visible to history code on this thread only while this loop runs. It is
            // removed in finally, even on failure, so later work on the thread does not see it.
            MDHThreadLocal.setAdditionalInfo("isUserHistoryInfo", "true");
			for(String techId: technicianIds) {
				ArrayList arrayList = new ArrayList();
				arrayList.add("User");
				arrayList.add("Technician");
				arrayList.add("sdp.history.manual");
				CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, new Long(techId), "UserDeptHistory", 2, null, arrayList, 0);
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while trying to add history for user status change : "+e.getMessage());
			e.printStackTrace();
			// A failure, including a non-numeric ID, is rethrown with only its message.
			throw new Exception(e.getMessage());
		}
        finally {
            MDHThreadLocal.removeAdditionalInfo("isUserHistoryInfo");
		}
	}
    private void deleteHelpdeskOwners(String[] technicianIds) throws Exception {
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("HelpDeskOwners","OWNEDBY"),technicianIds,8));
    }

    public JSONObject modifyCIType(APIRequest apiRequest) throws Exception {

		Long[] techIdArray = apiRequest.inputData.getEntityIDs();
		JSONObject inputJSON = apiRequest.inputData.getInputJSON();

		Long ciTypeID = null;
		if(inputJSON != null && inputJSON.has("user")) {
			inputJSON = inputJSON.getJSONObject("user");
            ciTypeID = inputJSON.getLong("citype_id");
		}
		// The target CI type must map to "User". Otherwise the request is rejected before any user
		// is touched.
		if(!"User".equals(CMDBUtil.getInstance().getCITypeOtherMapTo(ciTypeID))) {
			throw new SDPAPIException("sdp.api.user.invalid.citype", 4001);
        }
		// Checks and updates alternate per user, so a site-access failure midway leaves earlier
		// users already updated.
		for(int i=0; i< techIdArray.length; i++) {
			if(ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")) {
				// Portal technicians are checked against logical sites. Everyone else goes through
				// the site-admin check.
				if(MDHUsers.getInstance().isPortalTechnician(techIdArray[i])) {
                    if(!isTechniciansMatchWithLogicalSites(APIContext.getLoggedInUserId(), techIdArray[i])) {
                        throw new SDPAPIException("sdp.api.user.modify.citype.nositeaccess", 4002);
                    }
                } else if(!isSiteAdminAllowedForUser(techIdArray[i])) {
					throw new SDPAPIException("sdp.api.user.modify.citype.nositeaccess", 4002);
				}
			}
			Long ciId = CMDBUtil.getInstance().getCIIDForUser(techIdArray[i]);
			// Users without a CI are skipped.
			if(ciId != null) {
				DataObject dObject = CMDBUtil.getInstance().getCIDetailsDo(ciId);
				DataObject ciDo = CMDBUtil.getInstance().handleCITypeChange(ciId, ciTypeID, dObject);
				ciDo = ResourcesUtil.getInstance().update(ciDo);
			}
		}
        JSONObject jObj = new JSONObject();
        jObj.put("response", "success");
        return jObj;
	}
	
	/*********************************** Associate Helpdesk Owners ****************************************/

    public JSONObject associateHelpdeskOwners(APIRequest apiRequest) throws Exception {

        JSONObject inputJSON = apiRequest.inputData.getInputJSON().getJSONObject("associate_owners");
        JSONObject jObj = new JSONObject();
        // Missing fields return a message instead of throwing, and the response carries no
        // response_status.
        if (!inputJSON.has("helpdeskid") || !inputJSON.has("owners")) {
            jObj.put("response", "[helpdeskid,owners] are mandatory field");
            return jObj;
        }
        Long helpdeskID = inputJSON.getLong("helpdeskid");
        JSONArray jArray = inputJSON.getJSONArray("owners");

        JSONObject oldPortalJSON = MDHSettings.getInstance().getAllHelpdeskDetails(helpdeskID);//get old details
        // An existing helpdesk with stored details gets a diff of its owners. Otherwise all given
        // owners are added as new.
        if(!inputJSON.getBoolean("is_new_helpdesk") && oldPortalJSON != null) {
            updatePortalOwners(inputJSON, oldPortalJSON);
        }
        else {
            associateHelpdeskOwners(inputJSON, apiRequest);
        }        

        JSONObject statusObj = new JSONObject();
        statusObj.put("status", "success");
        jObj.put("response_status", statusObj);
        return jObj;
    } 

    private void associateHelpdeskOwners(JSONObject inputJSON, APIRequest apiRequest) throws Exception {

        Long helpdeskID = inputJSON.getLong("helpdeskid");
        JSONArray jArray = inputJSON.getJSONArray("owners");
        ArrayList<Long> ownerList = getJSONArrayObjIDsList(jArray);
        // Each owner is committed on its own, so a failure partway keeps the earlier owners added.
        for(Long ownedBy : ownerList) {
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            Row rowObj = new Row("HelpDeskOwners");
            rowObj.set("HELPDESKID", helpdeskID);
            rowObj.set("OWNEDBY", ownedBy);
            dObj.addRow(rowObj);

            /* add the owner's CI details along with the owner entry */
            DataObject dObject = addUserCIDetails(ownedBy, helpdeskID);
            // The owner row and the owner's CI details are added in one call.
            dObj.merge(dObject);
            ResourcesUtil.getInstance().add(dObj);

            associateUserSiteMapping(dObject, ownedBy, helpdeskID);

            // Every new owner is given the SDAdmin, SDChangeManager and SDReleaseManager roles
            // through an internal user update.
            JSONObject inputJson = new JSONObject("{associated_roles:[{id:"+getRoleId("SDAdmin")+"},{id:"+getRoleId("SDChangeManager")+"},{id:"+getRoleId("SDReleaseManager")+"}]}");
            
            
            APIRequest apiReq = SDPAPIUtil.invokeAPICall("user", ownedBy, EntityOperation.UPDATE, new JSONObject("{technician:"+inputJson+"}"), null, "change_as_technician", null, false, true, false,MDHThreadLocal.getUserId(),true,null,false);
            JSONObject jObj = apiReq.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status");
            if(apiReq == null || jObj.optString("status").equals("failed")) {
                // The inner call's messages are copied to the outer request before failing, so the
                // caller sees the cause.
                apiRequest.er.addMessages(apiReq.er.getMessages());
                throw new SDPAPIException(jObj.getString("messages"), 4001);
            }
        }
    }
	private void updatePortalOwners(JSONObject portalJSON,JSONObject oldPortalJSON) throws Exception {

        // Only the first stored portal entry is compared.
        oldPortalJSON = oldPortalJSON.getJSONArray("portal_details").getJSONObject(0);
        Long helpdeskID = portalJSON.getLong("helpdeskid");

        // Both the stored and the requested owner lists must be present and non-empty, so a portal
        // is never left without owners.
        if (oldPortalJSON.isNull("owners") || portalJSON.isNull("owners")) {
            throw new SDPAPIException("mdh.instance.field.empty", MDHSettings.getInstance().getHelpdeskName(helpdeskID), 4001, "Portal Owner Update");
        }
        String statusName = null;
            if(portalJSON.optJSONObject("status") != null) {
            JSONObject statusDetails = portalJSON.getJSONObject("status");
            if(!statusDetails.isNull("internal_name")) {
                statusName = statusDetails.getString("internal_name");
            }
        }

        Boolean isAllUserAsReq = oldPortalJSON.has("is_alluser_as_requester") ? oldPortalJSON.optBoolean("is_alluser_as_requester") : null;
        JSONArray existingOwnersDetails =  oldPortalJSON.getJSONArray("owners");
        JSONArray newOwnersDetails =  portalJSON.getJSONArray("owners");
        if (existingOwnersDetails.length() <= 0 || newOwnersDetails.length() <= 0) {
            throw new SDPAPIException("mdh.instance.field.empty", MDHSettings.getInstance().getHelpdeskName(helpdeskID), 4001, "Portal Owner Update");
        }
        ArrayList<Long> existingOwners = getJSONArrayObjIDsList(existingOwnersDetails),
                        newOwners = getJSONArrayObjIDsList(newOwnersDetails);

        ArrayList<Long> addUserIDs = new ArrayList<Long>(newOwners);
        addUserIDs.removeAll(existingOwners);
        // This check uses the helpdesk's stored status, while the removal checks below use the
        // status sent in the request.
        if(MDHSettings.getInstance().isOrganizationAdmin() && !"New".equals(MDHSettings.getInstance().getHelpdeskStatus())) { //check for secondary owners add
            if(addUserIDs.contains(ServiceDeskUtil.getInstance().getUserId())) {
                throw new SDPAPIException("mdh.owners.orgadmin.add", 11051);
            }
        }         
        String name = null;
        // Excluded users are gathered into one comma-separated list so the error names all of
        // them.
        for(Long id : addUserIDs){
            if(isUserExcludedFromPortal(id)) {
                if(name == null) {
                    name = ServiceDeskUtil.getInstance().getUserName(id);
                } else {
                    name = name + ","+ServiceDeskUtil.getInstance().getUserName(id);
                }
            }
        } 
        if(name != null) {
            throw new SDPAPIException("sdp.api.exception.owner.in.excluded.list", name, 4001, "Portal Owner");
        }
        ArrayList<Long> removeUserIDs = new ArrayList<Long>();
        Long ownedBy = null;
        for(int l=0; l< existingOwners.size(); l++) {
            ownedBy = existingOwners.get(l);
            if(!newOwners.contains(ownedBy)) {
                // Owners may remove themselves only while the request status is "New".
                if(!"New".equals(statusName) && ownedBy.equals(ServiceDeskUtil.getInstance().getUserId())) {  //Check for owner remove(self) - owner can remove self if the helpdesk is being created
                    throw new SDPAPIException("mdh.owners.selfremove", 4002);
                }
                 removeUserIDs.add(ownedBy);
            }
        }

        int notMatchedUsers = 0; //remove users not matching new criteria, should not be considered in license
        ArrayList<Long> criteriaMatchedUsers = null;

        if(removeUserIDs.size() > 0) {
            if(!"New".equals(statusName) && MDHSettings.getInstance().isOrganizationAdmin()) {
                // Outside "New", an organization admin who is not an owner cannot remove owners.
                if(!existingOwners.contains(ServiceDeskUtil.getInstance().getUserId())) { //if the logged in user is not owner, throw msg to remove owners by owner only
                    throw new SDPAPIException("mdh.owners.remove", 11050);
                }
            }
            // Without an "is_alluser_as_requester" value, every removed owner frees a seat. When
            // it is false, only owners outside the dynamic user criteria free one. When it is
            // true, notMatchedUsers stays 0.
            if(isAllUserAsReq == null ) {
                notMatchedUsers = removeUserIDs.size();
            } else if (!isAllUserAsReq) {
                DataObject criteriaDO = getDynamicCriteriaDO(helpdeskID);
				Criteria cri = constructDynamicUserCriteria(criteriaDO, helpdeskID);
                if(criteriaDO != null && cri != null) {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers"));
                    query.addJoin(new Join("PortalUsers","SDUser",new String[] {"USERID"},new String[] {"USERID"},1));
                    query.addJoin(new Join("PortalUsers","UserDepartment",new String[] {"USERID"},new String[] {"USERID"},1));
                    query.addJoin(new Join("UserDepartment","DepartmentDefinition",new String[] {"DEPTID"},new String[] {"DEPTID"},1));
                    query.addSelectColumn(Column.getColumn("PortalUsers","ID"));
                    query.addSelectColumn(Column.getColumn("PortalUsers","USERID"));
                    query.addSelectColumn(Column.getColumn("UserDepartment","USERID"));
                    query.addSelectColumn(Column.getColumn("UserDepartment","DEPTID"));
                    query.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
                    query.addSelectColumn(Column.getColumn("DepartmentDefinition","SITEID"));
                    cri = cri.and(new Criteria(Column.getColumn("PortalUsers","USERID"),removeUserIDs.toArray(),8)); // ids only to remove
                    // The criteria match is looked up against the default helpdesk's portal users,
                    // not against helpdeskID.
                    cri = cri.and(new Criteria(Column.getColumn("PortalUsers","HELPDESKID"),MDHSettings.getInstance().getDefaultHelpdeskId(),0));
					query.setCriteria(cri);

                    DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(query);
                    criteriaMatchedUsers = new ArrayList<Long>();
                    if(dObj.containsTable("PortalUsers")){
                        Row row = null;
                        Iterator it = dObj.getRows("PortalUsers");
                        while(it.hasNext()) {
                            row = (Row)it.next();
                            criteriaMatchedUsers.add((Long)row.get("USERID"));
                        }
                    }
                    notMatchedUsers = removeUserIDs.size() - criteriaMatchedUsers.size();
                }
            }
        }

        JSONObject json = portalJSON.optJSONObject("license_details");
        // Without licence details, the limit is taken as one technician.
        String newLicenseTechCount = "1";
        if(json != null && !json.equals(JSONObject.NULL)) {
            newLicenseTechCount = MDHLicense.getInstance().getLicenseDetails(json.getString("name"), helpdeskID).get("NoOfUsers").toString();
        }
        // Removed owners who stop counting as technicians free a licence seat. For example, 10
        // technicians with 3 owners removed, 1 of whom still matches the portal criteria, gives 10
        // - 2 = 8. Adding 2 owners who are not yet technicians then brings the count back to 10,
        // which is what the licence check sees.
        Long currentTechCount = (long)(MDHLicense.getInstance().getTechnicianCount(helpdeskID) - notMatchedUsers);



        for(Long ownerUserId : addUserIDs) { // for firsttime users - license must be applied here
            if(!MDHUsers.getInstance().isPortalTechnician(ownerUserId)) {
                currentTechCount++;//not a technician
            }
        }         
        // Owners are deleted only after the licence check passes, so a rejected update leaves the
        // owner list unchanged.
        if(!isLicenseAvailableToAssociatePortalOwners(currentTechCount, newLicenseTechCount)) {
            throw new SDPAPIException("mdh.technicians.exceed", 7001);
        } else { //update the users from criteria
            if(removeUserIDs.size() > 0) {
                deletePortalOwnerEntries(removeUserIDs);
                // Owners still matching the criteria keep their technician details. When all users
                // are requesters, no removed owner loses them.
                if(isAllUserAsReq == null || Boolean.FALSE.equals(isAllUserAsReq)) {
                    if(criteriaMatchedUsers != null) {
                        removeUserIDs.removeAll(criteriaMatchedUsers);
                    }
                    if(removeUserIDs.size() > 0) {
                        deletePortalOwnerTechDetails(removeUserIDs, helpdeskID);
                    }
                }
                // After the removeAll above, this loop covers only the owners that lost their
                // technician details, or every removed owner when all users are requesters.
                for(Long userId : removeUserIDs) {
                    MDHSettings.getInstance().removeUserDefaultPortal(userId);
                }
            }
        }
        // Additions are applied after removals. The notification receives the owner list as it was
        // before this update.
        changeUserAsPortalOwner(addUserIDs, helpdeskID);
        
        notifyPortalOwner(existingOwners, addUserIDs, helpdeskID, statusName);
	}
}
