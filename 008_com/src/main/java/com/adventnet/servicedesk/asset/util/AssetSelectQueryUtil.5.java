package com.adventnet.servicedesk.asset.util;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetSelectQueryUtil{

    private Logger logger = Logger.getLogger(AssetSelectQueryUtil.class.getName());    
    /**
     * This method is used to form the select query bean for selecting the Software inventory details.
     * To get the details of all software, the swId has to be null.
     * @param swId Long 
     * @return SelectQuery
     * @throws java.lang.Exception
     */
    public SelectQuery getSelectQueryForSW(Long swId) throws Exception{
        String tableName = "SystemInfo";
        Table tb = Table.getTable(tableName);
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        String[] wsId ={"WORKSTATIONID"};
        sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKSTATIONID"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKSTATIONNAME","Workstation"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME","Workstation_Owner"));
        sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID","Email"));
        sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "CIID"));
        
        String[] in_wsId = {"WORKSTATIONID"};
        Join j3 = new Join(tableName, "SoftwareInfo", wsId , in_wsId, Join.LEFT_JOIN);
        sqImpl.addJoin(j3);
        
        in_wsId = new String[]{"SOFTWAREID"};
        Join j4 = new Join("SoftwareInfo", "SoftwareList", in_wsId , in_wsId, Join.LEFT_JOIN);
        sqImpl.addJoin(j4);
        
        String[] rId ={"RESOURCEID"};
        // The workstation id is matched against Resources.RESOURCEID, so each workstation is also
        // a resource row. That row links the workstation to its owner through ResourceOwner and
        // SDUser.
        Join resourceJoin  = new Join("SystemInfo","Resources",wsId,rId,Join.LEFT_JOIN); 
        sqImpl.addJoin(resourceJoin);
        
        String[] roId ={"RESOURCEOWNERID"};
        Join j6 = new Join("Resources","ResourceOwner",rId,rId,Join.LEFT_JOIN);
        sqImpl.addJoin(j6);   
        
        String[] userId = {"USERID"};
        Join jsduser  = new Join("ResourceOwner","SDUser", new String[]{"USERID"}, userId,Join.LEFT_JOIN); 
        sqImpl.addJoin(jsduser);
        
        String[] uID = {"USER_ID"};
        Join j7  = new Join("SDUser","AaaUser", userId, uID,Join.LEFT_JOIN); 
        sqImpl.addJoin(j7);        
        
        String[] iuserId = {"USER_ID"};
        Join j7a = new Join("AaaUser", "AaaUserContactInfo", iuserId , iuserId, Join.LEFT_JOIN);
        sqImpl.addJoin(j7a);
        String[] iCid = {"CONTACTINFO_ID"};
        Join j8 = new Join("AaaUserContactInfo", "AaaContactInfo", iCid,iCid, Join.LEFT_JOIN);  
        sqImpl.addJoin(j8);
        
        Join j9 = new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(j9);
        // Always applied. Because it filters on the left-joined PortalUsers table, only rows that
        // matched a PortalUsers row with STATUS ACTIVE are returned, whether or not swId is given.
        Criteria portalUsersCrit = new Criteria(Column.getColumn("PortalUsers","STATUS"), "ACTIVE", QueryConstants.EQUAL);
        Criteria cri = portalUsersCrit;       
        // A null swId means every software; the portal-user status filter still applies.
        if (swId != null){
            Criteria c = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), swId, QueryConstants.EQUAL);
            cri = c.and(cri);
        }
        sqImpl.setCriteria(cri);
        return sqImpl;
    }
	
    public SelectQuery getSWCVModel(Long wsId,Long swTypeId, String searchStr) throws Exception{
        String tableName = "SoftwareInfo";
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "SOFTWAREINFOID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME","Software_Name"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "LOCATION","Location"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE","Software_Type"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "CURRENTLYMETERED"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY","Software_Category"));            
        sqImpl.addSelectColumn(Column.getColumn("WmiSWUsageInfo", "SOFTWAREINFOID","Usage_ID"));
        sqImpl.addSelectColumn(Column.getColumn("WmiSWUsageInfo", "SOFTWAREUSAGE","Software_Usage"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "FILECREATEDTIME","Installation Date"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "FILEVERSION","File Version"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID","License ID"));
        
        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo","SOFTWAREINFOID","Key_ID"));
        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo","PRODUCTID","Software_ID"));
        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo","PRODUCTKEY","Software_Key"));
        
        //For SW:Key Allocation
        sqImpl.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID","Software_Key_Allocated_ID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEKEY", "Software_Key_Allocated"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID","RESOURCEID"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME","Licence"));
        
        String [] baseTableColumns  = new String [] {"SOFTWAREID"};
        Join join1 = new Join(tableName, "SoftwareList",baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join1);
        
        baseTableColumns  = new String [] {"SOFTWARETYPEID"};
        Join join2 = new Join("SoftwareList", "SoftwareType",baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join2);
        
        baseTableColumns  = new String [] {"SOFTWAREINFOID"};
        Join join3 = new Join("SoftwareInfo","WmiSWUsageInfo",baseTableColumns, baseTableColumns,Join.LEFT_JOIN);
        sqImpl.addJoin(join3);
        
        Join join4 = new Join("SoftwareInfo","SWInstallationKeyInfo",baseTableColumns, baseTableColumns,Join.LEFT_JOIN);
        sqImpl.addJoin(join4);
        
        baseTableColumns  = new String [] {"SOFTWARECATEGORYID"};
        Join join5 = new Join("SoftwareList", "SoftwareCategory",baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join5); 
        
        //For SW:Key Allocation
        join5 = new Join("SoftwareInfo", "SoftwareLicenses",new String[]{"LICENSEID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join5);
        
        join5 = new Join("SoftwareLicenses", "Resources",new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join5);
        
        Criteria c = new Criteria(Column.getColumn(tableName, "WORKSTATIONID"), wsId, QueryConstants.EQUAL);
        //ISSUITEINSTALLATION = false
        c = c.and(Column.getColumn(tableName, "ISSUITEINSTALLATION"), false, QueryConstants.EQUAL);
        // A non-null searchStr takes precedence, and swTypeId is then ignored entirely.
        if(searchStr!=null){
            // The text is wrapped in * on both sides so it can occur anywhere in the software
            // name.
            Criteria c1 = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), "*"+searchStr+"*", QueryConstants.LIKE,false);
            List<Long> suiteSoftwareIds = getMatchedSuite(searchStr);
            // Besides direct name matches, this also accepts suite software whose members match
            // the text. When getMatchedSuite returns null, the name match stands alone.
            if(suiteSoftwareIds!=null){
                c1 = c1.or(Column.getColumn("SoftwareList", "SOFTWAREID"), suiteSoftwareIds.toArray(), QueryConstants.IN);
            }
            c = c.and(c1);
        }else if(swTypeId !=null){
            // Only a positive id filters by type. -1 restricts the list to suite software, and 0
            // or any other negative value adds no type filter.
            if(swTypeId > 0){
                Criteria c1 = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), swTypeId, QueryConstants.EQUAL);
                c = c.and(c1);
            }else if(swTypeId == -1L){
                // The subquery yields every SUITESOFTWAREID, so only installations of software
                // listed as a suite are kept.
                SelectQuery subquery = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
                subquery.addSelectColumn(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"));
                Column dc = new DerivedColumn("SUITESOFTWAREID",subquery);
                c = c.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"), dc, QueryConstants.IN);
            }
        }
        sqImpl.setCriteria(c);
         
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"), true));
        // The SQL text is built for this log call on every invocation, even when FINE logging is
        // off.
        logger.log(Level.FINE, "Select query for fetching SW details : {0}",RelationalAPI.getInstance().getSelectSQL(sqImpl));
        return sqImpl;
    }
    
	/**
	 * Returns the SUITESOFTWAREID of every suite row whose member software name contains the
	 * search text, or null when no such row exists. A suite with several matching members appears
	 * once per match, which does no harm inside an IN list.
	 */
	private List<Long> getMatchedSuite(String searchText) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
		String[] softwareId = {"SOFTWAREID"};
		Join join = new Join("SuiteSoftwares", "SoftwareList", softwareId, softwareId, Join.LEFT_JOIN);
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn("SuiteSoftwares", "SWSUITEID"));
		sql.addSelectColumn(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"));
		sql.setCriteria(new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), "*"+searchText+"*", QueryConstants.LIKE,false));
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		List suiteIds = null;
		if (dObject.containsTable("SuiteSoftwares")) {
			suiteIds = new ArrayList<Long>(dObject.size("SuiteSoftwares"));
			Iterator it = dObject.getRows("SuiteSoftwares");
			while (it.hasNext()) {
				suiteIds.add((Long) ((Row) it.next()).get("SUITESOFTWAREID"));
			}
		}
		return suiteIds;
	}




    public CVTableModel getSWMeterCVModel(List wsList) throws Exception{
        SelectQuery sqImpl = getSWMeterSelectQuery();
        Criteria c = null;
        // A null list leaves the criteria from getSWMeterSelectQuery untouched. An empty list
        // leaves c null, and that null is passed to setCriteria.
        if(wsList!=null){
            int length = wsList.size();
            Column column = Column.getColumn("SWMeter", "WORKSTATIONID");
            for(int i = 0;i<length;i++){
                // Every element must be a Long, otherwise this throws ClassCastException.
                Long wsId = (Long)wsList.get(i);
                Criteria c1 = new Criteria(column, wsId, QueryConstants.EQUAL);
                if(c== null){
                    c = c1;
                }else{
                    // Workstation conditions are ORed, so a row from any listed workstation
                    // matches.
                    c = c.or(c1);
                }
            }
            sqImpl.setCriteria(c);
        }
        
        logger.log(Level.FINE, "Select Query for fetching SW Metering details : {0}",sqImpl);
        CVTableModel model = getCVModel(sqImpl);
        return  model;
    }
    
    
    public  CVTableModel getCVModel(SelectQuery sqImpl)throws Exception{        
        CVTableModel model=null;       
        CustomViewManager cvMgr =ResourcesUtil.getInstance().getCustomViewManager();
        ViewData viewData =cvMgr.getData(new CustomViewRequest(sqImpl));
        logger.log(Level.FINE, "ViewData : {0} ",viewData);
        logger.log(Level.FINE, "View Datamodel : {0} ",viewData.getModel());
        // Throws ClassCastException if the custom view returns a model of another type.
        model = (CVTableModel) viewData.getModel();
        return model;
    }
    
    public void setRange(SelectQueryImpl sqImpl){
        int ran = 25 ;
        setRange(sqImpl, ran);
    }
    
    /**
     * The range starts at 1 and spans ran rows. Example: setRange(sq, 25) gives rows 1 to 25.
     */
    public void setRange(SelectQuery sq, int ran){
        Range range = new Range(1 , ran);
        sq.setRange(range);
    }
    private SelectQuery getSelectQueryForGlobalAssetView(Long componentTypeId) throws Exception{
        String tableName = "ComponentDefinition";
        Table tb = Table.getTable(tableName);
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        setRange(sqImpl);
        sqImpl.addSelectColumn(Column.getColumn(tableName, "COMPONENTID"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "COMPONENTNAME","Component_Name"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME","Component_Type"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        
        // The result is counted per group and exposed as Asset_Count.
        Column cc = Column.getColumn("Resources", "RESOURCEID");
        cc = cc.count();
        cc.setColumnName("Asset_Count");
        logger.log(Level.FINE, "Column Name : {0}",cc.getColumnName());
        sqImpl.addSelectColumn(cc);

        String[] baseColumns = {"COMPONENTID"};
        // Inner joins drop components that have no resource or no component type, so every listed
        // component has a count of at least 1.
        Join j2 = new Join(tableName, "Resources", baseColumns, baseColumns, Join.INNER_JOIN);
        sqImpl.addJoin(j2);
        
        baseColumns = new String[]{"COMPONENTTYPEID"};
        Join j1 = new Join(tableName, "ComponentType", baseColumns, baseColumns, Join.INNER_JOIN);
        sqImpl.addJoin(j1);

        logger.log(Level.FINE,"Going to add Group by column for selecting global asset list view");
        List list = new ArrayList(1);
        // Groups by component name alone, so components sharing a name are counted together.
        list.add(Column.getColumn(tableName,"COMPONENTNAME"));
        GroupByClause gbc = new GroupByClause(list);
        sqImpl.setGroupByClause(gbc);

        if(componentTypeId!=null){
            // A null componentTypeId lists every type.
            Criteria c = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL);
            sqImpl.setCriteria(c);
        }
        
        return sqImpl;
    }
    /**
     * Return the Software Installation details of the given software, with or without a licence.
     * @param swId
     * @param isLicensed
     * @return DataObject
     */
    public DataObject getSWInstallations(Long swId, boolean isLicensed) throws Exception{
        Table tb = Table.getTable("SystemInfo");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
        String[] baseColumns = {"WORKSTATIONID"};
        Join join1 = new Join("SystemInfo", "SoftwareInfo", baseColumns, baseColumns, Join.INNER_JOIN);
        sqImpl.addJoin(join1);
        //For Site based filter
        //If User is having access to the restricted Sites then we have to hide the other site computer informations
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteTables(sqImpl,"WORKSTATIONID","SoftwareInfo");   
        }
        
        String[] softwareId = {"SOFTWAREID"};
        Join join_swGM = new Join("SoftwareInfo", "SoftwareList", softwareId, softwareId, Join.INNER_JOIN);
        sqImpl.addJoin(join_swGM);
        
        Criteria c = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), swId, QueryConstants.EQUAL);
        // true keeps installations that have a licence (LICENSEID set), and false keeps those
        // without one.
        if(isLicensed){
           c = c.and(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.NOT_EQUAL));
        }else{
           c = c.and(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.EQUAL));
        }
        sqImpl.setCriteria(c);
        // This runs after setCriteria so the site condition is added to the software and licence
        // condition rather than overwritten by it.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl,null ,ServiceDeskUtil.getInstance().getUserId());
        }
        
        DataObject resultDO = DataAccessUtil.getInstance().get(sqImpl);
        return resultDO;
    }
    /**
     * This method is used for fetching the software installations of Software Group Members 
     * @param swId
     * @param isLicensed
     * @return DataObject
     * @throws java.lang.Exception
     */
    public DataObject getSWGroupMemberInstallations(Long swId, boolean isLicensed) throws Exception{
        // Reads SoftwareInfo directly with no join, so no site restriction is applied here, unlike
        // getSWInstallations.
        Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),swId, QueryConstants.EQUAL);
        if(isLicensed){
            criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.NOT_EQUAL));
        }else{
            criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.EQUAL));
        }
        DataObject swInfoDO = DataAccessUtil.getInstance().get("SoftwareInfo", criteria);
        return swInfoDO;
    }
    public SelectQuery getHotfixListSelectQuery() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("HotFixList"));
        Column col1 = Column.getColumn("HotFixList", "HOTFIXID");
        sq.addSelectColumn(col1);
        // Only HOTFIXID is grouped, so name and description are wrapped in maximum() to be valid
        // in the grouped select. The column name and alias are then set back so the output keeps
        // its usual labels.
        Column col2 = Column.getColumn("HotFixList", "HOTFIXNAME","Hotfix").maximum();
        col2.setColumnName("HOTFIXNAME");
        col2.setColumnAlias("Hotfix");
        col2.setTableAlias("HotFixList");
        sq.addSelectColumn(col2);
        Column col3 = Column.getColumn("HotFixList", "DESCRIPTION").maximum();
        col3.setColumnName("DESCRIPTION");
        sq.addSelectColumn(col3);
        
        Column c = Column.getColumn("SystemHotFixInfo", "SYSTEMHOTFIXINFOID");
        // Counts distinct install rows per hotfix. Because of the left join, a hotfix installed
        // nowhere still appears, with Installed as 0.
        c = c.distinct();
        c = c.count();
        c.setColumnName("Installed");
        sq.addSelectColumn(c);
        
        List list = new ArrayList(2);
        list.add(Column.getColumn("HotFixList", "HOTFIXID"));
        GroupByClause gbc = new GroupByClause(list);
        sq.setGroupByClause(gbc);
        
        String[] baseTableColumns  = {"HOTFIXID"};
        Join j2 = new Join("HotFixList", "SystemHotFixInfo",baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
        sq.addJoin(j2);
        
        // With restricted access, only installs from the user's sites are joined and counted.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteTables(sq,"WORKSTATIONID","SystemHotFixInfo");   
            ServiceDeskUtil.getInstance().addSiteCriteria(sq,null ,ServiceDeskUtil.getInstance().getUserId());
        }
        return sq;
    }
}
