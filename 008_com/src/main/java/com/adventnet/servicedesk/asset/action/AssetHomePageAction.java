/*
 * Builds the asset home or dashboard page for a Struts request: it checks access, picks up to four
 * chart names from request parameters or per-account preferences, and then attaches widget and
 * layout data as request attributes. Chart names go through fetchGraph, which only does work for
 * "AssetSummary" by calling addAssetSummary. That method runs a grouped count query over asset
 * component types and buckets the rows into IT and non-IT tables. It adds workstation and server
 * counts from getWSCount and a last-scan time from getLastScannedTime. The views reached through
 * the returned forwards read everything from request attributes.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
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

public class AssetHomePageAction extends Action{    
    Logger logger = Logger.getLogger(AssetHomePageAction.class.getName());
    String graphNumber = null;
    public AssetHomePageAction()
    {
        
    }

    /**
     * Handles three cases in order: a "frame" parameter renders one chart for a dialog, a
     * "requiredGraph" parameter renders one named chart, and otherwise all four dashboard slots
     * are filled. The first two return early with their own forwards. The third falls through to
     * the widget setup and the "success" forward. An authorization failure returns "AuthError", or
     * a 401 error response on non-asset builds.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	DBUtilities.getInstance();
         // Asset builds label the tab as home and skip the permission check. Other builds label it
         // as the dashboard and require at least one of the two permissions below.
         if (ServiceDeskUtil.getInstance().isAssetBuild()) {    
             request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.home"));
       }else {
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.dashboard"));
           // Having either ViewInventoryWS or ViewPurchaseOrder is enough to pass; only a user
           // with neither gets the 401 response.
           if (!((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewInventoryWS")) || (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"ViewPurchaseOrder")))) { 
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, new SDResourceBundle(request).getString("sdp.robo.messages.accessdenied"));
                return mapping.findForward(null);
            }
        }
        // Failures while choosing or fetching charts are logged and reported as a page message,
        // but the widget data after this block is still built and "success" is still returned.
        try{
            long accountId = WebClientUtil.getAccountId();
            String frame = request.getParameter("frame");
            // The frame value also forms the preference key, so "second" reads the "secondGraph"
            // preference that the full dashboard uses for its second slot.
            if(frame != null){//For graph loading in dialogs
                String gName = ServiceDeskUtil.getInstance().getUserPreference(accountId, frame+"Graph");
                // Without a saved preference, each known frame gets the same default as the
                // matching dashboard slot. The second slot shows ContractSummary only for users
                // with the ViewContract role and POSummary otherwise.
                if(gName==null){
                    if(frame.equals("first")){
                        gName="AssetSummary";
                    }
                    if(frame.equals("second")){
                        if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract"))
                        {
                            gName="ContractSummary";
                        }
                        else
                        {
                            gName="POSummary";
                        }
                    }
                    if(frame.equals("third")){
                        gName="WSByOS";
                    }
                    if(frame.equals("fourth")){
                        gName="SWVendorNC";
                    }
                }  
                // Denies the chart when any one of these holds: it is a contract or PO summary on
                // a remote setup; it is ContractSummary without ViewContract; it is POSummary
                // without ViewPurchaseOrder; or it is any other chart without ViewInventoryWS. For
                // example, WSByOS for a user lacking ViewInventoryWS goes to AuthError.
                if((AssetUtil.isRemote && ("ContractSummary".equals(gName) || "POSummary".equals(gName))) ||  ("ContractSummary".equals(gName) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract")) || ("POSummary".equals(gName) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder")) || (!"ContractSummary".equals(gName) && !"POSummary".equals(gName) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS"))) {
                      return mapping.findForward("AuthError");
                    }
                // The final true makes addAssetSummary list every component type separately
                // instead of folding small ones into "Others".
                fetchGraph(gName,gName, request,null, true);
                
                return mapping.findForward("graphInDialog");
            }
            String graphName = request.getParameter("requiredGraph");
            if (graphName != null) {
                // Same role and remote-setup rules as the dialog case, applied to the explicitly
                // requested chart.
                if((AssetUtil.isRemote && ("ContractSummary".equals(graphName) || "POSummary".equals(graphName))) ||  ("ContractSummary".equals(graphName) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract")) || ("POSummary".equals(graphName) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder")) || (!"ContractSummary".equals(graphName) && !"POSummary".equals(graphName) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS"))) {
                    return mapping.findForward("AuthError");
                }
                    fetchGraph(graphName,graphName, request, null,false);
                    return mapping.findForward("requiredGraph");
            }
            // Each slot has its own per-account preference. The defaults below match those used
            // for dialog frames, so a slot shows the same chart in both places.
            String firstGraph = ServiceDeskUtil.getInstance().getUserPreference(accountId, "firstGraph");
            String secondGraph = ServiceDeskUtil.getInstance().getUserPreference(accountId, "secondGraph");
            String thirdGraph = ServiceDeskUtil.getInstance().getUserPreference(accountId, "thirdGraph");
            String fourthGraph = ServiceDeskUtil.getInstance().getUserPreference(accountId, "fourthGraph");
            if(firstGraph==null){
                firstGraph="AssetSummary";
            }
            if(secondGraph==null){
                if ((ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract"))) {
                    secondGraph = "ContractSummary";
                } else {
                    secondGraph = "POSummary";
                }
            }
            if(thirdGraph==null){
                thirdGraph="WSByOS";
            }
            if(fourthGraph==null){
                fourthGraph="SWVendorNC";
            }
            // All four calls write into the same request. Only a slot holding "AssetSummary" adds
            // attributes, and those attribute names do not depend on the slot.
            fetchGraph(firstGraph,"firstDisplay", request,"first", false);
            fetchGraph(secondGraph,"secondDisplay", request,"second", false);
            fetchGraph(thirdGraph,"thirdDisplay", request,"third", false);
            fetchGraph(fourthGraph,"fourthDisplay", request,"fourth", false);
        }catch(Exception e)
        { 
            // The message comes from the resource bundle, so the log entry and the page message
            // share the same localized text.
            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.homeAction.wsFetchExceptionMsg");
            logger.log(Level.SEVERE, message, e);
            ServiceDeskUtil.addFailureMessage(request, message, true); 
        }
        // Defaults to "Global" when absent, so the view always receives a non-null viewType.
        String viewType = request.getParameter("viewType");
        if(viewType == null)
        viewType = "Global";
        request.setAttribute("viewType",viewType);
        // Remote setups also get the scan summary, which WSHomeAction puts on the same request.
        if(AssetUtil.isRemote){
            WSHomeAction WSHomeActionobject = new WSHomeAction();
            WSHomeActionobject.fetchScanSummary(request);
        }

        // Collects the default asset widgets and the asset report widgets into one JSON object
        // under "widgetdetails". "viewname" ties it to the "assetHome" dashboard.
        JSONObject completeDetailsJson = new JSONObject();
        Long accountId = WebClientUtil.getAccountId();
        List<JSONObject> allWidgets = DashBoardUtil.getInstance().getDefaultWidgetDetailsForAsset(request, accountId,null);
        ArrayList reportWidgets = WidgetUtil.getInstance().getWidgetsForAssets(true);
        completeDetailsJson.put("default_widgets", new JSONArray(allWidgets));
        completeDetailsJson.put("custom_widgets", new JSONArray(reportWidgets));
        // The total is taken from WidgetUtil separately and is not derived from the two lists
        // above.
        int totalWidgetCount = WidgetUtil.getInstance().getTotalWidgetsCountForAssets() ;
        completeDetailsJson.put("totalwidgets",totalWidgetCount);
        completeDetailsJson.put("viewname","assetHome");
        request.setAttribute("PublishBaseUrl", "/DashBoard.do?action=saveConfig");
        request.setAttribute("widgetdetails", completeDetailsJson);
        // Both flags are fixed to false on this page.
        request.setAttribute("hasRequestModuleReports", false);
        request.setAttribute("hasChangeModuleReports", false);
        // Saved widget sizes and layout for "assetHome", passed to the view as a string under
        // "widgetconfig".
        String widgetDimensionJSONString =ManagerialDashBoardUtil.getInstance().getDashboardCustomizationJSON("assetHome");
        request.setAttribute("widgetconfig",widgetDimensionJSONString);
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        return mapping.findForward("success");
    }
        /**
         * Counts non-disposed visible asset resources per component type and stores them as
         * "ITAssets" and "Non-ITAssets" tables, along with totals and scan info. In dashboard mode
         * (loadGraphInDialog false), small types are folded into "Others" to keep the chart short.
         * In dialog mode, every type is kept separately. Any exception is printed and swallowed,
         * so the caller continues with whatever attributes were set before the failure.
         */
        public void addAssetSummary(HttpServletRequest request,boolean loadGraphInDialog) throws Exception {
        try {
            // Starts from ComponentType and joins through ComponentDefinition to Resources, so
            // each resource is counted under its component type. ResourceType, ResourceCategory
            // and ResourceState are joined only to filter and to label rows.
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));

            String resourceTypeId[] = {"RESOURCETYPEID"};
            Join join_resourceType = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 1);
            sqImpl.addJoin(join_resourceType);
            
            String resourceCategoryId[] = {"RESOURCECATEGORYID"};
            Join join_resourceCategory = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, 1);
            sqImpl.addJoin(join_resourceCategory);
            
            String compTypeId[] = {"COMPONENTTYPEID"};
            Join join_compType = new Join("ComponentType", "ComponentDefinition", compTypeId, compTypeId, 1);
            sqImpl.addJoin(join_compType);
            
            
            String componentId[] = {"COMPONENTID"};
            Join join_CompDef = new Join("ComponentDefinition", "Resources", componentId, componentId, 1);
            sqImpl.addJoin(join_CompDef);

            Join join_resourceState = new Join("Resources", "ResourceState", new String[]{"RESOURCESTATEID"}, new String[]{"RESOURCESTATEID"}, 1);
            sqImpl.addJoin(join_resourceState);

            // The query groups only by COMPONENTTYPENAME, so category, name and id are wrapped in
            // maximum() to give one value per group. Their aliases keep the plain column names.
            Column resCol = Column.getColumn("ResourceCategory", "CATEGORY").maximum();
            resCol.setColumnName("CATEGORY");
            resCol.setColumnAlias("CATEGORY");
            resCol.setTableAlias("ResourceCategory");
            sqImpl.addSelectColumn(resCol);

            Column compCol = Column.getColumn("ComponentType", "COMPONENTTYPENAME").maximum();
            compCol.setColumnName("COMPONENTTYPENAME");
            compCol.setColumnAlias("COMPONENTTYPENAME");
            compCol.setTableAlias("ComponentType");
            sqImpl.addSelectColumn(compCol);
            
            
            Column compIdCol = Column.getColumn("ComponentType", "COMPONENTTYPEID").maximum();
            compIdCol.setColumnName("COMPONENTTYPEID");
            compIdCol.setColumnAlias("COMPONENTTYPEID");
            compIdCol.setTableAlias("ComponentType");
            sqImpl.addSelectColumn(compIdCol);

            // Counts distinct resource ids so that a resource reached through more than one join
            // path is counted once per type.
            Column c = Column.getColumn("Resources", "RESOURCEID");
            c = c.distinct();
            c = c.count();
            c.setColumnName("Count");
            c.setColumnAlias("Count");
            c.setTableAlias("Resources");
            sqImpl.addSelectColumn(c);
            // Sorts descending by count, so the largest types come first. This lets the dashboard
            // bucketing keep the biggest four non-IT types and fold the rest into "Others".
            SortColumn sc = new SortColumn(c, false);
            sqImpl.addSortColumn(sc);
            
            // Limits rows to the "Asset" resource type, to visible component types, and to
            // resources compared against the "Disposed" display state.
            Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), Boolean.valueOf(true), 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), "Disposed", 3));
            sqImpl.setCriteria(criteria);

            // For restricted users, the site tables and a criterion on the current user's sites
            // are added, so counts cover only resources that user may see.
            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                ServiceDeskUtil.getInstance().addSiteTables(sqImpl, "RESOURCEID", "Resources");
                ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
            }

            List list = new ArrayList(2);
            list.add(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
            GroupByClause gbc = new GroupByClause(list);
            sqImpl.setGroupByClause(gbc);

            Range range = new Range(1, 0);
            sqImpl.setRange(range);

            // Each returned row is a HashMap keyed by the Column objects built above, which is why
            // values are read back with resCol, compCol, compIdCol and c.
            CVTableModel cvModel = AssetSelectQueryUtil.getInstance().getCVModel(sqImpl);
            int rowCount = cvModel.getRowCount();

            Hashtable itAssets = new Hashtable(); 
            Hashtable nonItAssets = new Hashtable(); 
            int overallAssetCount = 0;
            int itOthers = 0;
            int nonItOthers = 0;

            for (int i = 0; i < rowCount; i++) {
                HashMap row = (HashMap) cvModel.getRow(i);

                Set set1 = row.entrySet();
                Iterator iterator = set1.iterator();
                String category = new String();
                String componentType = new String();
                int currentAssetCount = 0;
                Long componentTypeId = 0l;

                // The count is read as an Integer and the id as a Long. A different type from the
                // model would throw a ClassCastException, and the catch below would swallow it.
                category = (String) row.get(resCol);
                componentType = (String) row.get(compCol);
                componentTypeId = (Long) row.get(compIdCol);
                int installedCount = (Integer) row.get(c);

                Hashtable countHash = new Hashtable();
                    // Dashboard mode, IT help desk: Workstation and Server rows are skipped here
                    // because their counts come from getWSCount later. Printer and Router rows get
                    // their own entries. Other IT rows add to a single Integer "Others" in
                    // itAssets.
                    if(loadGraphInDialog==false) {
                        if (MDHSettings.getInstance().isITHelpdesk()) {//IT help desk specific
                            if (!componentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")) && !componentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {
                                if (!componentType.equals(AssetUtil.getInstance().getEditedProductType("Printer")) && !componentType.equals(AssetUtil.getInstance().getEditedProductType("Router"))) {
                                    // The category is compared with the literal "IT"; any other
                                    // category goes to the non-IT table.
                                    if (category.equals("IT")) {
                                        itOthers += installedCount;
                                        itAssets.put("Others", new Integer(itOthers));
                                    } else {
                                        // Once nonItAssets holds four keys, every later type adds
                                        // to the running total stored under "Others". For example,
                                        // with non-IT counts 50, 40, 30, 20, 10, 5, the first four
                                        // get their own entries, then "Others" holds Others=10 and
                                        // after that Others=15. Its InstallationCount holds only
                                        // the last row's count, 5.
                                        if (nonItAssets.size() > 3) {
                                            nonItOthers += installedCount;
                                            countHash.put("InstallationCount", new Integer(installedCount));
                                            countHash.put("Others", new Integer(nonItOthers));
                                            nonItAssets.put("Others", countHash);
                                        } else {
                                            countHash.put("InstallationCount", new Integer(installedCount));
                                            countHash.put("ComponentTypeId", componentTypeId);
                                            nonItAssets.put(componentType, countHash);
                                        }
                                    }
                                }else{
                                    countHash.put("InstallationCount",new Integer(installedCount));
                                    countHash.put("ComponentTypeId",componentTypeId);
                                    itAssets.put(componentType,countHash);
                                }
                            }
                        } else if(nonItAssets.size()>3){
                            // Without the IT help desk setting, all types, whatever their
                            // category, go into nonItAssets under the same four-entry limit and
                            // "Others" folding.
                            nonItOthers += installedCount;
                            countHash.put("InstallationCount", new Integer(installedCount));
                            countHash.put("Others", new Integer(nonItOthers));
                            nonItAssets.put("Others",countHash);
                        } else {
                            countHash.put("InstallationCount", new Integer(installedCount));
                            countHash.put("ComponentTypeId", componentTypeId);
                            nonItAssets.put(componentType, countHash);
                        }
                    }else{
                        // Dialog mode keeps one entry per type with no "Others" bucket. On an IT
                        // help desk, Workstation and Server rows are still skipped, and the
                        // category decides which table each row goes into.
                        if (MDHSettings.getInstance().isITHelpdesk()) {//IT help desk specific
                            if (!componentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")) && !componentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {
                                if (category.equals("IT")) {
                                    countHash.put("InstallationCount",new Integer(installedCount));
                                    countHash.put("ComponentTypeId",componentTypeId);
                                    itAssets.put(componentType,countHash);
                                } else {
                                        countHash.put("InstallationCount", new Integer(installedCount));
                                        countHash.put("ComponentTypeId", componentTypeId);
                                        nonItAssets.put(componentType, countHash);
                                }
                            }
                        } else {

                            countHash.put("InstallationCount", new Integer(installedCount));
                            countHash.put("ComponentTypeId", componentTypeId);
                            nonItAssets.put(componentType, countHash);
                        }
                    }
                // Added after the branching, so the total includes every row, including
                // Workstation and Server rows that were skipped above.
                overallAssetCount = overallAssetCount + installedCount;
            }

            // Workstation and server counts come from SystemInfo's ISSERVER flag. On an IT help
            // desk, they replace any itAssets entries under the edited type names, as plain
            // Integers rather than the Hashtables used for other types.
            int wsCount = getWSCount(false);
            int serverCount = getWSCount(true);
            if(MDHSettings.getInstance().isITHelpdesk()) {
               itAssets.put(AssetUtil.getInstance().getEditedProductType("Workstation"), new Integer(wsCount));
               itAssets.put(AssetUtil.getInstance().getEditedProductType("Server"), new Integer(serverCount));
            }
            
            // The views read the attribute names below, so renaming one means changing the
            // matching view.
            SDResourceBundle bnd = new SDResourceBundle(request);
            request.setAttribute("ITAssets", itAssets);
            request.setAttribute("Non-ITAssets", nonItAssets);
            request.setAttribute("AssetsCount", overallAssetCount);
            // The failed workstation count is fetched with both filters null.
            request.setAttribute("FailedWSCount", new Integer(AssetUtil.getInstance().getFailedWSCount(null,null)));
            request.setAttribute("LastScannedTime", getLastScannedTime());
            request.setAttribute("AssetSummary", "true");
            request.setAttribute("firstChartTitle", bnd.getString("sdp.inventory.lhsViews.asset"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

       /**
        * Counts SystemInfo rows whose ISSERVER matches the flag and whose resource passes the
        * disposed filter from AssetApiUtil, limited to the user's sites when access is restricted.
        * It returns 0 only when the custom view gives no model.
        */
       private int getWSCount(boolean isServer) throws Exception {
        int wsCount = 0;

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
        sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID").count());
        Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), new Boolean(isServer), 0);
        // Joins WORKSTATIONID to RESOURCEID so the resource-level disposed criterion can apply to
        // workstation rows.
        sql.addJoin(new Join("SystemInfo", "Resources", new String[] {"WORKSTATIONID"}, new String[] {"RESOURCEID"}, 1));
        Criteria resourceCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), AssetApiUtil.getInstance().getDisposedDerivedColumn(), 9);
        criteria = criteria == null ? resourceCriteria : criteria.and(resourceCriteria);
        sql.setCriteria(criteria);

        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteTables(sql, "WORKSTATIONID", "SystemInfo");
            ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
        }

        CVTableModel model = null;
        CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
        // Runs through the custom view manager, not a direct fetch. The result is a table model
        // whose single cell holds the count.
        ViewData viewData = cvMgr.getData(new CustomViewRequest(sql));
        model = (CVTableModel) viewData.getModel();
        logger.log(Level.INFO,"model : {0}", model);

        if (model != null) {
            // The only selected column is the count, so cell (0, 0) is the result and is expected
            // to be an Integer.
            wsCount = (Integer) model.getValueAt(0, 0);
        }

        return wsCount;
       }
    /**
     * Returns the newest of three times: the latest domain scan, the latest network discovery, and
     * the latest start of a workstation schedule task. The result is formatted for the current
     * user, or null when all three are zero or missing. For example, domain 1000, network 2000 and
     * schedule 1500 give 2000.
     */
    private String getLastScannedTime() throws Exception{
        String lastScanTime = null;
        long domainScanTimeValue = 0;
        long networkScanTimeValue = 0;
        long lastTimeValue = 0;
        long scheduledTime = 0;

        /*  Code Explanation
         * SelectQuery from DomainInfo to get the latest Domain Scan
         * SelectQuery from DiscoveryConfiguration to get the latest Network Scan
         * Query to get the latest execution start time of the workstation schedules
         * Select the latest of these times
         * Format this time as a string
         *
         */
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DomainInfo"));
        // Sorting descending with a one-row range makes the first DomainInfo row the most recent
        // discovery.
        Column c = Column.getColumn("DomainInfo", "LASTDISCOVEREDTIME");
        SortColumn sc = new SortColumn(c, false);
        sqImpl.addSortColumn(sc);
        sqImpl.setRange(new Range(0, 1));
        sqImpl.addSelectColumn(Column.getColumn("DomainInfo", "*"));

        // Only the domain result is cached, under "DOMAININFO_DO" and tied to the DomainInfo
        // table. The network and schedule queries below run on every call.
        DataObject scanDO = (DataObject) CacheUtil.getFromCache("DOMAININFO_DO");
        if (scanDO == null) {
            scanDO = DataAccessUtil.getInstance().get(sqImpl);
            ArrayList tableNames = new ArrayList();
            tableNames.add("DomainInfo");
            CacheUtil.addToCache("DOMAININFO_DO", scanDO, tableNames);
        }
        // With no DomainInfo rows, or a null time, the domain time stays 0, so it cannot win the
        // comparison below.
        if (scanDO.containsTable("DomainInfo")) {
            Row domainInfoRow = scanDO.getFirstRow("DomainInfo");
            Long domainScanTime = (Long)domainInfoRow.get("LASTDISCOVEREDTIME");
            if(domainScanTime != null){
                domainScanTimeValue = domainScanTime.longValue();
            }
        }
        // Same newest-first, one-row pattern, applied to network discovery configurations.
        sqImpl = new SelectQueryImpl(Table.getTable("DiscoveryConfiguration"));
        c = Column.getColumn("DiscoveryConfiguration", "LASTDISCOVEREDTIME");
        sc = new SortColumn(c, false);
        sqImpl.addSortColumn(sc);
        sqImpl.setRange(new Range(0, 1));
        sqImpl.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "*"));

        scanDO = DataAccessUtil.getInstance().get(sqImpl);
        if (scanDO.containsTable("DiscoveryConfiguration")) {
            Row networkInfoRow = scanDO.getFirstRow("DiscoveryConfiguration");
            Long networkScanTime = (Long)networkInfoRow.get("LASTDISCOVEREDTIME");
            if(networkScanTime != null){
                networkScanTimeValue = networkScanTime.longValue();
            }
        }

        //Scheduler
        sqImpl = new SelectQueryImpl(Table.getTable("Schedule"));

        // Joins each schedule to its Task_Input rows, which carry EXECUTION_START_TIME. Only
        // Task_Input columns are selected.
        String schedule_Id[] = {"SCHEDULE_ID"};
        Join join_schedule = new Join("Schedule", "Task_Input", schedule_Id, schedule_Id, 1);
        sqImpl.addJoin(join_schedule);
        sqImpl.addSelectColumn(Column.getColumn("Task_Input", "*"));

        // Matches both schedule names used for workstation scans, either the regular one or the
        // calendar one.
        Criteria scheduleCriteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "WorkstationSchedule", 0);
        scheduleCriteria = scheduleCriteria.or(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "WorkStationCalendarSchedule", 0));

        sqImpl.setCriteria(scheduleCriteria);
        DataObject scheduledDO = DataAccessUtil.getInstance().get(sqImpl);
        if (scheduledDO.containsTable("Task_Input")) {
            Iterator task_inputRows = scheduledDO.getRows("Task_Input");
            // Scans every matching task row and keeps the largest non-null start time in
            // milliseconds.
            while (task_inputRows.hasNext()) {
                Row task_inputRow = (Row) task_inputRows.next();
                Timestamp execution_Start_time = (Timestamp) task_inputRow.get("EXECUTION_START_TIME");
                if (execution_Start_time != null) {
                    long startTime = execution_Start_time.getTime();
                    if (startTime > scheduledTime) {
                        scheduledTime = startTime;
                    }
                }
            }
        }


        // Starts from the network time and raises it to the domain time, then to the schedule
        // time, whenever either is later.
        lastTimeValue = networkScanTimeValue;
        if(domainScanTimeValue > networkScanTimeValue){
            lastTimeValue = domainScanTimeValue;
        }
        if(scheduledTime > lastTimeValue) {
            lastTimeValue = scheduledTime;
        }

        //Formatting the time as a string
        if(lastTimeValue != 0){
            // Converts the epoch-millisecond value to a display string for the current user,
            // passing "N/A" to the formatter.
            lastScanTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),
                                                           Long.valueOf(lastTimeValue), "N/A");
        }

        return lastScanTime;
    }
    /**
     * Dispatches on the chart name. Only "AssetSummary" leads to work, so other chart names leave
     * the request unchanged here.
     */
    private void fetchGraph(String graphName, String fileName, HttpServletRequest request,String graphNumber,boolean loadGraphInDialog) throws Exception {
       if(graphName.equals("AssetSummary")){
            addAssetSummary(request,loadGraphInDialog);
        }
    }
}
