/*
 * Answers GET requests from dropdown widgets with JSON lists of selectable users, technicians,
 * groups, sites, departments, assets, products and similar entities. doGet reads the "module"
 * request parameter and either handles it straight from request parameters (the user-like modules
 * and several technician/group lists, which return early) or falls through to a generic path that
 * parses a URL-encoded "params" JSON. The generic path collects id-to-label entries into an
 * ordered map, then serializes them through Select2Util or an asset/loan helper, optionally
 * prefixed with a validated JSONP callback name. The static sdpBridge is shared by all requests
 * and is used for the change-permission checks; any exception ends the request with a 400
 * response.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.Select2Util;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.setup.util.SnmpConfigurationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class Select2Servlet extends HttpServlet {

    private Logger logger = Logger.getLogger(Select2Servlet.class.getName());
    /**
     * Set once at class initialization and only outside an asset build; in an asset build, or if
     * loading fails, it stays null.
     */
    private static AeSdpBridgeInterface sdpBridge = null;
    static{
    	try {
    		// The implementation is loaded by class name at runtime, so this class needs no
    		// compile-time dependency on it; any failure is printed and leaves sdpBridge null.
    		if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
    			sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
    		}
	} catch (Exception e) {
		e.printStackTrace();
	}   	
    }
   
    /**
     * Only logs the call; no body is written and no status is set.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        logger.log(Level.INFO, " Select2Servlet's doPost called ... ");
    }

    /**
     * Every response path writes one JSON payload and returns, except the permission failures,
     * which throw and are turned into 400 by the outer catch; the writer is closed in the finally
     * block either way.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) {
	logger.log(Level.INFO, " Select2Servlet's doGet called ... ");
	PrintWriter out = null;
	JSONArray returnJsonArr = null;
	try {
	    // Content type and encoding are set before getWriter is called so that the writer uses
	    // UTF-8.
	    res.setContentType("application/json");
            res.setCharacterEncoding("UTF-8");
                
            out = res.getWriter();
            SDResourceBundle bundle = new SDResourceBundle(req);
            // This lookup needs no "module" parameter and is answered before module is read.
            if("userSearchOptions".equals(req.getParameter("get"))){
                JSONArray ja = new JSONArray(ServiceDeskUtil.getInstance().getUserSearchOptions());
                out.println(ja);
                return;
            }
            // Required on every later path: if it is absent, the startsWith call below throws, and
            // the outer catch answers 400.
            String module = req.getParameter("module");
    
            // Any "customfilter_" module is gated by the custom-filter permission for the
            // requested entity; a user without it is redirected to the auth error page and gets no
            // data.
            if(module.startsWith("customfilter_")) {
                String entity = req.getParameter("entity");
                if(!CustomFilterUtil.getInstance().isAllowedToAddFilter(ServiceDeskUtil.getInstance().getUserId(), entity, false)) {
                    res.sendRedirect("/jsp/AuthError.jsp");
                    return;
                }
            }
            
            // Set only by the asset, producttype and product branches; at the end it selects the
            // output built by the asset API helpers instead of the selectList map.
            Boolean isAPIResponse=false;
	    // These four modules take their inputs from plain request parameters instead of the
	    // "params" JSON used further down.
	    if ("user".equals(module) || "customfilter_user".equals(module) || "approvers".equals(module) || "release_user".equals(module)) {
                String fromModule = req.getParameter("fromModule");
                String fromModuleId = req.getParameter("fromModuleId");

                // For releases the list comes from the list API. Example: fromModuleId=5 and
                // user_type=owners give the path "/releases/5/owners", and without an id the path
                // is "/releases/owners". input_data must be URL-encoded JSON holding a "list_info"
                // object.
                if ("release".equalsIgnoreCase(fromModule)) {
                    JSONArray userarray = new JSONArray();
                    String decodedParams = URLDecoder.decode(req.getParameter("input_data"));
                    JSONObject inputData = new JSONObject(decodedParams);
                    String user_type = req.getParameter("user_type");
                    String urlPath = fromModuleId != null ? "/releases/" + fromModuleId : "/releases";
                    urlPath = urlPath + "/" + user_type;
                    APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("user", inputData.getJSONObject("list_info"), urlPath, ServiceDeskUtil.getInstance().getUserId(), true,false);
                    JSONObject respObj = apiRequest.result.getResultJSON(EntityOperation.GET);
                    ((JSONArray) respObj.get(user_type)).forEach(item -> {
                        JSONObject userobj = (JSONObject) item;
                        userarray.put(new JSONObject().put("name", userobj.get("name")).put("id", userobj.get("id")));
                    });
                    respObj.put(user_type, userarray);
                    out.println(respObj);
                    return;
                }

                // Comma-separated ids, e.g. "3,7" becomes ["3","7"]; null when the parameter is
                // absent, which means search mode rather than lookup mode.
                String[] ids = req.getParameter("ids") == null ? null : req.getParameter("ids").split(",");

                String searchTerm = req.getParameter("searchTerm");
                searchTerm = searchTerm == null ? null : searchTerm;

                // Stays true unless the change-permission lookup below completes or the module is
                // "approvers".
                boolean restrictAccess = true;
                
                // Page size is clamped to 20..100: absent gives 100, 5 becomes 20, 500 becomes
                // 100, and 50 stays 50. A non-numeric value throws and ends in a 400.
                int perPage = req.getParameter("per_page") == null ? 100 : Integer.parseInt(req.getParameter("per_page"));
		if (perPage <= 20) {
		    perPage = 20;
		}
		if (perPage > 100) {
		    perPage = 100;
		}
		
		// A missing page means 1 and a value of zero or less is raised to 1.
		int page = req.getParameter("page") == null ? 1: Integer.parseInt(req.getParameter("page"));
		if (page <= 0) {
		    page = 1;
		}
		
		// The number of pages before the requested one: page=3 gives 2, page=0 (raised to 1) gives
		// 0, and a missing page gives 0.
		int pagesToSkip = req.getParameter("page") == null ? 0:page-1;
                
                if ("user".equalsIgnoreCase(module) ) {
                    // The change branch is entered when a change id is supplied, or when the user
                    // may create changes and is picking users for a new change.
                    if ("Change".equalsIgnoreCase(fromModule) && (req.getParameter("fromModuleId") != null || ServiceDeskUtil.getInstance().isUserContainsRole("CreateChanges"))) {
                        boolean editRolesPermission = false;
                        boolean viewRolesPermission = false;
                        try {
			    Long submnStageId = sdpBridge.getChangeStageID("Submission");
                            String changeId = req.getParameter("fromModuleId");
                            Long userId = ServiceDeskUtil.getInstance().getUserId();
                            Hashtable<String, Boolean> subPermVals = new Hashtable<>();
                            subPermVals.put("edit", false);
                            subPermVals.put("view", false);
                            // The client can send the literal string "null" for a new change, so
                            // that value is treated the same as no id. For an existing change, the
                            // "MAIN" entry of the submission-stage UI permissions supplies the
                            // edit and view flags.
                            if (!"null".equals(changeId) && changeId != null) {
				subPermVals = (Hashtable<String, Boolean>) sdpBridge.getUIPermissionsForChange(null, null, changeId, submnStageId, userId).get("MAIN");
                            } else if (ServiceDeskUtil.getInstance().isUserContainsRole("CreateChanges")) {
                                subPermVals.put("edit",true);
                                subPermVals.put("view",true);
                            }

			    // A super user of the change gets both edit and view, whatever the stage
			    // permissions say.
			    boolean isSuperUser = sdpBridge.isSuperUserInChange(userId.toString(), changeId);
                            editRolesPermission = subPermVals.get("edit") || isSuperUser;
                            viewRolesPermission = subPermVals.get("view") || isSuperUser;
                            restrictAccess = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Resolving specific ids (showing already chosen users) needs only view
                        // permission, while searching for new users to add needs edit permission.
                        if(ids != null && ids.length != 0) {
                            if (!viewRolesPermission) {
                                throw new ServiceDeskException("User does not have permission.");
                            }
                        } else {
			    if (!editRolesPermission) {
				throw new ServiceDeskException("User does not have permission.");
			    }
			}
                    } else if ("Project".equals(fromModule)) {
                        sdpBridge.isUserPermittedTo("ViewAllProjects");
                    }
                }

                    // Optional comma-separated list of fields to search on; null when absent.
                    List<String> searchOptions = null;
                    if (req.getParameter("searchOptions") != null) {
                        searchOptions = Arrays.asList(req.getParameter("searchOptions").split(","));
                    }

                    if ("customfilter_user".equals(module) || "user".equals(module) || "approvers".equals(module)) {
                        boolean excludeTech = Boolean.parseBoolean(req.getParameter("excludeTech"));
                        // siteFilterBehaviour defaults to "Asset". siteId and deptId must be
                        // numeric if present, because a parse failure ends in a 400.
                        String siteFilterBehaviour = req.getParameter("siteFilterBehaviour") == null ? "Asset" : req.getParameter("siteFilterBehaviour");
                        Long siteId = req.getParameter("siteId") == null ? null : Long.parseLong(req.getParameter("siteId"));
                        Long deptId = req.getParameter("deptId") == null ? null : Long.parseLong(req.getParameter("deptId"));
                        Long parentEntityId = null;
			String parentEntityName = null;
                        String entityName = null;
			
			// Approver lookup needs the AddReqApproval role and both fromModule and a numeric
			// fromModuleId naming the parent entity; it also lifts restrictAccess.
			if ("approvers".equals(module)) {
			    if (!ServiceDeskUtil.getInstance().isUserContainsRole("AddReqApproval")) {
				throw new ServiceDeskException("User does not have permission.");
			    }
			    entityName = "approvers";
			    if (req.getParameter("fromModuleId") != null) {
				parentEntityId = Long.parseLong(req.getParameter("fromModuleId"));
			    }
			    restrictAccess = false;
			     
			    parentEntityName = req.getParameter("fromModule");

			    if (parentEntityName == null || parentEntityId == null) {
				throw new ServiceDeskException("Invalid input given for parentEntity.");
			    }
			}
                        boolean addLoggedInTech = Boolean.parseBoolean(req.getParameter("addLoggedInTech"));

			// Paging is passed as the clamped page size plus the number of pages to skip, computed
			// above.
			returnJsonArr = ServiceDeskUtil.getInstance().getAllUserToSelect(ids,searchTerm,perPage, pagesToSkip, siteId, deptId, restrictAccess,siteFilterBehaviour, searchOptions, excludeTech, entityName, parentEntityName, parentEntityId,addLoggedInTech);
                        // For custom filters, the logged-in-user and none placeholders are
                        // appended after the real users whenever their labels match the search.
                        if("customfilter_user".equals(module)) {
                            returnJsonArr = addLoggedInUser(returnJsonArr, searchTerm, bundle);
                        }
                    } else {
                        if (!ServiceDeskUtil.getInstance().isTechnician()) {
                            throw new ServiceDeskException("User does not have permission.");
                        }
                    }

		    out.println(returnJsonArr.toString());
		    return;
		}
		else if("technician".equals(module)){
			// The values of the technician details map become the array elements, in the map's
			// iteration order.
			returnJsonArr = new JSONArray(ServiceDeskUtil.getInstance().getAllTechBasicDetails().values());
			out.println(returnJsonArr.toString());
			return;
		}
                else if("technician_list".equals(module) && ServiceDeskUtil.getInstance().isTechnician()){
			returnJsonArr = new JSONArray(ServiceDeskUtil.getInstance().getLoginExistsTechnicians().values());
			out.println(returnJsonArr.toString());
			return;
		}
                else if("customfilter_technician".equals(module)){
                    // Placeholders come first, then every technician whose name contains the
                    // search term ignoring case; for example "jo" matches "John". A null term
                    // keeps all technicians.
                    String searchTerm = req.getParameter("searchTerm");
                    returnJsonArr = new JSONArray();
                    returnJsonArr = addLoggedInUser(returnJsonArr, searchTerm, bundle);
                    for (Object technician : ServiceDeskUtil.getInstance().getAllTechBasicDetails().entrySet()) {
                            Map.Entry entryMap = (Map.Entry)technician;
                            Map techMap = (Map) entryMap.getValue();
                            String techName = (String) techMap.get("name");
                            if(searchTerm != null && !techName.toLowerCase().contains(searchTerm.toLowerCase()))
                            {
                                continue;
                            }
                            returnJsonArr.put(techMap);
                    }
                    out.println(returnJsonArr.toString());
                    return;
                }
		else if ("unique_support_group".equals(module)) {
			returnJsonArr = new JSONArray(ServiceDeskUtil.getInstance().getAllUniqueSupportGroupsToSelect().values());
            out.println(returnJsonArr.toString());
            return;
        }
        else if ("user_associated_groups".equals(module) && ServiceDeskUtil.getInstance().isTechnician()) {
            returnJsonArr = new JSONArray(ServiceDeskUtil.getInstance().getUserAssociatedGroups(ServiceDeskUtil.getInstance().getUserId()).values());
            out.println(returnJsonArr.toString());
            return;
        }
	
		else if("group".equals(module)){
			// For groups picked inside a change, an extra permission check runs here. The branch
			// does not return, so the request continues into the generic path below, which decodes
			// "params" again.
			String decodedParams = URLDecoder.decode(req.getParameter("params"));
			JSONObject paramsJSON = new JSONObject(decodedParams);
			String fromModule = paramsJSON.optString("fromModule", null);
			String fromModuleId = paramsJSON.optString("fromModuleId", null);
			if ("change".equalsIgnoreCase(fromModule)) {
				Long submnStageId = sdpBridge.getChangeStageID("Submission");
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				Hashtable<String, Boolean> subPermVals = new Hashtable<>();
				subPermVals.put("edit", false);
				if (fromModuleId != null && !"null".equals(fromModuleId)) {
					subPermVals = (Hashtable<String, Boolean>) sdpBridge.getUIPermissionsForChange(null, null, fromModuleId, submnStageId, userId).get("MAIN");
				}
				boolean createChangeRole = ServiceDeskUtil.getInstance().isUserContainsRole("CreateChanges");
				// The "null" string is normalized to a real null before the super-user check.
				boolean isSuperUser = sdpBridge.isSuperUserInChange(userId.toString(), "null".equals(fromModuleId) ? null : fromModuleId);
				// Passing requires any one of three grants: edit permission at the submission
				// stage, the CreateChanges role, or super-user status on the change.
				if(!subPermVals.get("edit") && !createChangeRole && !isSuperUser) {
					throw new ServiceDeskException("User does not have permission.");
				}
			}
		}
	    	// Generic path: every remaining module is driven by the URL-encoded "params" JSON, and
	    	// its "module" value replaces the request parameter from here on.
	    	String jsonParams = URLDecoder.decode(req.getParameter("params"));
	    	JSONObject params = new JSONObject(jsonParams);
	    	module = params.get("module").toString();
                String selectedElementIds = "";
                Boolean isOptionGroup = false;
                Boolean isOptionValueString = false;
                String page = req.getParameter("page");
                if (page == null) {
                    page = "1";
                }
                // Here page is not clamped: "1" or absent gives 0 pages to skip, "3" gives 2, and
                // a non-numeric value throws and ends in a 400.
                int pagesToSkip = Integer.valueOf(page)-1;
                Boolean isCustomFilter = false;
	
                if(params.has("selectedElementIds")) {
		    selectedElementIds = params.get("selectedElementIds").toString();
		}
	    	// Maximum number of entries most helpers return; defaults to 100 when the client does
	    	// not send it.
	    	Long dropdownLength=100L;
		if(params.has("dropdownLength")){
			dropdownLength=params.getLong("dropdownLength");
		}
		if(params.has("isOptionGroup")){
			isOptionGroup=params.getBoolean("isOptionGroup");
		}
		// The map keeps insertion order, so defaults and placeholders added first appear before
		// the fetched entries in the output.
		Map selectList = new LinkedHashMap();
                String searchText = null;
                if(req.getParameter("searchText")!=null){
			searchText = URLDecoder.decode(req.getParameter("searchText"));
		}
                // An empty search is turned into null so the helpers treat it as "no filter".
                if(searchText != null && searchText.equals("")){
                searchText = null;
		}
		/* Escape backslash and asterisk in the search text */
		if(searchText != null && searchText.contains("\\")){
			searchText = searchText.replace("\\", "\\\\");
		}
		if(searchText != null && searchText.contains("*")){
			searchText = searchText.replace("*", "\\*");
		}
		/* Dropdown customization data */
	    	if(params.has("defaultDropdownData")){
	    		JSONArray arr = params.optJSONArray("defaultDropdownData");
	    		if(arr == null) {
	    			arr = new JSONArray();
	    			arr.put(params.optString("defaultDropdownData"));
	    		}
	    		if(arr.length()>0){
	    		for(int i=0;i<arr.length();i++) {
	    		JSONObject defaultDropdownData = new JSONObject(arr.get(i).toString());
					if(("1".equals(page) && ("".equals(searchText) || searchText==null))){
		    		if(!defaultDropdownData.get("id").toString().equals("")){
			    		selectList.put(defaultDropdownData.getLong("id"), defaultDropdownData.get("text").toString());
		    		}else{
			    		selectList.put(defaultDropdownData.get("id").toString(), defaultDropdownData.get("text").toString());
		    		}
		    	}
	    	}
    		}
    	}
		// The ci and snmpManufacturer checks stand apart from the else-if chain below, so their
		// entries are added independently of it.
		if(("ci").equals(module)){
			selectList.putAll(CMDBUtil.getInstance().getAllCIsForSelect(ServiceDeskUtil.getInstance().getUserId(), searchText, dropdownLength.intValue(),selectedElementIds));
		}
        if("snmpManufacturer".equals(module)){
            selectList.putAll(SnmpConfigurationUtil.getInstance().getSNMPDeviceManufacurerMap(searchText, dropdownLength.intValue()));
        }
		// Set only by the asset branch and reused when the loanable-asset API output is built at
		// the end.
		Long resourceId=null;
		
		if("site".equals(module)){	
		    selectList.putAll(allSitesToSelect(searchText,params,dropdownLength));
		}else if("customfilter_site".equals(module)){
                    // The "no site" and "all my sites" placeholders are added ahead of the real
                    // sites, each only when its label matches the search ignoring case.
                    // isCustomFilter then selects the custom-filter serializer.
                    Map sitelist = allSitesToSelect(searchText,params,dropdownLength);
                    String allSites = bundle.getString("sdp.common.site.allmysite");
                    String noSite = bundle.getString("sdp.admin.org.technician.organizationdefault");
                    if(searchText==null || noSite.toLowerCase().contains(searchText.toLowerCase())) {
                        selectList.put("$(none)", noSite);
                    }
                    if(searchText==null || allSites.toLowerCase().contains(searchText.toLowerCase())) {
                        selectList.put("$(my_site)", allSites);
                    }
		    selectList.putAll(sitelist);
		    isCustomFilter = true;
		}
                else if("group".equals(module)){	
			// Unless "selectAllGroups" is present in params (its value is not read), the group
			// map's values are written directly as an array and the request ends here.
			Integer noOfGroupsCount = dropdownLength.intValue();
            String restrictSiteIds = "";
            String selectedSiteIds = "";
			Boolean getAllGroups = false;
                        String criteria = null;
			if(params.has("selectAllGroups")){
                getAllGroups = true;
            }
            // Both site-id strings pass through replaceReferredSiteIds before they are used as
            // filters.
            if(params.has("selectedSiteIds")) {
                selectedSiteIds = params.getString("selectedSiteIds");
                selectedSiteIds = ServiceDeskUtil.getInstance().replaceReferredSiteIds(selectedSiteIds);
            }
            if(params.has("restrictSiteIds")) {
                restrictSiteIds = params.get("restrictSiteIds").toString();
                restrictSiteIds = ServiceDeskUtil.getInstance().replaceReferredSiteIds(restrictSiteIds);
            }
            if(params.has("criteria")) {
                criteria = params.get("criteria").toString();
            }
			LinkedHashMap selectedGroupsMap = ServiceDeskUtil.getInstance().getAllGroupsToSelect(noOfGroupsCount, searchText, selectedElementIds, restrictSiteIds, selectedSiteIds,false, criteria, getAllGroups);
			if(!getAllGroups){
				returnJsonArr = new JSONArray(selectedGroupsMap.values());
				out.println(returnJsonArr.toString());
				return;
			}
			selectList.putAll(selectedGroupsMap);
		} 
                else if("user_groups".equals(module)){	
			Integer noOfGroupsCount = dropdownLength.intValue();
            selectList.putAll(ServiceDeskUtil.getInstance().getAllUserSupportGroups(noOfGroupsCount, searchText, selectedElementIds));
		}
		else if("department".equals(module)){
            // Departments are limited to the sites associated with the current user and are paged
            // with pagesToSkip.
            selectList.putAll(ServiceDeskUtil.getInstance().getAllDepartmentsToSelect(ServiceDeskUtil.getInstance().getAssociatedSites(ServiceDeskUtil.getInstance().getUserId()).toArray(), dropdownLength.intValue(), searchText, selectedElementIds, true, pagesToSkip));
		}
        else if("customfilter_department".equals(module)){
            if(searchText==null || bundle.getString("sdp.common.department.mydepartment").toLowerCase().contains(searchText.toLowerCase())) {
                selectList.put("$(my_department)",bundle.getString("sdp.common.department.mydepartment"));
            }
            if(searchText==null || bundle.getString("common.none").toLowerCase().contains(searchText.toLowerCase())) {
                selectList.put("$(none)",bundle.getString("common.none"));
            }
            // Unlike the department branch, this one always fetches from the first page (skip 0),
            // after its two placeholders.
            selectList.putAll(ServiceDeskUtil.getInstance().getAllDepartmentsToSelect(ServiceDeskUtil.getInstance().getAssociatedSites(ServiceDeskUtil.getInstance().getUserId()).toArray(), dropdownLength.intValue(), searchText, selectedElementIds, true, 0));
            isCustomFilter = true;
		}
        else if("asset".equals(module)){
            // A resourceId of "null" or "0" is treated as absent. A non-null "isLoanable" defers
            // the lookup to the loan helper in the API output branch; otherwise the site asset
            // list fills selectList.
            String resourceIdString = null;
            if(params.has("resourceId")){
                resourceIdString = params.get("resourceId").toString();
            }
            if(resourceIdString!=null && !"null".equals(resourceIdString) && !"0".equals(resourceIdString)) {
                resourceId = Long.valueOf(resourceIdString);
            }
            Map assets = null;
		if(!params.isNull("isLoanable")) {
		    isAPIResponse = true;
		}else {
	            assets = AssetUtil.getInstance().getSiteAssetListToSelect(null,resourceId,dropdownLength.intValue(), searchText, selectedElementIds);
	    	    selectList.putAll(assets);
		}
        }
        else if("vmHost".equals(module)){
            // selectedServerTypeId is required; getLong throws when it is missing, which ends in a
            // 400. allVmHost passes 0 instead.
            Long selectedServerTypeId = params.getLong("selectedServerTypeId");
            selectList.putAll(AssetSelectQueryUtil.getInstance().getVMHostsMap(searchText, selectedServerTypeId));
        }
		else if ("allVmHost".equals(module)) {
			selectList.putAll(AssetSelectQueryUtil.getInstance().getVMHostsMap(searchText, 0L));
		}
		else if("producttype".equals(module) || ("product".equals(module) && params.optBoolean("isAssetsAlone"))) {          
			isAPIResponse = true;
		}
                else if("product".equals(module)){
                    selectList.putAll(AssetUtil.getInstance().getAllVendorComponentsToSelect(params.getLong("vendorID"), params.getLong("componentTypeId"),  dropdownLength.intValue(), searchText, pagesToSkip));
                    isOptionGroup = Boolean.TRUE;
                    isOptionValueString = Boolean.TRUE;
                }
                else if("vendorservice".equals(module)){
                    selectList.putAll(AssetUtil.getInstance().getAllServicesAssociatedWithVendorToSelect(params.getLong("vendorID"), dropdownLength.intValue(), searchText, pagesToSkip));
                    isOptionGroup = Boolean.TRUE;
                    isOptionValueString = Boolean.TRUE;
		}
        
        else if("vendorservicetype".equals(module)){
                    selectList.putAll(VendorServicesUtil.getInstance().getAllServiceTypeToSelect(dropdownLength.intValue(), searchText, pagesToSkip));
		}
		else if("glcode".equals(module)){
                    selectList.putAll(VendorServicesUtil.getInstance().getAllGLCodeToSelect(dropdownLength.intValue(), searchText, pagesToSkip));
		}
        else if("partno".equals(module)){
                    selectList.putAll(AssetUtil.getInstance().getAllPartNoToSelect(params.getLong("vendorID"), params.get("category").toString(), params.getLong("componentTypeId"), dropdownLength.intValue(), searchText, pagesToSkip));
		}else if("share_support_group".equals(module)) {
			// The three share_* branches read their list length from the MAXIMUM_LISTING global
			// configuration and fall back to 10 when it is unset; a non-numeric configured value
			// throws.
			String countStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_LISTING", "SHARE_GROUP_LENGTH");
			int selectLength = 10;
			if(countStr != null){
				selectLength = Integer.parseInt(countStr);
			}
            selectList.putAll(ServiceDeskUtil.getInstance().getAllSupportGroupsToSelect(-1L, selectLength, searchText, selectedElementIds, true));
        }else if("share_department".equals(module)) {
        	String countStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_LISTING", "SHARE_DEPARTMENT_LENGTH");
			int selectLength = 10;
			if(countStr != null){
				selectLength = Integer.parseInt(countStr);
			}
            selectList.putAll(ServiceDeskUtil.getInstance().getAllDepartmentsToSelect(ServiceDeskUtil.getInstance().getAssociatedSites(ServiceDeskUtil.getInstance().getUserId()).toArray(), selectLength, searchText, selectedElementIds, true, pagesToSkip));
        }else if("share_site".equals(module)){
        	String countStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_LISTING", "SHARE_SITE_LENGTH");
			int selectLength = 10;
			if(countStr != null){
				selectLength = Integer.parseInt(countStr);
			}
		// The organization-default entry, keyed 0, is offered only when request access is not
		// site-restricted or the user may view requests outside any site. With restricted access,
		// sites are limited to the user's own.
		if((!ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite"))) {
            	    SDResourceBundle bnd = new SDResourceBundle(req);
            	    selectList.put(0L, bnd.getString("sdp.admin.org.technician.organizationdefault"));
		}
	    	if(ServiceDeskUtil.getInstance().isRestrictedAccess() ){
			    selectList.putAll(ServiceDeskUtil.getInstance().getAllSitesToSelect(ServiceDeskUtil.getInstance().getUserId(), selectLength,searchText, selectedElementIds, true));
	    	}else
		{
                    selectList.putAll(ServiceDeskUtil.getInstance().getAllSitesToSelect(null, selectLength,searchText, selectedElementIds, true));
		}

		}else if ("customfilter_supportGroup".equals(module)){
                    // Support groups from the user's associated sites come after the "all my
                    // queues" and none placeholders, which are added only when their labels match
                    // the search.
                    Map supportGroup = ServiceDeskUtil.getInstance().getAllSupportGroupsToSelect(ServiceDeskUtil.getInstance().getAssociatedSites(ServiceDeskUtil.getInstance().getUserId()).toArray(),dropdownLength.intValue(),searchText, selectedElementIds, true);
                    if(searchText==null || bundle.getString("sdp.requests.listview.allmyqueues").toLowerCase().contains(searchText.toLowerCase())) {
                        selectList.put("$(my_group)",bundle.getString("sdp.requests.listview.allmyqueues"));
                    }
                    if(searchText==null || bundle.getString("common.none").toLowerCase().contains(searchText.toLowerCase())) {
                        selectList.put("$(none)",bundle.getString("common.none"));
                    }
                    selectList.putAll(supportGroup);
                    isCustomFilter = true;
        }else if("supportGroup".equals(module)){
			// The site comes from params, else from the user's dashboard-site preference. A
			// missing or "null" preference falls back to "0" for SDAdmin or all-access technicians
			// and to "-2" for everyone else. An empty string means 0, and a parse failure is
			// printed and leaves the list empty.
			String siteIdString = null;
			if(params.has("siteId")){
				siteIdString = params.get("siteId").toString();
			}else{
				siteIdString = ServiceDeskUtil.getInstance().getUserPreference(WebClientUtil.getAccountId(), "DASHBOARD-SITE");
				siteIdString = siteIdString==null || "null".equals(siteIdString) ? (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId()) ? "0" : "-2") : siteIdString;
			}
			Long siteId = null;
			if(siteIdString!=null){
				try{
                    siteId = siteIdString.isEmpty() ? 0 : Long.parseLong(siteIdString.trim());
                    selectList.putAll(ServiceDeskUtil.getInstance().getAllSupportGroupsToSelect(siteId, dropdownLength.intValue(),searchText));
				}catch(Exception ee){
					ee.printStackTrace();
				}
			}
		}else if("requester".equals(module)){
            selectList.putAll(ServiceDeskUtil.getInstance().getAllRequestersToSelect(dropdownLength.intValue(), searchText));
		}else if("selected_site_groups".equals(module)){		
			Integer noOfGroupsCount = dropdownLength.intValue();
            String selectedSiteIds = "";
			if(params.has("selectedSiteIds")) {
                selectedSiteIds = params.get("selectedSiteIds").toString();
                selectedSiteIds = ServiceDeskUtil.getInstance().replaceReferredSiteIds(selectedSiteIds);
			}
			if(!"".equals(selectedSiteIds)){
				// Groups are fetched only when at least one site id was supplied; otherwise the
				// list stays empty.
				selectList.putAll(ServiceDeskUtil.getInstance().getAllGroupsToSelect(noOfGroupsCount, searchText, selectedElementIds, null, selectedSiteIds,true, null));
			}
		}else if("associated_sites".equals(module)){
			Integer siteCountAllowed = dropdownLength.intValue();
			String selectedSiteIds = "";
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			// The site mapping is read before userId may be cleared, so it always belongs to the
			// current user. SDAdmin gets null, which lists all sites instead of only the admin's
			// own.
			Vector sites =  ServiceDeskUtil.getInstance().getUserSiteMappingCache(userId);
			if(params.has("selectedElementIds")) {
				selectedSiteIds = params.get("selectedElementIds").toString();
			}
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",userId))
				userId = null;
			Map<Long, String> userSiteMap  = ServiceDeskUtil.getInstance().getAllSitesToSelect(userId,siteCountAllowed, searchText, selectedSiteIds, true);
			// The "no site" entry, keyed -1, is added when the user's site mapping contains a null
			// site or the user is SDAdmin, unless the lookup already returned it.
			if(((sites!=null && sites.contains(null)) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !userSiteMap.containsKey(-1L)) {
            	    SDResourceBundle bnd = new SDResourceBundle(req);
            	    userSiteMap.put(-1L, bnd.getString("sdp.admin.technician.addtechnician.nosite"));
			}
            selectList.putAll(userSiteMap);
		}
		logger.log(Level.INFO,"DEBUG : module - "+module+" & searchText - "+searchText);
                // Output format, in order of precedence: custom-filter JSON, API-helper result
                // wrapped in the callback's parentheses, plain list, option groups with string
                // values, or option groups.
                if (isCustomFilter) {
                    out.println(Select2Util.getInstance().constructJSONData(selectList, false, true));
                }
		else if(isAPIResponse) {
			JSONArray result = new JSONArray();
                        Boolean isAssetsAlone = params.optBoolean("isAssetsAlone");
                        if("producttype".equals(module)){
                           result = AssetApiUtil.getProductTypesToSelect(params.optJSONObject("defaultDropdownData"),dropdownLength.intValue(),pagesToSkip, searchText, isAssetsAlone, params);
                        }
                        else if("product".equals(module)){
                            Long typeId=params.optLong("productTypeId");
                            result = AssetApiUtil.getProductsToSelect(params.optJSONObject("defaultDropdownData"),typeId,dropdownLength.intValue(),pagesToSkip, searchText, isAssetsAlone);
                        }	
			else if("asset".equals(module)) {
			    Boolean isLoanable = params.optBoolean("isLoanable");
			    result = AssetLoanUtil.getInstance().getLoanableAssetListToSelect(null,resourceId, dropdownLength.intValue(),pagesToSkip, searchText, selectedElementIds, isLoanable);
			}
			// Only this branch wraps the payload in parentheses after the callback name. The
			// branches below concatenate the callback name directly in front of the data.
			out.println(jsonpCallback(req) + "(" + result + ")");
		}
		else if(!isOptionGroup)
            out.println(jsonpCallback(req) + Select2Util.getInstance().constructJSONData(selectList, false));
		else if(isOptionValueString)
            out.println(jsonpCallback(req) + Select2Util.getInstance().constructJSONDataWithStringValue(selectList, false));
		else
            out.println(jsonpCallback(req) + Select2Util.getInstance().constructJSONDataForOptionGroup(selectList));
            
	}catch (Exception e) {
            // Permission failures, parse errors and helper exceptions all end here: an error
            // message attribute is set and a 400 is sent with the exception message. A failure
            // while sending is only printed.
            try{
		req.setAttribute("ErrorMsg", ServiceDeskUtil.getInstance().getResourceBundleObject(req).getString("sdp.vulnerability.error.unknownexception.msg"));
		res.sendError(HttpServletResponse.SC_BAD_REQUEST,e.getMessage());
            } catch (Exception e1){
                e1.printStackTrace();
            }
            e.printStackTrace();
	} finally{
            // Runs on every path, including the early returns above.
            out.close();
            
	}
    }

    /**
     * Active sites only, unless params sets includeInActiveSites to true. With restricted access
     * only the user's sites are returned. Otherwise all sites are returned, and requests from chat
     * settings also get a "no site" entry keyed -1 when the search is null or matches its label.
     */
    private Map allSitesToSelect(String searchText, JSONObject params, Long dropdownLength) throws Exception {
        boolean isActiveSitesOnlyReq  = true;
        String selectedElementIds = null;
        if(params.has("selectedElementIds")) {
	    selectedElementIds = params.getString("selectedElementIds");
	}
	if(params.has("includeInActiveSites")){
	    isActiveSitesOnlyReq  = !params.optBoolean("includeInActiveSites");
	}

        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
	    return  ServiceDeskUtil.getInstance().getAllSitesToSelect(ServiceDeskUtil.getInstance().getUserId(), dropdownLength.intValue(),searchText, selectedElementIds, isActiveSitesOnlyReq);
	}else {
            Integer siteCountAllowed = dropdownLength.intValue();
            Map<Long, String> siteMap = ServiceDeskUtil.getInstance().getAllSitesToSelect(null, siteCountAllowed,searchText, selectedElementIds, isActiveSitesOnlyReq);
	    if(params.has("from") && "chat_settings".equals(params.getString("from"))) {
            	SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            	String message = bnd.getString("sdp.admin.technician.addtechnician.nosite");
            	if(searchText == null){
			siteMap.put(-1L, message);
		}else if(searchText != null && message.toLowerCase().contains(searchText.toLowerCase())){
			siteMap.put(-1L, message);
		}
	    }	
            return siteMap;
        }
    }

    /**
     * The callback must look like a dotted identifier: "jQuery123.cb" passes, while "cb()" or
     * "a-b" throws. An absent callback returns null.
     */
    private static String jsonpCallback(HttpServletRequest req) throws ServiceDeskException {
        String callback = req.getParameter("callback");
        if (callback != null && !callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) {
            throw new ServiceDeskException("Invalid callback.");
        }
        return callback;
    }

    /**
     * Appends up to two placeholder rows, ids "$(logged_in_user)" and "$(none)", with null
     * employee, department and email fields. Each row is added only when the search is null or its
     * label contains the term ignoring case. The same array is modified in place and returned.
     */
    private JSONArray addLoggedInUser(JSONArray returnJsonArr, String searchTerm,SDResourceBundle bundle) throws Exception
    {
        HashMap userJson = new HashMap();
        userJson.put("id", "$(logged_in_user)");
        userJson.put("employeeId", null);
        userJson.put("deptName", null);
        userJson.put("email", null);
        userJson.put("name", bundle.getString("sdp.common.loggedinuser"));
        if(searchTerm==null || bundle.getString("sdp.common.loggedinuser").toLowerCase().contains(searchTerm.toLowerCase())) {
            returnJsonArr.put(userJson);
        }
        userJson = new HashMap();
        userJson.put("id", "$(none)");
        userJson.put("employeeId", null);
        userJson.put("deptName", null);
        userJson.put("email", null);
        userJson.put("name", bundle.getString("sdp.admin.technician.addtechnician.departmentname.none"));
        if(searchTerm==null || bundle.getString("sdp.admin.technician.addtechnician.departmentname.none").toLowerCase().contains(searchTerm.toLowerCase())) {
            returnJsonArr.put(userJson);
        }
        return returnJsonArr;
    }
}
