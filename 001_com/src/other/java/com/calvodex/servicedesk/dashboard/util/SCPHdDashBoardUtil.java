/*
 * Turns help-desk dashboard widget queries into chart-ready maps. getChartData and
 * getMSColumn3DChartData look up the widget's name, ask SCPHdDashBoardQueryUtil for a SelectQuery
 * built from the request's "type" parameter, log its SQL, and hand it to a private builder. Pie
 * builders return a map with a single "pieDataProperties" list of PieDataProperties, and the SLA
 * builder returns a multi-series column map. Any widget name not matched here goes to
 * MSPHdDashBoardUtil. getWidgetDefaultGraphTypeID separately resolves a graph type id against a
 * cached GraphType data object.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SCPWorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.dashboard.query.util.DashBoardQueryUtil;
import com.calvodex.servicedesk.dashboard.query.util.SCPHdDashBoardQueryUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SCPHdDashBoardUtil extends MSPHdDashBoardUtil{

    private static Logger logger=Logger.getLogger(SCPHdDashBoardUtil.class.getName());
    /**
     * Lazily created shared instance, set only inside the synchronized getInstance.
     */
    private static SCPHdDashBoardUtil scpDBUtil=null;
    
    /**
     * The method is synchronized, so concurrent first calls cannot create two instances, and every
     * caller gets the same object.
     */
    public static synchronized SCPHdDashBoardUtil getInstance() throws Exception{
        if(scpDBUtil==null){
            scpDBUtil=new SCPHdDashBoardUtil();
        }
        return scpDBUtil;
    }
    
    @Override
    public Map getChartData(HttpServletRequest request,String widgetId) throws Exception{
        SelectQuery queryStr = null;
        String widgetName=getWidgetName(widgetId);
        // The raw "type" parameter goes unchanged into whichever query builder is chosen, and it
        // is null when the request omits it.
        String type=request.getParameter("type");
        if("TopAccount_Product".equals(widgetName)){
            queryStr = SCPHdDashBoardQueryUtil.getInstance().getAccountsMaxProductsql(type);
            logger.log(Level.FINE, "queryStr for TopAccount_Product ==>>> {0}",RelationalAPI.getInstance().getSelectSQL(queryStr));
            return this.getAccountsMaxProduct(queryStr);
        }
        if("TopAccount_Req".equals(widgetName)){
            queryStr = SCPHdDashBoardQueryUtil.getInstance().getAccountsMaxRequestsql(type);
            logger.log(Level.FINE, "queryStr for TopAccount_Req ==>>> {0}",RelationalAPI.getInstance().getSelectSQL(queryStr));
            return this.getAccountsMaxRequest(queryStr);
        }
        if("TopContacts_Req".equals(widgetName)){
            queryStr = SCPHdDashBoardQueryUtil.getInstance().getContactsMaxReqsql(type);
            logger.log(Level.FINE, "queryStr for TopContacts_Req ==>>> {0}",RelationalAPI.getInstance().getSelectSQL(queryStr));
            return this.getContactsMaxReq(queryStr);
        }
        if("RequestsVsProducts".equals(widgetName)){
            queryStr = SCPHdDashBoardQueryUtil.getInstance().getRequestsVsProductssql(type);
            logger.log(Level.INFO, "queryStr for RequestsVsProducts ==>>> {0}",RelationalAPI.getInstance().getSelectSQL(queryStr));
            return this.getRequestsVsProducts(queryStr);
        }
        if("RequestsVsContracts".equals(widgetName)){
            queryStr = SCPHdDashBoardQueryUtil.getInstance().getRequestsVsContractssql(type);
            logger.log(Level.FINE, "queryStr for RequestsVsContracts ==>>> {0}",RelationalAPI.getInstance().getSelectSQL(queryStr));
            return this.getRequestsVsContracts(queryStr);
        }
        if("BUInboundRequests".equals(widgetName)){
            queryStr=SCPHdDashBoardQueryUtil.getInstance().getBUInboundRequestssql(type);
            logger.log(Level.INFO,"queryStr for BUInboundRequests ==>>> {0}", RelationalAPI.getInstance().getSelectSQL(queryStr));
            return this.getBUInboundRequests(queryStr);
        }
        if("AccountsByTimeZone".equals(widgetName)){
            queryStr=SCPHdDashBoardQueryUtil.getInstance().getAccountsByTimeZonesql(type);
            logger.log(Level.INFO,"queryStr for AccountsByTimeZone ==>>> {0}", RelationalAPI.getInstance().getSelectSQL(queryStr));
            // AccountsByTimeZone and AccountsByIndustry share one builder because both queries
            // yield a label in column 0 and a count in column 1.
            return this.getAccountsByIndustryTimeZone(queryStr);
        }
        if("AccountsByIndustry".equals(widgetName)){
            queryStr=SCPHdDashBoardQueryUtil.getInstance().getAccountsByIndustrysql(type);
            logger.log(Level.INFO,"queryStr for AccountsByIndustry ==>>> {0}", RelationalAPI.getInstance().getSelectSQL(queryStr));
            return this.getAccountsByIndustryTimeZone(queryStr);
        }
        return super.getChartData(request,widgetId);
    }
    @Override
    public Map getMSColumn3DChartData(HttpServletRequest request,String widgetId) throws Exception{
        String type=request.getParameter("type");
        SelectQuery queryStr=null;
        String widgetName=getWidgetName(widgetId);
        if(widgetName!=null && "BURequestsBySLA".equals(widgetName)){
            queryStr=SCPHdDashBoardQueryUtil.getInstance().getBURequestsBySLAsql(type);
            logger.log(Level.INFO,"queryStr for BURequestsBySLA ==>>> {0}", RelationalAPI.getInstance().getSelectSQL(queryStr));
            return this.getBURequestsBySLA(queryStr);
        }
        return super.getMSColumn3DChartData(request,widgetId);
    }

    /**
     * Builds one slice per row: column 0 is the label, column 1 the value, and column 2 the
     * account id placed in the link. A null in any of the three columns throws
     * NullPointerException from toString.
     */
    private Map getAccountsMaxProduct(SelectQuery query) throws Exception{
        // The cast through Object treats the returned model as CVTableModelImpl, and a different
        // runtime type throws ClassCastException.
        CVTableModelImpl impl=(CVTableModelImpl)(Object)HdSelectQueryUtil.getInstance().getTableModel(query);
        ArrayList<PieDataProperties> pieDataProperties=new ArrayList<>();
        for(int i=0; i<impl.getRowCount();i++){
            PieDataProperties pdp;
            String disp=impl.getValueAt(i, 0).toString()  ;
            String url="/ui/accounts/"+impl.getValueAt(i, 2).toString()+"#details";
            pdp=new PieDataProperties();
            pieDataProperties.add(pdp);
            pdp.value=impl.getValueAt(i, 1).toString();
            pdp.label=disp;
            // The whole path is URL-encoded, so for account id 42 the link is
            // "/ui/accounts/42#details" encoded as "%2Fui%2Faccounts%2F42%23details".
            pdp.link=URLEncoder.encode(url, "UTF-8");
            }
        Map chartProperties =new LinkedHashMap<>();
        chartProperties.put("pieDataProperties", pieDataProperties);
        return chartProperties;
        }
    
    /**
     * Returns graphID when a GraphType row has that TYPEID. Otherwise it returns the TYPEID of the
     * "AngularFusionChart" row, or null if that row is absent. For example, 7 with no matching row
     * yields the fallback id. If the data object is still null or empty after loading, graphID
     * comes back unchanged.
     */
    public Long getWidgetDefaultGraphTypeID(Long graphID) throws Exception{
        DataObject dobj=(DataObject) CacheUtil.getFromCache("WIDGET_GRAPH_TYPE");
        // A cache miss or an empty cached object triggers a fresh load, so an empty result is
        // reloaded on every call.
        if(dobj==null || dobj.isEmpty()){
            SelectQuery sql=DashBoardQueryUtil.getInstance().getWidgetGraphQuery(null);
            dobj=DataAccessUtil.getInstance().get(sql);
            // These table names are stored with the cache entry alongside the loaded data object.
            List tableNames=new ArrayList();
            tableNames.add("WidgetDefinition");
            tableNames.add("GraphType");
            CacheUtil.addToCache("WIDGET_GRAPH_TYPE", dobj, tableNames);
        }
        if(dobj != null && !dobj.isEmpty()){
            graphID=(Long) dobj.getValue("GraphType", "TYPEID", new Criteria(new Column("GraphType", "TYPEID"),graphID,QueryConstants.EQUAL));
            if(graphID==null){
                // Unknown graph type: fall back to the default chart type
                graphID=(Long) dobj.getValue("GraphType", "TYPEID", new Criteria(new Column("GraphType", "TYPE"),"AngularFusionChart",QueryConstants.EQUAL));
            }
        }
        return graphID;
    }
    
    /**
     * The loop is bounded by getTotalRecordsCount. A count cell that is not an Integer throws
     * ClassCastException, and a null count throws NullPointerException on unboxing.
     */
    private Map getAccountsByIndustryTimeZone(SelectQuery query) throws Exception{
        ArrayList<PieDataProperties> pieDataProperties=new ArrayList<>();
        CVTableModelImpl impl=(CVTableModelImpl)(Object)HdSelectQueryUtil.getInstance().getTableModel(query);
        for (int i = 0; i < impl.getTotalRecordsCount(); i++) {
            int count = (Integer) impl.getValueAt(i, 1);
            String displayName = (String) impl.getValueAt(i, 0);
            if(null == displayName){
                displayName = "Not assigned";
            }
            PieDataProperties pdp = new PieDataProperties();
            pieDataProperties.add(pdp);
            pdp.value = count +"";
            pdp.label = displayName;
        }
        Map chartProperties = new LinkedHashMap();
        chartProperties.put("pieDataProperties", pieDataProperties);
        return chartProperties;
    }
    
    /**
     * Same row shape as the industry and time-zone builder (name, count), with a null name shown
     * as "Not assigned", but the loop is bounded by getRowCount.
     */
    private Map getAccountsMaxRequest(SelectQuery query) throws Exception{
        ArrayList<PieDataProperties> pieDataProperties=new ArrayList<>();
        CVTableModelImpl impl=(CVTableModelImpl)(Object)HdSelectQueryUtil.getInstance().getTableModel(query);
        for (int i = 0; i < impl.getRowCount(); i++) {
            int count = (Integer) impl.getValueAt(i, 1);
            String accName = (String) impl.getValueAt(i, 0);
            if(null == accName){
                accName = "Not assigned";
            }
            PieDataProperties pdp = new PieDataProperties();
            pieDataProperties.add(pdp);
            pdp.value = count +"";
            pdp.label = accName;
        }
        Map chartProperties = new LinkedHashMap();
        chartProperties.put("pieDataProperties", pieDataProperties);
        return chartProperties;
    }
    /**
     * Unlike the account builders, a null user name is passed through as a null label.
     */
    private Map getContactsMaxReq(SelectQuery query) throws Exception{
        ArrayList<PieDataProperties> pieDataProperties=new ArrayList<>();
        CVTableModelImpl impl=(CVTableModelImpl)(Object)HdSelectQueryUtil.getInstance().getTableModel(query);
        for (int i = 0; i < impl.getRowCount(); i++) {
            int count = (Integer) impl.getValueAt(i, 1);
            String userName = (String) impl.getValueAt(i, 0);
            PieDataProperties pdp = new PieDataProperties();
            pieDataProperties.add(pdp);
            pdp.value = count +"";
            pdp.label = userName;
        }
        Map chartProperties = new LinkedHashMap();
        chartProperties.put("pieDataProperties", pieDataProperties);
        return chartProperties;
    }    
    
    /**
     * The series names and colours are index-paired lists, and the per-BU values come from
     * SCPWorkOrderUtil under "MSColumn3DDataProperties". A showValues of "0" hides the value
     * labels on the columns.
     */
    private Map getBURequestsBySLA(SelectQuery query) throws Exception{
        Map data=new LinkedHashMap();
        Map reqData=(HashMap)SCPWorkOrderUtil.getInstance().getBURequestsBySLADetails(query);
        data.put("dataSeriesNames", getSLASeriesName());
        data.put("dataSeriesColor", getSLASeriesColour());
        data.put("legendPosition", "bottom");
        data.put("MSColumn3DDataProperties", reqData);
        data.put("showValues", "0");
        return data;
    }
    
    /**
     * The order is within-SLA first, then overdue, and it must match the colour list index by
     * index.
     */
    private ArrayList getSLASeriesName() throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle();
        ArrayList dataSeriesNames=new ArrayList();
        dataSeriesNames.add(bnd.getString("scp.dashboard.winthinsla"));
        dataSeriesNames.add(bnd.getString("sdp.reports.ReportWOList.overDue"));
        return dataSeriesNames;
    }
    
    /**
     * Hex colours without a leading '#'; the first pairs with the within-SLA series and the second
     * with overdue.
     */
    private ArrayList getSLASeriesColour() throws Exception {
        ResourcesUtil.getInstance().getResourceBundle();
        ArrayList dataSeriesColor=new ArrayList();
        dataSeriesColor.add("86db4c");
        dataSeriesColor.add("25c3aa");
        return dataSeriesColor;
    }

    /**
     * Runs the same query once per accessible portal, each time narrowed to that business unit,
     * and concatenates all rows into one pie list. The passed query is changed in place, so after
     * the call its criteria is the last combination used.
     */
    private Map getBUInboundRequests(SelectQuery query) throws Exception{
        ArrayList<PieDataProperties> finalPieDataProperties=new ArrayList<>();
        // The base criteria is captured before the loop, so each portal's criteria is the base
        // ANDed with that portal's scope rather than an accumulation of earlier scopes.
        Criteria defaultCrit = query.getCriteria();
        Map<Long,String> allowedPortals = MDHSettings.getInstance().getAccessiblePortals();
        Iterator<Long> it = allowedPortals.keySet().iterator();
        // Run the query once per accessible portal, scoped to that business unit
        while(it.hasNext()) {
            Long helpDeskId = it.next();
            Criteria scopeCrit = SCPWorkOrderUtil.getInstance().getSRScopeCriteriaForBU(helpDeskId);
            // Portals with no scope criteria are skipped and contribute no slices.
            if(scopeCrit == null) {
                continue;
            }
            query.setCriteria(defaultCrit.and(scopeCrit));
            ArrayList<PieDataProperties> pieDataProperties = new ArrayList<>();
            // The transformer reads the count from column 1 and the label from column 2, which is
            // reversed from the table-model builders. Any exception while reading is logged at
            // INFO, and the rows gathered so far are still returned.
            pieDataProperties = (ArrayList) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<ArrayList>() {
                @Override
                public ArrayList transform(DataSet rs) throws SQLException {
                    ArrayList<PieDataProperties> pieDataProperties = new ArrayList<>();
                    try {
                        while (rs.next()) {
                            int count = rs.getInt(1);
                            String name = rs.getString(2);

                            PieDataProperties pdp = new PieDataProperties();
                            pieDataProperties.add(pdp);
                            // The count is formatted through getValueInK rather than passed as a
                            // plain number string.
                            pdp.value = getValueInK(count);
                            pdp.label = name;
                        }
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Error in getting BUInboundRequests widget data {0}", ex.getMessage());
                    }
                    return pieDataProperties;
                }
            });
            // Results are appended in the map's key order, so a label that occurs under two
            // portals appears as two separate slices.
            finalPieDataProperties.addAll(pieDataProperties);
        }
        Map chartProperties = new LinkedHashMap();
        chartProperties.put("pieDataProperties", finalPieDataProperties);
        return chartProperties;
    }
    
    /**
     * Each row holds the total request count in column 0 and the count with a product in column 1.
     * For example, 120 and 45 give "request without product" = 75 and "request with product" = 45,
     * in that order. Rows where both counts are zero add nothing.
     */
    private Map getRequestsVsProducts(SelectQuery query) throws Exception {
        ArrayList<PieDataProperties> pieDataProperties = new ArrayList<>();
        CVTableModelImpl impl = (CVTableModelImpl) (Object) HdSelectQueryUtil.getInstance().getTableModel(query);
        for (int i = 0; i < impl.getTotalRecordsCount(); i++) {
            int totalReq = (Integer) impl.getValueAt(i, 0);
            int proReq = (Integer) impl.getValueAt(i, 1);
            PieDataProperties pdp = new PieDataProperties();
            if(totalReq > 0 || proReq > 0) {
                pieDataProperties.add(pdp);
                pdp.value = (totalReq - proReq) + "";
                pdp.label = "request without product";
                pdp = new PieDataProperties();
                pieDataProperties.add(pdp);
                pdp.value = proReq + "";
                pdp.label = "request with product";
            }
        }
        Map chartProperties = new LinkedHashMap();
        chartProperties.put("pieDataProperties", pieDataProperties);
        return chartProperties;
    }
    /**
     * Same shape as the product split, using contract counts. For example, 50 total and 50 with a
     * contract give 0 without and 50 with, and both slices are still emitted because the total is
     * above zero.
     */
    private Map getRequestsVsContracts(SelectQuery query) throws Exception {
        ArrayList<PieDataProperties> pieDataProperties = new ArrayList<>();
        CVTableModelImpl impl = (CVTableModelImpl) (Object) HdSelectQueryUtil.getInstance().getTableModel(query);
        for (int i = 0; i < impl.getTotalRecordsCount(); i++) {
            int totalReq = (Integer) impl.getValueAt(i, 0);
            int contractReq = (Integer) impl.getValueAt(i, 1);
            PieDataProperties pdp = new PieDataProperties();
            if(totalReq > 0 || contractReq > 0) {
                pieDataProperties.add(pdp);
                pdp.value = (totalReq - contractReq) + "";
                pdp.label = "request without contract";
                pdp = new PieDataProperties();
                pieDataProperties.add(pdp);
                pdp.value = contractReq + "";
                pdp.label = "request with contract";
            }
        }
        Map chartProperties = new LinkedHashMap();
        chartProperties.put("pieDataProperties", pieDataProperties);
        return chartProperties;
    }

}
