/*
 * Lists the help desks the current user can access, as JSON objects with name, status, type,
 * description, logo URL, default flag, technician flag and license details, built from cached
 * MDHSettings data. An asset build lists nothing. The loop switches the thread-local help desk to
 * each portal in turn, and the finally block restores the starting one, so later code in the
 * request sees the original portal.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDHAccessiblePortalHandler extends DefaultEntityHandler {

	public MDHAccessiblePortalHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public ListResponse getList(ListInfo listInfo, APIRequest apiRequest) throws Exception{
		JSONArray helpdeskJSONArray = new JSONArray();
		int rowCount = 0;
		Long userId = MDHThreadLocal.getUserId();
		
		if(MDHSettings.getInstance().isAssetBuild() == false) {
			String imageType=null;
			Map params = apiRequest.inputData.getParams();
			if(params.containsKey("fetch_large_size_logo")) {
				// fetch_large_size_logo=true selects the 120x120 logo; false or absent gives
				// thumb.
				imageType = (Boolean.valueOf(((String[]) params.get("fetch_large_size_logo"))[0])) ? "120x120" : "thumb";
			}
			else {
				imageType = "thumb";
			}
			boolean isReqFromMobile = MDHThreadLocal.isRequestFromSDPMobileNative();
			Map accessibleHelpdesks = MDHSettings.getInstance().getAccessiblePortals();
			Map portalTypesNames = MDHSettings.getInstance().getPortalTypeDetails();
			DataObject helpdeskDetailsDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
			if(helpdeskDetailsDO.containsTable("HelpDeskDetails")) {
				Long threadLocalPortalId = MDHThreadLocal.getHelpdesk();
				try {
					Long userDefaultPortal = MDHSettings.getInstance().getUserDefaultHelpdesk();
					for(Object helpdeskId:accessibleHelpdesks.keySet()) {
						JSONObject obj = new JSONObject();
						// Switches the thread-local help desk to this portal before the per-portal
						// lookups below; the finally block puts the original back.
						MDHThreadLocal.loadHelpdeskDetails((Long)helpdeskId);
						boolean isPortalTech = MDHUsers.getInstance().isPortalTechnician(userId, (Long) helpdeskId);
		                // Mobile-app requests list only portals where the user is a technician,
		                // unless requester mobile access is allowed.
		                if( !isReqFromMobile || isPortalTech || SDPAPIUtil.getInstance().getAllowMobileAppsForRequester()) {
		                	// Type, description, logo and license are all read from this cached
		                	// row, so every accessible portal is expected to have a
		                	// HelpDeskDetails row.
		                	Row currHelpdeskIdRow = helpdeskDetailsDO.getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails","ID"),(Long)helpdeskId,QueryConstants.EQUAL));
		                	obj.put("id", helpdeskId);
							obj.put("name", accessibleHelpdesks.get((Long)helpdeskId));
							obj.put("status", MDHSettings.getInstance().getHelpdeskStatus((Long) helpdeskId));
							obj.put("type", portalTypesNames.get((Long)currHelpdeskIdRow.get("TYPEID")));
							obj.put("description", currHelpdeskIdRow.get("DESCRIPTION"));
							obj.put("is_portal_tech", isPortalTech);
							obj.put("logo_url", MDHSettings.getInstance().getPortalLogoPath(imageType, currHelpdeskIdRow, (Long) helpdeskId));
							if(helpdeskId.equals(userDefaultPortal)){
								obj.put("is_default",Boolean.TRUE);
							}else{
								obj.put("is_default",Boolean.FALSE);
							}
							String license_name  = (String) currHelpdeskIdRow.get("LICENSE_COMPONENT_NAME");
							if (license_name != null) {
								JSONObject res = new JSONObject();
								// A portal whose license name is NO_LICENSE_ALLOCATED_ followed by
								// its own id, e.g. NO_LICENSE_ALLOCATED_5 for portal 5, gets only
								// the name, without edition or technician count.
								if (!license_name.equals("NO_LICENSE_ALLOCATED_" + helpdeskId)) {
									JSONObject licenseJson = ServiceDeskUtil.getInstance().getLicenseDetails(license_name,(Long) helpdeskId);
									res.put("edition", licenseJson.get("Edition"));
									res.put("no_of_techs", licenseJson.get("NoOfUsers"));
								}
								res.put("name", license_name);
								obj.put("license_details", res);
							}	
							rowCount++;
							helpdeskJSONArray.put(obj);
		                }
					}
				}
				catch(Exception e) {
					// Any failure ends the loop and is only printed, so the response holds the
					// portals built up to that point.
					e.printStackTrace();
				}finally {
					MDHThreadLocal.loadHelpdeskDetails(threadLocalPortalId);
				}
			}
		}
		// The count equals the number of objects returned, and a fresh ListInfo is sent back, so
		// listInfo does not page this list.
		return new ListResponse(apiRequest.getEntityOrRelationshipName(), helpdeskJSONArray, new ListInfo(), new EntityMessages(), rowCount, false);
	}
}
