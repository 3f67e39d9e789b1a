/*
 * Gives the list-view framework its purchase-request behaviour through the FrameworkNotification
 * callbacks. These supply dropdown values for status and vendor columns, search and
 * predefined-filter criteria, per-record permission names, and a site restriction on list queries.
 * The methods share no state: each call builds fresh repository objects and reads the current
 * user's id, name, roles and sites from ServiceDeskUtil. Criteria are chained by reassigning
 * compareObj to the result of or or and and returning it, so a null input means no prior criteria.
 */
package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.FrameworkNotification;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.QueryGenerator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PRFrameWorkNotificationHandler implements FrameworkNotification
{
	@Override
	public JSONArray getAllowedValues(String moduleName, String tableAlias) throws Exception 
	{
		// Status choices come from the POStatus rows of the DataObject returned by getPOStatusDO,
		// each mapped to an id/name object built from STATUSID and STATUSNAME.
		if("request_status".equals(tableAlias))
		{
			DataObject dObj = new PurchaseRepository().getPOStatusDO();
			Row rowObj = null;
			JSONArray array =  new JSONArray();
			String id = "id";
			String name = "name";
			Iterator it = dObj.getRows("POStatus");
			while(it.hasNext())
			{
				rowObj = (Row) it.next();
				JSONObject json = new JSONObject();
				json.put(id, rowObj.get("STATUSID"));
				json.put(name, rowObj.get("STATUSNAME"));
				array.put(json);
			}
			return array;
		}
		else if("vendor".equals(tableAlias))
		{
			// Vendor choices are the keys and names of the map from getAllVendor; an empty map
			// yields null rather than an empty array.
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
		// Any other alias falls back to the generic data lookup for the module and alias.
		return new DOManager().getJSONData(moduleName, tableAlias);
	}

	@Override
	public Compare getCompareObject(Compare compareObj, String searchColumn, String searchValue) throws Exception 
	{
		// Outside the filter_by column, each search term is OR-ed onto the criteria built so far,
		// so searching several columns widens the result.
		if(!"filter_by".equals(searchColumn))
		{
			if("request_id".equals(searchColumn))
			{
				// Request ids match only whole strings of digits: "123" adds a request_id
				// condition on 123, while "12a" or "" leave compareObj unchanged, possibly still
				// null.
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
					// Other columns get the value wrapped in asterisks, e.g. "pen" becomes
					// "*pen*".
					compareObj = compareObj.or(searchColumn, '*'+searchValue+'*',2,false);
				}
				else
				{
					compareObj = new Compare(searchColumn, '*'+searchValue+'*',2,false);
				}
			}
		}
		else
		{
			// Predefined list-view filters
			Long statusId = null;
			// Predefined filters are AND-ed onto existing criteria; the active filters restrict
			// status_name to the three listed names and add a purchase_order_id condition against
			// null, and the "My" variant also requires technician to equal the current user id.
			if("allActivePRs".equals(searchValue) || "allMyActivePRs".equals(searchValue))
			{
				String[] pendingStatus = {"Open","Pending Approval","Approved"};
				if(compareObj == null){
					compareObj = new Compare("status_name",pendingStatus,8);
				}
				else {
					compareObj = compareObj.and("status_name",pendingStatus,8);
				}
				compareObj = compareObj.and("purchase_order_id", null, 0);
				if("allMyActivePRs".equals(searchValue))
				{
					compareObj = compareObj.and("technician", ServiceDeskUtil.getInstance().getUserId(), 0);
				}
			}
			else if("POCreatedactivePRs".equals(searchValue))
			{
				// Differs from the active filters by dropping Pending Approval and comparing
				// purchase_order_id to null with code 1 instead of 0.
				String[] pendingStatus = {"Open","Approved"};
				if(compareObj == null){
					compareObj = new Compare("status_name",pendingStatus,8);
				}
				else {
					compareObj = compareObj.and("status_name",pendingStatus,8);
				}
				compareObj = compareObj.and("purchase_order_id", null, 1);
			}
			else if("Canceled".equals(searchValue))
			{
				if(compareObj == null){
					compareObj = new Compare("status_name","Canceled",0);
				}
				else {
					compareObj = compareObj.and("status_name","Canceled",0);
				}
			}
				else if("overduePRs".equals(searchValue))
				{
				String[] pendingStatus = {"Open","Pending Approval","Approved"};
				if(compareObj == null){
					compareObj = new Compare("status_name",pendingStatus,8);
				}
				else {
					compareObj = compareObj.and("status_name",pendingStatus,8);
				}
				// Overdue adds two date_required conditions, one against 0 and one against the
				// current time in milliseconds, on top of the three pending status names.
				compareObj = compareObj.and("date_required", Long.valueOf(0), 5);
				compareObj = compareObj.and("date_required", Long.valueOf(System.currentTimeMillis()), 7);
			}
			else if("Open".equals(searchValue))
			{
				if(compareObj == null){
					compareObj = new Compare("status_name","Open",0);
				}
				else {
					compareObj = compareObj.and("status_name","Open",0);
				}
				compareObj = compareObj.and("purchase_order_id", null, 0);
			}
			else if(!"all".equals(searchValue))
			{
				// Any other filter value is treated as a status name; when getStatusID finds none,
				// -1 is used so a status_id condition is still added instead of the filter being
				// dropped.
				statusId = new PurchaseRepository().getStatusID(searchValue);
				if(statusId == null)
				{
					statusId = -1l;
				}
			}
			else if("all".equals(searchValue)){
				// "all" leaves statusId null, so no status condition is added and compareObj is
				// returned as it came in.
				statusId = null;
			} 
			else
			{
				statusId = -1l;
			}
			if(statusId != null)
			{
				if(compareObj != null)
				{
					compareObj = compareObj.and("status_id", statusId, 0);
				}
				else
				{
					compareObj = new Compare("status_id", statusId, 0);
				}

			}
		}
		return compareObj;
	}
	@Override
	public void updatePermissions(ModuleDetails moduleObj, String baseTable,JSONObject jsonObj) throws Exception 
	{
		// Acts only for the purchaserequests module on its own base table, and only when jsonObj
		// holds a JSONObject under "purchaserequests"; otherwise jsonObj gets no permissions key.
		if("purchaserequests".equals(moduleObj.jsonname) && moduleObj.baseTable.equals(baseTable))
		{
			JSONArray permissions = new JSONArray();
			Object tempObj = jsonObj.get("purchaserequests");
			if(tempObj instanceof JSONObject)
			{
				JSONObject purchaseDetails = (JSONObject) tempObj;
				// The cast requires request_id to be a Long in the payload; another numeric type
				// throws ClassCastException.
				Long purchaseRequestId = (Long) purchaseDetails.get("request_id");
	    		boolean updatePermissions = true;
	    		PurchaseRequestRepository requestRepository = new PurchaseRequestRepository();
	    		PurchaseRepository repository = new PurchaseRepository();
	    		// Under restricted access, a request on a site the user may not see still gets a
	    		// permissions key, but its array stays empty.
	    		if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
	    			Long siteId = requestRepository.getPurchaseRequestSiteId(purchaseRequestId);
	    			if(!new PurchaseRepository().isSitePermittedForUser(siteId)) {
	    				updatePermissions = false;
	    			}
	    		}
	    		if(updatePermissions) {
					Boolean canCancelPR = Boolean.TRUE;
					Boolean canClosePR = Boolean.TRUE;
					String createdByName = null;
					String technicianName = null;
					String poStatusName = null;
					String loggedUserName = ServiceDeskUtil.getInstance().getUserName();
					String prStatusName = null;
					JSONArray associatedPOs = null;
					if(purchaseDetails.has("createdby") && purchaseDetails.get("createdby") != JSONObject.NULL) {
						createdByName = (String) ((JSONObject) purchaseDetails.get("createdby")).get("name");
					}
					if(purchaseDetails.has("technician") && purchaseDetails.get("technician") != JSONObject.NULL) {
						technicianName = (String) ((JSONObject) purchaseDetails.get("technician")).get("name");
					}
					// Associated purchase orders are read from the payload when present, else
					// queried from purchase_orders by po_request_id; a non-array query result
					// leaves associatedPOs null.
					if (purchaseDetails.has("purchase_orders")) {
						associatedPOs = (JSONArray) purchaseDetails.get("purchase_orders");
					} else {
						QueryGenerator queryObj = new QueryGenerator("purchaseRequest", "purchase_orders");
						queryObj.addFields(new String[]{"purchase_order_id", "po_custom_id", "po_required_by", "po_received_date", "po_status_name", "po_status_id", "po_request_id"});
						queryObj.addCriteria(new Compare("po_request_id", purchaseRequestId, 0));
						JSONObject getprpoassociation = new DOManager().getJSONObject(queryObj);
						if (getprpoassociation.get("purchase_orders") instanceof JSONArray) {
							associatedPOs = (JSONArray) getprpoassociation.get("purchase_orders");
						}
					}

					if (purchaseDetails.has("request_status")) {
						prStatusName = (String) ((JSONObject) purchaseDetails.get("request_status")).get("name");
					} else {
						prStatusName = requestRepository.getPurchaseRequestStatus(purchaseRequestId);
					}
					// Only the first associated PO's purchase_status name is used; delete is
					// offered only when there is no associated PO and the user has DeletePR.
					if (associatedPOs != null && associatedPOs.length() > 0) {
						poStatusName = (String) ((JSONObject) ((JSONObject) associatedPOs.get(0)).get("purchase_status")).get("name");
					} else if (ServiceDeskUtil.getInstance().isUserContainsRole("DeletePR")) {
						permissions.put("delete");
					}
					// Cancel and close start allowed and are withdrawn unless the repository
					// answers exactly "yes"; a Canceled or Closed request loses both and never
					// gets update.
					if (!"Canceled".equals(prStatusName) && !"Closed".equals(prStatusName)) {
						if (!"yes".equals(repository.canCancelPR(loggedUserName, createdByName, technicianName, poStatusName))) {
							canCancelPR = Boolean.FALSE;
						}
						if (!"yes".equals(repository.canClosePR(loggedUserName, createdByName, technicianName, poStatusName))) {
							canClosePR = Boolean.FALSE;
						}
						if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR")) {
							permissions.put("update");
						}
					} else {
						canCancelPR = Boolean.FALSE;
						canClosePR = Boolean.FALSE;
					}
					// canCreatePO needs the role, an Open or Approved request, and poStatusName
					// still null, i.e. no associated PO name was found.
					if (ServiceDeskUtil.getInstance().isUserContainsRole("CreatePurchaseOrder") && ("Open".equals(prStatusName) || "Approved".equals(prStatusName)) && poStatusName == null) {
						permissions.put("canCreatePO");
					}
					if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder")) {
						permissions.put("canViewPO");
					}
					if (ServiceDeskUtil.getInstance().isUserContainsRole("CreatePR")) {
						permissions.put("add");
					}
					if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR")) {
						permissions.put("view");
					}
					if (canCancelPR) {
						permissions.put("canCancelPR");
					}
					if (canClosePR) {
						permissions.put("canClosePR");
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
		// Restricted users holding ViewPR are limited to rows whose site is among their sites;
		// with no sites this step adds nothing.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess() && ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR")) {
			Vector sites = ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId());
			if(sites != null && sites.size() > 0)
			{
				siteCriteria = new Compare("site",sites.toArray(),8);
			}
		}
		// Non-admins with the "Resources not in any site" role and ViewPR also see rows with a
		// null site, OR-ed onto their site list or as the only site condition.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")  && ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR")) {
			if(siteCriteria != null) {
				siteCriteria = siteCriteria.or("site",null,0);
			}
			else {
				Vector sites = ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId());
				if(sites != null && sites.size() > 0)
				{
					siteCriteria = new Compare("site",sites.toArray(),8).or(new Compare("site",null,0));
				}
				else {
					siteCriteria = new Compare("site",null,0);
				}
			}
		}
		if(siteCriteria != null) {
			// The site condition is AND-ed in front of any existing criteria, so it narrows
			// searches and filters rather than widening them.
			compareObj = (compareObj != null ? siteCriteria.and(compareObj) : siteCriteria);
		}
		return compareObj;
	}
}
