/*
 * Gives the list-view framework its quote behaviour: vendor dropdown values, search criteria,
 * per-record permission names and a site restriction on list queries. No state is shared; each
 * call reads the current user's roles and sites from ServiceDeskUtil and builds fresh
 * repositories. Unlike the purchase-request handler, it has no filter_by branch and reads the
 * record payload as a Map.
 */
package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.FrameworkNotification;
import com.calvodex.framework.sqlbuilder.ModuleDetails;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuoteNotificationHandler implements FrameworkNotification
{
	@Override
	public JSONArray getAllowedValues(String moduleName, String tableAlias) throws Exception 
	{
		// An empty vendor map yields null rather than an empty array; other aliases use the
		// generic module lookup.
		if("vendor".equals(tableAlias))
		{
			HashMap vendors = CommonAssetUtil.getInstance().getAllVendor();
			if(vendors.size() > 0)
			{
				JSONArray array =  new JSONArray();
				String id = "id";
				String name = "name";
				Long vendorId = null;
				Iterator it = vendors.keySet().iterator();
				while(it.hasNext())
				{
					vendorId = (Long) it.next();
					JSONObject json = new JSONObject();
					json.put(id, vendorId);
					json.put(name, (String) vendors.get(vendorId));
					array.put(json);
				}
				return array;
			}
			else
			{
				return null;
			}
		}
		return new DOManager().getJSONData(moduleName, tableAlias);
	}

	@Override
	public Compare getCompareObject(Compare compareObj, String searchColumn, String searchValue) throws Exception 
	{
		if("request_id".equals(searchColumn))
		{
			// Only all-digit values add a request_id condition; "12a" leaves compareObj unchanged.
			String regex = "[0-9]+";
			if(searchValue.matches(regex)) {
				if (compareObj != null) {
					compareObj = compareObj.or(searchColumn, Long.parseLong(searchValue.trim()), 0);
				} else {
					compareObj = new Compare(searchColumn, Long.parseLong(searchValue.trim()), 0);
				}
			}
		}
		else
		{
			if(compareObj != null)
			{
				// Other columns OR a condition with the value wrapped in asterisks onto the
				// existing criteria.
				compareObj = compareObj.or(searchColumn, '*'+searchValue+'*',2,false);
			}
			else
			{
				compareObj = new Compare(searchColumn, '*'+searchValue+'*',2,false);
			}
		}
		return compareObj;
	}

	@Override
    public void updatePermissions(ModuleDetails moduleObj, String baseTable, JSONObject jsonObj) throws Exception {
        // Acts only for the quotes module on its own base table, and only when the "quotes" entry
        // is a Map; a JSONObject there adds no permissions key.
        if ("quotes".equals(moduleObj.jsonname) && moduleObj.baseTable.equals(baseTable)) {
            JSONArray permissions = new JSONArray();
            Object tempObj = jsonObj.get("quotes");
            if (tempObj instanceof Map) {
                Map purchaseDetails = (Map) tempObj;
                Long purchaseRequestId = (Long) purchaseDetails.get("request_id");
                boolean updatePermissions = true;
                PurchaseRequestRepository repository = new PurchaseRequestRepository();
                // Under restricted access, a quote on a site the user may not see gets an empty
                // permissions array.
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    Long siteId = repository.getPurchaseRequestSiteId(purchaseRequestId);
                    if (!new PurchaseRepository().isSitePermittedForUser(siteId)) {
                        updatePermissions = false;
                    }
                }
                if (updatePermissions) {
                    Long purchaseOrderId = (Long) purchaseDetails.get("purchase_order_id");
                    // Create, delete and update all require ModifyPR and a null purchase_order_id;
                    // create also needs isPOAlreadyCreated to be false for the request.
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR")) {
                        String createdByName = null;
                        if (purchaseDetails.get("createdby") != null) {
                            createdByName = (String) ((Map) purchaseDetails.get("createdby")).get("name");
                        }
                        if (purchaseOrderId == null && !repository.isPOAlreadyCreated(purchaseRequestId) && ServiceDeskUtil.getInstance().isUserContainsRole("CreatePurchaseOrder")) {
                            permissions.put("canCreatePO");
                        }
                        // Delete goes to SDAdmin, SDSiteAdmin or the creator; with no createdby
                        // name the equals check is false, so only the admin roles qualify.
                        if (purchaseOrderId == null && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().getUserName().equals(createdByName) || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin"))) {
                            permissions.put("delete");
                        }
						if (purchaseOrderId == null && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR")) {
							String getPRStatusName = repository.getPurchaseRequestStatus(purchaseRequestId);
							// Update is withheld once the request status is Canceled, Closed or
							// Rejected.
							if (!"Canceled".equals(getPRStatusName) && !"Closed".equals(getPRStatusName) && !"Rejected".equals(getPRStatusName)) {
								permissions.put("update");
							}
						}
                    }
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("CreatePR")) {
                        permissions.put("add");
                    }
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR")) {
                        permissions.put("view");
                    }
                }
                jsonObj.put("permissions", permissions);
            }
        }
    }
	@Override
	public Compare updateAdditionalCriteria(Compare compareObj, JSONObject listViewInputObj) throws Exception
	{
		Compare siteCriteria = null;
		// Restricted users see quotes on their sites or with themselves as technician; with no
		// sites only the technician condition applies.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			Vector sites = ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId());
			if(sites != null && sites.size() > 0)
			{
				siteCriteria = new Compare("site",sites.toArray(),8);
			}
			if(siteCriteria != null) {
				siteCriteria = siteCriteria.or("technician",ServiceDeskUtil.getInstance().getUserId(),0);
			}
			else
			{
				siteCriteria = new Compare("technician",ServiceDeskUtil.getInstance().getUserId(),0);
			}
		}
		// Non-admins with the "Resources not in any site" role also see null-site quotes and their
		// own; unlike purchase requests, ViewPR is not checked.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") &&ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))
		{
			if(siteCriteria != null) {
				siteCriteria = siteCriteria.or("site",null,0);
			}
			else
			{
				siteCriteria = new Compare("site",null,0);
			}
			siteCriteria = siteCriteria.or("technician",ServiceDeskUtil.getInstance().getUserId(),0);
		}
		if(siteCriteria != null) {
			if(compareObj != null)
			{
				// Existing criteria come first here, with the site condition AND-ed after them.
				compareObj = compareObj.and(siteCriteria);
			}
			else
			{
				compareObj = siteCriteria;
			}
		}
		return compareObj;
	}

}
