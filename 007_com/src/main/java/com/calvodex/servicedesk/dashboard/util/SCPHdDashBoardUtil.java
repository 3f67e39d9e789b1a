/*
 * Builds the data maps behind several help-desk dashboard widgets by overriding two chart entry
 * points of the parent dashboard utility. getChartData and getMSColumn3DChartData look up the
 * widget name from its id and ask SCPHdDashBoardQueryUtil for a SelectQuery built from the
 * request's "type" parameter. They log its SQL and pass the query to a private builder, and names
 * they do not match fall through to the superclass. The pie builders turn result rows into
 * PieDataProperties stored under the "pieDataProperties" key, while the SLA column chart wraps a
 * map from SCPWorkOrderUtil with series names, colours and display flags. One lazily created
 * instance is shared through getInstance.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SCPWorkOrderUtil;
import com.calvodex.servicedesk.dashboard.query.util.SCPHdDashBoardQueryUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SCPHdDashBoardUtil extends MSPHdDashBoardUtil{

    private static Logger logger=Logger.getLogger(SCPHdDashBoardUtil.class.getName());
    /**
     * Single shared instance, created on the first getInstance call; the method is synchronized so
     * concurrent first calls still create only one.
     */
    private static SCPHdDashBoardUtil scpDBUtil=null;
    
    public static synchronized SCPHdDashBoardUtil getInstance() throws  Exception{
          if(scpDBUtil==null){
              scpDBUtil=new SCPHdDashBoardUtil();
          }
          return scpDBUtil;
    }
    
    /**
     * Matches the widget name against eight names; the literal comes first in each equals call, so
     * a null widget name matches none and goes to the superclass. The "type" parameter is passed
     * to the query builder unchanged, including when it is absent and therefore null.
     */
    @Override
    public Map getChartData(HttpServletRequest request, String widgetId)throws Exception{
        SelectQuery queryStr=null;
        String widgetName=this.getWidgetName(widgetId);
        String type=request.getParameter("type");
        if("TopAccount_Product".equals(widgetName)){
            queryStr=com.calvodex.servicedesk.dashboard.query.util.SCPHdDashBoardQueryUtil.getInstance().getAccountsMaxProductsql(type);
            // The SQL text is built before logger.log is called, so it is produced even when FINE
            // logging is off.
            logger.log(Level.FINE,"queryStr for TopAccount_Product ==>>> {0}", RelationalAPI.getInstance().getSelectSQL(queryStr));
            return getAccountsMaxProduct(queryStr);
        }else if("TopAccount_Req".equals(widgetName)){
            queryStr=com.calvodex.servicedesk.dashboard.query.util.SCPHdDashBoardQueryUtil.getInstance().getAccountsMaxRequestsql(type);
            logger.log(Level.FINE,"queryStr for TopAccount_Req ==>>> {0}", RelationalAPI.getInstance().getSelectSQL(queryStr));
            return getAccountsMaxRequest(queryStr);
        }else if("TopContacts_Req".equals(widgetName)){
            queryStr=com.calvodex.servicedesk.dashboard.query.util.SCPHdDashBoardQueryUtil.getInstance().getContactsMaxReqsql(type);
            logger.log(Level.FINE,"queryStr for TopContacts_Req ==>>> {0}", RelationalAPI.getInstance().getSelectSQL(queryStr));
            return getContactsMaxReq(queryStr);
        }else if("RequestsVsProducts".equals(widgetName)){
            queryStr=com.calvodex.servicedesk.dashboard.query.util.SCPHdDashBoardQueryUtil.getInstance().getRequestsVsProductssql(type);
            logger.log(Level.INFO,"queryStr for RequestsVsProducts ==>>> {0}", RelationalAPI.getInstance().getSelectSQL(queryStr));
            return getRequestsVsProducts(queryStr);
        }else if("RequestsVsContracts".equals(widgetName)){
            queryStr=com.calvodex.servicedesk.dashboard.query.util.SCPHdDashBoardQueryUtil.getInstance().getRequestsVsContractssql(type);
            logger.log(Level.FINE,"queryStr for RequestsVsContracts ==>>> {0}", RelationalAPI.getInstance().getSelectSQL(queryStr));
            return getRequestsVsContracts(queryStr);
        }else if("BUInboundRequests".equals(widgetName)){
            queryStr=com.calvodex.servicedesk.dashboard.query.util.SCPHdDashBoardQueryUtil.getInstance().getBUInboundRequestssql(type);
            logger.log(Level.INFO,"queryStr for BUInboundRequests ==>>> {0}", RelationalAPI.getInstance().getSelectSQL(queryStr));
            return getBUInboundRequests(queryStr);
        }else if("AccountsByTimeZone".equals(widgetName)){
            queryStr=com.calvodex.servicedesk.dashboard.query.util.SCPHdDashBoardQueryUtil.getInstance().getAccountsByTimeZonesql(type);
            logger.log(Level.INFO,"queryStr for AccountsByTimeZone ==>>> {0}", RelationalAPI.getInstance().getSelectSQL(queryStr));
            // Time zone and industry share one builder because both are read as a label in column
            // 0 and an Integer count in column 1.
            return getAccountsByIndustryTimeZone(queryStr);
        }else if("AccountsByIndustry".equals(widgetName)){
            queryStr=com.calvodex.servicedesk.dashboard.query.util.SCPHdDashBoardQueryUtil.getInstance().getAccountsByIndustrysql(type);
            logger.log(Level.INFO,"queryStr for AccountsByIndustry ==>>> {0}", RelationalAPI.getInstance().getSelectSQL(queryStr));
            return getAccountsByIndustryTimeZone(queryStr);
        }
        // Any widget not named above is handled by the parent class.
        return super.getChartData(request, widgetId);
    }
    
    /**
     * Only BURequestsBySLA is handled here; every other multi-series column widget, and a null
     * name, goes to the parent class.
     */
    @Override
    public Map getMSColumn3DChartData(HttpServletRequest request,String widgetId) throws Exception {
        String type=request.getParameter("type");
        SelectQuery queryStr=null;
        String widgetName=this.getWidgetName(widgetId);
        if(widgetName !=null && "BURequestsBySLA".equals(widgetName)){
            queryStr=SCPHdDashBoardQueryUtil.getInstance().getBURequestsBySLAsql(type);
            logger.log(Level.INFO,"queryStr for BURequestsBySLA ==>>> {0}", RelationalAPI.getInstance().getSelectSQL(queryStr));
            return getBURequestsBySLA(queryStr);
        }
    return super.getMSColumn3DChartData(request,widgetId);
    }
    
    /**
     * Reads column 0 as the label, column 1 as the value and column 2 as the account id for the
     * drill-down link; all three must be non-null, since each is turned into a string with
     * toString.
     */
    private Map getAccountsMaxProduct(SelectQuery query) throws Exception{
        CVTableModelImpl impl=(CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(query);
        ArrayList<PieDataProperties> pieDataProperties=new ArrayList<PieDataProperties>();
        for(int i=0;i<impl.getRowCount();i++){
            String disp=impl.getValueAt(i, 0).toString();
            String url="/AccountDef.do?accountID="+impl.getValueAt(i, 2).toString()+"&fromAccTab=true";
            PieDataProperties pdp=new PieDataProperties();
            pieDataProperties.add(pdp);
            pdp.value=impl.getValueAt(i, 1).toString();
            pdp.label=disp;
            // The whole relative URL is URL-encoded with UTF-8, so accountID 5 gives
            // "%2FAccountDef.do%3FaccountID%3D5%26fromAccTab%3Dtrue".
            pdp.link=URLEncoder.encode(url,"UTF-8");
        }
        Map chartProperties=new LinkedHashMap();
        chartProperties.put("pieDataProperties", pieDataProperties);
        return chartProperties;
    }
    
    /**
     * Loops up to getTotalRecordsCount rather than getRowCount, and gives rows whose label is null
     * the text "Not assigned".
     */
    private Map getAccountsByIndustryTimeZone(SelectQuery query)throws  Exception{
        ArrayList<PieDataProperties> pieDataProperties=new ArrayList<PieDataProperties>();
        CVTableModelImpl impl=(CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(query);
        for(int i=0;i<impl.getTotalRecordsCount();i++){
            // Column 1 must hold an Integer; a null count fails on unboxing.
            int count=(Integer)impl.getValueAt(i, 1);
            String displayName=(String)impl.getValueAt(i, 0);
            if(displayName==null){
                displayName="Not assigned";
            }
            PieDataProperties pdp=new PieDataProperties();
            pieDataProperties.add(pdp);
            pdp.value=count+"";
            pdp.label=displayName;
        }
        Map chartProperties=new LinkedHashMap();
        chartProperties.put("pieDataProperties", pieDataProperties);
        return chartProperties;
    }
    
    /**
     * Same row shape as the industry and time zone builder (label in column 0, Integer count in
     * column 1), but it is bounded by getRowCount.
     */
    private Map getAccountsMaxRequest(SelectQuery query) throws Exception{
        ArrayList<PieDataProperties> pieDataProperties=new ArrayList<PieDataProperties>();
        CVTableModelImpl impl=(CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(query);
        for(int i=0;i<impl.getRowCount();i++){
            int count=(Integer)impl.getValueAt(i, 1);
            String accName=(String)impl.getValueAt(i, 0);
            if(accName==null){
                accName="Not assigned";
            }
            PieDataProperties pdp=new PieDataProperties();
            pieDataProperties.add(pdp);
            pdp.value=count+"";
            pdp.label=accName;
        }
        Map chartProperties=new LinkedHashMap();
        chartProperties.put("pieDataProperties", pieDataProperties);
        return chartProperties;
    }
    
    /**
     * Unlike the account builders, a null user name is not replaced, so such a slice keeps a null
     * label.
     */
    private Map getContactsMaxReq(SelectQuery query) throws Exception{
        ArrayList<PieDataProperties> pieDataProperties=new ArrayList<PieDataProperties>();
        CVTableModelImpl impl=(CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(query);
        for(int i=0;i<impl.getRowCount();i++){
            int count=(Integer)impl.getValueAt(i, 1);
            String userName=(String)impl.getValueAt(i, 0);
            PieDataProperties pdp=new PieDataProperties();
            pieDataProperties.add(pdp);
            pdp.value=count+"";
            pdp.label=userName;
        }
        Map chartProperties=new LinkedHashMap();
        chartProperties.put("pieDataProperties", pieDataProperties);
        return chartProperties;
    }
    
    /**
     * Series names and colours are matched by index: the first name (within SLA) takes the first
     * colour and the second (overdue) takes the second. The per-category data comes from
     * SCPWorkOrderUtil and must be a HashMap, or the cast fails.
     */
    private Map getBURequestsBySLA(SelectQuery query) throws Exception{
        Map data = new LinkedHashMap();
        Map reqData = (HashMap)SCPWorkOrderUtil.getInstance().getBURequestsBySLADetails(query);
        data.put("dataSeriesNames",getSLASeriesName());
        data.put("dataSeriesColor",getSLASeriesColour());
        data.put("legendPosition", "bottom");
        data.put("MSColumn3DDataProperties",reqData);
        data.put("showValues", "0");
        return data;
    }  
    
    /**
     * Both names come from the localized resource bundle; a missing key makes
     * ResourceBundle.getString throw MissingResourceException.
     */
    private ArrayList getSLASeriesName() throws Exception{
        ResourceBundle bnd=ResourcesUtil.getInstance().getResourceBundle();
        ArrayList dataSeriesNames=new ArrayList();
        dataSeriesNames.add(bnd.getString("scp.dashboard.winthinsla"));
        dataSeriesNames.add(bnd.getString("sdp.reports.ReportWOList.overDue"));
        return dataSeriesNames;
    }
    
    private ArrayList getSLASeriesColour() throws Exception{
        ResourcesUtil.getInstance().getResourceBundle();
        ArrayList dataSeriesColor=new ArrayList();
        // Colours are hex strings without a leading '#', in the same order as the series names.
        dataSeriesColor.add("86db4c");
        dataSeriesColor.add("25c3aa");
        
        return dataSeriesColor;
    }
    
    /**
     * Runs the query through SDQueryExecutor with an inline transformer instead of a table model.
     * It reads the count from result column 1 and the name from column 2, and passes the count
     * through the inherited getValueInK before storing it.
     */
    private Map getBUInboundRequests(SelectQuery query) throws Exception{
        ArrayList<PieDataProperties> pieDataProperties=new ArrayList<PieDataProperties>();
        // The list created on the line above is replaced by the transformer's result.
        pieDataProperties=(ArrayList)SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<ArrayList>(){
            @Override
            public ArrayList transform(DataSet rs) throws SQLException{
                ArrayList<PieDataProperties> pieDataProperties=new ArrayList<PieDataProperties>();
                try{
                    while(rs.next()){
                       int count=rs.getInt(1);
                       String name=rs.getString(2);
                       PieDataProperties pdp=new PieDataProperties();
                       pieDataProperties.add(pdp);
                       pdp.value=getValueInK(count);
                       pdp.label=name;
                    }
                }catch(Exception ex){
                    // Any failure while reading rows is logged and swallowed, so the chart gets
                    // the slices built before the failure and no error reaches the caller.
                    logger.log(Level.INFO,"Error in getting BUInboundRequests widget data {0}",ex.getMessage());
                }
            return pieDataProperties;
            }
        });
        Map chartProperties=new LinkedHashMap();
        chartProperties.put("pieDataProperties", pieDataProperties);
        return chartProperties;
    }
    
    /**
     * Each row gives the total request count in column 0 and the count with a product in column 1,
     * and becomes two slices. For example, totals of 10 and 4 give "6" for request without product
     * and "4" for request with product.
     */
    private Map getRequestsVsProducts(SelectQuery query)throws  Exception{
        ArrayList<PieDataProperties> pieDataProperties=new ArrayList<PieDataProperties>();
        CVTableModelImpl impl=(CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(query);
       
        for(int i=0;i<impl.getTotalRecordsCount();i++){
            int totalReq=(Integer)impl.getValueAt(i, 0);
            int proReq=(Integer)impl.getValueAt(i, 1);
            
            PieDataProperties pdp=new PieDataProperties();
            // Rows where both counts are zero add no slices, so an all-zero result gives an empty
            // list.
            if(totalReq > 0 || proReq >0){
            pieDataProperties.add(pdp);
            // String concatenation runs after the subtraction, so 10 - 4 becomes "6" and not
            // "10-4".
            pdp.value=totalReq - proReq+"";
            pdp.label="request without product";
            pdp=new PieDataProperties();
            pieDataProperties.add(pdp);
            pdp.value=proReq+"";
            pdp.label="request with product";
            }
        }
        Map chartProperties=new LinkedHashMap();
        chartProperties.put("pieDataProperties", pieDataProperties);
        return chartProperties;
    }
    
    /**
     * Same two-slice split as the product chart, with column 1 holding the requests that have a
     * contract. For example, 12 total and 3 contract gives "9" for request without contract and
     * "3" for request with contract.
     */
    private Map getRequestsVsContracts(SelectQuery query) throws Exception{
        ArrayList<PieDataProperties> pieDataProperties=new ArrayList<PieDataProperties>();
        CVTableModelImpl impl=(CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(query);
       
        for(int i=0;i<impl.getTotalRecordsCount();i++){
            int totalReq=(Integer)impl.getValueAt(i, 0);
            int contractReq=(Integer)impl.getValueAt(i, 1);
            
            PieDataProperties pdp=new PieDataProperties();
            // Skips rows where both counts are zero, so such rows add no slices.
            if(totalReq > 0 || contractReq > 0){
            pieDataProperties.add(pdp);
            pdp.value=totalReq - contractReq+"";
            pdp.label="request without contract";
            pdp=new PieDataProperties();
            pieDataProperties.add(pdp);
            pdp.value=contractReq+"";
            pdp.label="request with contract";
            }
        }
        Map chartProperties=new LinkedHashMap();
        chartProperties.put("pieDataProperties", pieDataProperties);
        return chartProperties;
    }
}
