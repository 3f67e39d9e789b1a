package com.adventnet.servicedesk.software.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Query helpers for software licensing. They list users and workstations not yet covered by a
 * license, list installed workstations, and resolve software ids.
 */
public class SoftwareUtil extends Repository {

    /**
     * Returns the user IDs that are covered by a client access license (CAL).
     */
    private ArrayList getLicensedClientSWUsers(Long softwareId, Long licenseId) throws Exception{
        ArrayList wslist = new ArrayList();
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
        Criteria criteria = null;
        if(softwareId != null && softwareId > 0) {
            criteria = new Criteria(Column.getColumn("CALUsageInfo", "CLIENTSOFTWAREID"), softwareId, 0);
        }
        // licenseId is unboxed here, so it must not be null. Pass -1 or 0 to leave out the license
        // term. When both terms are present, a usage row matches on either the client software or
        // the license.
        if(licenseId > 0){
            if(criteria != null) {
                criteria = criteria.or(new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, 0));
            } else {
                criteria = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, 0);
            }
        }
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
        sqImpl.addSelectColumn(Column.getColumn("CALUsageInfo", "USERID"));

        DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
        // An empty result leaves the list empty, never null. A user with several usage rows
        // appears more than once, which does not change the exclusion.
        if (dObject.containsTable("CALUsageInfo")) {
            Row row = null;
            for (Iterator it = dObject.getRows("CALUsageInfo"); it.hasNext();) {
                row = (Row) it.next();
                wslist.add(row.get("USERID"));
            }
        }

        return wslist;
    }

    /**
     * Returns the workstation IDs that are already covered by a client access license.
     */
    private ArrayList getLicensedClientSWInstallations(Long softwareId, Long licenseId) throws Exception{
        ArrayList wslist = new ArrayList();

        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
        Criteria criteria = new Criteria(Column.getColumn("CALUsageInfo", "CLIENTSOFTWAREID"), softwareId, 0);	            
        // Same rule: licenseId must not be null. softwareId is used as given, even when it is
        // null.
        if(licenseId > 0){
            criteria = criteria.or(new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, 0));
        }
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
        sqImpl.addSelectColumn(Column.getColumn("CALUsageInfo", "WORKSTATIONID"));

        DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
        // An empty result gives an empty list, never null. Duplicate workstation ids are possible
        // and harmless for the exclusion.
        if (dObject.containsTable("CALUsageInfo")) {
            Row row = null;
            for (Iterator it = dObject.getRows("CALUsageInfo"); it.hasNext();) {
                row = (Row) it.next();
                wslist.add(row.get("WORKSTATIONID"));
            }
        }
        return wslist;
    }

    /**
     * Returns users that are not covered by an available license.
     */
    public DataObject getUnLicensedUsers(Long swId, Long siteId) throws Exception {
        return getUnLicensedUsers(swId, null, siteId, null, null,null);
    }
    
    public DataObject getUnLicensedUsers(Long swId, Long deptId, Long siteId, Long licenseId, String searchText,ArrayList listofusers) throws Exception {
        // A null siteId becomes {null}, which the site checks treat as all sites.
        return getUnLicensedUsers(swId, deptId, new Long[]{siteId}, licenseId, searchText, listofusers);
    }
    
    public DataObject getUnLicensedUsers(Long swId, Long deptId, Long[] siteId, Long licenseId, String searchText,ArrayList listofusers) throws Exception{
        SelectQueryImpl sqImpl = null;
        if(swId != null && swId > 0){
            sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
            String[] softwareId = new String[]{"SOFTWAREID"};
            Join join = new Join("SoftwareList","SoftwareInfo",softwareId,softwareId,2);
            sqImpl.addJoin(join);
            String[] resourceId = new String[]{"RESOURCEID"};
            String[] workstationId = new String[]{"WORKSTATIONID"};
            Join join_resource = new Join("SoftwareInfo","Resources",workstationId,resourceId,2);
            sqImpl.addJoin(join_resource);
            Join join_resown = new Join("Resources","ResourceOwner",resourceId,resourceId,2);
            sqImpl.addJoin(join_resown);
            String[] userId = new String[]{"USERID"};
            String[] user_Id = new String[]{"USER_ID"};
            Join resown = new Join("ResourceOwner","AaaUser",userId,user_Id,2);
            sqImpl.addJoin(resown);
            // Only installations with no license assigned count as unlicensed.
            Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 0);	            
            // Users already holding a CAL for this software or license are left out. A null or
            // empty list adds no term.
            if(listofusers != null && listofusers.size() > 0) {
                criteria = criteria.and(Column.getColumn("AaaUser", "USER_ID"), listofusers.toArray(), 9);
            }
            if(swId != null && swId > 0) {
                criteria = criteria.and(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), swId, 0));
            }
            //By Default It will be All
            if(siteId != null && siteId.length > 0 && siteId[0] != null && siteId[0] > 0) {
                Join resl = new Join("Resources","ResourceLocation",resourceId,resourceId,1);
                sqImpl.addJoin(resl);
                criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), siteId, 8);
            }
            if(deptId != null && deptId > 0) {
                criteria = criteria.and(Column.getColumn("ResourceOwner", "DEPTID"), deptId, 0);
            }
            sqImpl.setCriteria(criteria);
            List list= new ArrayList(1);
            list.add(Column.getColumn("AaaUser", "USER_ID"));
            GroupByClause gbc=new GroupByClause(list);
            sqImpl.setGroupByClause(gbc);
            // Grouping by USER_ID gives one row per user even when that user owns several
            // unlicensed installations. The other selected columns must therefore be aggregates,
            // and max() picks the highest SOFTWAREINFOID and SOFTWAREID among that user's rows.
            sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID") );
            Column aau = new Column("AaaUser", "FIRST_NAME");
            aau=aau.maximum();
            // The aggregate is renamed and re-aliased to its plain column name so callers can read
            // FIRST_NAME from AaaUser as if it were not aggregated. The SoftwareInfo columns below
            // get the same treatment.
            aau.setColumnName("FIRST_NAME");
            aau.setColumnAlias("FIRST_NAME");
            aau.setTableAlias("AaaUser");
            sqImpl.addSelectColumn(aau);
            Column c = new Column("SoftwareInfo", "SOFTWAREINFOID");
            c = c.maximum();
            c.setColumnName("SOFTWAREINFOID");
            c.setColumnAlias("SOFTWAREINFOID");
            c.setTableAlias("SoftwareInfo");
            sqImpl.addSelectColumn(c);
            c = new Column("SoftwareInfo", "SOFTWAREID");
            c = c.maximum();
            c.setColumnName("SOFTWAREID");
            c.setColumnAlias("SOFTWAREID");
            c.setTableAlias("SoftwareInfo");
            sqImpl.addSelectColumn(c);
            // Sorts on the aggregated column, because plain FIRST_NAME is not in the group by.
            sqImpl.addSortColumn(new SortColumn(aau, true));
        }else{
            sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
            String[] userId = new String[]{"USERID"};
            String[] user_Id = new String[]{"USER_ID"};
            Join resown = new Join("AaaUser","SDUser",user_Id,userId,1);
            sqImpl.addJoin(resown);
            Join ud = new Join("SDUser","UserDepartment",userId,userId,1);
            sqImpl.addJoin(ud);
            
            // With no software given, every active user is a candidate.
            Criteria criteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
            if(listofusers != null && listofusers.size() > 0) {
                criteria = criteria.and(Column.getColumn("AaaUser", "USER_ID"), listofusers.toArray(), 9);
            }
            // Without software, the site comes from the user's department rather than from a
            // workstation location.
            if(siteId != null && siteId.length > 0 && siteId[0] != null && siteId[0] > 0) {
                String[] deptIds = new String[]{"DEPTID"};
                Join dd = new Join("UserDepartment","DepartmentDefinition",deptIds,deptIds,1);
                sqImpl.addJoin(dd);
                criteria = criteria.and(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 8);
            }
            if((deptId != null) && (deptId > 0)){
                criteria = criteria.and(Column.getColumn("UserDepartment", "DEPTID"), deptId, 0);
            }
            // The search text filters only this branch, and the software branch ignores it.
            // Wildcards on both sides match the text anywhere in the first name.
            if((searchText != null) && (!searchText.trim().equals(""))){
                criteria = criteria.and(Column.getColumn("AaaUser", "FIRST_NAME"), "*"+searchText+"*", 2, false);
            }
            sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sqImpl.setCriteria(criteria);
            sqImpl.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        }
        
        return DataAccessUtil.getInstance().get(sqImpl);
    }
    
    public DataObject getUnLicensedUsers(Long swId, Long deptId, Long siteId, Long licenseId, String searchText) throws Exception {
        // Wraps the single site into an array; a null site becomes {null} and means all sites.
        return getUnLicensedUsers(swId, deptId, new Long[]{siteId}, licenseId, searchText);
    }
    
    public DataObject getUnLicensedUsers(Long swId, Long deptId, Long[] siteId, Long licenseId, String searchText) throws Exception {
        // licenseId must not be null, because getLicensedClientSWUsers unboxes it.
        ArrayList listofusers = getLicensedClientSWUsers(swId, licenseId);
        return getUnLicensedUsers(swId, deptId, siteId, licenseId, searchText, listofusers);
    }

    public Long getSoftwareId(String softwareName) throws Exception{	    
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
        Criteria cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), softwareName, 0, false);
        sqImpl.setCriteria(cri);
        DataObject dobj = DataAccessUtil.getInstance().get(sqImpl);
        if(dobj.containsTable("SoftwareList")){
            // With several matching names, only the first row's id is returned. Returns null when
            // no name matches.
            return (Long)dobj.getFirstRow("SoftwareList").get("SOFTWAREID");
        }
        return null;
    }
    
    public Long getSoftwareId(Long compId) throws Exception{
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
        Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), compId, 0);
        sqImpl.setCriteria(cri);
        DataObject dobj = DataAccessUtil.getInstance().get(sqImpl);
        if(dobj.containsTable("ComponentDefinitionSoftware")){
            // Takes the first mapping for the component. Returns null when the component has no
            // software mapped.
            return (Long)dobj.getFirstRow("ComponentDefinitionSoftware").get("SOFTWAREID");
        }
        return null;
    }
    
    public DataObject getUnLicensedInstallations(String softwareName,Long siteId)throws Exception{
        Long softwareId = getSoftwareId(softwareName);
        // -1 keeps the license term out of the CAL lookup, so only usage rows for this client
        // software count. An unknown name gives a null id, which sends the query down the
        // all-workstations branch.
        return getUnLicensedInstallations(softwareId, (Long)null, siteId, new Long(-1), null);
    }
    
    /**
     * Wraps the single site into an array; a null site means all sites.
     */
    public DataObject getInstalledWorkstations(Long softwareId, Long siteId) throws Exception {
        return getInstalledWorkstations(softwareId, new Long[]{siteId});
    }
    
    /**
     * Lists workstations holding a standalone installation of the software, sorted by name. siteId
     * follows the first-element rule.
     */
    public DataObject getInstalledWorkstations(Long softwareId, Long[] siteId) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
        String[] softId = new String[]{"SOFTWAREID"};
        Join join = new Join("SoftwareList","SoftwareInfo",softId,softId,2);
        sqImpl.addJoin(join);

        String[] resourceId = new String[]{"RESOURCEID"};
        String[] workstationId = new String[]{"WORKSTATIONID"};
        Join join_resource = new Join("SoftwareInfo","Resources",workstationId,resourceId,2);
        sqImpl.addJoin(join_resource);

        Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
        // Suite installations are left out. A workstation with several standalone rows for the
        // same software can appear more than once.
        criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.FALSE, 0);
        if(siteId != null && siteId.length > 0 && siteId[0] != null && siteId[0] > 0) {
            Join resl = new Join("Resources","ResourceLocation",resourceId,resourceId,1);
            sqImpl.addJoin(resl);
            criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), siteId, 8);
        }

        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
        return DataAccessUtil.getInstance().get(sqImpl);
    }
    
    public DataObject getUnLicensedInstallations(Long softwareId, Long deptId, Long siteId, Long licenseId, String searchText) throws Exception {
        // Wraps the single site into an array; a null site becomes {null} and means all sites.
        return getUnLicensedInstallations(softwareId, deptId, new Long[]{siteId}, licenseId, searchText);
    }
    
    public DataObject getUnLicensedInstallations(Long softwareId, Long deptId, Long[] siteId, Long licenseId, String searchText) throws Exception{	    
        // Computed before the branch because both branches exclude these workstations. licenseId
        // must not be null here.
        ArrayList listofws = getLicensedClientSWInstallations(softwareId, licenseId);
        SelectQuery sqImpl = null;
        if(softwareId != null && softwareId > 0){
                sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
                String[] softId = new String[]{"SOFTWAREID"};
                Join join = new Join("SoftwareList","SoftwareInfo",softId,softId,2);
                sqImpl.addJoin(join);

                String[] resourceId = new String[]{"RESOURCEID"};
                String[] workstationId = new String[]{"WORKSTATIONID"};
                Join join_resource = new Join("SoftwareInfo","Resources",workstationId,resourceId,2);
                sqImpl.addJoin(join_resource);

                Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 0);
                criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.FALSE, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0));

                //By Default It will be All
                if(siteId != null && siteId.length > 0 && siteId[0] != null && siteId[0] > 0) {
                    Join resl = new Join("Resources","ResourceLocation",resourceId,resourceId,1);
                    sqImpl.addJoin(resl);
                    criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), siteId, 8);
                }

                // The exclusion term is added only when licensed workstations exist. The list is
                // never null.
                if(listofws.size() > 0) {
                    criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), listofws.toArray(), 9));
                }
                if(deptId != null && deptId > 0) {
                    Join resOwn = new Join("Resources","ResourceOwner",resourceId,resourceId,1);
                    sqImpl.addJoin(resOwn);
                    criteria = criteria.and(Column.getColumn("ResourceOwner", "DEPTID"), deptId, 0);
                }
                // Removed assets are never listed.
                criteria = criteria.and(AssetUtil.getInstance().getRemovedAssetCriteria());
                sqImpl.setCriteria(criteria);

                sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
                sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
                sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
                sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
        	}else{
        		sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));

                String[] resourceId = new String[]{"RESOURCEID"};
                String[] workstationId = new String[]{"WORKSTATIONID"};
                Join join_resource = new Join("SystemInfo","Resources",workstationId,resourceId,1);
                sqImpl.addJoin(join_resource);
                // Criteria start out null here because every term is optional. Each term either
                // starts the criteria or is and-ed onto them.
                Criteria criteria = null;

                if(siteId != null && siteId.length > 0 && siteId[0] != null && siteId[0] > 0) {
                    Join resl = new Join("Resources","ResourceLocation",resourceId,resourceId,1);
                    sqImpl.addJoin(resl);
                    criteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteId, 8);
                }

                if(listofws.size() > 0) {
                    if(criteria != null) {
                        criteria = criteria.and(Column.getColumn("SystemInfo", "WORKSTATIONID"), listofws.toArray(), 9);
                    } else {
                        criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), listofws.toArray(), 9);
                    }
                }
                if(deptId != null && deptId > 0) {
                    Join resOwn = new Join("Resources","ResourceOwner",resourceId,resourceId,1);
                    sqImpl.addJoin(resOwn);
                    if(criteria != null) {
                        criteria = criteria.and(Column.getColumn("ResourceOwner", "DEPTID"), deptId, 0);
                    } else {
                        criteria = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptId, 0);
                    }
                }

                if((searchText != null) && (!searchText.trim().equals(""))){
                    if(criteria != null) {
                        criteria = criteria.and(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), "*"+searchText+"*", 2, false);
                    } else {
                        criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), "*"+searchText+"*", 2, false);
                    }
                }
                // The removed-asset criterion is always applied, so criteria is never null when it
                // is set on the query.
                if(criteria != null) {
                    criteria = criteria.and(AssetUtil.getInstance().getRemovedAssetCriteria());
                } else {
                    criteria = AssetUtil.getInstance().getRemovedAssetCriteria();
                }
                sqImpl.setCriteria(criteria);
                sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
                sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        	}
            // Restricted technicians without an explicit site only see their own sites
            if(ServiceDeskUtil.getInstance().isRestrictedAccess() && (siteId == null || siteId.length == 0 || siteId[0] == null || siteId[0] <= 0)) {
                ServiceDeskUtil.getInstance().addSiteTables(sqImpl, "WORKSTATIONID", "SystemInfo");
                ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
            }
            sqImpl.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
            return DataAccessUtil.getInstance().get(sqImpl);
    }
    
    /**
     * True when clientSWID is one of the software entries mapped to component serverSWProduct.
     */
    public boolean isServerSoftware(Long clientSWID, Long serverSWProduct) throws Exception{
        boolean vissame = false;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
        String[] swId = new String[]{"SOFTWAREID"};
            Join join_sw = new Join("ComponentDefinitionSoftware" , "SoftwareList", 
                            swId,swId,1);
            sql.addJoin(join_sw);
        Criteria criteria= new Criteria(Column.getColumn("ComponentDefinitionSoftware","COMPONENTID") ,serverSWProduct,0);
        criteria=criteria.and(Column.getColumn("SoftwareList", "SOFTWAREID"),clientSWID,0);
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
        sql.setCriteria(criteria);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);

        Row row = null;
        // The criteria already limit rows to clientSWID under this component, so any returned row
        // makes the result true.
        for (Iterator it = dObject.getRows("SoftwareList"); it.hasNext();) {
                row = (Row) it.next();
                if(row.get("SOFTWAREID").equals(clientSWID)){
                    vissame=true;
                return vissame;
                }
        }
        return vissame;
    }
}
