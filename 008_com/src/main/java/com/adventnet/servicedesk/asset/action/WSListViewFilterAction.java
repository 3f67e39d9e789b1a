/*
 * Prepares the inventory list view for workstations or servers, so the view can render its filter
 * dropdowns and current selections. execute first requires both the ViewInventoryWS role and the
 * IT helpdesk setting. It then settles each selection from a request parameter, a forwarded
 * request attribute or the form, and picks one of four paths: show all, context search, drill-down
 * or normal filter. Each private helper builds one list of CommonListForm id/name pairs and stores
 * it as a request attribute. Every path, including a failure inside the try, ends on the same
 * showList forward.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.WSListViewFilterForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WSListViewFilterAction extends Action {

    /**
     * Instance logger shared by execute and addFilterOperations; the class holds no other field,
     * so all per-request state lives in the request attributes and the form.
     */
    Logger logger = Logger.getLogger(WSListViewFilterAction.class.getName());
    
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
        // Both conditions must hold: a user without the role, or any install where isITHelpdesk is
        // false, gets the AuthError forward and no attributes are set.
        if ((!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) || !MDHSettings.getInstance().isITHelpdesk()) {
            return (mapping.findForward("AuthError"));
        }
        // The localized inventory header goes into tabName, so it is set on every request that
        // passes the access check.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
        logger.log(Level.INFO,"Form passed is : {0} ", form);
        WSListViewFilterForm userForm = null;
        String attribute = null;
         // The value never changes, so the final forward name is always "showListlistviewws".
         attribute = "listviewws";
        // The cast sits outside the try, so a form of any other type throws ClassCastException out
        // of execute instead of reaching the failure-message handler.
        userForm = (WSListViewFilterForm) form;
         String isServer = request.getParameter("isServer");
        System.out.println("isServerrrrrrrrrrrrrr 11111111 WSListViewFilterAction "+isServer);
        // The parameter wins; the request attribute is only a fallback for when another action
        // forwards here with isServer already set.
        if(isServer == null){
         isServer = (String)request.getAttribute("isServer");
         }       
         System.out.println("isServerrrrrrrrrrrrrr 222222222 WSListViewFilterAction "+isServer);
         // When neither source gives a value, "false" is stored on the request and the form, but
         // the local isServer stays null and is passed as null to addWsTypes.
         if(isServer != null){
         request.setAttribute("isServer",isServer);
         userForm.setIsServer(isServer);
         }else{
             request.setAttribute("isServer","false");
             userForm.setIsServer("false");
         }
         
         // Any non-null value other than "false" selects the Server panel, but addWsTypes switches
         // its "all" label only for the exact value "true".
         if(isServer != null && !isServer.equals("false") ){
             request.setAttribute("leftPanelView","Server");
         }else{
        request.setAttribute("leftPanelView", "Workstation");
        }
        
        // The parameter takes priority over the value remembered in the form, and the chosen value
        // is written back so the form keeps it.
        String selectedWsType = request.getParameter("selectedWsType");        
        if(selectedWsType == null){
            selectedWsType = userForm.getWsType();
        }
        if(selectedWsType != null){
           userForm.setWsType(selectedWsType);
           request.setAttribute("selectedWsType",selectedWsType);
        }
        String viewName = request.getParameter("viewName");                        
        logger.log(Level.INFO, "viewName  {0}", viewName);
        if(viewName != null){
            request.setAttribute("viewName",viewName);
            // A recognized view name overrides the Workstation or Server panel chosen above; any
            // other view name leaves that panel in place.
            if (viewName.equals("VMHostsListView")) {              
                request.setAttribute("leftPanelView","VMHosts");
            } else if (viewName.equals("VirtualMachinesListView")) {
                request.setAttribute("leftPanelView","VirtualMachines");
            }
        }
        String displayAll = request.getParameter("displayAll");
        // The parameter only needs to be present, and even an empty value triggers the reset. Only
        // the form values are zeroed, so in the normal branch below a request parameter such as
        // domainId or AssetType can still replace the zero. The selectedWsType request attribute
        // set earlier is not reset here.
        if(displayAll != null){
            request.setAttribute("displayAll", "true");
            userForm.setWsType("0");
            userForm.setDomainType("0");
            userForm.setAssetType("0");
            userForm.setVmServerType("0");
            userForm.setVmHostId("0");
            request.setAttribute("SelectedDomainType", "0");
            request.setAttribute("SelectedAssetType", "0");
            request.setAttribute("SelectedVMServerType", "0");
            request.setAttribute("SelectedVMHostType", "0");
            request.setAttribute("leftPanelView","");
                        
        }
        try {
            String displayScannedWSAlone = request.getParameter("displayScannedWSAlone");
             // The value is passed through to the view unchanged and plays no part in the
             // branching below.
             if (displayScannedWSAlone != null) {
                  request.setAttribute("displayScannedWSAlone", displayScannedWSAlone);
             }
                String filterColumn = null;
                String filterOperator = null;
                String filterValue = null;
                String searchStr = null;
                String cSearch = request.getParameter("cSearch");
                System.out.println("cSearch+++++++++++++"+cSearch);
		// A request counts as a context search when the form carries a search value or cSearch is
		// present. Otherwise the only search source is a forwardedFrom attribute left by a
		// forwarding action.
		if(userForm.getSearch() == null && cSearch == null){
					searchStr = (String) request.getAttribute("forwardedFrom");
					logger.log(Level.INFO,"Search string as attribute : {0}",searchStr);
                                        // This writes back the same value just read, so
                                        // forwardedFrom stays visible to the view.
                                        if(searchStr != null){
                                            request.setAttribute("forwardedFrom", searchStr);
                                        }
				}
						
				else{
					// Each of FC, FO and FV falls back to the form value when its parameter is
					// absent. With neither source, the value stays null.
					filterColumn = request.getParameter("FC");
					if(filterColumn == null){
						filterColumn = userForm.getColumn();
					}
					filterOperator = request.getParameter("FO");
					if(filterOperator == null){
						filterOperator = userForm.getOperator();
					}
					filterValue = request.getParameter("FV");
					if(filterValue == null){
						filterValue = userForm.getValue();
					}
                logger.log(Level.FINE,"Filter invoked with {0}, {1}, {2}",new Object[]{filterColumn,filterValue,filterOperator});
				// Clearing the form's search value means a later request reusing this form enters
				// this branch again only if it sends cSearch.
				userForm.setSearch(null);
				
				request.setAttribute("contextSearch", "true");
				request.setAttribute("FilterColumn", filterColumn);
				request.setAttribute("FilterOperator", filterOperator);
				request.setAttribute("FilterValue", filterValue);
				}
                
                String drillDown = request.getParameter("drillDown");
                    System.out.println("drillDown+++++++++++++++"+drillDown);
                    // Only the exact string "true" triggers a drill-down. It zeroes the same
                    // selections as displayAll, also sets selectedHostId, and builds the dropdowns
                    // without the search entry.
                    if (drillDown != null && drillDown.equals("true")) {
                        userForm.setWsType("0");
                        userForm.setDomainType("0");
                        userForm.setAssetType("0");
                        userForm.setVmServerType("0");
                        userForm.setVmHostId("0");
                        request.setAttribute("SelectedDomainType", "0");
                        request.setAttribute("SelectedAssetType", "0");
                        request.setAttribute("SelectedVMServerType", "0");
                        request.setAttribute("SelectedVMHostType", "0");
                        request.setAttribute("selectedHostId", "0");
                        this.addWsTypes(request,false,isServer);
                        this.addAssetTypes(request);
                        this.getDomains(request);
                        this.getVMServerTypes(request);
                    } else {
                // This branch runs when no forwarded search string exists and no filter column was
                // resolved. For example, cSearch=1 with no FC parameter and no column in the form
                // leaves filterColumn null, so the request is treated as a normal filter even
                // though contextSearch was set.
                if ((searchStr == null) && (filterColumn == null)) { // Not a search request
                    // When the parameter is present it overwrites the form value; otherwise the
                    // form's previous domain is reused.
                    String domainType = request.getParameter("domainId");
                    if (domainType == null) {
                        domainType = userForm.getDomainType();
                    } else {
                        userForm.setDomainType(domainType);
                    }
                    if (domainType != null) {
                        request.setAttribute("SelectedDomainType", domainType);
                    }
                    String vmServerType = request.getParameter("vmServerType");
                    if (vmServerType == null) {
                        vmServerType = userForm.getVmServerType();
                    }
                    // An empty string is ignored like null, so the form keeps whatever server type
                    // it had.
                    if(vmServerType != null && !"".equals(vmServerType)){
                    request.setAttribute("SelectedVMServerType", vmServerType);
                    userForm.setVmServerType(vmServerType);
                    }
                    // The host type comes only from the form, never from a parameter, and is
                    // copied into the form's selected VM type.
                    String vmHostType = userForm.getVmHostType();                  
                    if(vmHostType != null && !"".equals(vmHostType)){
                    request.setAttribute("SelectedVMHostType", vmHostType);
                    userForm.setSelectedVMType(vmHostType);
                    }
                    // The host id follows the same rule as the server type: the parameter first,
                    // then the form, with empty ignored.
                    String vmHostId = request.getParameter("vmHostId");
                    if (vmHostId == null) {
                        vmHostId = userForm.getVmHostId();
                    } 
                    if(vmHostId != null && !"".equals(vmHostId)){
                    request.setAttribute("SelectedHostId", vmHostId);
                    userForm.setVmHostId(vmHostId);                  
                    String selectedVMHost = userForm.getSelectedVMHost();
                    if(selectedVMHost != null){
                    userForm.setSelectedVMHost(selectedVMHost);
                    }
                    }
                    String assetType = request.getParameter("AssetType");
                    System.out.println("assetTypeeeeeeeee 111111 "+assetType);
                    // Display names from the parameter are mapped to the ids that addAssetTypes
                    // assigns to the same states. For example, "In Store" becomes "4", matching
                    // the resourcesinstore entry. Any other value, such as "3" or a custom state's
                    // display name, passes through unchanged.
                    if(assetType != null){
                    if(assetType.equals("Unassigned")){
                        assetType = "1";
                    }else if(assetType.equals("In Store")){
                        assetType = "4";
                    }else if(assetType.equals("In Use")){
                        assetType = "5";
                    }else if(assetType.equals("In Repair")){
                        assetType = "6";
                    }else if(assetType.equals("Expired")){
                        assetType = "7";
                    }else if(assetType.equals("Disposed")){
                        assetType = "8";
                    }
                    }
                    System.out.println("assetTypeeeeeeeee 1.5.5.511111 "+assetType);
                    // With no parameter, the form's previous asset type is used, and it is zero
                    // after displayAll.
                    if (assetType == null) {
                        assetType = userForm.getAssetType();
                    }
                    System.out.println("assetTypeeeeeeeee 2222222 "+assetType);
                    if (assetType != null) {
                        request.setAttribute("SelectedAssetType", assetType);
                        userForm.setAssetType(assetType);
                    }
                    // Dropdowns for a normal filter leave out the "-1" search entry.
                    this.addWsTypes(request,false,isServer);
                    this.addAssetTypes(request);
                    this.getDomains(request);
                    this.getVMServerTypes(request);
                } 


                else { // search request
                    // On a search the type list gets the extra "-1" entry, so the type dropdown
                    // can show that a search is in effect.
                    this.addWsTypes(request, true,isServer);
                    this.addAssetTypes(request);
                    this.getDomains(request);
                    this.getVMServerTypes(request);
                }
            }
                // Column and operator lists are built after every branch, but an exception earlier
                // in the try skips them.
                this.addFilterColumns(request);
                this.addFilterOperations(request);
        } 
        catch (Exception e) {
            // Any failure in the branching or the helpers is logged and shown as a localized
            // failure message. Attributes set before the failure stay on the request, and execute
            // still returns the list forward instead of throwing.
            logger.log(Level.SEVERE, "Exception : ", e);
            
            String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsListviewAction.fetchProblemMsg");
                ServiceDeskUtil.addFailureMessage(request, msg, true);
            }
        System.out.println("attribute+++++++++++"+attribute);
        return (mapping.findForward("showList" + attribute));
    }

    /**
     * Builds the type dropdown with the fixed ids "0" to "4", plus "-1" when addSearch is true.
     * Only id "0" changes its label, showing the all-servers text when isServer is exactly "true".
     * The initial capacity of 3 is only a sizing hint, and the list grows past it.
     */
    private void addWsTypes(HttpServletRequest request, boolean addSearch,String isServer) throws Exception {
        ArrayList list = new ArrayList(3);
        CommonListForm clf = new CommonListForm();
        clf.setId("0");
        String str = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.views.all");
        if(isServer != null && isServer.equals("true")){
            str = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.server.allservers");
        }
        clf.setName(str);
        list.add(clf);

        clf = new CommonListForm();
        clf.setId("1");
        str = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.failedwslistview.filter.laptops");
        clf.setName(str);
        list.add(clf);


        clf = new CommonListForm();
        clf.setId("2");
        str = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.failedwslistview.filter.desktops");
        clf.setName(str);
        list.add(clf);

        clf = new CommonListForm();
        clf.setId("3"); 
        str = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.assets.computergroup.tablet");
        clf.setName(str);
        list.add(clf);
        
        clf = new CommonListForm();
        clf.setId("4");
        str = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assethome.others");
        clf.setName(str);
        list.add(clf);



        // The search entry is added last, so it appears at the bottom of the dropdown.
        if (addSearch) {
            clf = new CommonListForm();
            clf.setId("-1");
            str = "- " + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.search") + " -";
            clf.setName(str);
            list.add(clf);
        }
        request.setAttribute("WsType", list);
    }

    /**
     * Builds the asset state dropdown with the fixed ids "0" to "10", in that order. The ids "1"
     * and "4" to "8" are the ones that execute maps from state names. A message from the same
     * bundle is read for each label.
     */
    private void addAssetTypes(HttpServletRequest request) throws Exception {
        
        SDResourceBundle bnd = new SDResourceBundle(request);
        ArrayList list = new ArrayList(3);
        CommonListForm clf = new CommonListForm();
        clf.setId("0");
        String allAssets = bnd.getString("ae.wsListView.filter.allStates");
        clf.setName(allAssets);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId("1");
        String unAssigned = bnd.getString("sdp.inventory.assetListViewAction.unAssignedFilter");
        clf.setName(unAssigned);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId("2");
        String notInContract = bnd.getString("sdp.inventory.assetListViewAction.notInContractFilter");
        clf.setName(notInContract);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId("3");
        String leasedAssets = bnd.getString("sdp.inventory.assetListViewAction.leasedAssetsFilter");
         clf.setName(leasedAssets);
         list.add(clf);
         
         clf = new CommonListForm();
         clf.setId("4");
         clf.setName(bnd.getString("sdp.inventory.assetListViewAction.resourcesinstore"));
         list.add(clf);
	 
	 clf = new CommonListForm();
         clf.setId("5");
         clf.setName(bnd.getString("sdp.inventory.assetListViewAction.resourcesinuse"));
         list.add(clf);
	 
	 clf = new CommonListForm();
         clf.setId("6");
         clf.setName(bnd.getString("sdp.inventory.assetListViewAction.resourcesinrepair"));
         list.add(clf);
	 
	 clf = new CommonListForm();
         clf.setId("7");
         clf.setName(bnd.getString("sdp.inventory.assetListViewAction.resourcesexpired"));
         list.add(clf);
	 
	 clf = new CommonListForm();
         clf.setId("8");
         clf.setName(bnd.getString("sdp.inventory.assetListViewAction.resourcesdisposed"));
         list.add(clf);
         
         clf = new CommonListForm();
         clf.setId("9");
         clf.setName(bnd.getString("sdp.inventory.assetListViewAction.assetsindc"));
         list.add(clf);
         
         clf = new CommonListForm();
         clf.setId("10");
         clf.setName(bnd.getString("sdp.inventory.assetListViewAction.assetsnotindc"));
         list.add(clf);
         
	 // fetch custom resource states and add it in drop down.
	 Iterator data = ResourceStateInfoUtil.getInstance().getAllManuallyCreatedResourceStates();
         if (data != null) {
            Row st = null;
            while (data.hasNext()) {
			   st = (Row) data.next();
			   clf = new CommonListForm();
			   // The DISPLAYSTATE text serves both as the option id and as the argument formatted
			   // into the custom-state label. A row whose DISPLAYSTATE is null throws
			   // NullPointerException, which the catch in execute turns into the failure message.
			   clf.setId(st.get("DISPLAYSTATE").toString());
			   clf.setName(bnd.getString("sdp.inventory.assetListViewAction.resourcesCustom", new Object[]{st.get("DISPLAYSTATE").toString()}));
			   list.add(clf);
            }
         }
         request.setAttribute("AssetType", list);
    }

    /**
     * The ids are Table.COLUMN strings; one of them comes back as the FC parameter when the user
     * runs a context search. List order sets display order.
     */
    private void addFilterColumns(HttpServletRequest request) throws Exception {
        ArrayList list = new ArrayList();
        CommonListForm clf = new CommonListForm();
        clf.setId("SystemInfo.WORKSTATIONNAME");
        String wsName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.workstationNameFilter");
        clf.setName(wsName);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId("SystemInfo.MANUFACTURER");
        String manf = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.manufacturerFilter");
        clf.setName(manf);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId("SystemInfo.MODEL");
        String model = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.modelFilter");
        clf.setName(model);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId("SystemInfo.SERVICETAG");
        String sTag = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.serviceTagFilter");
        clf.setName(sTag);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId("DomainInfo.DOMAINNAME");
        String domain = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.domainFilter");
        clf.setName(domain);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId("MemoryInfo.TOTALMEMORY");
        String ram = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.ramFilter");
        clf.setName(ram);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId("OsInfo.OSNAME");
        String osName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.osNameFilter");
        clf.setName(osName);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId("AaaUser.FIRST_NAME");
        String assignedToReq = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.assignedToRequesterFilter");
        clf.setName(assignedToReq);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId("DepartmentDefinition.DEPTNAME");
        String assignedToDept = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.assignedToDeptFilter");
        clf.setName(assignedToDept);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId("ProcessorInfo.CPUNAME");
        String cpuType = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.cpuTypeFilter");
        clf.setName(cpuType);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId("ProcessorInfo.SPEED");
        String cpuSpeed = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.workstation.processorSpeed");
        clf.setName(cpuSpeed);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId("DriveInfo.CAPACITY");
        String driveCapacity = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.driveCapacityFilter");
        clf.setName(driveCapacity);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId("DriveInfo.FREESPACE");
        String driveSpace = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.driveSpaceFilter");
        clf.setName(driveSpace);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId("HardDiskInfo.CAPACITY");
        String hdCapacity = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.hdCapacityFilter");
        clf.setName(hdCapacity);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId("NetworkInfo.IPADDRESS");
        String ipAddress = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.ipAddressFilter");
        clf.setName(ipAddress);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId("NetworkInfo.NETWORK");
        String network = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.networkFilter");
        clf.setName(network);
        list.add(clf);
        request.setAttribute("FilterColumns", list);
    }

    /**
     * Each numeric code is paired with the label placed beside it. Display order follows this
     * list, not the numeric codes, so "like" comes first with code 2. The chosen code returns as
     * the FO parameter.
     */
    private void addFilterOperations(HttpServletRequest request) throws Exception {
        ArrayList list = new ArrayList();
        CommonListForm clf = new CommonListForm();
        clf.setId(new Integer(2).toString());
        String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.like");
        clf.setName(message);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId(new Integer(3).toString());
        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notlike");
        clf.setName(message);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId(new Integer(0).toString());
        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.equalto");
        clf.setName(message);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId(new Integer(1).toString());
        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notequalto");
        clf.setName(message);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId(new Integer(5).toString());
        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.greaterthan");
        clf.setName(message);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId(new Integer(7).toString());
        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.lesserthan");
        clf.setName(message);
        list.add(clf);
        logger.log(Level.FINE,"Going to add Filter Operations : {0}",list);
        request.setAttribute("FilterOperations", list);
    }

    /**
     * The list starts with two fixed entries, "0" for all domains and "-1" for not in a domain,
     * followed by one entry per DomainInfo row matched by getCriteriaForDomain. Each row's
     * DOMAINID is cast to Long and its DOMAINNAME to String. A null DOMAINID throws
     * NullPointerException at toString, which reaches execute's catch.
     */
    private void getDomains(HttpServletRequest request) throws Exception {
        DataObject dObject = AssetUtil.getInstance().getAllDomainDetails();
		Criteria crit = getCriteriaForDomain();
		Iterator iterator = dObject.getRows("DomainInfo",crit);
        ArrayList list = new ArrayList();
        CommonListForm clf = new CommonListForm();
        String message = null;
        clf.setId("0");
        message = "--- " + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.alldomain") + " ---";
        clf.setName(message);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId("-1");
        message = "--- " + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notindomain") + " ---";
        clf.setName(message);
        list.add(clf);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            String domainName = (String) row.get("DOMAINNAME");
            Long domainId = (Long) row.get("DOMAINID");
            clf = new CommonListForm();
            clf.setId(domainId.toString());
            clf.setName(domainName);
            list.add(clf);
        }

		request.setAttribute("DomainType", list);
    }
    
        /**
         * The list starts with a "0" prompt entry, followed by one entry per VMServerTypes row. It
         * is stored under "vmServerType", a different key from the SelectedVMServerType attribute
         * that holds the current choice.
         */
        private void getVMServerTypes(HttpServletRequest request) throws Exception {
        DataObject dObject = AssetUtil.getInstance().getVMServerTypeDO();
	Iterator iterator = dObject.getRows("VMServerTypes");
        ArrayList list = new ArrayList();
        CommonListForm clf = new CommonListForm();
        String message = null;
        clf.setId("0");
        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.asset.vmlistview.selecttype");
        clf.setName(message);
        list.add(clf);
       
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            String type = (String) row.get("SERVERTYPE");
            Long typeId = (Long) row.get("TYPEID");
            clf = new CommonListForm();
            clf.setId(typeId.toString());
            clf.setName(type);
            list.add(clf);
        }

	request.setAttribute("vmServerType", list);
    }

    /**
     * Returns null in this class. Because the method is protected, a subclass can override it to
     * return a Criteria that limits which DomainInfo rows getDomains lists.
     */
    protected Criteria getCriteriaForDomain() throws Exception{
            return null;
    }
}
