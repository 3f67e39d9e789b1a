package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONObject;

public class POUtil 
{    

    /**
     * An approvalId with no match yields an empty map, not null. When a match is found, the map
     * holds the approver, the on-behalf approver, the level and the entity id.
     */
    public HashMap getPOApprovalDetailsMap(Long approvalId) throws Exception 
    {
        HashMap approvalDetails = new HashMap();        
        SelectQueryImpl sql = getPOApprovalQuery(approvalId);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (!dob.isEmpty() && dob.containsTable("ApprovalDetails")) {            
            approvalDetails.put("ApproverId",(Long) dob.getRow("ApprovalDetails").get("APPROVERID"));
            approvalDetails.put("oboApprId",(Long) dob.getRow("ApprovalDetails").get("OBO_APPROVERID"));
            // The level column is read as Integer and stored as Long, so every numeric value in
            // this map is a Long.
            approvalDetails.put("ApprovalLevel", new Long( ((Integer) dob.getRow("ApprovalLevel").get("level")).intValue()) );
            // EntityID is the column joined to PURCHASEORDERID in getPOApprovalInfo.
            approvalDetails.put("EntityId", (Long) dob.getRow("Purchase_ApprovalLevel").get("EntityID"));
        }
        return approvalDetails;        
    }

    /**
     * The query joins ApprovalDetails to ApprovalLevel and then to Purchase_ApprovalLevel, so one
     * query yields the approver, the level number and the owning entity.
     */
    public SelectQueryImpl getPOApprovalQuery(Long approvalId){
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
        sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "*"));
        Join join1 = new Join("ApprovalDetails", "ApprovalLevel",
                new String[]{"approval_level_id"}, new String[]{"id"}, 1);        
        sql.addJoin(join1);
        Join join2 = new Join("ApprovalLevel", "Purchase_ApprovalLevel",
                new String[]{"id"}, new String[]{"LevelID"}, 1);        
        sql.addJoin(join2);
        Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0);
        sql.setCriteria(crit);
        return sql;
    }

    /**
     * A single fetch returns the order's items, their lots, and its approval levels and details.
     * Only the id column is taken from PurchaseOrder itself.
     */
    public DataObject getPOApprovalInfo(Long poId) throws Exception 
    {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseOrder"));

        sql.addJoin(new Join("PurchaseOrder", "PurchaseOrderItem", new String[]{"PURCHASEORDERID"}, new String[]{"PURCHASEORDERID"}, 1)); 
        sql.addJoin(new Join("PurchaseOrder", "Purchase_ApprovalLevel", new String[]{"PURCHASEORDERID"}, new String[]{"EntityID"}, 1)); 
        sql.addJoin(new Join("Purchase_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, 1));
        sql.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[]{"id"}, new String[]{"approval_level_id"}, 1));
        sql.addJoin(new Join("PurchaseOrderItem", "PurchaseLot", new String[]{"PURCHASEORDERITEMID"}, new String[]{"PURCHASEORDERITEMID"}, 1));

        sql.addSelectColumn(new Column("PurchaseOrder", "PURCHASEORDERID"));
        sql.addSelectColumn(new Column("PurchaseOrderItem", "*"));
        sql.addSelectColumn(new Column("Purchase_ApprovalLevel", "*"));
        sql.addSelectColumn(new Column("ApprovalLevel", "*"));
        sql.addSelectColumn(new Column("ApprovalDetails", "*"));
        sql.addSelectColumn(new Column("PurchaseLot", "*"));
        
        Criteria cri=new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"),poId,0);
        sql.setCriteria(cri);
        
        return DataAccessUtil.getInstance().get(sql);
    }
   
    /**
     * The category table is read from the database only on a cache miss. The result is then cached
     * under "PurchaseCategoryTable" together with the PurchaseCategory table name.
     */
    private DataObject getAllPurchaseCategory() throws Exception 
    {
        List<String> tableNames = new ArrayList<String>();
        tableNames.add("PurchaseCategory");
        DataObject PurchaseCategoryDO = (DataObject) CacheManager.getCacheRepository().getFromCache("PurchaseCategoryTable", tableNames, true);
        if (PurchaseCategoryDO == null) {   
            SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseCategory"));
            sql.addSelectColumn(new Column("PurchaseCategory", "*"));  
            // Rows are sorted by CATEGORYID ascending when loaded, so iteration follows id order.
            sql.addSortColumn(new SortColumn(Column.getColumn("PurchaseCategory", "CATEGORYID"), true));    
            PurchaseCategoryDO = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("PurchaseCategoryTable", PurchaseCategoryDO, tableNames); 
        }
        return PurchaseCategoryDO;
    }
    
    /**
     * The method returns null rather than an empty iterator when the cached object has no category
     * rows.
     */
    public Iterator getAllPurchaseCategoryItr() throws Exception 
    {
        Iterator purchaseCategoryItr = null;
        DataObject PurchaseCategoryDO =getAllPurchaseCategory();
        if(PurchaseCategoryDO.containsTable("PurchaseCategory")){
            purchaseCategoryItr = PurchaseCategoryDO.getRows("PurchaseCategory");
        }
        return purchaseCategoryItr;
    }
    
     public JSONObject getVendorServiceInfo(Long vendorId,String serviceName,Long serviceInfoId) throws Exception
    {       
        JSONObject object = null;
        String serviceCost = null;
        String serviceTaxRate = null;
        String partNo = null;
        
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ServiceVendor"));
        
        Join join1 = new Join("ServiceVendor","VendorDefinition", new String[]{"VENDORID"}, new String[]{"VENDORID"}, 1);  
        sql.addJoin(join1);
        
        Join join4 = new Join("ServiceVendor", "ServiceInfo",
                new String[]{"SERVICEINFOID"}, new String[]{"SERVICEINFOID"}, 1);
        sql.addJoin(join4);
     
        sql.addSelectColumn(new Column("VendorDefinition", "VENDORID"));
        sql.addSelectColumn(new Column("ServiceVendor", "*"));
        sql.addSelectColumn(new Column("ServiceInfo", "*"));
    
        Criteria criteria = new Criteria(Column.getColumn("ServiceVendor", "VENDORID"), vendorId, 0);
        // serviceName takes precedence over serviceInfoId. If both are null, every service of the
        // vendor matches, and only the first row below is used.
        if(serviceName != null){
                criteria = criteria.and(new Criteria(Column.getColumn("ServiceInfo", "SERVICENAME"), serviceName, 0));
        }
        else if(serviceInfoId != null){
                criteria = criteria.and(new Criteria(Column.getColumn("ServiceInfo", "SERVICEINFOID"), serviceInfoId, 0));
        }
        sql.setCriteria(criteria);
        DataObject vendorServiceDO=DataAccessUtil.getInstance().get(sql);
        
         if (vendorServiceDO.containsTable("ServiceVendor")) {
                Row row = vendorServiceDO.getFirstRow("ServiceVendor");
                serviceCost = format(((Double) row.get("SERVICECOST")),2,2).toString();
                // The tax rate goes through Double.toString without fixed decimals. For example,
                // 12.5 becomes "12.5", and 10 becomes "10.0".
                serviceTaxRate = ((Double) row.get("TAXRATE")).toString();
            }
            if (vendorServiceDO.containsTable("ServiceInfo")) {
                Row row = vendorServiceDO.getFirstRow("ServiceInfo");
                // The stored name and id overwrite the parameters, so the JSON reflects the
                // matched row, not the caller's input.
                serviceName= (String) row.get("SERVICENAME");
                serviceInfoId=((Long)row.get("SERVICEINFOID"));
                // A part number that is blank or exactly "-" counts as absent, so servicePartNo is
                // sent as null rather than as that text.
                if(row.get("PARTNO") != null && !"".equals(((String) row.get("PARTNO")).trim()) && !"-".equals(row.get("PARTNO"))){
                    partNo=(String)row.get("PARTNO");
                }
            }
            object = new JSONObject();
            object.put("serviceId", serviceInfoId.toString());
            object.put("serviceName",serviceName);    
            object.put("serviceCost",serviceCost);
            object.put("serviceTaxRate", serviceTaxRate);
            object.put("servicePartNo", partNo);
            return object;
    }
     
     public JSONObject getVendorComponentInfo(Long vendorId,String componentName,Long componentId) throws Exception
     {
        JSONObject object = null;
        String componentCost = null;
        String componentTaxRate = null;
        String componentPartNo = null;
	String componentTypeId = null;
        String componentTypeName = null;
            
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ComponentVendor"));
        
        Join join1 = new Join("ComponentVendor","ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, 1);  
        sql.addJoin(join1);
        Join join2 = new Join("ComponentDefinition","ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, 1);  
        sql.addJoin(join2);
        
        sql.addSelectColumn(new Column("ComponentVendor", "*"));
        sql.addSelectColumn(new Column("ComponentDefinition", "*"));    
        sql.addSelectColumn(new Column("ComponentType", "*"));    
        
        Criteria criteria = new Criteria(Column.getColumn("ComponentVendor", "VENDORID"), vendorId, 0);
        // componentName takes precedence over componentId. If both are null, all components of the
        // vendor match, and only the first rows are read.
        if(componentName != null){
                criteria = criteria.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), componentName, 0));
        }
        else if(componentId != null){
                criteria = criteria.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, 0));
        }
        sql.setCriteria(criteria);
        DataObject vendorComponentDO=DataAccessUtil.getInstance().get(sql);
        
        // Cost and tax rate stay null when the vendor has no matching price row.
        if(vendorComponentDO.containsTable("ComponentVendor")){
            Row row=vendorComponentDO.getFirstRow("ComponentVendor");
            componentCost=format(((Double)row.get("COMPONENTPRICE")),2,2).toString();
            componentTaxRate = ((Double)row.get("TAXRATE")).toString();
        }
        if(vendorComponentDO.containsTable("ComponentDefinition")){
            Row row=vendorComponentDO.getFirstRow("ComponentDefinition");
            componentId=((Long)row.get("COMPONENTID"));
            componentName = (String) row.get("COMPONENTNAME");
            // A blank or "-" part number is treated as absent, the same as for services.
            if(row.get("PARTNO") != null && !"".equals(((String) row.get("PARTNO")).trim()) && !"-".equals(row.get("PARTNO"))){
                componentPartNo = (String)row.get("PARTNO");
            }
        }
        // The type id is sent as a string, matching componentId.
        if(vendorComponentDO.containsTable("ComponentType")){
            Row row=vendorComponentDO.getFirstRow("ComponentType");
            componentTypeId= ((Long)row.get("COMPONENTTYPEID")).toString();
            componentTypeName= (String)row.get("COMPONENTTYPENAME");
        }
        object = new JSONObject();
        object.put("componentId",componentId.toString());
        object.put("componentName",componentName);    
        object.put("componentCost",componentCost);
        object.put("componentTaxRate", componentTaxRate);
        object.put("componentPartNo", componentPartNo);
        object.put("componentTypeId",componentTypeId);
        object.put("componentTypeName",componentTypeName);
        return object;
    }
     
     /**
      * Failures come back as returned strings instead of exceptions. Callers get a message key,
      * "duplicate_service", "duplicate_association", an exception message, or
      * "SuccessfullyAssociated".
      */
     public String addNewServiceItem(Long vendorId,String serviceName,String servicePartNo,Long serviceTypeId,Double servicePrice,Double serviceTaxRate) throws Exception
    {
        if("".equals(serviceName.trim()) || serviceTypeId == null){
            return "sdp.api.errormessage.invalid.inputdata";
        }
        // A null price or tax rate passes validation, and only negative values are rejected.
        if(servicePrice != null && servicePrice < 0){
            return "sdp.api.errormessage.invalid.inputdata";
        }
        if(serviceTaxRate != null  && serviceTaxRate < 0){
            return "sdp.api.errormessage.invalid.inputdata";
        }

        DataObject dObject = VendorServicesUtil.getInstance().getVendorServiceDetails(serviceName, serviceTypeId);
        Long serviceInfoId=null;
        String addedserviceName=null;
        String message=null;
        // An existing service with the same name and type is reused, so only the vendor
        // association is added for it.
        if(dObject.containsTable("ServiceInfo")) {
                Row row = dObject.getFirstRow("ServiceInfo");
                serviceInfoId =(Long)row.get("SERVICEINFOID");
                addedserviceName = (String)row.get("SERVICENAME");
        }
        else {
            try
            {
                dObject = VendorServicesUtil.getInstance().addNewVendorService(serviceName, serviceTypeId, null, servicePartNo , null);
            }
            catch(DataAccessException ex){
                ex.printStackTrace();
                // ER_DUP_ENTRY is the database's duplicate-key error. It is mapped to a fixed key
                // so the caller can tell a duplicate apart from other failures.
                if("ER_DUP_ENTRY".equals(ex.getErrorString()))
                {
                        message="duplicate_service";
                }
                else{
                    message=ex.getMessage();
                }
                return message;
            }
            catch(Exception e){
                e.printStackTrace();
                message=e.getMessage();
                return message;
            }
            if (dObject.containsTable("ServiceInfo")) {
                    Row row = dObject.getFirstRow("ServiceInfo");
                    serviceInfoId =(Long)row.get("SERVICEINFOID");
                    addedserviceName = (String)row.get("SERVICENAME");
            }
         }
         // The association is attempted only when a service id was found or created.
         if(serviceInfoId != null){
            try
            {
                VendorServicesUtil.getInstance().addNewVendorAssociation(serviceInfoId, vendorId, servicePrice, serviceTaxRate, null, null, null, null);
            }
            catch(DataAccessException ex){
                ex.printStackTrace();
                if("ER_DUP_ENTRY".equals(ex.getErrorString()))
                {
                        message="duplicate_association";
                }
                else{
                    message=ex.getMessage();
                }
                return message;
            }
            catch(Exception e){
                e.printStackTrace();
                message=e.getMessage();
                return message;
            }
        }
        return "SuccessfullyAssociated";
    }
    
    /**
     * The lookup runs against the cached categories rather than the database. It returns null when
     * no name matches.
     */
    public Long getPurchaseCategoryId(String categoryName) throws Exception 
    {
        Long categoryId = null;
        DataObject categoryDO= getAllPurchaseCategory();
        Criteria cri = new Criteria(Column.getColumn("PurchaseCategory", "CATEGORYNAME"), categoryName,0);
        Row categoryRow= categoryDO.getRow("PurchaseCategory",cri);
        if(categoryRow!=null){
            categoryId= (Long)categoryRow.get("CATEGORYID");
        }        
        return categoryId;
    }
    
    /**
     * The lookup runs against the cached categories and returns null for an unknown id.
     */
    public String getPurchaseCategory(Long categoryId) throws Exception 
    {
        String categoryName=null;
        DataObject categoryDO = getAllPurchaseCategory();
        Criteria cri = new Criteria(Column.getColumn("PurchaseCategory", "CATEGORYID"), categoryId, 0);
        Row categoryRow = categoryDO.getRow("PurchaseCategory", cri);
        if (categoryRow != null) {
            categoryName = (String) categoryRow.get("CATEGORYNAME");
        }
        return categoryName;
    }
    
    /**
     * Rows are keyed by ITEMNAME in a LinkedHashMap, so the result keeps row order, and a later
     * row with the same item name replaces the earlier entry while keeping its first position.
     */
    public HashMap setPRRequestedItems(DataObject dObject) throws Exception 
    {
        HashMap selected_product = new LinkedHashMap();
        if(dObject != null)
        {
            Long vendorId = null;
            // vendorId stays null when no vendor row is supplied, and it is then used as-is in the
            // tax-rate lookups below.
            if(dObject.containsTable("vendor")) {
                    vendorId = (Long)dObject.getFirstRow("vendor").get("ORG_ID");
            }
            Row row=null;
            Iterator itr = dObject.getRows("requested_items");
            while(itr.hasNext())
            {
                // The tax rate is reset for each row. Items outside Assets and Services, or
                // without a vendor price row, keep "0.00".
                String taxRate = "0.00";
                row =(Row)itr.next();
                ItemList list = new ItemList();    
                String categoryName = getPurchaseCategory((Long)row.get("CATEGORYID"));
                list.ID = row.get("ITEMNAME").toString();
                // A missing description becomes "" and a missing part number becomes "-", so these
                // fields are never null.
                list.description = (row.get("DESCRIPTION") != null ? row.get("DESCRIPTION").toString() : ""); 
                list.category = categoryName;
                list.PRICE = new POUtil().format(((Double)row.get("ESTIMATED_COST")),2,2).toString();
                list.partno = (row.get("PARTNO") != null ? row.get("PARTNO").toString() : "-"); 
                list.quantityreceived = "0.00";
                // A zero quantity is shown as an empty string rather than "0.0".
                list.QUANTITYORDERED = ((Double)row.get("QUANTITY")).doubleValue() != 0.0 ? row.get("QUANTITY").toString():"";  

                // Only Assets and Services items have a vendor-specific tax rate, looked up by
                // component or service id together with the vendor.
                if("Assets".equals(categoryName)){
                    list.componenttypeid =row.get("COMPONENTTYPEID").toString();
                    list.componenttype =AssetUtil.getInstance().getComponentTypeByName((Long)row.get("COMPONENTTYPEID"));
                    Long componentId = (Long)row.get("COMPONENTID");
                    
                    SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentVendor"));
                    sql.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTVENDORID"));
                    sql.addSelectColumn(Column.getColumn("ComponentVendor", "TAXRATE"));
                    Criteria cri = new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID"), componentId, 0);
                    cri = cri.and(new Criteria(Column.getColumn("ComponentVendor", "VENDORID"), vendorId, 0));
                    sql.setCriteria(cri);
                    DataObject dObj =DataAccessUtil.getInstance().get(sql);
                    if (dObj.containsTable("ComponentVendor")){
                        Row cvRow =dObj.getFirstRow("ComponentVendor");
                        taxRate = cvRow.get("TAXRATE").toString();
                    }
                }
                else if("Services".equals(categoryName)){
                    Long serviceInfoId = (Long)row.get("SERVICEINFOID");
                    SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceVendor"));
                    sql.addSelectColumn(Column.getColumn("ServiceVendor", "SERVICEVENDORID"));
                    sql.addSelectColumn(Column.getColumn("ServiceVendor", "TAXRATE"));
                    Criteria cri = new Criteria(Column.getColumn("ServiceVendor", "SERVICEINFOID"), serviceInfoId, 0);
                    cri = cri.and(new Criteria(Column.getColumn("ServiceVendor", "VENDORID"), vendorId, 0));
                    sql.setCriteria(cri);
                    DataObject dObj =DataAccessUtil.getInstance().get(sql);
                    if (dObj.containsTable("ServiceVendor")){
                        Row cvRow =dObj.getFirstRow("ServiceVendor");
                        taxRate = cvRow.get("TAXRATE").toString();
                    }
                }
                list.taxrate = taxRate;
                selected_product.put(list.ID,list);
            }
        }
        return selected_product;
    } 
        
    public String fetchProductWithDoubleValue(String[] requestIds) throws Exception 
    {
        String message=null;
        if(requestIds != null)
        {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("PRRequestedItems"));
            sql.addSelectColumn(new Column("PRRequestedItems", "ITEMID"));
            sql.addSelectColumn(new Column("PRRequestedItems", "ITEMNAME"));
            sql.addSelectColumn(new Column("PRRequestedItems", "QUANTITY"));
            Criteria criteria =new Criteria(Column.getColumn("PRRequestedItems", "REQUESTID"), requestIds, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("PRRequestedItems", "COMPONENTID"), null, 1));
            sql.setCriteria(criteria);
            
            DataObject requestItemDO=DataAccessUtil.getInstance().get(sql);
            if(requestItemDO.containsTable("PRRequestedItems"))
            {
                Row row=null;
                Iterator itr =requestItemDO.getRows("PRRequestedItems");
                while(itr.hasNext())
                {
                    row=(Row)itr.next();
                    Double quantity = (Double)row.get("QUANTITY");
                    // A quantity with a fractional part is flagged. For example, 2.5 % 1 is 0.5,
                    // so the item is flagged, while 3.0 % 1 is 0.0, so it passes.
                    if(quantity.doubleValue() % 1 != 0.0)
                    {
                        // Flagged names are joined with ", ", for example "Cable, Toner".
                        if(message == null) {
                               message = (String)row.get("ITEMNAME");                                   
                        }
                        else {
                                message = message +", "+(String)row.get("ITEMNAME");                                   
                        }
                    }
                }
            }            
        }
        // "Success" means no fractional quantity was found, and it is also returned when
        // requestIds is null.
        if(message == null) {
             message = "Success";
        }
        return message;
    }               
    
}
