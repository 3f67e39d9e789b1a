package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.v3api.utils.DBUtilitiesOP;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class AssetUtil {
    private static Logger logger;
    
    /**
     * LinkedHashMap keeps the row order returned by the query. No sort is added, so the order
     * follows the data layer. Returns an empty map when the product has no resources.
     */
    public HashMap getResourceList(Long productID) throws Exception {
        HashMap res = new LinkedHashMap();
        
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));        
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        sql.setCriteria(new Criteria(Column.getColumn("Resources", "COMPONENTID"), productID, 0));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        
        if (dObj.containsTable("Resources")) {
            Row row = null;
            Iterator it = dObj.getRows("Resources");
            while(it.hasNext()){
                row = (Row)it.next();
                res.put((Long)row.get("RESOURCEID"), (String)row.get("RESOURCENAME"));        }
        }
        return res;
    }
    
    
     /**
      * Sets MODEL to the new product name on the SystemInfo rows of every workstation of that
      * product. All rows are saved in a single update, and nothing is written when there are none.
      */
     public void updateWorkstations(Long componentId, String componentName)
      throws Exception
    {
      SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
      
      String[] compId = { "COMPONENTID" };
      Join join_resources = new Join("ComponentDefinition", "Resources", compId, compId, 1);
      
      sq.addJoin(join_resources);
      
      String[] resourceId = { "RESOURCEID" };
      String[] workstationId = { "WORKSTATIONID" };
      Join systemInfoJoin = new Join("Resources", "SystemInfo", resourceId, workstationId, 1);
      
      sq.addJoin(systemInfoJoin);
      sq.addSelectColumn(Column.getColumn("SystemInfo", "*"));
      
      Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, 0);
      
      sq.setCriteria(criteria);
      
      DataObject systemInfoDO = DataAccessUtil.getInstance().get(sq);
      
      if (systemInfoDO.containsTable("SystemInfo"))
      {
          Iterator systemInfoRows = systemInfoDO.getRows("SystemInfo");
        
        while (systemInfoRows.hasNext())
        {
          Row systemInfoRow = (Row)systemInfoRows.next();
          systemInfoRow.set("MODEL", componentName);
          
          systemInfoDO.updateRow(systemInfoRow);
        }
        ResourcesUtil.getInstance().update(systemInfoDO);
      }
    }
     
     
     
  
   /**
    * Looks up the type by the name returned for "Software". Returns null when no type has that
    * name, and the first row's id when several do.
    */
   public Long getSWComponentTypeId()throws Exception{     
      Long compTypeId = null;           
      
      Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), getInstance().getEditedProductType("Software"), 0);   
      DataObject compTypeDO = DataAccessUtil.getInstance().get("ComponentType", criteria);
      
      if (compTypeDO.containsTable("ComponentType"))
      {
          Row compTypeRow = compTypeDO.getFirstRow("ComponentType");
           compTypeId = (Long)compTypeRow.get("COMPONENTTYPEID");
      }
      return compTypeId;
    }
   
   /**
    * Builds an XML fragment for one vendor price record, or "" when the id has no row. Null
    * warranty years or months print as 0, a null maintenance vendor prints as empty, and blank
    * comments print as "-". For example years null and months 6 give
    * <WARRANTYPERIODYRS>0</WARRANTYPERIODYRS><WARRANTYPERIODMTHS>6</WARRANTYPERIODMTHS>.
    */
   public String getProductVendorDetails(Long productVendorId) throws Exception {
       DataObject dObj = DataAccessUtil.getInstance().get("ComponentVendor", new Criteria(Column.getColumn("ComponentVendor", "COMPONENTVENDORID"), productVendorId, 0));
       String fetchedData = "";
       
       if(dObj.containsTable("ComponentVendor")) {
           Row row = dObj.getFirstRow("ComponentVendor");
           fetchedData += "<COMPONENTVENDORID>" + productVendorId + "</COMPONENTVENDORID>";
           fetchedData += "<COMPONENTID>" + row.get("COMPONENTID") + "</COMPONENTID>";
           fetchedData += "<VENDORID>" + row.get("VENDORID") + "</VENDORID>";
           fetchedData += "<COMPONENTPRICE>" + getInstance().getNumberInDecimalFormat((Double)row.get("COMPONENTPRICE")) + "</COMPONENTPRICE>";
           fetchedData += "<WARRANTYPERIODYRS>" + (row.get("WARRANTYPERIODYRS") == null ? "0" : row.get("WARRANTYPERIODYRS")) + "</WARRANTYPERIODYRS>";
           fetchedData += "<WARRANTYPERIODMTHS>" + (row.get("WARRANTYPERIODMTHS") == null ? "0" : row.get("WARRANTYPERIODMTHS")) + "</WARRANTYPERIODMTHS>";
           fetchedData += "<TAXRATE>" + row.get("TAXRATE") + "</TAXRATE>";
           fetchedData += "<MAINTVENDORID>" + (row.get("MAINTVENDORID") == null ? "" : row.get("MAINTVENDORID")) + "</MAINTVENDORID>";
           // Only COMMENTS is XML-encoded, being the only free-text field. The other values are
           // concatenated as is, so a null prints as the text null.
           fetchedData += "<COMMENTS>" + (row.get("COMMENTS")!= null && !row.get("COMMENTS").toString().trim().equals("") ? XSSEncoder.getInstance().encodeXML((String)row.get("COMMENTS")) : "-") + "</COMMENTS>";
       }
       return fetchedData;
   }
   
 
/**
 * Rewrites the inline image URLs in the product's COMMENTS from the INLINEIMAGES and MOD_IND
 * request parameters, then saves the row.
 */
public DataObject changeImageDesc(Long prodId, HttpServletRequest request) throws Exception {
      
      DataObject daob = DataAccessUtil.getInstance().get("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), prodId, 0));
      Row compDescRow = daob.getRow("ComponentDefinition");
    
      Long compId = (Long)compDescRow.get("COMPONENTID");
      String comments = (String)compDescRow.get("COMMENTS");
      // Null comments become "" so the URL rewrite always receives text.
      if(comments == null) {
          comments = "";
      }
      // The working directory is passed as the base path for the image files.
      String realPath = System.getProperty("user.dir");      
      String desc ="";                        
      desc = ServiceDeskUtil.getInstance().updateImageURLInData(comments, compId, request.getParameterValues("INLINEIMAGES"), request.getParameter("MOD_IND"),(String) null,realPath);
      
      compDescRow.set("COMMENTS", desc);
      daob.updateRow(compDescRow);
      DataObject resultDO = ResourcesUtil.getInstance().update(daob);
      return resultDO;
  }

/**
 * Counts resources whose product belongs to the type. COUNT on RESOURCENAME skips resources with a
 * null name.
 */
public static int getAssociatedAssetCountForProductType(Long productTypeID) throws Exception{
        
        int associatedAssetCount = 0;
        
        SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
        
        String col [] = {"COMPONENTID"};        
        Join j = new Join("Resources", "ComponentDefinition", col, col, 1);        
        sq.addJoin(j);
        
        String col1 [] = {"COMPONENTTYPEID"};        
        Join j2 = new Join("ComponentDefinition", "ComponentType", col1, col1, 1);        
        sq.addJoin(j2);        
        
        sq.setCriteria(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeID, 0));
        
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME").count());
        
        associatedAssetCount = (int)DBUtilitiesOP.getInstance().executeAndGetCountFromDB(sq,1);
        
        return associatedAssetCount;
    }
    
    /**
     * Counts only resources with a non-null RESOURCENAME. The long result is narrowed to int.
     */
    public static int getAssociatedAssetCountForProduct(Long productID) throws Exception{


        int associatedAssetCount = 0;

        SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
        
        sq.setCriteria(new Criteria(Column.getColumn("Resources", "COMPONENTID"), productID, 0));
        
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME").count());

        associatedAssetCount = (int) DBUtilitiesOP.getInstance().executeAndGetCountFromDB(sq, 1);

        return associatedAssetCount;

    }

    /**
     * Returns one CIID per resource of the product, in row order. A resource with no CIID adds a
     * null entry.
     */
    public ArrayList getCiIDForComponent(Long productID) throws Exception {
        ArrayList<Long> ciids = new ArrayList<Long>();

        SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("Resources", "CIID"));
        sql.addSelectColumn(Column.getColumn("Resources", "COMPONENTID"));
        sql.setCriteria(new Criteria(Column.getColumn("Resources", "COMPONENTID"), productID, 0));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        Row row = null;

        Iterator it = dObj.getRows("Resources");
        while (it.hasNext()) {
            row = (Row) it.next();

            ciids.add((Long) row.get("CIID"));
        }
        return ciids;
    }
    
    /**
     * Switches to the default helpdesk for the module check and the schedule changes. Any
     * exception is swallowed and reported as false. Schedules disabled before the failure stay
     * disabled.
     */
    public boolean disableScanScheduleForStd() throws Exception {

        logger.log(Level.INFO, "disableScanScheduleForStd invoked----------------");
        boolean success = true;

        // Saved before switching so the finally block can restore the caller's helpdesk id on
        // every path.
        Long existingId = MDHThreadLocal.getHelpdesk();
        try {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            boolean enabled = ServiceDeskUtil.getInstance().isModuleEnabled("Assets");

            if (!enabled) {
                logger.log(Level.INFO, "Going to disable Scan schedules");
                logger.log(Level.INFO, "Heldesk ID: " + MDHThreadLocal.getHelpdesk());

                CalendarScheduler.disableTaskInputForSchedule("WorkStationCalendarSchedule");
                CalendarScheduler.disableTaskInputForSchedule("WorkstationSchedule");

                disableSchedule("RediscoverWorkstation");
                disableSchedule("CleanupAudit");
            }

        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        } finally {
            MDHThreadLocal.setHelpdeskId(existingId);
        }
        return success;
    }

    /**
     * Only the first task row matching the template is used. Each of its Task_Input rows is moved
     * to admin status 4 unless it is already there. If no task matches, nothing is changed.
     */
    public void disableSchedule(String template) throws Exception {
        // TaskEngine_Task
        String table1 = "TaskEngine_Task";
        Criteria c = new Criteria(Column.getColumn(table1, "TASK_NAME"), template, 2);
        DataObject dObject = DataAccessUtil.getInstance().get(table1, c);
        logger.log(Level.INFO, "Existing template : {0}", dObject);

        if (dObject.isEmpty()) {
            logger.log(Level.INFO, "Task is not currently scheduled.");
            return;
        }

        Row taskEngineRow = dObject.getFirstRow(table1);
        Long task_id = (Long) taskEngineRow.get("TASK_ID");
        // Task_Input
        String table2 = "Task_Input";
        c = new Criteria(Column.getColumn(table2, "TASK_ID"), task_id, 0);
        dObject = DataAccessUtil.getInstance().get(table2, c);

        Iterator iterator = dObject.getRows(table2);

        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();

            Integer opStatus = (Integer) row.get("ADMIN_STATUS");
            if (opStatus != 4) {
                Long instanceId = (Long) row.get("INSTANCE_ID");

                AdminUtil.getInstance().getScheduler().setTaskInputAdminStatus(instanceId, 4);
                logger.log(Level.INFO, "Unscheduled task : {0}", row);
            } else {
                logger.log(Level.INFO, "The task is already disabled : {0}", row);
            }
        }
    }
    
    /**
     * The criteria is on NetworkInfo, so a resource without network rows matches nothing and is
     * left untouched. Otherwise IPADDRESSES is cleared and the workstation's network rows are
     * deleted in one update.
     */
    public void removeNetworkInfo(Long resourceID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(new Table("Resources"));
        sql.addJoin(new Join("Resources", "NetworkInfo", new String[] {
                "RESOURCEID" }, new String[] { "WORKSTATIONID" }, 1));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("Resources", "IPADDRESSES"));
        sql.addSelectColumn(Column.getColumn("NetworkInfo", "*"));
        Criteria criteria = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), resourceID, 0);
        sql.setCriteria(criteria);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if(dob.containsTable("Resources")){
            Row row = dob.getFirstRow("Resources");
            row.set("IPADDRESSES", null);
            dob.updateRow(row);
            if(dob.containsTable("NetworkInfo")){
                // A null criteria deletes every NetworkInfo row loaded. The query restricted those
                // to this workstation only.
                dob.deleteRows("NetworkInfo", (Criteria) null);
            }
            ResourcesUtil.getInstance().update(dob);
        }
    }
    
    
    /**
     * Trims string elements and joins them with commas, for example ["a ", " b"] gives "a,b".
     * Object[] elements are joined with commas as well. An empty vector gives "".
     */
    public String makeString(Vector v) {
        String Str = "";
        String el = "";
        Object[] elemArray = null;
        for (int i = 0; i < v.size(); i++) {
            if (v.elementAt(i) instanceof Object[]) {
                elemArray = (Object[]) v.elementAt(i);
                for (int j = 0; j < elemArray.length; j++) {
                    if (el.equals("")) {
                        el = elemArray[j].toString();
                    } else {
                        el += "," + elemArray[j];
                    }
                }
            } else {
                el = (String) v.elementAt(i);
            }
            if (el != null) {
                el = el.trim();
                if (i == v.size() - 1) {
                    Str += el;
                } else {
                    Str += el + ",";
                }
            }
        }
        return Str;
    }
    
    /**
     * Returns an empty map unless Desktop Central is integrated and the plugin option is "true".
     * Callers must treat a missing key as unknown, not as false. The converttofree key is only
     * ever set to true, and only when DC reports no operations.
     */
    public HashMap<String,Boolean>  isDCOperationAllowedForNode(Long resourceId) throws Exception{
        boolean isDCIntegratedMode=ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
        HashMap<String,Boolean>  operationAllowedMap=new HashMap<String, Boolean>();
    
        if(isDCIntegratedMode){
            String isDCPluginMode=DCCommonUtil.getInstance().getDCPluginOption();
            if(isDCPluginMode!=null && isDCPluginMode.equalsIgnoreCase("true")){
            
            Long rsIdFromDC = NodeDiscovery.getInstance().getOtherAppIdForAsset(resourceId, "DC Agent");
            JSONArray response = null;
            DCAPIChannel apiChannel = new DCAPIChannel();
            String wsName = getWorkstationName(resourceId);
            // Kept as is when there is neither a DC id nor a workstation name, when the response
            // is empty, or when the API call throws. In all those cases the node gets the three
            // false flags below and CONVERTFREE is left alone.
            String operationsAllowed="NOT_A_DC_NODE";

            try{
                String apiKey = apiChannel.getAPIKeyOfDCForUser();
                if(rsIdFromDC!=null){
                    // The DC resource id is preferred. The name lookup is used only when no id is
                    // mapped for the "DC Agent" application.
                    response = apiChannel.getWorkstationDetailsInBulk(Arrays.asList(new Long[]{rsIdFromDC}), null, "resource_ids", apiKey);
                } else if(wsName!=null){
                    response = apiChannel.getWorkstationDetailsInBulk(Arrays.asList(new String[]{wsName}), null, "resuorce_names", apiKey);
                }

                if(response!=null && response.length()>0){
                    // Only the first element of the response is read, since exactly one id or name
                    // was sent.
                    JSONObject obj = (JSONObject) response.getJSONObject(0);
                    logger.log(Level.INFO, "obj.supportedOperationinSDP: "+obj.get("supportedOperationinSDP"));
                    operationsAllowed = obj.getString("supportedOperationinSDP");
                    // A literal "null" or a blank value from DC counts as no supported operations
                    // and leads to the convert-to-free branch.
                    if(operationsAllowed!=null &&  "null".equalsIgnoreCase(operationsAllowed) || "".equals(operationsAllowed.trim())){
                        operationsAllowed=null;
                    }
                }
           } catch (DCAPIException dce) {
               logger.log(Level.INFO, "DCAPIException while getting ws detais : " + dce.getMessage());
           } catch (Exception e) {
               logger.log(Level.SEVERE,"Exception while getting ws details from DC :"+e.getMessage());  
               e.printStackTrace();
           }

           logger.log(Level.INFO,"operationsAllowed: " +operationsAllowed);
                
           if(operationsAllowed==null) {
               operationAllowedMap.put("converttofree", true);
               operationAllowedMap.put("sdpmanagedonly", false);
               operationAllowedMap.put("showTools", false);
               operationAllowedMap.put("showRC", false);
               // The global flag is written only when its stored value differs, which avoids a
               // config write on every call.
               if("false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CONVERTFREE", "DESKTOPCENTRAL"))){
                   GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CONVERTFREE", "DESKTOPCENTRAL", "true");
               }
           } else if(operationsAllowed.equals("NOT_A_DC_NODE")){
               operationAllowedMap.put("sdpmanagedonly", false);
               operationAllowedMap.put("showTools", false);
               operationAllowedMap.put("showRC", false);
           }
           // Matching is a case-insensitive substring test, so one value can switch on several
           // flags. For example "asset,tools" sets sdpmanagedonly and showTools but not showRC.
           if(operationsAllowed!=null && operationsAllowed.toLowerCase().contains("asset")){
               operationAllowedMap.put("sdpmanagedonly", true);
               if("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CONVERTFREE", "DESKTOPCENTRAL"))){
                   GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CONVERTFREE", "DESKTOPCENTRAL", "false");
               }
           }
                
           if(operationsAllowed!=null && operationsAllowed.toLowerCase().contains("tools")){
               operationAllowedMap.put("showTools", true);
               if("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CONVERTFREE", "DESKTOPCENTRAL"))){
                   GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CONVERTFREE", "DESKTOPCENTRAL", "false");
               }
           }
                
           if(operationsAllowed!=null && operationsAllowed.toLowerCase().contains("remote_control")){
               operationAllowedMap.put("showRC", true);
               if("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CONVERTFREE", "DESKTOPCENTRAL"))){
                   GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CONVERTFREE", "DESKTOPCENTRAL", "false");
               }
           }
          }
       }
       return operationAllowedMap;
    }
    
    /**
     * Returns the discovery TYPEID stored with the workstation's last audit. Returns null when
     * there is no LastAuditInfo or no discovertype row.
     */
    public Long getLastScanType(Long wsId) throws Exception {

        DataObject lastAuditData = AuditUtil.getInstance().getLastAuditHistory(wsId);

        if (lastAuditData.containsTable("LastAuditInfo")) {
            Row lsAuditRow = lastAuditData.getFirstRow("LastAuditInfo");

            if (lsAuditRow != null) {
                Long lastSussessAuditId = (Long) lsAuditRow.get("LAST_SUCCESS_AUDITID");

                if (lastAuditData.containsTable("discovertype")) {
                    return lastAuditData.getFirstRow("discovertype").getLong("TYPEID");
                }
            }

        }

        return null;
    }
    
    /**
     * True only when both scan times are present and equal as strings. Any missing value counts as
     * out of sync.
     */
    public boolean isScanInSyncWithLastScan(Document doc, Long wsId) throws Exception {
        String lastScanTime = (String) DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsId, 0)).getFirstValue("SystemInfo", "LASTAGENTSCANTIME");
        String previousScanTime = XMLUtil.getInstance().getDCPreviousScanTime(doc);
        if (lastScanTime != null && previousScanTime != null) {
            if (lastScanTime.equals(previousScanTime)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Stamps the assign notification id on the owner rows of the given resources whose ENDTIME
     * matches null. The id list is embedded as a derived column, so the whole change runs as one
     * update statement.
     */
    private void updateNotificationIdforAssignOwner(Long[] notifyResouceIds, Long notificationId) throws Exception {
        SelectQuery subquery = new SelectQueryImpl(Table.getTable("ResourceOwnerHistory"));
        Criteria criteria = new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEID"), notifyResouceIds, 8);
        criteria = criteria.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, 0));
        subquery.setCriteria(criteria);
        subquery.addSelectColumn(Column.getColumn("ResourceOwnerHistory", "RESOURCEOWNERID"));
        DataAccessUtil.getInstance().get(subquery);
        Column dc = new DerivedColumn("RESOURCEOWNERID", subquery);
        UpdateQuery usql = new UpdateQueryImpl("ResourceOwnerHistory");
        usql.setUpdateColumn("ASSIGNNOTIFICATIONID", notificationId);
        usql.setCriteria(new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEOWNERID"), dc, 8));
        ResourcesUtil.getInstance().update(usql);
    }
    
    /**
     * Writes the deassign notification id onto the resource's latest owner record, not onto every
     * closed one.
     */
    private void updateNotificationIdforDeAssignOwner(Long notifyResouceId, Long notificationId) throws Exception {               
        //get last owner id
        SelectQuery subquery = new SelectQueryImpl(Table.getTable("ResourceOwnerHistory"));
        Criteria criteria = new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEID"), notifyResouceId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, 1));
        subquery.setCriteria(criteria);
        // The highest RESOURCEOWNERID per resource is taken as the latest owner record. This
        // relies on owner ids growing with each new assignment.
        subquery.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ResourceOwnerHistory", "RESOURCEOWNERID")));
        subquery.addGroupByColumn(Column.getColumn("ResourceOwnerHistory", "RESOURCEID"));
        DataAccessUtil.getInstance().get(subquery);
        Column dc = new DerivedColumn("RESOURCEOWNERID", subquery);
        UpdateQuery usql = new UpdateQueryImpl("ResourceOwnerHistory");
        usql.setUpdateColumn("DEASSIGNNOTIFICATIONID", notificationId);
        usql.setCriteria(new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEOWNERID"), dc, 8));
        ResourcesUtil.getInstance().update(usql);
    }
    
}
