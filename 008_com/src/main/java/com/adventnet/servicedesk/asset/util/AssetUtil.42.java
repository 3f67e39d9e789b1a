package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.transaction.Status;
import org.json.JSONObject;

public class  AssetUtil {
    
    public  static Long softwareComponentTypeID;
    private static Logger logger;
    
    public String getAllSitesForMobile() throws Exception{
        Map siteMap = new HashMap();
        String returnXml = "<sites>";
        siteMap = getAllSites();
        Set<Long> keys = siteMap.keySet();
        for(Long key: keys) {
            // Each site becomes one records element with id and name, in the key order of the map
            // from getAllSites.
            returnXml += "<records><id>"+key+"</id><name>"+siteMap.get(key)+"</name></records>";
        }
        returnXml += "</sites>";
        
        return returnXml;
    }
    
    public String getAllComponentsForMobile(Long productTypeId, Boolean isSoftwareNedded) throws Exception{
        HashMap hm=new HashMap();
        String returnXml = "<products>";
        // When software is requested, the map stays empty and the XML holds only the
        // workstation_or_server flag.
        if(!isSoftwareNedded){
            hm=getAllComponentsWithoutSoftware(productTypeId);
        }
        Set<Long> keys = hm.keySet();
        for(Long key: keys) {
            returnXml += "<records><id>"+key+"</id><name>"+hm.get(key)+"</name></records>";
        }
        Boolean isWorkstationOrServer = false;
        
        String componentTypeName = AssetUtil.getInstance().getComponentTypeByName(productTypeId);
        // The type name is compared with the names from getEditedProductType for Workstation and
        // Server, not with the raw names.
        if (AssetUtil.getInstance().getEditedProductType("Workstation").equals(componentTypeName) || AssetUtil.getInstance().getEditedProductType("Server").equals(componentTypeName)) {
            isWorkstationOrServer = true;
        }
        returnXml += "<workstation_or_server>"+isWorkstationOrServer+"</workstation_or_server>";
        returnXml += "</products>";
        return returnXml;
    }
    
    /**
     * To delete all installed software of the given workstation id, in batches of 100
     * @param resourceId
     */
    public void deleteInstalledSoftwares(Long resourceId) throws Exception {
        try {
            logger.log(Level.INFO,"Delete software List, WorkStation id is -----> " + resourceId);
            SelectQuery query=new SelectQueryImpl(Table.getTable("SoftwareInfo"));
            query.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREINFOID"));
            query.addSelectColumn(Column.getColumn("SoftwareInfo","CIID"));
            query.addSelectColumn(Column.getColumn("SoftwareInfo","WORKSTATIONID"));
            query.setCriteria(new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"),resourceId,0));
            DataObject dObject =DataAccessUtil.getInstance().get(query);
            if(dObject.containsTable("SoftwareInfo")) {
                ArrayList swInfoIds=new ArrayList();
                Row rowObj = null;
                for(Iterator it =dObject.getRows("SoftwareInfo");it.hasNext();){
                    rowObj=(Row)it.next();
                    swInfoIds.add((Long)rowObj.get("SOFTWAREINFOID"));
                }
                if(swInfoIds.size() >0){
                    ArrayList tempSWInfoIds = new ArrayList();
                    for(int i=0;i<swInfoIds.size();i++){
                        tempSWInfoIds.add((Long)swInfoIds.get(i));
                        // Deletes go out in batches of 100 ids; 250 installed entries become
                        // deletes of 100, 100 and 50.
                        if(tempSWInfoIds.size() == 100){
                            deleteInstalledCount(tempSWInfoIds);
                            tempSWInfoIds.clear();
                        }
                    }
                    // Sends the final partial batch; it is skipped when the count is an exact
                    // multiple of 100.
                    if(tempSWInfoIds.size() > 0){
                        deleteInstalledCount(tempSWInfoIds);
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * To delete softwareInfo
     * @param swInfoIds
     */
    public void deleteInstalledCount(ArrayList swInfoIds) throws Exception {
        Criteria cri = new Criteria( Column.getColumn("SoftwareInfo","SOFTWAREINFOID"),swInfoIds.toArray(),8);
        ResourcesUtil.getInstance().delete(cri);
    }
    
    /**
     * To delete softwareInfo of the given software ids on the given workstation
     * @param softwareIds
     * @param wsId
     */
    private void deleteInstalledCount(ArrayList softwareIds,Long wsId) throws Exception {
        Criteria cri = new Criteria( Column.getColumn("SoftwareInfo","SOFTWAREID"),softwareIds.toArray(),8);
        cri = cri.and(Column.getColumn("SoftwareInfo","WORKSTATIONID"),wsId,0);
        ResourcesUtil.getInstance().delete(cri);
    }
    
    /**
     * To delete the Product Type
     * @param componentTypeId
     */
    public JSONObject deleteProductType(Long componentTypeId) throws Exception {
        return deleteProductType(componentTypeId,null);
    }
    
    /**
     * To delete the Product Type
     * @param componentTypeId
     * @param apiReq
     */
    public JSONObject deleteProductType(Long componentTypeId,APIRequest apiReq) throws Exception {
        JSONObject resultJSON = new JSONObject();
        String resType = AssetUtil.getInstance().getResourceTypeForComponentTypeId(componentTypeId);
        // Consumable types go through deleteConsumable; every other resource type is handed to
        // CMDBUtil.deleteCIType.
        if ("Consumable".equals(resType)) {
            resultJSON = deleteConsumable(componentTypeId);
        }else {
            resultJSON = CMDBUtil.getInstance().deleteCIType(componentTypeId,false,apiReq);
        }
        return resultJSON;
    }
    
    public JSONObject deleteConsumable(Long componentTypeId) throws Exception {
        JSONObject resultJSON = new JSONObject();
        Boolean isSuccess = false;
        String message = "";
        // A null id returns isSuccess false with an empty message.
        if(componentTypeId!=null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentType"));
            String[] componentTypeIds = {"COMPONENTTYPEID"};
            Join componentJoin = new Join("ComponentType","ComponentDefinition",componentTypeIds,componentTypeIds, 1);
            sql.addJoin(componentJoin);
            Join internalJoin = new Join("ComponentType","InternalComponentType",componentTypeIds,componentTypeIds, 1);
            sql.addJoin(internalJoin);
            sql.addSelectColumn(Column.getColumn("ComponentType","COMPONENTTYPEID"));
            sql.addSelectColumn(Column.getColumn("ComponentType","COMPONENTTYPENAME"));
            sql.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTID"));
            sql.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTNAME"));
            sql.addSelectColumn(Column.getColumn("InternalComponentType","COMPONENTTYPEID"));
            Criteria cri = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),componentTypeId,0);
            sql.setCriteria(cri);
            Long userId= ServiceDeskUtil.getInstance().getUserId();           
            SDResourceBundle bnd = new SDResourceBundle(userId);
            String productType = "";
            try {
                DataObject daOb = DataAccessUtil.getInstance().get(sql);
                // An unknown id yields no transaction, isSuccess false and an empty message.
                if(!daOb.isEmpty()) {
                    ArrayList<String> products = new ArrayList();
                    Iterator itr = daOb.getRows("ComponentDefinition");
                    while(itr.hasNext()) {
                        Row row = (Row) itr.next();
                        if(row != null) {
                            String productName = (String) row.get("COMPONENTNAME");
                            // Names are deduplicated, so each distinct product name is deleted and
                            // logged once even when rows repeat it.
                            if(productName != null && !products.contains(productName)) {
                                products.add(productName);
                            }
                        }
                    }
                    
                    Row productTypeRow = daOb.getRow("ComponentType");
                    if(productTypeRow != null) {
                        productType = (String) productTypeRow.get("COMPONENTTYPENAME");
                    }
                    boolean isActiveTrans = false;
                    // An enclosing transaction is joined rather than nested: begin and commit run
                    // only when none was active, so a caller's transaction owns the commit.
                    if(ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
                        isActiveTrans = true;
                    }
                    if(!isActiveTrans) {
                        ResourcesUtil.getInstance().getUserTransaction().begin();
                    }
                    if(!products.isEmpty()) {
                        // The delete matches on product name alone, with no product type
                        // condition, so every ComponentDefinition row carrying one of these names
                        // is removed.
                        ResourcesUtil.getInstance().delete( new Criteria( Column.getColumn("ComponentDefinition","COMPONENTNAME"),products.toArray(),8));
                        for(int i=0; i<products.size(); i++) {
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Product", "Deleted the Product : " + products.get(i), "",2,3);
                        }
                    }
                    Row internalRow = daOb.getRow("InternalComponentType");
                    // Internal product types are never deleted, only marked ISVISIBLE false, which
                    // makes them appear in getHiddenComponentTypes; other types are deleted by id.
                    if(internalRow == null) {
                        ResourcesUtil.getInstance().delete( new Criteria( Column.getColumn("ComponentType","COMPONENTTYPEID"),componentTypeId,0));
                    } else {
                        productTypeRow.set("ISVISIBLE", false);
                        daOb.updateRow(productTypeRow);
                        ResourcesUtil.getInstance().update(daOb);
                    }
                    isSuccess = true;
                    Object[] data = {productType};
                    message = bnd.getString("sdp.admin.common.delete.success", data);
                    String log = "";
                    if(products.size() > 0) {
                        // For type "Ink" with 3 products this reads "Product type Ink and its
                        // associated 3 product(s) have been deleted."; it stays empty when there
                        // were none.
                        log = "Product type " + productType + " and its associated " + products.size() + " product(s) have been deleted.";
                    }
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Product Type", "Delete operation for the Product Type " + productType + " completed successfully. \n" + log + ".", "",2,3);
                    if(!isActiveTrans) {
                        ResourcesUtil.getInstance().getUserTransaction().commit();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                rollback();
                Object[] data = {productType};
                message = bnd.getString("ae.admin.asset.productType.deleteProductType.productInUse", data);
            }
        }
        // The result always carries both isSuccess and message keys.
        resultJSON.put("isSuccess", isSuccess);
        resultJSON.put("message", message);
        return resultJSON;
    }
    
    public JSONObject visibleProductTypes(Long[] productTypeIds) throws Exception{
        return CMDBUtil.getInstance().visibleCITypes(productTypeIds,false);
    }
    
    public List<Long> getProductTypesExcludedToHide() throws Exception {
        List excludedProductTypes = new ArrayList();
        DataObject productTypeDO = getAllComponentTypes();
        // The lookup runs in memory over the DataObject from getAllComponentTypes; only internal
        // types with these five names are returned.
        String[] internalProductTypes = {"Server","Software","Workstation","Smart Phone","Tablet"};
        Criteria cri = new Criteria(Column.getColumn("InternalComponentType","COMPONENTTYPENAME"),internalProductTypes,8,false);
        Iterator itr = productTypeDO.getRows("InternalComponentType",cri);
        while(itr.hasNext()) {
            Row row = (Row) itr.next();
            if(row != null) {
                Long excludedProductTypeId = (Long) row.get("COMPONENTTYPEID");
                if(excludedProductTypeId != null) {
                    excludedProductTypes.add(excludedProductTypeId);
                }
            }
        }
        return excludedProductTypes;
    }
    
    public HashMap getHiddenComponentTypes() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ComponentType");//No I18N
        tableNames.add("ResourceType");//No I18N
        tableNames.add("InternalComponentType");//No I18N
        tableNames.add("ResourceCategory");//No I18N
        
        // Maps hidden component type id to its name; the tables listed above are handed to the
        // cache along with the entry.
        HashMap hiddenProductTypes = (HashMap) CacheUtil.getFromLRUCache("HIDDEN_COMPONENTTYPES","HIDDEN_COMPONENTTYPES");
        if(hiddenProductTypes == null) {
            hiddenProductTypes = new HashMap();
            SelectQueryImpl sql = new SelectQueryImpl(new Table("ComponentType"));//No I18N
            Criteria cri = new Criteria(Column.getColumn("ComponentType","ISVISIBLE"),false,0);//No I18N
            sql.setCriteria(cri);
            sql.addSelectColumn(Column.getColumn("ComponentType","*"));//No I18N
            DataObject productTypesDO = DataAccessUtil.getInstance().get(sql);
            if(!productTypesDO.isEmpty()) {
                Iterator itr = productTypesDO.getRows("ComponentType");
                while(itr.hasNext()) {
                    Row row = (Row) itr.next();
                    if(row != null) {
                        Long componentTypeId = (Long) row.get("COMPONENTTYPEID");//No I18N
                        String componentType = (String) row.get("COMPONENTTYPENAME");//No I18N
                        if(componentTypeId != null) {
                            hiddenProductTypes.put(componentTypeId, componentType);
                        }
                    }
                }
                // The map is cached only when at least one hidden type exists; with none, every
                // call queries the database again.
                CacheUtil.addToLRUCache("HIDDEN_COMPONENTTYPES","HIDDEN_COMPONENTTYPES",hiddenProductTypes,tableNames);//No I18N
            }
        }
        return hiddenProductTypes;
    }
    
    public boolean isComponentTypeHidden(Long componentTypeId) throws Exception {
        Boolean isHidden = false;
        // A null id counts as not hidden.
        if(componentTypeId != null) {
            HashMap hiddenComponentTypes = getHiddenComponentTypes();
            if(!hiddenComponentTypes.isEmpty()) {
                isHidden = hiddenComponentTypes.containsKey(componentTypeId);
            }
        }
        return isHidden;
    }
    
    public String getHiddenComponentTypeName(Long componentTypeId) throws Exception {
        String componentType = null;
        // Returns null when the id is null or the type is not hidden.
        if(componentTypeId != null) {
            HashMap hiddenComponentTypes = getHiddenComponentTypes();
            if(!hiddenComponentTypes.isEmpty()) {
                componentType = (String) hiddenComponentTypes.get(componentTypeId);
            }
        }
        return componentType;
    }
    
    public Boolean isValidPort(int port){
        // Valid ports are 1 through 65535 inclusive; 0 is rejected.
        if(port<=65535 && port>=1){
            return true;
        }
        return false;
    }
    
    public LinkedHashMap getAllVendorComponentsToSelect(Long vendorId, Long componentTypeId, Integer rowCount, String searchText, int pagesToSkip) throws Exception {
        LinkedHashMap hashmap = new LinkedHashMap();
        // Both ids are required; if either is null, an empty map is returned.
        if (vendorId != null && componentTypeId != null) {
            Criteria criteria = new Criteria(new Column("ComponentVendor", "VENDORID"), vendorId, 0);
            // A componentTypeId of -1 drops the type filter, listing the vendor's products of
            // every type.
            if (componentTypeId != null && componentTypeId != -1) {
                criteria = criteria.and(new Criteria(new Column("ComponentDefinition", "COMPONENTTYPEID"), componentTypeId, 0));
            }
            if (searchText != null && !"".equals(searchText)) {
                criteria = criteria.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), "*" + searchText + "*", 2, false));
            }
            SelectQueryImpl selectqueryimpl = new SelectQueryImpl(new Table("ComponentVendor"));
            String as[] = {"COMPONENTID"};
            Join join = new Join("ComponentVendor", "ComponentDefinition", as, as, 1);
            selectqueryimpl.addJoin(join);
            String as1[] = {"COMPONENTTYPEID"};
            Join join1 = new Join("ComponentDefinition", "ComponentType", as1, as1, 1);
            selectqueryimpl.addJoin(join1);
            selectqueryimpl.setCriteria(criteria);
            selectqueryimpl.addSelectColumn(new Column("ComponentVendor", "*"));
            selectqueryimpl.addSelectColumn(new Column("ComponentDefinition", "*"));
            selectqueryimpl.addSelectColumn(new Column("ComponentType", "COMPONENTTYPEID"));
            selectqueryimpl.addSortColumn(new SortColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), true));
            if (rowCount != null) {
                // Range start is 1-based: pagesToSkip 2 with rowCount 25 starts at row 51 and
                // returns up to 25 rows. A null rowCount returns every match.
                Range range = new Range((pagesToSkip * rowCount) + 1, rowCount);
                selectqueryimpl.setRange(range);
            }
            DataObject dataobject = DataAccessUtil.getInstance().get(selectqueryimpl);
            Iterator iterator = dataobject.getRows("ComponentDefinition");
            for (; iterator.hasNext();) {
                Row row = (Row) iterator.next();
                // The name is both key and value, so products sharing a name collapse into one
                // entry; LinkedHashMap keeps the sorted order.
                hashmap.put((String) row.get("COMPONENTNAME"), (String) row.get("COMPONENTNAME"));
            }
        }
        return hashmap;
    }
    
    public LinkedHashMap getAllServicesAssociatedWithVendorToSelect(Long vendorId, Integer rowCount, String serachedServiceName, int pagesToSkip) throws Exception {
        LinkedHashMap hashmap = new LinkedHashMap();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ServiceVendor"));
        Join join1 = new Join("ServiceVendor", "VendorDefinition", new String[]{"VENDORID"}, new String[]{"VENDORID"}, 1);
        sql.addJoin(join1);
        Join join4 = new Join("ServiceVendor", "ServiceInfo", new String[]{"SERVICEINFOID"}, new String[]{"SERVICEINFOID"}, 1);
        sql.addJoin(join4);
        sql.addSelectColumn(new Column("ServiceVendor", "*"));
        sql.addSelectColumn(new Column("ServiceInfo", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ServiceVendor", "VENDORID"), vendorId, 0);
        // Services flagged as deleted are left out.
        criteria = criteria.and(new Criteria(Column.getColumn("ServiceInfo", "ISDELETED"), Boolean.FALSE, 0));
        if (serachedServiceName != null && !"".equals(serachedServiceName)) {
            criteria = criteria.and(new Criteria(Column.getColumn("ServiceInfo", "SERVICENAME"), "*" + serachedServiceName + "*", 2));
        }
        
        sql.setCriteria(criteria);
        if (rowCount != null) {
            // Same 1-based paging as the vendor component list: page index times page size, plus
            // one.
            Range range = new Range((pagesToSkip * rowCount) + 1, rowCount);
            sql.setRange(range);
        }
        sql.addSortColumn(new SortColumn(Column.getColumn("ServiceInfo", "SERVICENAME"), true));
        DataObject serviceDO = DataAccessUtil.getInstance().get(sql);
        Iterator iterator = serviceDO.getRows("ServiceInfo");
        for (; iterator.hasNext();) {
            Row row = (Row) iterator.next();
            hashmap.put(row.get("SERVICENAME"), (String) row.get("SERVICENAME"));
        }
        return hashmap;
    }
    
    public Boolean isVendorProductAssociationInUse(String[] componentVendorId) throws Exception {
        Boolean isInUse = false;
        DataObject poDO = null;
        SelectQueryImpl sqlQ = new SelectQueryImpl(Table.getTable("ComponentVendor"));
        sqlQ.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTVENDORID"));
        sqlQ.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTID"));
        sqlQ.addSelectColumn(Column.getColumn("ComponentVendor", "VENDORID"));
        Criteria crit = new Criteria(Column.getColumn("ComponentVendor", "COMPONENTVENDORID"), componentVendorId, 8);
        sqlQ.setCriteria(crit);
        DataObject dObj = DataAccessUtil.getInstance().get(sqlQ);
        if (dObj.containsTable("ComponentVendor")) {
            for (Iterator rows = dObj.getRows("ComponentVendor"); rows.hasNext();) {
                Row row = (Row) rows.next();
                // One purchase order query runs per ComponentVendor row; orders whose status name
                // is Canceled or Closed do not count as use.
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
                sql.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
                sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERITEMID"));
                sql.addSelectColumn(Column.getColumn("POStatus", "STATUSID"));
                Join piJoin = new Join("PurchaseOrder", "PurchaseOrderItem", new String[]{"PURCHASEORDERID"}, new String[]{"PURCHASEORDERID"}, 1);
                sql.addJoin(piJoin);
                Join psJoin = new Join("PurchaseOrder", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1);
                sql.addJoin(psJoin);
                Criteria cri = new Criteria(Column.getColumn("PurchaseOrder", "VENDORID"), (Long) row.get("VENDORID"), 0);
                cri = cri.and(new Criteria(Column.getColumn("PurchaseOrderItem", "COMPONENTID"), (Long) row.get("COMPONENTID"), 0));
                cri = cri.and(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Canceled", 1));
                cri = cri.and(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Closed", 1));
                sql.setCriteria(cri);
                poDO = DataAccessUtil.getInstance().get(sql);
                // The assignment keeps the result of the last query, and the loop stops at the
                // first vendor and component pair with an open purchase order.
                if (isInUse = poDO.containsTable("PurchaseOrder")) {
                    break;
                }
            }
            
        }
        return isInUse;
    }
    
    public void changeLoanEnd(Long resourceId, Long endTime) throws Exception {
        // A null id or end time, or a resource with no lease rows, leaves everything unchanged
        // without error.
        if (resourceId != null && endTime != null) {
            DataObject loanDO = ResourcesUtil.getInstance().get("ResourceLease", new Criteria(Column.getColumn("ResourceLease", "RESOURCEID"), resourceId, 0));  //No I18N
            if (!loanDO.isEmpty()) {
                // Only the first lease row that meets the start-time condition is updated.
                Row rlRow = loanDO.getRow("ResourceLease", new Criteria(Column.getColumn("ResourceLease", "STARTTIME"), endTime, 6));  //No I18N
                
                //If no loan row matches, the end time is lesser than the start time, so throw an exception.
                if (rlRow == null) {
                    throw new Exception("Loan End Date cannot be lesser than Loan Start Date.");//No I18N
                    
                } else {
                    rlRow.set("ENDTIME", endTime);
                    loanDO.updateRow(rlRow);
                    ResourcesUtil.getInstance().update(loanDO);
                }
            }
        }
    }
    
    public Map getComponentOrSoftware(Long compTypeID) throws Exception{
        Map compOrSoftMap = null;
        // Both compTypeID and softwareComponentTypeID must be non-null. longValue() is compared so
        // equal ids match even when they are different Long objects.
        if(compTypeID.longValue() == softwareComponentTypeID.longValue()){
            compOrSoftMap = getSoftwareMap();
        }else{
            compOrSoftMap= getProductsMap(compTypeID);
        }
        return compOrSoftMap;
    }
    public DataObject getSoftwareDO(boolean sortByName) throws Exception{
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SoftwareList"));//No I18N
        Join joinType = new Join("SoftwareList","SoftwareType",new String[]{"SOFTWARETYPEID"},new String[]{"SOFTWARETYPEID"},2);  //No I18N
        sq.addJoin(joinType);
        // Software of type "UnIdentified" is excluded; sorting by name is optional.
        sq.setCriteria(new Criteria(Column.getColumn("SoftwareType","SOFTWARETYPE"),"UnIdentified",1));//No I18N
        sq.addSelectColumn(Column.getColumn("SoftwareList", "*"));
        if(sortByName){
            sq.addSortColumn(new SortColumn(Column.getColumn("SoftwareList","SOFTWARENAME"),Boolean.TRUE));//No I18N
        }
        return ResourcesUtil.getInstance().get(sq);
    }
    
    /**
     * Loads every ComponentDefinition row with all columns and no filter.
     */
    private  DataObject getComponentsDO()throws Exception{
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentDefinition"));//No I18N
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
        return ResourcesUtil.getInstance().get(sq);
    }
}
