package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.form.SetUpCommonForm;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for product types (ComponentType), their resources and ownership, and CI type attributes
 * and states.
 */
public class CMDBUtil {

    private static Logger logger;

    /**
     * Returns the site technicians list for given user id
     *
     * @param userid The user id of the logged in user
     * @return Map The technicians map with tech's user id as the key and tech's
     * name as value
     * @throws Exception
     */
    private Map getSiteTechList(Long userid) throws Exception
    {
        Map map = new HashMap();
        List tableNames = new ArrayList();
        tableNames.add("SDUser");
      tableNames.add("AaaUser");
      tableNames.add("UserDepartment");
      tableNames.add("DepartmentDefinition");
      tableNames.add("PortalTechnicians");
      // The cache key is "SITE_TECH_DO" plus userid, so a null userid gets its own entry. The
      // table names are stored with the entry. On a miss the query runs and its result is cached.
      DataObject allTechnicianDO = (DataObject) CacheUtil.getFromCache("SITE_TECH_DO",userid,tableNames,true);
      if (allTechnicianDO == null)
      {
            String[] joinCol1 = {"USER_ID"};
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
                    sq.addJoin(new Join("AaaUser","SDUser",joinCol1,new String[]{"USERID"},2));
                    sq.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},2));
                    sq.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},2));
                    String[] join2 = {"USERID"};
                    sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
                    sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
                    sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"),true));
            // Only users whose PortalUsers status is ACTIVE are returned.
            sq.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE",0));
            if(userid==null)
            {
               allTechnicianDO = DataAccessUtil.getInstance().get(sq);
            }
            else
            {
                // With a userid, the department columns and joins are added on top of the base
                // query.
                sq.addSelectColumn(Column.getColumn("UserDepartment","*"));
                sq.addJoin(new Join("AaaUser","UserDepartment",new String[]{"USER_ID"},new String[]{"USERID"},1));
                String[] columns1 = {"DEPTID"};
                Join join3 = new Join("UserDepartment","DepartmentDefinition",columns1,columns1,1);
                sq.addJoin(join3);
                ServiceDeskUtil.getInstance().getAssociatedSites(userid);
                Criteria c = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE",0);
                sq.setCriteria(c);
                allTechnicianDO=DataAccessUtil.getInstance().get(sq);
            }

        CacheUtil.addToCache("SITE_TECH_DO",userid,allTechnicianDO,tableNames);
      }

        // Each AaaUser row becomes one entry keyed by USER_ID. A repeated id keeps the last
        // FIRST_NAME read.
        if (allTechnicianDO.containsTable("AaaUser"))
        {
            Iterator it = allTechnicianDO.getRows("AaaUser");
            Row row = null;
            while (it.hasNext())
            {
                row = (Row) it.next();
                map.put((Long) row.get("USER_ID"), (String) row.get("FIRST_NAME"));
            }
        }
        return map;
    }

    /**
     * This method is used to validate the date format
     * @param date <CODE>String</CODE> date string
     * @return <CODE>String</CODE> the given date if its format is valid
     * @throws <CODE>Exception</CODE> if the date is not in 'yyyy-MM-dd' format
     */
    public String validateDateFormat(String date) throws Exception {
        boolean isInvalidDate = false;
        try{
            // A null date skips every check and is returned as null.
            if (date != null) {
                String[] tmp = date.split("-");
                // A wrong part count does not stop the checks. With fewer than three parts, the
                // later index throws, which the catch also treats as invalid.
                if (tmp.length != 3) {
                    isInvalidDate = true;
                }
                // Only the year length and the upper bounds of month and day are checked. For
                // example "2023-13-01" fails on month 13 and "23-01-01" fails on the year length.
                // A non-numeric part throws and is caught as invalid.
                if (tmp[0].length() != 4) {
                    isInvalidDate = true;
                } else if (new Long(tmp[1]) > 12) {
                    isInvalidDate = true;
                } else if (new Long(tmp[2]) > 31) {
                    isInvalidDate = true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            isInvalidDate=true;
        }
        if(isInvalidDate){
            throw new Exception("Invalid date format provided (" + date + "). (Required format 'yyyy-MM-dd')");
        }
        return date;
    }

    /**
     * This method is used to update ciType of software related to the software type
     * @param swIds <CODE>Object Array</CODE> software ids which related to the software Type
     * @param ciTypeId <CODE>Long</CODE> CI Type id
     */
    public void updateSwCIType(Object[] swIds,Long ciTypeId) throws Exception{
        // Each id is parsed from its toString value, so a non-numeric id throws and stops the
        // loop. Ids before it are already updated.
        for(Object softwareId : swIds){
            new SoftwareUtil().updateSwCIType(Long.valueOf(softwareId.toString()),ciTypeId);
        }
    }

    /**
     * This method is used to save the details of product type.
     * @param productTypeID <CODE>Long</CODE> ProductType ID
     * @param form <CODE>SetUpCommonForm</CODE> form that contains all details of product type
     * @param userId <CODE>Long</CODE> the userid of logged in user
     * @return <CODE>DataObject</CODE> Data Object containing saved product type details
     * @throws <CODE>Exception</CODE> as such
     */

    public DataObject saveProductTypeInfo(Long productTypeID, SetUpCommonForm form,Long userId) throws Exception {
        logger.entering("ProductTypeDefAction", "saveProductTypeInfo", new Object[]{productTypeID, form});
        StringBuffer prodtypeBuf = new StringBuffer();

        String name = form.getName();
        String user=getInstance().getEditedCIType("User");
        String deparment=getInstance().getEditedCIType("Department");
        // A name equal to the edited User or Department CI type name is refused with a plain
        // Exception that has no message.
        if(name!=null && (name.equals(user) || name.equals(deparment))){
            throw new Exception();
        }
        logger.log(Level.FINEST, "name : {0}", name);
        String description = form.getDescription();
        String resourceType = form.getResourceType();
        Long resourceTypeId = new Long(resourceType);
        Long categoryId = null;
        if(MDHSettings.getInstance().isITHelpdesk()) {
            String category = form.getCategory();
            categoryId = new Long(category);
        }else{
            categoryId= AssetUtil.getInstance().getCategoryId("Non-IT");
        }

        HashMap<String, String> formDataMap = new HashMap<>();
        formDataMap.put("name", name);
        formDataMap.put("description", description);
        formDataMap.put("resourceType", resourceType);
        // getCategory() is dereferenced here in every mode, so a null category throws even where
        // the category is not used.
        formDataMap.put("category", form.getCategory().toString());

        // Saving is done by the map-based overload below.
        return saveProductTypeInfo(productTypeID, formDataMap, userId);

    }

    /**
     * This method is used to save the details of product type.
     * @param productTypeID <CODE>Long</CODE> ProductType ID
     * @param formData <CODE>HashMap<String, String></CODE> hashmap that contains all details of product type
     * @param userId <CODE>Long</CODE> the userid of logged in user
     * @return <CODE>DataObject</CODE> Data Object containing saved product type details
     * @throws <CODE>Exception</CODE> as such
     */
    public DataObject saveProductTypeInfo(Long productTypeID, HashMap<String, String> formData, Long userId) throws Exception {
        // A null map saves nothing and returns null.
        if (formData == null) {
            return null;
        }
        StringBuffer prodtypeBuf = new StringBuffer();

        String name = formData.get("name");
        String description = formData.get("description");
        String resourceType = formData.get("resourceType");
        String category = formData.get("category");

        String user=getInstance().getEditedCIType("User");
        String deparment=getInstance().getEditedCIType("Department");
        if(name!=null && (name.equals(user) || name.equals(deparment))){
            throw new Exception();
        }
        logger.log(Level.FINEST, "name : {0}", name);

        // resourceType must hold a numeric id. Otherwise parsing throws before anything is
        // changed.
        Long resourceTypeId = new Long(resourceType);

        Long categoryId = null;
        // In IT helpdesk mode the category comes from the form. Otherwise it is always the
        // "Non-IT" category and the form value is ignored.
        if(MDHSettings.getInstance().isITHelpdesk()) {
            categoryId = new Long(category);
        }else{
            categoryId= AssetUtil.getInstance().getCategoryId("Non-IT");
        }
        logger.log(Level.FINEST, "description : {0}", description);

        Long rAssetTypeId = AssetUtil.getInstance().getResourceTypeId("Asset");

        Long rConsumbleTypeId = AssetUtil.getInstance().getResourceTypeId("Consumable");

        // getProductTypeDetails throws a ServiceDeskException when the id matches nothing, so the
        // reads of ComponentType values below always have a row to work on.
        DataObject prodTypeDO_before = getProductTypeDetails(productTypeID);
        Long beforeResourceTypeId=(Long)prodTypeDO_before.getFirstValue("ComponentType","RESOURCETYPEID");
        // Ownership is released only when the type moves away from Asset. It runs before the
        // update is saved, while the stored row still carries the Asset type id. Ids are compared
        // through intValue.
        if(rAssetTypeId.intValue() != resourceTypeId.intValue() && beforeResourceTypeId.intValue() == rAssetTypeId.intValue()) {
            deAssignOwnership((Long) prodTypeDO_before.getFirstValue("ComponentType", "COMPONENTTYPEID"), userId);
        }

        logger.log(Level.FINEST, "The product type details before updation is {0}", prodTypeDO_before);

        // The change text is built only when the ComponentType table is present. Otherwise the log
        // entry below gets an empty message.
        if (prodTypeDO_before.containsTable("ComponentType")) {
            prodTypeDO_before.set("ComponentType", "COMPONENTTYPENAME", name);
            prodTypeDO_before.set("ComponentType", "DESCRIPTION", description);
            prodTypeDO_before.set("ComponentType", "RESOURCECATEGORYID", categoryId);
            prodTypeDO_before.set("ComponentType", "RESOURCETYPEID", resourceTypeId);
            prodtypeBuf.append("Product type updated - \n");
            prodtypeBuf.append("Name: \"" + name + "\"");
            prodtypeBuf.append(", Type ID: \"" + resourceTypeId + "\"");
            prodtypeBuf.append(", Category ID: \"" + categoryId + "\"");
            prodtypeBuf.append(", Description: \"" + description + "\"");
        }

        // The returned object is what a new CI type is built from when the type leaves Consumable.
        DataObject prodTypeDO_after = ResourcesUtil.getInstance().update(prodTypeDO_before);

        // Compares the type before and after the save. A save that keeps the same type takes
        // neither branch, so CI types and resources are left as they were.
        if(rConsumbleTypeId.intValue() == resourceTypeId.intValue() && beforeResourceTypeId.intValue() != rConsumbleTypeId.intValue() ){
            //changed to consumables- remove entries from resources & citype & ReportDefinition
            removeResourcesCITypeEntries(productTypeID);
        }
        else if(beforeResourceTypeId.intValue() == rConsumbleTypeId.intValue() && rConsumbleTypeId.intValue() != resourceTypeId.intValue()){
            //changed from consumables- add entry to citype- report definition
            getInstance().createCITypeFormProductType(prodTypeDO_after);
        }
        // The system log entry is written for every save, whichever branch ran above.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Product Type", prodtypeBuf.toString(), "", 2, 2);


        logger.exiting("ProductTypeDefAction", "saveProductTypeInfo", prodTypeDO_after);
        return prodTypeDO_after;
    }

    /**
     * This method is used to release the resource from owner.
     * @param componentTypeId <CODE>Long</CODE> component Type id
     * @param userId <CODE>Long</CODE> the id from SDUser table of the logged in user
     */
    public void deAssignOwnership(Long componentTypeId,Long userId) throws Exception{
        String[] cTypeId = new String[]{"COMPONENTTYPEID"};
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ComponentType"));
        Join join = new Join("ComponentType","ComponentDefinition",cTypeId,cTypeId,1);
        sq.addJoin(join);
        String[] componentId = new String[]{"COMPONENTID"};
        Join join_componentDefinition = new Join("ComponentDefinition","Resources",componentId, componentId,1);
        sq.addJoin(join_componentDefinition);
        String[] resourceId = new String[]{"RESOURCEID"};
        String[] asstToResourceId = new String[]{"ASSTTORESOURCEID"};
        Join join_resources = new Join("Resources","ResourceAssociation",resourceId,asstToResourceId,1);
        sq.addJoin(join_resources);
        sq.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
        sq.addSelectColumn(Column.getColumn("Resources", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeId, 0);
        sq.setCriteria(criteria);
        DataObject resourceDO = DataAccessUtil.getInstance().get(sq);
        if(resourceDO.containsTable("ResourceAssociation")) {

            Iterator resourceOwnerRows = resourceDO.getRows("ResourceAssociation");
            while (resourceOwnerRows.hasNext()) {
                Row resourceOwnerRow = (Row) resourceOwnerRows.next();
                Long rId = (Long) resourceOwnerRow.get("RESOURCEID");

                // Each resource associated to a resource of this product type is moved to the "In
                // Store" state on behalf of userId.
                Long asStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
                AssetUtil.getInstance().handleState(rId, asStateId, userId, true,null);
            }
        }
        // Afterwards, history rows that name any of these resources as the association target are
        // deleted.
        if(resourceDO.containsTable("Resources")) {
             Iterator resourceRows = resourceDO.getRows("Resources");
             while (resourceRows.hasNext()) {
                 Row resourceRow = (Row) resourceRows.next();
                 Long rId = (Long) resourceRow.get("RESOURCEID");
                 Criteria c = new Criteria(Column.getColumn("ResourceAssociationHistory", "ASSTTORESOURCEID"), rId, 0);
                 ResourcesUtil.getInstance().delete(c);
             }
         }
    }

    /**
     * This method is used to remove the resource and component Type of resources of given component Type.
     * when product type/component Type changed to CONSUMABLE
     * @param componentTypeId <CODE>Long</CODE> component Type id
     */
    public void removeResourcesCITypeEntries(Long componentTypeId) throws Exception{
        String[] cTypeId = new String[]{"COMPONENTTYPEID"};
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ComponentType"));
        Join join = new Join("ComponentType","ComponentDefinition",cTypeId,cTypeId,1);
        sq.addJoin(join);
        String[] componentId = new String[]{"COMPONENTID"};
        Join join_componentDefinition = new Join("ComponentDefinition","Resources",componentId, componentId,1);
        sq.addJoin(join_componentDefinition);
        sq.addSelectColumn(Column.getColumn("Resources", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeId, 0);
        sq.setCriteria(criteria);
        DataObject resourceDO = DataAccessUtil.getInstance().get(sq);
        if(resourceDO.containsTable("Resources")) {
             Iterator resourceRows = resourceDO.getRows("Resources");
             while (resourceRows.hasNext()) {
                 Row resourceRow = (Row) resourceRows.next();
                 Long rId = (Long) resourceRow.get("RESOURCEID");
                 // The barcode id is read before the resource row is deleted, so the matching
                 // Barcodes row can still be removed afterwards.
                 Object barcodeId=resourceRow.get("BARCODEID");

                 Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), rId, 0);
                 ResourcesUtil.getInstance().delete(c);

                 if(barcodeId!=null){
                     Criteria barcodeCri=new Criteria(Column.getColumn("Barcodes","BARCODEID"), (Long) barcodeId,0);
                     ResourcesUtil.getInstance().delete(barcodeCri);
                 }
             }
         }

            // Only the first CIType row mapped to this component type is handled. MAPTO is cleared
            // and saved first, then the row is deleted by TYPEID.
            Criteria c = new Criteria(Column.getColumn("CIType", "MAPTO"), componentTypeId, 0);
            DataObject tmpObj = DataAccessUtil.getInstance().get("CIType", c);
            if (tmpObj.containsTable("CIType")) {
                Row ciTypeRow = tmpObj.getFirstRow("CIType");
                Long ciTypeId = (Long)ciTypeRow.get("TYPEID");
                ciTypeRow.set("MAPTO",null);
                tmpObj.updateRow(ciTypeRow);
                ResourcesUtil.getInstance().update(tmpObj);
                 c = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0);
                ResourcesUtil.getInstance().delete(c);
                // The type name comes from the row held in memory, which is still readable after
                // the database row is gone.
                deleteReportEntries((String)ciTypeRow.get("TYPENAME"));
                }
    }

    /**
     * This method is used to get details of productType.
     * @param productTypeID <CODE>Long</CODE> ProductType ID
     * @return <CODE>DataObject</CODE> DataObject containing product type details
     */
    public DataObject getProductTypeDetails(Long productTypeID) throws Exception {
        logger.entering("ProductTypeDefAction", "getProductTypeDetails", productTypeID);
        String[] columns = new String[]{"RESOURCECATEGORYID"};
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ComponentType"));
        Join join = new Join("ComponentType","ResourceCategory",columns,columns,1);
        sq.addJoin(join);
        sq.addSelectColumn(Column.getColumn("ComponentType", "*"));
        sq.addSelectColumn(Column.getColumn("ResourceCategory", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeID, 0);
        sq.setCriteria(criteria);
        DataObject prodTypeDO =DataAccessUtil.getInstance().get(sq);
        // An empty result is turned into a ServiceDeskException carrying the ER_NO_DATA_EXISTS
        // code, so callers never get an empty object back.
        if (prodTypeDO.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("ProductType does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        logger.exiting("ProductTypeDefAction", "getProductTypeDetails", prodTypeDO);
        return prodTypeDO;
    }

    /**
     * Returns true if CI is in Expired/disposed state, false otherwise.
     * @param ciId <CODE>Long</CODE> CI id
     * @throws <CODE>Exception</CODE> as such
     * @return <CODE>boolean</CODE> True if CI is in Expired/disposed state, false otherwise.
     */
    public boolean isDisposedORExpired(Long ciId) throws Exception{
        boolean res = false;
        // A null id, or a resource with no state id, gives false.
        if(ciId!= null){
           Criteria cri = new Criteria(Column.getColumn("Resources", "CIID"), ciId, 0);
           Long resStateId = (Long)DBUtilities.getInstance().getResultObject("Resources", cri, "RESOURCESTATEID");
           if(resStateId!=null){
             res = ResourceStateInfoUtil.getInstance().isDisposedORExpiredStateId(resStateId);
           }
        }
    return res;
    }

    /**
     * Returns resourcestate of CI
     * @param ciId <CODE>Long</CODE> CI id
     * @throws <CODE>Exception</CODE> as such
     * @return <CODE>String</CODE> resourcestate
     */
    public String getResourceState(Long ciId) throws Exception{
    String resourceState = null;
        // Returns null for a null id or a resource with no state id. The description is looked up
        // in the shared ResourceState object, not by a new query.
        if(ciId !=null){
            Criteria cri = new Criteria(Column.getColumn("Resources", "CIID"), ciId, 0);
            Long resStateId = (Long)DBUtilities.getInstance().getResultObject("Resources", cri, "RESOURCESTATEID");
            if(resStateId!=null){
                DataObject resourceStateDO = ResourceStateInfoUtil.getInstance().getAllResourceStateDO();
                if (resourceStateDO!= null && resourceStateDO.containsTable("ResourceState")){
                    Criteria criteria=new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"),resStateId,0, false);
                    resourceState=(String)resourceStateDO.getRow("ResourceState", criteria).get("STATEDESC");
                }
            }
        }
    return resourceState;
    }

    /**
     * Returns all the atributes of the relevant CI
     * @param ciId <CODE>Long</CODE> CI id
     * @param ciTypeId <CODE>Long</CODE>
     * @throws <CODE>Exception</CODE> as such
     * @return <CODE>DataObject</CODE>DataObject of attributes
     */
    public DataObject getCITypesAttributesDO(Long ciId, Long ciTypeId)
       throws Exception {
     DataObject resDO = null;
     if(ciId != null){
        // When no type is given, the CI's own type is looked up.
        if(ciTypeId==null){
           ciTypeId = getCITypeId(ciId);
        }
        // The attribute tables come from every CIType id that getParentCITypeIds returns for this
        // type.
        Vector ciTypeIds = getParentCITypeIds(ciTypeId, null);
        if (ciTypeIds.size() > 0) {
          DataObject ciTypeDO = DataAccessUtil.getInstance().get("CIType",
            new Criteria(Column.getColumn("CIType",
            "TYPEID"), ciTypeIds.toArray(), 8));
          Iterator itr = ciTypeDO.getRows("CIType");
          String baseTableName = null;
          String[] col = {"CIID"};
          SelectQuery sq = null;
          // The first CIType row with a table name becomes the base table, and every later one is
          // joined to it on CIID. Rows with no table name are skipped.
          while (itr.hasNext()) {
            Row r = (Row)itr.next();
            String tableName = (String)r.get("TABLENAME");
            if(tableName != null){
              if(baseTableName != null){
                 sq.addSelectColumn(Column.getColumn(tableName, "*"));
                 Join j = new Join(baseTableName, tableName,col, col, 1);
                        sq.addJoin(j);
              }
              else{
                 baseTableName = tableName;
                 sq = new SelectQueryImpl(Table.getTable(baseTableName));
                 sq.addSelectColumn(Column.getColumn(tableName, "*"));
              }
            }
          }
          // sq stays null when none of the types has a table, and the method then returns null, as
          // it does for a null ciId.
          if(sq != null){
              // The CIID filter is put on the base table only. The other tables are reached
              // through the CIID joins.
              Criteria c = new Criteria(Column.getColumn(baseTableName, "CIID"), ciId, 0);
              sq.setCriteria(c);
              logger.log(Level.FINE,"qryyyyyyyyyyyyyy "+RelationalAPI.getInstance().getSelectSQL(sq));
              resDO = DataAccessUtil.getInstance().get(sq);
          }
        }
      }
      return resDO;
    }



}
