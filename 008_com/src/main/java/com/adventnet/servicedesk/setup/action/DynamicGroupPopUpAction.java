/*
 * Serves a Struts popup for one dynamic-group criterion, where the numeric form value selVal
 * decides which list, if any, to offer and which localized title to show. Codes 1 to 19 fill
 * either a Hashtable or a Map from the asset and service desk helpers, and codes 20 to 31 look up
 * a user-defined work order field. A non-empty list switches the forward from "textBox" to
 * "selectBox" and is stored as the request attribute itemArrayList. execute then takes the chosen
 * forward's path, appends title, criteria, numeric and the echoed request parameters as a query
 * string, and returns a new forward for it. An exception while building the list is logged, and
 * the popup is still returned with whatever had been set by then.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.form.DynamicGroupPopUpForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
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

public class DynamicGroupPopUpAction extends Action {

	private static Logger logger = Logger.getLogger(DynamicGroupPopUpAction.class.getName());
	/**
	 * Both helpers are fetched once in the constructor; execute mostly calls getInstance() again
	 * and reads sdUtil only for the organisation department lookup of code 8.
	 */
	private ServiceDeskUtil sdUtil=null;
	private AssetUtil assetUtil = null;
	/**
	 * Creates a new instance of DynamicGroupPopUpAction
	 */
	public DynamicGroupPopUpAction() throws Exception
	{
		assetUtil = AssetUtil.getInstance();
		sdUtil = ServiceDeskUtil.getInstance();
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		logger.log(Level.INFO,"Inside DynamicGroupPopUpAction ......... ");
		DynamicGroupPopUpForm f = (DynamicGroupPopUpForm)form;

		String selVal =f.getSelVal();
		logger.log(Level.INFO," selVal : {0}",selVal);
		String criteria = null;
		String title = null;
		// numeric becomes "true" only for codes 11 and 14, and popup names the Struts forward,
		// turning into "selectBox" only when a non-empty list was stored in itemArrayList.
		String numeric = "false", popup="textBox";
		String element1 = request.getParameter("element1");
		String element2 = request.getParameter("element2");
		String from = request.getParameter("from");
		String mode = request.getParameter("mode");
		String resourceType = request.getParameter("resourceType");
		System.out.println("element1 "+element1+" element2 "+element2+" from "+from+" mode "+mode);
		// Echoes the caller's parameters back to the popup; an absent parameter is concatenated as
		// the text null, e.g. "&element1=null". It is only appended to the path when criteria is
		// set.
		String urlStr = "&element1="+element1+"&element2="+element2+"&from="+from+"&mode="+mode+"&selVal="+selVal+"&resourceType="+resourceType;
		System.out.println(" urlStr "+urlStr);

		try
		{
			// The user id is used only for the restricted-access lookups of codes 5, 6 and 7.
			Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			// A null or empty selVal skips every lookup, so title and criteria stay null and the
			// textBox forward's path is returned unchanged.
			if(null != selVal && (!selVal.equals("")))
			{
				// A non-numeric selVal throws here and lands in the catch, giving the same bare
				// textBox forward.
				int selValInt = new Integer(selVal).intValue();
				logger.log(Level.INFO," selValInt : {0}", new Integer(selValInt));
				// hash starts empty so that codes which fill only hashmap, or nothing, fall
				// through to the hashmap check or stay a text box.
				Hashtable hash = new Hashtable();
				
				Map hashmap=null;
				// Fetched for every numeric selVal, although only the 20 to 31 branch reads it, by
				// the positions 1, 3, 5, 7 and 8 of the returned Vector.
				Vector udfVec = ServiceDeskUtil.getInstance().getUserDefinedFields4BR(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
				// Codes 9 and 11 to 19 set only title and criteria, so they end as a free-text
				// box; codes outside 1 to 31 set nothing and behave like an empty selVal.
				if(selValInt > 0 && selValInt < 20){//no i18N
					if(selValInt == 1)
					{
						criteria = "Product Type";
						title = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.viewAssets.listView.prodType");
						hash = AssetUtil.getInstance().getAllComponentType();
					}
					else if(selValInt == 2)
					{
						hash = AssetUtil.getInstance().getAllComponent();
						criteria = "Product";
						title = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.GreportInventoryLeft.Aproduct");
					}
					else if(selValInt == 3)
					{
						// Codes 3, 4 and 5 leave criteria null, so the built path carries only the
						// title and none of criteria, numeric or the echoed parameters.
						hashmap = AssetUtil.getInstance().getAllVendor();
						title = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.newvendor");
					}
					else if(selValInt == 4)
					{
						hash = AssetUtil.getInstance().getAllStates();
						title = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.detailAsset.state");
					}
					else if(selValInt == 5)
					{
						// Under restricted access only the regions tied to the logged-in user are
						// listed.
						if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
							hash = AssetUtil.getInstance().getUserRegions(userId);
						}else{
							hash = AssetUtil.getInstance().getAllRegions();
						}
						title = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.listview.location");
					}
					else if(selValInt == 6)
					{
						if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
							hashmap = AssetUtil.getInstance().getUserSites(userId);
						}else{
							hashmap = AssetUtil.getInstance().getAllSites();
						}
						criteria = "Site";
						title = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.site");
					}
					else if(selValInt == 7)
					{
						// Without an MSP license, unrestricted access passes a null user to get
						// the full site user list; with MSP and unrestricted access, the
						// requesters of every site are copied into hash one by one, keyed by user
						// id.
						if(!ServiceDeskUtil.getInstance().isMSPLicense()) {
							if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
								hash = AssetUtil.getInstance().getSiteUsersList(userId);
							}else{
								hash = AssetUtil.getInstance().getSiteUsersList((Long)null);
							}
						}
						else {
							if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
								hash = AssetUtil.getInstance().getSiteUsersList(userId);
							}else{
								Map<Long,String> sites = ServiceDeskUtil.getInstance().getAllSite();
								Object[] siteIds = sites.keySet().toArray();
								Map usersMap = ServiceDeskUtil.getInstance().getRequestersForSites(siteIds);
								Iterator userIds = usersMap.keySet().iterator();
								Long uid = null;
								while(userIds.hasNext())
								{
									uid = (Long)userIds.next();
									hash.put(uid, usersMap.get(uid));
								}
							}
						}
						criteria = "User";
						title = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.notesuser");
					}
					else if(selValInt == 8)
					{
						// Each department is labelled "site, department", and site names are
						// cached per site id, so three departments of the same site cost one
						// getSiteName call.
						Hashtable deptHash= new Hashtable();
						if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
							deptHash = AssetUtil.getInstance().getUserSiteDepartments(userId);
						}else{
							deptHash = sdUtil.getOrgDepartments();
						}
						HashMap cacheSites = new HashMap();
						Iterator deptIds = deptHash.keySet().iterator();
						Long deptId = null;
						Long siteId = null;
						String siteName = null;
						String deptName = null;
						while(deptIds.hasNext())
						{
							deptId = (Long)deptIds.next();
							siteId = AssetUtil.getInstance().getSiteIdForDepartment(deptId);
							siteName = (String)cacheSites.get(siteId);
							// A cached value equal to the text "null" counts as a miss and is
							// fetched again.
							if(siteName==null || "null".equals(siteName))
							{
								siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);//assuming sites will get query repeatedly
								cacheSites.put(siteId,siteName);
							}
							deptName = (String)deptHash.get(deptId);
							if(siteId!=null){
								hash.put(deptId,siteName+", "+deptName);
							}
							else if(siteId==null && !ServiceDeskUtil.getInstance().isMSPLicense())
							{
								hash.put(deptId, deptName);
							}
						}
						cacheSites = null;
						criteria = "Department";
						title = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.listview.department");
					}
					else if(selValInt == 9)
					{
						criteria = "Model";
						title = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.modelFilter");
					}
					else if(selValInt == 10)
					{
						criteria = "Domain";
						title = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.domainFilter");
						hash = AssetUtil.getInstance().getAllDomains();
					}
					else if(selValInt == 11)
					{
						criteria = "RAM (in MB)";
						title = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.ramFilter");
						numeric = "true";
					}
					else if(selValInt == 12)
					{
						title = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.os");
						criteria = "OS";
					}
					else if(selValInt == 13)
					{
						criteria = "Processor Type";
						title = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.dynamicgroups.processortype");
					}
					else if(selValInt == 14)
					{
						criteria = "Processor Speed (in GHz)";
						title = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.dynamicgroups.processorspeed");
						numeric = "true";
					}
					else if(selValInt == 15)
					{
						criteria = "Monitor Type";
						title = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsDetailView.hw.monitorType");
					}
					else if(selValInt == 16)
					{
						title = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsDetailView.hw.mouseType");
						criteria = "Mouse Type";
					}
					else if(selValInt == 17)
					{
						title = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsDetailView.hw.kbType");
						criteria = "Keyboard Type";
					}
					else if(selValInt == 18)
					{
						title = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.GreportInventoryLeft.WSmanufact");
						criteria = "Manufacturer";
					}
					else if(selValInt == 19)
					{
						title = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.ipAddressFilter");
						criteria = "IP Address";
					}
					// A non-empty hash takes precedence; hashmap is only converted when hash is
					// empty.
					if(hash.size() > 0)
					{
						popup="selectBox";
						// getAsArrayList stores the converted list under the request attribute
						// itemArrayList, from where the site branch reads it back.
						ServiceDeskUtil.getAsArrayList(hash, request, "itemArrayList");
						if(selValInt == 6){
							ArrayList arrayList = (ArrayList) request.getAttribute("itemArrayList");
							if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
								CommonListForm clf = new CommonListForm();
								clf.setName("None");
								clf.setId("-1");
								arrayList.add(clf);
							}
							request.setAttribute("itemArrayList", arrayList);
						}

					}
					else if(hashmap!=null && hashmap.size()>0){
						popup="selectBox";
						ServiceDeskUtil.getAsArrayList(hashmap, request, "itemArrayList");						
						// Code 6 fills hashmap, so this is where the site list gets an extra
						// "None" entry with id -1 for users holding SDAdmin or the "Resources not
						// in any site" role.
						if(selValInt == 6){
							ArrayList arrayList = (ArrayList) request.getAttribute("itemArrayList");
							if((ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))){
								CommonListForm clf = new CommonListForm();
								clf.setName("None");
								clf.setId("-1");
								arrayList.add(clf);
							}
							request.setAttribute("itemArrayList", arrayList);
						}
					}

				}

				else if(selValInt > 19 && selValInt < 32)
				{
					System.out.println(" udfVec "+udfVec);
					Vector aliasVec = (Vector)udfVec.get(1);
					Vector columnVec = (Vector)udfVec.get(3);
					Vector fieldTypeVec = (Vector)udfVec.get(5);
					Map colNameVsPickListValues = (Map) udfVec.get(7);
					Vector selValueVec = (Vector)udfVec.get(8);
					System.out.println(" selValInt "+selValInt);

					String colName,fieldType;
					int tempInt = -1;
					for(int i=0; i<aliasVec.size();i++)
					{
						// Each selection value is parsed as an integer, and a non-numeric entry
						// throws to the catch.
						tempInt = (new Integer((String)selValueVec.get(i))).intValue();
						System.out.println(" tempInt "+tempInt);
						fieldType = (String)fieldTypeVec.get(i);
						System.out.println(" fieldType "+fieldType);
						if(tempInt == selValInt){
							criteria = (String)aliasVec.get(i);
							System.out.println(" criteria "+criteria);
							if(fieldType.equals("Pick List")){
								colName = (String)columnVec.get(i);
								Vector pickListVec = (Vector)colNameVsPickListValues.get(colName);
								if(pickListVec != null && pickListVec.size() > 0){
									String temp = (String)pickListVec.get(0);
									// A leading "-" placeholder is removed before choosing the
									// popup, so a pick list holding only "-" still gives a text
									// box.
									if(temp != null && temp.equals("-")){
										pickListVec.remove(0);
									}
								}
								if(pickListVec != null && pickListVec.size() > 0){
									popup="selectBox";
									ServiceDeskUtil.getAsArrayList((Vector)pickListVec, request, "itemArrayList");
								}
							}else if(fieldType.equals("Numeric Field")){
								// Numeric fields keep the text box but add propType=long to the
								// echoed parameters.
								urlStr = urlStr+"&propType=long";
								System.out.println(" urlStr "+urlStr);

							}
							break;
						}
					}

				}
				logger.log(Level.INFO," criteria : {0}",criteria);
			}
		}
		catch(Exception e)
		{
			String message = "Error occured while trying to get "+criteria+"list.";
			logger.log(Level.SEVERE, message,e);

		}
		// The forward is looked up by the popup value, and its configured path is extended rather
		// than replaced.
		ActionForward af = mapping.findForward(popup);
		String path = af.getPath();
		boolean addAmp = false;
		// title opens the query with "?", and criteria then joins with "&", or opens it when no
		// title was set. For example, code 11 gives "path?title=<RAM label>&criteria=RAM (in
		// MB)&numeric=true&element1=...".
		if(title!=null)
		{
			path+="?title="+title;
			addAmp = true;
		}
		if(criteria!=null)
		{
			if(addAmp)
			{
				path+="&";
			}
			else
			{
				path+="?";
			}
			path+="criteria="+criteria+"&numeric="+numeric+urlStr;
		}

		System.out.println("PATH = "+path);
		// A new ActionForward carries the built path, leaving the mapping's forward unchanged.
		ActionForward newAF = new ActionForward(path);
		

		return newAF;
	}

}
