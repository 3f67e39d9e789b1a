package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtil {
    private static Logger logger;
    /**
     * SDAdmin sees every asset. Other users get access when the asset has no site and either they
     * hold the "Resources not in any site" role or it has an OrganizationLicenses row, or when the
     * asset's site is among the user's sites. Role checks do not use userId; only the site lookup
     * does.
     */
    public boolean isUserAllowed(Long userId, Long assetId ) throws Exception {
        boolean allowed = false;
        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            allowed = true;
        } else {
            //Check whether the user site and asset site is same or not
            Criteria criteria = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), assetId, QueryConstants.EQUAL);
            DataObject resourceLocationDO = DataAccessUtil.getInstance().get("ResourceLocation",criteria);
            if(resourceLocationDO.containsTable("ResourceLocation")) {
                Long siteId = (Long)resourceLocationDO.getFirstValue("ResourceLocation", "SITEID");
                // A ResourceLocation row with a null SITEID is handled like an asset with no
                // location row at all, except that the user's sites are still checked below.
                if(siteId == null ) { /*No-site scanned assets*/

                    if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                        allowed = true;
                    } else {

                        //Assets with an organization license are allowed irrespective of the site association
                        criteria = new Criteria(Column.getColumn("OrganizationLicenses", "RESOURCEID"), assetId, QueryConstants.EQUAL);
                        resourceLocationDO = DataAccessUtil.getInstance().get("OrganizationLicenses",criteria );
                        if(resourceLocationDO.containsTable("OrganizationLicenses")){
                            allowed = true;
                        }
                    }
                }
                if(!allowed) {
                    Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(userId);
                    // A null siteId never grants access here, so an asset without a site relies
                    // only on the role or licence checks above.
                    if(siteId != null && siteDetails.containsKey(siteId  )){
                        allowed = true;
                    }
                }
            }else{
                //Assets with an organization license are allowed irrespective of the site association
                if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                    allowed = true;
                } else {
                    criteria = new Criteria(Column.getColumn("OrganizationLicenses", "RESOURCEID"), assetId, QueryConstants.EQUAL);
                    resourceLocationDO = DataAccessUtil.getInstance().get("OrganizationLicenses",criteria );
                    if(resourceLocationDO.containsTable("OrganizationLicenses")){
                        allowed = true;
                    }
                }
            }
        }
        return allowed;
    }
    /**
     * Each department of the site goes through the single-department overload, so no bulk subquery
     * is used and UserDepartment rows are deleted as for a direct department delete.
     */
    public void handleSiteDeletion(Long siteID,Long userID) throws Exception {
        DataObject dObj = getSiteDeptList(new Long[]{siteID});
        if(dObj.containsTable("DepartmentDefinition")) {
            Iterator itr = dObj.getRows("DepartmentDefinition");
            while(itr.hasNext()) {
                Row departmentDefinitionRow = (Row)itr.next();
                Long DEPTID = (Long)departmentDefinitionRow.get("DEPTID");
                handleDepartmentDeletion(DEPTID, userID);
            }
        }
    }
    public void handleDepartmentDeletion(Long DEPTID,Long userID  ) throws Exception  {
        handleDepartmentDeletion(DEPTID, userID, null, false, false);    }
    /**
     * With isBulk and a non-null siteID, every criterion below matches all departments of that
     * site through a subquery and DEPTID is ignored. Otherwise only DEPTID is matched.
     */
    public void handleDepartmentDeletion(Long DEPTID,Long userID,Long siteID,boolean isBulk , boolean invokedFromSiteDelete ) throws Exception {
        SelectQuery subQuery = null;
        DerivedColumn deptIDS = null;
        if(isBulk && siteID != null){
            subQuery = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
            subQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
            subQuery.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),siteID,QueryConstants.EQUAL));
            deptIDS = new DerivedColumn("DEPTID", subQuery);
        }
        
        //UserDepartment relation
        Criteria criteria  = null;
        if(deptIDS != null){
            criteria = new Criteria(Column.getColumn("UserDepartment", "DEPTID"),deptIDS,QueryConstants.IN);
        }else{
            criteria = new Criteria(Column.getColumn("UserDepartment", "DEPTID"),DEPTID,QueryConstants.EQUAL);
        }
        // UserDepartment rows are deleted only outside an MDH setup and only when this call is not
        // part of a site deletion, so users keep their department links while the site itself is
        // removed.
        if(!MDHSettings.getInstance().isMDHSetup() && !invokedFromSiteDelete){//To retain while deleting the site itself
        	ResourcesUtil.getInstance().delete(criteria);
        }

        //clearing relation between sw lic and dept
        Criteria criteria1 = null;
        if(deptIDS != null){
            criteria1 = new Criteria(Column.getColumn("SoftwareLicenses", "DEPTID"),deptIDS,QueryConstants.IN);
        }else{
            criteria1 = new Criteria(Column.getColumn("SoftwareLicenses", "DEPTID"),DEPTID,QueryConstants.EQUAL);
        }
        // Software licences are always detached from the department(s), whatever the setup or
        // caller.
        UpdateQuery updateQuery = new UpdateQueryImpl("SoftwareLicenses");
        updateQuery.setUpdateColumn("DEPTID", null);
        updateQuery.setCriteria(criteria1);
        MDHSettings.getInstance().updateAllHelpdeskData(updateQuery);
        
        // The following block runs only when (not an MDH setup or the user has SDAdmin) and (not
        // invoked from site deletion or an MDH setup). In a non-MDH setup a site-driven call
        // therefore skips it, while a plain department delete always runs it.
        if( (!MDHSettings.getInstance().isMDHSetup() || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
			&& (!invokedFromSiteDelete || MDHSettings.getInstance().isMDHSetup()) ){
	        //Resources under the department without user or association are moved to "In Store"
	        String[] resourceOwnerId = { "RESOURCEOWNERID" };
	        SelectQueryImpl sqImpl = new SelectQueryImpl(Table
	                .getTable("ResourceOwner"));
	        Join join = new Join("ResourceOwner", "ResourceAssociation", resourceOwnerId,
	                resourceOwnerId, Join.LEFT_JOIN);
	        sqImpl.addJoin(join);
	        String[] resourceId = { "RESOURCEID" };
	        Join join_resources = new Join("ResourceOwner", "Resources", resourceId,
	                resourceId, Join.LEFT_JOIN);
	        sqImpl.addJoin(join_resources);
	
	        if(deptIDS != null){
	            criteria = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"),deptIDS,QueryConstants.IN);
	        }else{
	            criteria = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"),DEPTID,QueryConstants.EQUAL);
	        }
	        sqImpl.setCriteria(criteria);
	        sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
	        sqImpl.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
	        sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
	        DataObject resourceDeptDO = ResourcesUtil.getInstance().get(sqImpl);
	        if(resourceDeptDO.containsTable("Resources")) {
	            boolean toUpdate = false;
	            Iterator resourceRows = resourceDeptDO.getRows("Resources");
	            // Each resource of the department ends in one of three ways. If it has an owning
	            // user, only the department link is cleared. If its owner has an association row,
	            // the link is also just cleared. Otherwise it is moved to "In Store".
	            while(resourceRows.hasNext()) {
	                Row resourceRow = (Row)resourceRows.next();
	                Long rId = (Long)resourceRow.get("RESOURCEID");
	                Criteria c = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"),rId,QueryConstants.EQUAL);
	                // Resources is reached by a join from ResourceOwner, so a Resources row here
	                // always has an owner row with the same RESOURCEID.
	                Row rOwnerRow = resourceDeptDO.getRow("ResourceOwner", c);
	                Long uId = (Long)rOwnerRow.get("USERID");
	                if(uId != null) {
	                    rOwnerRow.set("DEPTID", null );
	                    resourceDeptDO.updateRow(rOwnerRow);
	                    toUpdate = true;
	                    continue;
	                }
	                Row rAssociationRow = new Row("ResourceAssociation");
	                rAssociationRow.set("RESOURCEOWNERID",  rOwnerRow.get("RESOURCEOWNERID"));
	                rAssociationRow = resourceDeptDO.findRow(rAssociationRow);
	                if(rAssociationRow != null) {
	                    rOwnerRow.set("DEPTID", null );
	                    resourceDeptDO.updateRow(rOwnerRow);
	                    toUpdate = true;
	                    continue;
	                }
	                Long resourceStateId =  CommonAssetUtil.getInstance().getAssetStateId("In Store");
	                // The state change is applied at once, per resource. The owner row of such a
	                // resource keeps its DEPTID in this loop.
	                AssetUtil.getInstance().handleState(rId, resourceStateId, userID,true);
	            }
	            // Department links cleared in the loop are written in one update, and only when at
	            // least one row changed.
	            if(toUpdate) {
	                ResourcesUtil.getInstance().update(resourceDeptDO);
	            }
	        }
        }
    
        // The department row is only flagged as deleted, and only for SDOrgAdmin. For other roles
        // it stays unchanged even though its relations were cleared above.
        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
            if(deptIDS != null){
                criteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"),deptIDS,QueryConstants.IN);
            }else{
                criteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"),DEPTID,QueryConstants.EQUAL);
            }
            updateQuery = new UpdateQueryImpl("DepartmentDefinition");
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("ISDELETED", true);
            ResourcesUtil.getInstance().update(updateQuery);
        }
    }

    /**
     * Method to update all the assets associations under the given dept to a new dept or marking them as unused
     * @param deptID ID of the dept to replace
     * @param newDeptID null if need to mark as unused, else replace with dept's value
     * @param moveToState State of the assets if no dept found
     * @param changeAssetSite false to keep the asset's current site
     * @param userID userID modifying
     * @throws Exception if error occurs
     */
    public void changeDeptAssociations ( Long deptID , Long newDeptID , Long moveToState ,Boolean changeAssetSite, Long userID) throws Exception {
        // Every resource owned by deptID either moves to newDeptID in the "In Use" state or, when
        // newDeptID is null, is put into moveToState.
        String[] resourceId = { "RESOURCEID" };
        String[] resourceOwnerId = { "RESOURCEOWNERID" };
        SelectQueryImpl sQuery = new SelectQueryImpl(Table.getTable("ResourceOwner"));
        sQuery.addJoin(new Join("ResourceOwner","Resources",resourceId,resourceId,Join.LEFT_JOIN));
        sQuery.addJoin(new Join("Resources","ResourceLocation",resourceId,resourceId,Join.LEFT_JOIN));
        sQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sQuery.addSelectColumn(Column.getColumn("ResourceLocation", "RESOURCEID"));
        sQuery.addSelectColumn(Column.getColumn("ResourceLocation", "SITEID"));
        sQuery.setCriteria(new Criteria(Column.getColumn("ResourceOwner","DEPTID"),deptID,QueryConstants.EQUAL));
        DataObject resourceDeptDO = DataAccessUtil.getInstance().get(sQuery);
        if(resourceDeptDO!=null && resourceDeptDO.containsTable("Resources")) {
            Long inUseStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
            Iterator itr = resourceDeptDO.getRows("Resources");
            while (itr.hasNext()){
                Row row = (Row)itr.next();
                Long assetId =(Long) row.get("RESOURCEID");
                if(newDeptID != null){
                    // changeAssetSite is unboxed here, so it must be non-null whenever newDeptID
                    // is given, or a NullPointerException is thrown.
                    if(!changeAssetSite){
                        Long previousSite = null;
                        Criteria cr = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"),assetId, QueryConstants.EQUAL);
                        // previousSite stays null when the asset has no location row or no site,
                        // and is then passed as null in both its string and Long form.
                        if(resourceDeptDO.containsTable("ResourceLocation") && resourceDeptDO.getValue("ResourceLocation", "SITEID", cr) != null){
                            previousSite = (Long)resourceDeptDO.getValue("ResourceLocation", "SITEID", cr);
                        }
                        String assetSite = previousSite != null ? previousSite.toString() : null;
                        handleOwnerChange(assetId, inUseStateId, null, newDeptID.toString() , assetSite, false, null, null, userID, previousSite,null);

                    }else{
                        handleOwnerChange(assetId, inUseStateId, null, newDeptID.toString() , false, null, null, userID);
                    }

                }else{
                    // No new department: the asset's department is not reassigned, only its state
                    // changes.
                    AssetUtil.getInstance().handleState(assetId, moveToState, userID, true);
                }
            }
        }
    }


    /**
     * Method to get all the Component Types that a given vendor supplies
     * @param vendorID Vendor ID
     * @return Hashtable   key - Component Type ID, value - Component Type Name
     * @throws Exception
     */
    public Hashtable getAllComponentTypeForVendor(Long vendorID) throws Exception{
        Hashtable hashtable = new Hashtable();
        Criteria criteria = new Criteria(new Column("ComponentVendor", "VENDORID"), vendorID, QueryConstants.EQUAL);
        SelectQueryImpl selectqueryimpl = new SelectQueryImpl(new Table("ComponentVendor"));
        String as[] = {
                "COMPONENTID"
        };
        Join join = new Join("ComponentVendor", "ComponentDefinition", as, as, 1);
        selectqueryimpl.addJoin(join);
        String as1[] = {
                "COMPONENTTYPEID"
        };
        Join join1 = new Join("ComponentDefinition", "ComponentType", as1, as1, 1);
        selectqueryimpl.addJoin(join1);
        selectqueryimpl.setCriteria(criteria);
        selectqueryimpl.addSelectColumn(new Column("ComponentVendor", "*"));
        selectqueryimpl.addSelectColumn(new Column("ComponentDefinition", "*"));
        selectqueryimpl.addSelectColumn(new Column("ComponentType", "*"));
        DataObject dataobject = DataAccessUtil.getInstance().get(selectqueryimpl);
        // Hashtable rejects null keys and values, so a component type with a null name throws a
        // NullPointerException.
        for(Iterator iterator = dataobject.getRows("ComponentType"); iterator.hasNext();){
            Row row = (Row)iterator.next();
            hashtable.put((Long)row.get("COMPONENTTYPEID"), (String)row.get("COMPONENTTYPENAME"));
        }
        return hashtable;
    }

    /**
     * Method to get all the Components of type compId that a given vendor supplies
     * @param vendorID Vendor ID
     * @param compID Component Type ID
     * @return Hashtable   key - Component ID, value - Component Name
     * @throws Exception
     */

    public Hashtable getAllComponentsForVendor(Long vendorID,Long compID) throws Exception{
        Hashtable hashtable = new Hashtable();
        Criteria criteria = new Criteria(new Column("ComponentVendor", "VENDORID"), vendorID, QueryConstants.EQUAL);
        // This condition is on the left-joined ComponentDefinition, so only vendor rows with a
        // definition of the given type are returned.
        criteria = criteria.and(new Criteria(new Column("ComponentDefinition", "COMPONENTTYPEID"), compID, QueryConstants.EQUAL));
        SelectQueryImpl selectqueryimpl = new SelectQueryImpl(new Table("ComponentVendor"));
        String as[] = {
               "COMPONENTID"
        };
        Join join = new Join("ComponentVendor", "ComponentDefinition", as, as, Join.LEFT_JOIN );
        selectqueryimpl.addJoin(join);
        String as1[] = {
                "COMPONENTTYPEID"
        };
        Join join1 = new Join("ComponentDefinition", "ComponentType", as1, as1, Join.LEFT_JOIN);
        selectqueryimpl.addJoin(join1);
        selectqueryimpl.setCriteria(criteria);
        selectqueryimpl.addSelectColumn(new Column("ComponentVendor", "*"));
        selectqueryimpl.addSelectColumn(new Column("ComponentDefinition", "*"));
        selectqueryimpl.addSelectColumn(new Column("ComponentType", "COMPONENTTYPEID"));
        DataObject dataobject = DataAccessUtil.getInstance().get(selectqueryimpl);

        for(Iterator iterator = dataobject.getRows("ComponentDefinition"); iterator.hasNext();){
            Row row = (Row)iterator.next();
            hashtable.put((Long)row.get("COMPONENTID"), (String)row.get("COMPONENTNAME"));
        }
        return hashtable;
    }


    public Long getResourceID (String resourceName) throws Exception {
        return getResourceID(resourceName,null);
    }

    public Long getResourceID (String resourceName,Long siteId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
        Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), resourceName, QueryConstants.EQUAL, false);
        query.addSelectColumn(Column.getColumn("Resources", "*"));
        if(siteId != null){
            // With a site given, the inner join drops resources that have no location row.
            query.addJoin(new Join("Resources","ResourceLocation",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));
            cri = cri.and(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteId, QueryConstants.EQUAL));
            query.addSelectColumn(Column.getColumn("ResourceLocation", "*"));
        }
        query.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(query);
        if ( dObj.containsTable("Resources") ) {
            // Only the first match is returned when several resources share the name. The query
            // has no ordering, so which one is not fixed. Returns null when none matches.
            Row row = dObj.getFirstRow("Resources");
            return (Long)row.get("RESOURCEID");
        }
        return null;
    }

    public ArrayList getLicensedSoftwares (Long componentId) throws Exception {
        ArrayList list = new ArrayList();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));

        String[] swId = {"SOFTWAREID"};
        Join sgm = new Join("ComponentDefinitionSoftware", "SoftwareList", swId, swId, Join.LEFT_JOIN);
        sql.addJoin(sgm);

        Join sinf = new Join("SoftwareList", "SoftwareInfo", swId, swId, Join.LEFT_JOIN);
        sql.addJoin(sinf);

        // Only software that carries a licence is listed.
        Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.NOT_EQUAL);
        cri = cri.and(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), componentId, QueryConstants.EQUAL);

        sql.setCriteria(cri);

        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if ( dObj.containsTable("SoftwareInfo") ){
            Iterator it = dObj.getRows("SoftwareInfo");
            while (it.hasNext()){
                list.add((Long)((Row)it.next()).get("SOFTWAREID"));
            }

        }
        return list;
    }

    /**
     * A service tag match wins over a workstation name match. Returns null when neither matches.
     */
    public Long getWorkstationIdToUpdate(HashMap wsDetails) throws Exception {
        Long wsId = null;
        String agentId      = (String)wsDetails.get("AGENTID");
        String serviceTag   = (String)wsDetails.get("SERVICETAG");
        String wsName       = (String)wsDetails.get("WSNAME");
        String macAddress   = (String)wsDetails.get("MACADDRESS");

        if ( wsId == null ) {
            wsId = getWorkstationIdForServiceTag(serviceTag);
        }

        if ( wsId == null ) {
            wsId = getWorkstationId(wsName);
        }

        return wsId;
    }
    
    public DataObject getDetailsForTables(Long wsId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SystemInfo"));
        Criteria c = new Criteria( Column.getColumn("SystemInfo" , "WORKSTATIONID"), wsId , QueryConstants.EQUAL);
        sq.setCriteria(c);
        sq.addSelectColumn(Column.getColumn("SystemInfo" , "*"));
        
        String[] systab  = new String[]{"WORKSTATIONID"};
        String[] wstab   = new String[]{"WORKSTATIONID"};
        String[] restab  = new String[]{"RESOURCEID"};
        String[] sysusrtab  = new String[]{"WORKSTATIONID"};
        // All joins are left joins, so the SystemInfo row is returned even when the related tables
        // have no rows for it.
        Join join = new Join("SystemInfo", "Workstation_Fields", 
                         systab, 
                         wstab, 
                         Join.LEFT_JOIN);

        sq.addJoin(join);
        sq.addSelectColumn(Column.getColumn("Workstation_Fields","*"));

        // Resource_Fields is keyed by RESOURCEID, which is matched against the workstation ID.
        Join join1 = new Join("SystemInfo", "Resource_Fields", 
                         systab, 
                         restab, 
                         Join.LEFT_JOIN);
        sq.addJoin(join1);
        sq.addSelectColumn(Column.getColumn("Resource_Fields","*"));

        Join join2 = new Join("SystemInfo", "SystemUserInfo", 
                         systab, 
                         sysusrtab, 
                         Join.LEFT_JOIN);
        sq.addJoin(join2);
        sq.addSelectColumn(Column.getColumn("SystemUserInfo","*"));

        Join join3 = new Join("SystemInfo", "VMInfo", 
                systab, 
                systab, 
                Join.LEFT_JOIN);
        sq.addJoin(join3);
        sq.addSelectColumn(Column.getColumn("VMInfo","*"));
        
        Join join4 = new Join("SystemInfo", "VMHosts", 
        						systab, 
								systab, 
								Join.LEFT_JOIN);
        sq.addJoin(join4);
        sq.addSelectColumn(Column.getColumn("VMHosts","*"));
        
        
        DataObject systemData = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE, "DO to be returned for id : {0} : {1}", new Object[]{wsId, systemData});
        return systemData;
    }

    public DataObject getActiveWorkstationList(Long siteId) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("SystemInfo"));
        query.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        query.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));
        // The inner join keeps only workstations that also exist as resources. Their state is
        // filtered below.
        Join rjoin = new Join("SystemInfo", "Resources",
                new String[] { "WORKSTATIONID" },
                new String[] { "RESOURCEID" },
                Join.INNER_JOIN);
        query.addJoin(rjoin);
        Criteria c  = null;
        // A null, zero or negative siteId means no site filter, so workstations from every site
        // are returned.
        if(siteId != null && siteId > 0){
            Join join = new Join("SystemInfo","ResourceLocation", new String[] { "WORKSTATIONID" },
                                 new String[] { "RESOURCEID" },
                                 Join.INNER_JOIN);
            query.addJoin(join);
            c = new Criteria(Column.getColumn("ResourceLocation", "SITEID"),siteId,QueryConstants.EQUAL);


        }
        // Disposed and expired assets are excluded in both the site and no-site cases.
        ArrayList stateIds = ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates();
        if(c != null){
            c = c.and(Column.getColumn("Resources", "RESOURCESTATEID"), stateIds.toArray(), QueryConstants.NOT_IN);
        }else{
            c = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), stateIds.toArray(), QueryConstants.NOT_IN);
        }
        query.setCriteria(c);
        return DataAccessUtil.getInstance().get(query);
    }

    public Hashtable getWorkstationForSite(Long siteId) throws Exception{
        SelectQuery query1 = new SelectQueryImpl(new Table("SystemInfo"));
        query1.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        query1.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));
        // Only workstations with a location row in the given site are included.
        Join join=new Join("SystemInfo" ,"ResourceLocation", new String[]{"WORKSTATIONID"} ,new String[] {"RESOURCEID"} ,Join.INNER_JOIN);
        query1.addJoin(join);
        Criteria criteria = new Criteria(new Column("ResourceLocation", "SITEID"),siteId,QueryConstants.EQUAL);
        query1.setCriteria(criteria);
        DataObject dataObject= DataAccessUtil.getInstance().get(query1);
        Hashtable map = new Hashtable();
        for(Iterator iterator = dataObject.getRows("SystemInfo"); iterator.hasNext();){
             Row  resourceRow = (Row) iterator.next();
             // A workstation with a null name throws a NullPointerException, since Hashtable
             // rejects null values.
             map.put(resourceRow.get("WORKSTATIONID") , resourceRow.get("WORKSTATIONNAME"));
        }
        return map;
    }
}
