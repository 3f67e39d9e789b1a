package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.core.SoftwareFactory;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.framework.repository.Repository;
import com.calvodex.servicedesk.common.ImageUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Software utilities: updating a software record's details and looking up
 * license allocation and downgrade information, including site-based
 * filtering of those lookups.
 */
public class SoftwareUtil extends Repository {

    /**
     * Every step runs in its own try block, so one failure does not stop the rest. The returned
     * text is "success" only if no step failed. Otherwise it is the text of the last failing step,
     * since later steps overwrite it.
     */
    public String updateSoftwareDetails(Long softwareId, Long ciTypeId, Long manufacturerId, Long categoryId, Long softwareTypeId, String description, Double cost, String[] imagesArr) throws Exception {
        Long[] swIds=new Long[1];
        swIds[0]=softwareId;
        String message = "success";
        //Set SWCITYPE.
        try {
            if(ciTypeId!=null){
                // -1 means clear the CI type, so null is written.
                if(ciTypeId==-1){
                    ciTypeId=null;
                }
                // Only the CI type step runs in an explicit user transaction, and it is rolled
                // back on failure. The other steps commit on their own.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                CMDBUtil.getInstance().updateSwCIType(swIds, ciTypeId);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            }
        }
        catch (Exception exp) {
            AssetUtil.rollback();
            exp.printStackTrace();
            message = "Error while updating CI Type.";
        }
        //Set Manufacturer
        try{
            if(manufacturerId!=null){
                updateSoftwareManufacturer(softwareId, manufacturerId);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            message = "Error while updating software manufacturer.";
        }
        // set software category id
        try {
            if(categoryId!=null){
                new SoftwareFactory().updateSoftwareCategory(new Long[]{softwareId}, categoryId);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            message = "Error while updating software category.";
        }
        //update software type
        try{
            if(softwareTypeId!=null){
                DataTransferObject respObj = new SoftwareFactory().updateSoftwareType(softwareTypeId, swIds );
                // A non-success status from the factory sets its own message without throwing.
                if(respObj.statusCode!=SoftwareConstants.SUCCESS){
                    message = respObj.message;
                }
            }
        }
        catch (Exception excep) {
            excep.printStackTrace();
            message = "Error while updating software type.";
        }
        //Update Software Description, cost and images
        try {
            // The row is loaded and written only when at least one of these is given. If no
            // SoftwareList row matches softwareId, nothing happens and no error is reported.
            if (description != null || cost != null || imagesArr != null) {
                DataObject myDobj = DataAccessUtil.getInstance().get("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0));
                Row row = null;
                if (myDobj.containsTable("SoftwareList")) {
                    row = myDobj.getFirstRow("SoftwareList");
                    if (description != null) {
                        row.set("DESCRIPTION", description);
                    }
                    // Cost and images are ignored unless the ServiceCatalog module is enabled.
                    if(cost != null && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
                        row.set("COST", cost);
                    }
                    String oldImages=null,images=null;
                    if(imagesArr != null && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
                        oldImages = (String)row.get("IMAGES");
                        // An empty array, or a first element of "", clears IMAGES to null.
                        if(imagesArr != null && imagesArr.length>0 && !"".equals(imagesArr[0])){
                            images =  ImageUtil.getInstance().getImageNamesFromImgPath(imagesArr);                        
                        }
                        row.set("IMAGES", images);
                    }
                    myDobj.updateRow(row);
                    DataAccessUtil.getInstance().update(myDobj);
                    // This gets the old and new image names so it can reconcile uploads. When
                    // imagesArr is null, both are null.
                    if(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
                        ImageUtil.getInstance().handleUploadedImages(softwareId, ImageUtil.UploadEntity.SOFTWARE, oldImages, images);
                    }
                }
            }
        }
        catch (Exception expn) {
            expn.printStackTrace();
            message = "Error while updating software description.";
        }
        return message; 
        
    }     
    
    /**
     * Returns allocation counts for a software: licenses downgraded from it to other software,
     * plus its own installations. All counts are filtered by site as in
     * updateSiteCriteriaForSoftware.
     */
    public HashMap getAllocatdDetails(Long softwareId,Long siteId) throws Exception{
        SelectQuery sql = new  SelectQueryImpl(Table.getTable("DowngradeLicenses")); 
        String downgradedLicId[] = {"DOWNGRADEDLICENSEID"};
        String softwareLicId[] = {"RESOURCEID"};
        Join swLicense=new Join("DowngradeLicenses","SoftwareLicenses",downgradedLicId,softwareLicId,1);
        sql.addJoin(swLicense);
        Join swWorkstationJoin=new Join("SoftwareLicenses","Resources",softwareLicId,softwareLicId,1);
        sql.addJoin(swWorkstationJoin);
        Join swWorkstationJoinLocation=new Join("Resources","ResourceLocation",softwareLicId,softwareLicId,1);
        sql.addJoin(swWorkstationJoinLocation);

        String swId[] = {"SOFTWAREID"};
        String downgradedSWId[] = {"DOWNGRADEDTO"};
        Join swToLicense=new Join("DowngradeLicenses","SoftwareList",downgradedSWId,swId,1);
        sql.addJoin(swToLicense);
        
        sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "*"));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ALLOCATED"));
        Criteria criteria=new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"), softwareId, 0);
        criteria=criteria.and(Column.getColumn("SoftwareLicenses","ALLOCATED"), 0L, 5);
        sql.setCriteria(criteria);
        //Add site criteria depending on the user's access
        if(ServiceDeskUtil.getInstance().isRestrictedAccess() && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
            updateSiteCriteriaForSoftware(sql, siteId,true);
        }else{
            updateSiteCriteriaForSoftware(sql, siteId);
        }
        DataObject dObj = DataAccessUtil.getInstance().get(sql);

        HashMap otherSWLicenseAllocated=new LinkedHashMap(); 
        HashMap allocatedToOtherSoftwares = new LinkedHashMap();        
        Long allocatedToOtherSoftwareCount = 0L;
        if(dObj.containsTable("DowngradeLicenses")){
            Row row = null;
            Iterator it = dObj.getRows("DowngradeLicenses");
            while(it.hasNext()){
                row= (Row) it.next();
                
                // ALLOCATED is cast to Long. The license row is found by the id the
                // DowngradeLicenses row points to.
                Long allocated=(Long) dObj.getRow("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"),(Long)row.get("DOWNGRADEDLICENSEID"), 0)).get("ALLOCATED");
                String swName=(String)dObj.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"),(Long)row.get("DOWNGRADEDTO"), 0)).get("SOFTWARENAME");
                // Dots in names become U+2022, so keys of the returned maps differ from the stored
                // names. Callers must apply the same replacement to look one up.
                swName=swName.replaceAll("\\.", "\u2022");
                // Rows are summed per display name. Two different software with one name merge
                // into one entry that keeps the first row's DOWNGRADEDTO id. Example: A=3, B=2,
                // A=4 gives {A=7, B=2} and a total of 9.
                allocatedToOtherSoftwareCount = allocatedToOtherSoftwareCount + allocated;
                if(otherSWLicenseAllocated.containsKey(swName))
                {                    
                    allocated=allocated+(Long)otherSWLicenseAllocated.get(swName);
                }
                else{
                    allocatedToOtherSoftwares.put(swName, (Long)row.get("DOWNGRADEDTO"));
                }
                otherSWLicenseAllocated.put(swName,allocated);
            }
        }
        
        sql = new  SelectQueryImpl(Table.getTable("SoftwareList"));
        Join softwareDetails=new Join("SoftwareList","SoftwareInfo",swId,swId,1);
        sql.addJoin(softwareDetails);
        
        String wsId[] = {"WORKSTATIONID"};
        Join resourceLocation=new Join("SoftwareInfo","ResourceLocation",wsId,softwareLicId,1);
        sql.addJoin(resourceLocation);
        criteria=new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId,0);
        criteria=criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"),null,1);
        sql.setCriteria(criteria);
        //Add site criteria depending on the user's access
        if(ServiceDeskUtil.getInstance().isRestrictedAccess() && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
            updateSiteCriteriaForSoftware(sql, siteId,true);
        }else{
            updateSiteCriteriaForSoftware(sql, siteId);
        } 
        // The count is aliased as SOFTWAREINFOID so it is read back under that column of
        // SoftwareInfo. It comes back as an Integer, not a Long.
        Column count = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();
        count.setColumnAlias("SOFTWAREINFOID");
        count.setColumnName("SOFTWAREINFOID");
        count.setTableAlias("SoftwareInfo");
        sql.addSelectColumn(count);
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        // The name is wrapped in MAX only so it can be selected with the GROUP BY on SOFTWAREID.
        // Since grouping is on that one id, there is at most one row.
        Column softwareName=Column.getColumn("SoftwareList", "SOFTWARENAME").maximum();
        softwareName.setColumnName("SOFTWARENAME");
        softwareName.setColumnAlias("SOFTWARENAME");
        softwareName.setTableAlias("SoftwareList");
        sql.addSelectColumn(softwareName);
        ArrayList list=new ArrayList(1);
        list.add(Column.getColumn("SoftwareList", "SOFTWAREID"));
        GroupByClause gbc=new GroupByClause(list);
        sql.setGroupByClause(gbc);
        dObj = DataAccessUtil.getInstance().get(sql);        
        String baseSoftwareName = null;
        Long totalLicenseOfBaseSoftware = 0l;
        // baseSoftwareName stays null when nothing matched the criteria.
        if(dObj.containsTable("SoftwareList")){
            baseSoftwareName = (String)dObj.getFirstRow("SoftwareList").get("SOFTWARENAME");
            baseSoftwareName=baseSoftwareName.replaceAll("\\.", "\u2022");
        }
        Long allocateBaseSoftwareCount=0L;
        if(dObj.containsTable("SoftwareInfo")){
            Row row = dObj.getFirstRow("SoftwareInfo");            
            // Both totals get the same count. totalAllocated is this count plus the downgraded
            // allocations, for example 5 + 9 = 14.
            allocateBaseSoftwareCount = allocateBaseSoftwareCount + (Integer)row.get("SOFTWAREINFOID");
            totalLicenseOfBaseSoftware = totalLicenseOfBaseSoftware + (Integer)row.get("SOFTWAREINFOID");
        }        
        Long totalAllocated = totalLicenseOfBaseSoftware + allocatedToOtherSoftwareCount;   

        HashMap hash=new LinkedHashMap();
        hash.put("allocatedToOtherSoftwares", allocatedToOtherSoftwares);
        hash.put("otherSWLicenseAllocated",otherSWLicenseAllocated);
        hash.put("totalAllocated",totalAllocated);
        hash.put("baseSoftwareName", baseSoftwareName);
        hash.put("allocateBaseSoftwareCount",allocateBaseSoftwareCount);       
        return hash;
    }
    
    /**
     * Same as the three-argument form with resources in no site matched as SITEID -1.
     */
    private void updateSiteCriteriaForSoftware(SelectQuery sql,Long siteId) throws Exception {
       updateSiteCriteriaForSoftware(sql, siteId,false);
   }
    
    /**
     * siteId selects the scope: above 0 means one site, -2 means resources in no site, -1 means
     * every site of the current user. When fetchNotInAnySite is true, "no site" is matched as a
     * null SITEID. Otherwise it is matched as SITEID -1. The query must already join
     * ResourceLocation.
     */
    private void updateSiteCriteriaForSoftware(SelectQuery sql,Long siteId, boolean fetchNotInAnySite) throws Exception {
       Criteria criteria = sql.getCriteria();
       if(ServiceDeskUtil.getInstance().isRestrictedAccess())
       {
           ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());    
           // addSiteCriteria replaces the query's criteria, so it is read again here. Using the
           // copy from before that call would drop the user's site restriction.
           criteria = sql.getCriteria();
           if(siteId != null && siteId > 0){
                criteria = criteria.and(Column.getColumn("ResourceLocation","SITEID"),siteId,0);
           }
           else if(siteId != null && siteId == -2){                    
               if(fetchNotInAnySite){
                   criteria = criteria.and(Column.getColumn("ResourceLocation","SITEID"),null,0);
               }
               else{
                    criteria = criteria.and(Column.getColumn("ResourceLocation","SITEID"),-1L,0);
               }
           }
           else if(siteId != null && siteId == -1)
           {
                Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
                if(siteDetails != null && siteDetails.size() > 0)
                {
                    ArrayList userSites = new ArrayList(siteDetails.size());
                    Iterator it = siteDetails.keySet().iterator();
                    while(it.hasNext())
                    {
                        userSites.add(it.next());
                    }
                    Criteria criTemp = new Criteria(Column.getColumn("ResourceLocation","SITEID"),userSites.toArray(),8);
                    if(fetchNotInAnySite){
                        criTemp = criTemp.or(Column.getColumn("ResourceLocation","SITEID"),null,0);
                    }
                    criteria = criteria.and(criTemp);
                }
                else if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
                    if(fetchNotInAnySite){
                        criteria = criteria.and(Column.getColumn("ResourceLocation","SITEID"), null, 0);
                   }
                   else{
                        criteria = criteria.and(Column.getColumn("ResourceLocation","SITEID"), -1L, 0);
                   }
                }
           }               
       }
       else {
                // Without restricted access no user-site criteria is added, so -1 or null leaves
                // the query unfiltered by site. Here -2 always compares SITEID with -1, never with
                // null.
                if(siteId != null && siteId > 0){
                    criteria = criteria.and(Column.getColumn("ResourceLocation","SITEID"),siteId,0);
                }
                else if(siteId != null && siteId == -2){
                    criteria = criteria.and(Column.getColumn("ResourceLocation","SITEID"),-1L,0);
                }
        }
        sql.setCriteria(criteria);
    }   
    /**
     * Maps each active license downgraded to this software, keyed by DOWNGRADEDLICENSEID, to the
     * name of the software it was downgraded from, in row order. Returns null, not an empty map,
     * when no row matches.
     */
    public Map getAvailableDowngradeLicenseDetails(Long softwareId, Long selectedSiteId) throws Exception
    {
        SelectQuery sql = new  SelectQueryImpl(Table.getTable("DowngradeLicenses")); 
        String swId[] = {"SOFTWAREID"};
        String downgradedSWId[] = {"DOWNGRADEDFROM"};
        Join swToLicense=new Join("DowngradeLicenses","SoftwareList",downgradedSWId,swId,1);
        sql.addJoin(swToLicense);
        
        String softwareLicId[] = {"RESOURCEID"};
        String downgradedLicId[] = {"DOWNGRADEDLICENSEID"};
        Join swLicense=new Join("DowngradeLicenses","SoftwareLicenses",downgradedLicId,softwareLicId,1);
        sql.addJoin(swLicense);
        
        String licenseStatusId[] = {"STATUSID"};
        Join licenseStatusJoin=new Join("SoftwareLicenses","LicenseStatus",licenseStatusId,licenseStatusId,1);
        sql.addJoin(licenseStatusJoin); 
        
        sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
        sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
        sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
        Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"), softwareId, 0);
        cri = cri.and(Column.getColumn("LicenseStatus","STATUSNAME"), "Active", 0,false);
        sql.setCriteria(cri);
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "SoftwareLicenses");
            // A positive site also keeps licenses whose resource has no site. -2 keeps only those
            // with no site.
            if (selectedSiteId != null && selectedSiteId > 0) {
                Criteria criteria = sql.getCriteria();
                Criteria tempCriteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), selectedSiteId, 0);
                tempCriteria = tempCriteria.or(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
                criteria = criteria.and(tempCriteria);
                sql.setCriteria(criteria);
            }
            else if(selectedSiteId!=null && selectedSiteId == -2){
                Criteria criteria = sql.getCriteria();               
                criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
                sql.setCriteria(criteria);
            }            
            else{
                 ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
            }
        } else {
            // Without restricted access, site tables are joined only for a positive site or -2.
            // Otherwise the result is not filtered by site.
            if (selectedSiteId != null && selectedSiteId > 0) {
                ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "SoftwareLicenses");
                Criteria criteria = sql.getCriteria();
                Criteria tempCriteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), selectedSiteId, 0);
                tempCriteria = tempCriteria.or(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
                criteria = criteria.and(tempCriteria);
                sql.setCriteria(criteria);
            }
            else if(selectedSiteId!=null && selectedSiteId == -2){
                ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "SoftwareLicenses");
                Criteria criteria = sql.getCriteria();               
                criteria = criteria.and(Column.getColumn("ResourceLocation","SITEID"),null,0);
                sql.setCriteria(criteria);
            }
        }
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        Map licenseDetails = null;
        if(dObj.containsTable("DowngradeLicenses")){
            licenseDetails = new LinkedHashMap(dObj.size("DowngradeLicenses"));
            Long downgradedLicenseDetailsId = null;
            Long downgradedFromSoftwareId = null;
            Row row = null, softwareRow=null;
            Iterator it = dObj.getRows("DowngradeLicenses");
            while(it.hasNext()){
                row= (Row) it.next();
                downgradedLicenseDetailsId = (Long)row.get("DOWNGRADEDLICENSEID");
                downgradedFromSoftwareId = (Long)row.get("DOWNGRADEDFROM");
                cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"),downgradedFromSoftwareId, 0);
                softwareRow = dObj.getRow("SoftwareList", cri);
                // A row whose source software is not in the result is skipped rather than added
                // with a null name.
                if(softwareRow != null){
                     licenseDetails.put(downgradedLicenseDetailsId, softwareRow.get("SOFTWARENAME"));
                }               
            }
        }
        return licenseDetails;       
        
    }      
   
}
