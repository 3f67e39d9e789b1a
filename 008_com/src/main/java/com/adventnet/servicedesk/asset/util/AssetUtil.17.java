package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtil
{
       private static Logger logger;

    //Getting Workstation count
    public long getWorkstationCount()throws Exception
    {
           List tableNames = new ArrayList();
           tableNames.add("Resources");
           tableNames.add("ComponentType");
           tableNames.add("ComponentDefinition");

           // The count is cached under a fixed key tied to these tables. On a hit, no query runs
           // and the method-entry log below is skipped.
           Long wsCount = (Long)CacheUtil.getFromCache("IT_ASSETS_COUNT",tableNames,true);
           if(wsCount == null){
           logger.entering("AssetUtil" , "getWorkstationCount");
           SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable("Resources"));
           String ressourceId[] = {"RESOURCEID"};
           String base[] = {"COMPONENTID"};
           String derived[] = {"COMPONENTID"};
           Join j1 = new Join("Resources","ComponentDefinition",base,derived,1);
           sq.addJoin(j1);
           String componentTypeId[] = {"COMPONENTTYPEID"};
           Join j2 = new Join("ComponentDefinition","ComponentType",componentTypeId,componentTypeId,1);
           sq.addJoin(j2);
           //Adding ResourceType table join
           String resourceTypeId[] = {"RESOURCETYPEID"};
           Join j3 = new Join("ComponentType","ResourceType",resourceTypeId,resourceTypeId,1);
           sq.addJoin(j3);
           
           String resourceCategoryId[] = {"RESOURCECATEGORYID"};
           Join j4 = new Join("ComponentType","ResourceCategory",resourceCategoryId,resourceCategoryId,1);
           sq.addJoin(j4);

           // A resource is counted only if it is not disposed or expired
           String resStateId[] = {"RESOURCESTATEID"};
           Join resStateJoin = new Join("Resources", "ResourceState", resStateId, resStateId,1 );
           sq.addJoin(resStateJoin);

           Criteria wsCrit = new Criteria(Column.getColumn("ResourceCategory","CATEGORY"),"IT",0);
           wsCrit = wsCrit.and(new Criteria(Column.getColumn("ResourceType","TYPE"),"Asset",0));
           wsCrit = wsCrit.and(new Criteria(new Column("ResourceState","RESOURCESTATEID"), ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates().toArray(), 9));
           sq.setCriteria(wsCrit);
           // The count column is renamed RESOURCEID with alias Resources so the result can be read
           // back as Resources.RESOURCEID below.
           Column countColumn = Column.getColumn("Resources","RESOURCEID").count();
           countColumn.setColumnName("RESOURCEID");
           countColumn.setTableAlias("Resources");
           sq.addSelectColumn(countColumn);
           DataObject wsCountDO = DataAccessUtil.getInstance().get(sq);
           logger.log(Level.FINE,"wsCountDO : {0}",wsCountDO);
           // An empty result leaves the count at 0, so 0 is cached and returned rather than null.
           Integer count = 0;
           if(!wsCountDO.isEmpty() && wsCountDO.containsTable("Resources")){
               count = (Integer)wsCountDO.getFirstValue("Resources","RESOURCEID");
           }//No I18N
           wsCount = (long)(count);
           
           CacheUtil.addToCache("IT_ASSETS_COUNT",wsCount,tableNames);
           }
           logger.log(Level.FINE, "No. of Workstation in DB : {0}", new Long(wsCount)); //No I18N
           logger.exiting("AssetUtil" , "getWorkstationCount" ,new Long(wsCount));
           return wsCount;
    }

    /**
     * This method is used to get the expected column value based on the match criteria
     * @param tableName The name of the table
     * @param expectedColumn The column whose value is required.
     * @param matchColumn The column for matching
     * @param matchValue The matching value
     * @return The expected column value.
     * @throws Exception The Exception is thrown if there is any error during the data access.
     */
    public Object getResultObject( String tableName, String expectedColumn , String matchColumn, Object matchValue ) throws Exception
    {
        // Matches the given column against the value with the same comparator used for exact
        // lookups elsewhere in this class.
        Criteria c = new Criteria(Column.getColumn( tableName , matchColumn ) , matchValue , 0 );     //No I18N
        return DBUtilities.getInstance().getResultObject( tableName , c , expectedColumn );
    }
    
     
       /**
        * This method helps to get the user Id matches with the string passed
        * @param - The string of the user
        * return - The user Ids
        */
       public DataObject getRequesterId( String name )  throws Exception
       {
           SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaUser")); //  NO I18N
           sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));   //No I18N
          
           // Returns only USER_ID values, for active users whose first name matches the given
           // string.
           Criteria c = new Criteria(Column.getColumn("AaaUser","FIRST_NAME") , name,2,false);
                                      
           String[] base  = {"USER_ID"};//No I18N
           String[] derived = {"USERID"};//No I18N
          
           Join j1 = new Join("AaaUser","SDUser",base,derived,2);//No I18N
           sq.addJoin(j1);
           
           Criteria c1 = new Criteria(Column.getColumn("SDUser","STATUS"), "ACTIVE", 2,false);             //NO I18N
           c = c.and(c1);

		c = c.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
           sq.setCriteria(c);  
           logger.log(Level.INFO, "Query framed to fetch user id for the string : {0}", sq);    //No I18N
          
           DataObject dObject = DataAccessUtil.getInstance().get(sq);
           
           return dObject;
    }
       
       public DataObject getRequesterId( String name, String deptName, String siteName ) throws Exception
       {
             // A null from selects the assigned-to behaviour of the four-argument overload.
             return getRequesterId(name, deptName, siteName, null);
       }
       public DataObject getRequesterId( String name, String deptName, String siteName, String from ) throws Exception
       {
    	   
           // DEPTID is selected with USER_ID so callers can tell apart same-named users in
           // different departments.
           SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaUser"));
           sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
           sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));

           Criteria c = new Criteria(Column.getColumn("AaaUser","FIRST_NAME") , name,0);
           
           String[] base  = {"USER_ID"};
           String[] derived = {"USERID"};
          
           Join j1 = new Join("AaaUser","SDUser",base,derived,1);
           sq.addJoin(j1);
           Criteria c1 = new Criteria(Column.getColumn("SDUser","STATUS"), "ACTIVE", 0);
           c = c.and(c1);
           c = c.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));

           //SDUser and UserDepartment
           String[] base1  = {"USERID"};//No I18N
           String[] derived1 = {"USERID"};//No I18N
           
           Join j22 = new Join("SDUser","UserDepartment",base1,derived1,1);
           sq.addJoin(j22);
           
           //UserDepartment and DepartmentDefinition
           String[] base2  = {"DEPTID"};//No I18N
           String[] derived2 = {"DEPTID"};//No I18N
           
           Join j2 = new Join("UserDepartment","DepartmentDefinition",base2,derived2,1);//No I18N
           sq.addJoin(j2);

           String[] base3  = {"SITEID"};//No I18N
           String[] derived3 = {"ORG_ID"};//No I18N
          
           // A department's SITEID joins to SDOrganization.ORG_ID, which supplies the site NAME
           // matched below.
           Join j3 = new Join("DepartmentDefinition","SDOrganization",base3,derived3,1);//No I18N
                                      
           sq.addJoin(j3);
           // Null and empty department names are treated alike and add no department filter.
           if(deptName!= null && !deptName.equals("")){
           Criteria c2 = new Criteria(Column.getColumn("DepartmentDefinition","DEPTNAME"), deptName, 0,Boolean.FALSE);             //No I18N
           c = c.and(c2);
           }
           // The two branches treat a blank department differently. With a non-null from, a site
           // filter needs both a department and a site; a department alone limits the result to
           // departments with no site. Without from, a site name always filters, whatever the
           // department.
           if(from  != null){//when this is non-null, then it is being called for site-user filter case. In that case, shouldn't consider the users without site
        	   if(!(deptName == null || deptName.equals("")) && !(siteName == null || siteName.equals(""))){
        		   Criteria c3 = new Criteria(Column.getColumn("SDOrganization","NAME"), siteName, 0,Boolean.FALSE);//No I18N 
            	   c = c.and(c3);
        	   }
        	   else if(!(deptName == null || deptName.equals(""))){
        		   Criteria c4 = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"), null, 0,Boolean.FALSE);//No I18N 
            	   c = c.and(c4);      		  
        	   }
           }
           else{
        	   if(siteName!=null && !siteName.equals("")) //For assigned to filter case, we shouldn't apply site filter when the site name is null or empty.	
        	   {
        		   Criteria c3 = new Criteria(Column.getColumn("SDOrganization","NAME"), siteName, 0,Boolean.FALSE);//No I18N 
            	   c = c.and(c3);
        	   }
           }

           sq.setCriteria(c);
           
           DataObject dObject = DataAccessUtil.getInstance().get(sq);
           return dObject;
    }
       

    /**
     * Adds the Asset for the Given Workstation .
     * The ResourceStateId and COMPONENTID is set based on the input parameter .
     */
    
    public Row addAssetForWorkstation(String type, String model, String wsName, String manufacturer,String chassisType)throws Exception
    {
        String defaultType = getEditedProductType("Workstation");
        DataObject dObject = null;
        Long componentTypeId = getComponentTypeId(defaultType);
        
        Long componentId = null;
        // A null, blank or "-" model falls back to the "Unknown Workstation" definition, so every
        // resource gets a component id.
        if ((model == null) || (model.trim().equals(""))||(model.trim().equals("-"))) {//No I18N
            componentId = getComponentDefIdForDiscovery("Unknown Workstation", manufacturer, componentTypeId);//No I18N
        }
        else {
            componentId = getComponentDefIdForDiscovery(model, manufacturer, componentTypeId);
        }
        //Adding a resource to the DB .
        DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
        Row resourceRow = new Row("Resources");//No I18N 
        tempDO.addRow(resourceRow); 
        // The row is read back from the returned object so that it carries the generated
        // RESOURCEID. This method only fills the row and issues no add for it.
        tempDO = DataAccessUtil.getInstance().fillGeneratedValues(tempDO);
        resourceRow = tempDO.getFirstRow("Resources");
        resourceRow.set("RESOURCENAME",wsName);
        resourceRow.set("COMPONENTID",componentId);
        // A new workstation asset always starts in the "In Store" state. The type argument is not
        // used.
        resourceRow.set("RESOURCESTATEID", CommonAssetUtil.getInstance().getAssetStateId("In Store"));//NO I18N
        resourceRow.set("CHASSISTYPEID",chassisType);//No I18N 
        return resourceRow;
    }
    
    public String getWorkstationType( String model ) throws Exception
    {
           // Every model, including null, yields "Desktops".
           return new String("Desktops");    //NO I18N
    }
    
    /**
     * Only the first SystemInfo row with this service tag is used. The method returns null when no
     * row matches.
     */
    public Long getWorkStationIdWithServiceTag(String serviceTag) throws Exception {
        
        Long wsId = null;
        Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"),serviceTag,0, false);//NO I18N
        DataObject siDO = DataAccessUtil.getInstance().get("SystemInfo",criteria);//NO I18N
        if(siDO.containsTable("SystemInfo")){//No I18N
            Row siRow = siDO.getFirstRow("SystemInfo");//NO I18N
            wsId = (Long)siRow.get("WORKSTATIONID");//NO I18N
        }
        return wsId;
    }
    
    /**
     * Returns null when no category has this id.
     */
    public String getCategory(Long categoryId) throws Exception {
        
        String category = null;
        Criteria criteria = new Criteria(Column.getColumn("ResourceCategory", "RESOURCECATEGORYID"),categoryId, 0);//No I18N
        DataObject categoryDO = DataAccessUtil.getInstance().get("ResourceCategory", criteria);//No I18N
        if(categoryDO.containsTable("ResourceCategory")){
            category = (String)categoryDO.getFirstValue("ResourceCategory","CATEGORY");
        }
        return category;
    }
    
    public Long getCategoryId(String category) throws Exception {
        
        List tableNames = new ArrayList();
        tableNames.add("ResourceCategory");

        // The whole ResourceCategory table is cached once and then searched in memory. An unknown
        // category returns null.
        DataObject resourceCategoryDO = (DataObject)CacheManager.getCacheRepository().getFromCache("RESOURCECATEGORIES",tableNames,true);
        if(resourceCategoryDO == null)
        {
        	SelectQueryImpl sql = new SelectQueryImpl(new Table("ResourceCategory"));//NO I18N
        	sql.addSelectColumn(Column.getColumn("ResourceCategory", "*"));//NO I18N
        	resourceCategoryDO = DataAccessUtil.getInstance().get(sql);
        	CacheManager.getCacheRepository().addToCache("RESOURCECATEGORIES", resourceCategoryDO,tableNames);
        }
        Long resourceCategoryId = null;
        Criteria criteria = new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"),category, 0, false);//No I18N
        Row resourceCategoryRow = resourceCategoryDO.getRow("ResourceCategory", criteria);//No I18N
        if(resourceCategoryRow != null)
        {
        	resourceCategoryId = (Long)resourceCategoryRow.get("RESOURCECATEGORYID");//No I18N
        }
        return resourceCategoryId;
    }

	/**
	 * Returns the active users, keyed by user id, of the sites associated with the given user,
	 * or of all sites when no user is given.
	 * @param userid The userid of the loggedin user.
	 * @throws Exception If we could not retrieve the data from the table.
	 */
	public Hashtable getSiteUsersList(Long userid) throws Exception{
		// A null userid leaves the site array null, which returns active users of all sites.
		Vector sites = null;
		DataObject dObj = null;
		Hashtable hash = new Hashtable();
		if(userid != null){
			sites = ServiceDeskUtil.getInstance().getAssociatedSites(userid);
			dObj = this.getSiteUsersList(sites.toArray());
		}
		else{
			dObj = this.getSiteUsersList((Object[])null);
		}
    	
    	if(dObj.containsTable("AaaUser")){
    	    // Hashtable accepts no null values, so each matched user must have a FIRST_NAME. The
    	    // first-name sort of the query is lost here, because Hashtable keeps no order.
    	    for(Iterator it = dObj.getRows("AaaUser"); it.hasNext();)
    	    {
    	        Row row = (Row)it.next();
    	        Long uid = (Long)row.get("USER_ID");
    	        hash.put(uid, (String) row.get("FIRST_NAME"));
    	    }
    	}
		return hash;
	}
	
	/**
	 * This method will return the list of active users(AaaUser) whose department belongs to one of the given sites.
	 */
	
	 public DataObject getSiteUsersList(Object[] siteID) throws Exception
	    {
	        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDUser"));
	        String[] columns3={"USER_ID"};
	        String[] columns4={"USERID"};                                          //NO I18N
	        Join join1=new Join("SDUser","AaaUser",columns4,columns3,1);//No I18N 
	        sq.addJoin(join1);
	        Join join2 = new Join("AaaUser","UserDepartment",columns3,columns4,1);
	        sq.addJoin(join2);
	        String[] columns1 = {"DEPTID"};
	        Join join3 = new Join("UserDepartment","DepartmentDefinition",columns1,columns1,1);
	        
	        sq.addJoin(join3);
	       
	        sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));      //    NO I18N
	        sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));      //    NO I18N
	        // The sort order lives only in the returned DataObject.
	        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"),true));//No I18N

	        Criteria c = null;
	        // A single site is matched by equality and only when it is a positive Long; a null or
	        // non-positive lone entry adds no site filter at all. A null or empty array also adds
	        // none. In those cases only the role check below can narrow the result, and when it
	        // applies, only users without a site are returned.
	        if(siteID != null && siteID.length==1)
	        {
	            if(siteID[0] != null && (Long)siteID[0]>0) {
	                c = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID[0], 0);   //NO I18N
	            }
	        }
	        else if(siteID != null && siteID.length>1)
	        {
	            // With two or more sites, the whole array is passed to a single criteria and
	            // matched as a list.
	            c = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, 8);   //NO I18N
	        }
	        
	    	// The no-site clause is ORed onto the site filter built above, so it widens that
	    	// filter rather than narrowing it. The department-deletion and status checks that
	    	// follow are ANDed onto the combined result.
	    	if(!com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") && com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){// Users without a site are included for non-admins having the Restrict site access and Resources not in any site roles
	    		if(c != null)
	        	c = c.or( new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),null,0)  );
	    		else
	    			c = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),null,0);
	        }
	    	
	    	Criteria temp;
	    	
	    	// ISDELETED may be null or false, so both count as a live department. The check is
	    	// skipped for a null or empty site array, where deleted departments are not filtered
	    	// out.
	    	if(siteID != null && siteID.length > 0){//since we dont have anything for non-site deleted, we dont have to add this condition for users who doesnt have site defined
		    	temp = new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"),null,0); //this is because, if a dept is not deleted, we will have this value as null when doing left outer join
		    	if(c == null)
		    		c = temp.or(new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"),false,0));
		    	else
		    		c = c.and(temp.or(Column.getColumn("DepartmentDefinition","ISDELETED"),false,0));		    	
	    	}
	    	
	    	if(c == null){
				c = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE",0);
			}
			else{
				c = c.and(Column.getColumn("SDUser", "STATUS"), "ACTIVE",0);//NO I18N
			}

			// Every user query in this class ends with this MDHSettings criteria. Keep it when
			// changing a query so lookups stay limited to the same set of users.
			c= c.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
	        sq.setCriteria(c);
	        return   DataAccessUtil.getInstance().get(sq);
	        
	    }
       
       
    /**
     * Each state becomes a CommonListForm whose id is RESOURCESTATEID as a string and whose name
     * is DISPLAYSTATE.
     */
    public ArrayList getResourceState() throws Exception 
    {
        ArrayList arrayList = new ArrayList();
        DataObject stateDO = ResourceStateInfoUtil.getInstance().getAllResourceStateDO();
        
        for (Iterator iter = stateDO.getRows("ResourceState"); iter.hasNext(); ) {
        	Row row = (Row)iter.next();

            Long stateId = (Long)row.get("RESOURCESTATEID");
            String state = (String)row.get("DISPLAYSTATE");
            CommonListForm f = new CommonListForm();
            f.setId(stateId.toString());
            f.setName(state);
            arrayList.add(f);
        }

        return arrayList;
    }

    public Long getResourceTypeId(String type) throws Exception 
    {
        List tableNames = new ArrayList();
        tableNames.add("ResourceType");
        // This uses the same whole-table cache pattern as getCategoryId, keyed RESOURCETYPES. An
        // unknown type returns null.
        DataObject resourceTypeDO = (DataObject)CacheManager.getCacheRepository().getFromCache("RESOURCETYPES",tableNames,true);
        if(resourceTypeDO == null)
        {
        	SelectQueryImpl sql = new SelectQueryImpl(new Table("ResourceType"));//NO I18N
        	sql.addSelectColumn(Column.getColumn("ResourceType", "*"));//NO I18N
        	resourceTypeDO = DataAccessUtil.getInstance().get(sql);
        	CacheManager.getCacheRepository().addToCache("RESOURCETYPES", resourceTypeDO,tableNames);
        }
        Long resourceTypeId = null;
        Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"),type, 0, false);//No I18N
        Row resourceTypeRow = resourceTypeDO.getRow("ResourceType", criteria);//No I18N
        if(resourceTypeRow != null)
        {
        	resourceTypeId = (Long)resourceTypeRow.get("RESOURCETYPEID");//No I18N
        }
        return resourceTypeId;
    }

    /**
     * The value returned is ResourceType.TYPE, not ResourceCategory.CATEGORY. It is null when no
     * definition has this id.
     */
    public String getCategoryForComponentDefinition(Long componentDefId) throws Exception 
    {
        String category = null;
        SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable("ComponentDefinition"));
        String column[] = {"COMPONENTTYPEID"};//NO I18N
        Join j = new Join("ComponentDefinition","ComponentType",column,column,1);//NO I18N
        String column1[] = {"RESOURCECATEGORYID"};//NO I18N
        Join j1 = new Join("ComponentType","ResourceCategory",column1,column1,1);//NO I18N
        String column2[] = {"RESOURCETYPEID"};//NO I18N
        Join j2 = new Join("ComponentType","ResourceType",column2,column2,1);//NO I18N
        sq.addJoin(j);
        sq.addJoin(j1);
        sq.addJoin(j2);
        Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"),componentDefId, 0);//No I18N
        sq.setCriteria(criteria);
        sq.addSelectColumn(Column.getColumn("ResourceType","*"));//NO I18N
        DataObject assetCategoryDO = DataAccessUtil.getInstance().get(sq);
        if(assetCategoryDO.containsTable("ResourceType")){//NO I18N
            category = (String)assetCategoryDO.getFirstValue("ResourceType","TYPE");//NO I18N
        }
        return category;
    }
    
    /**
     * Maps every category id to its CATEGORY name. The map is empty when the table has no rows.
     */
    public Hashtable getCategoryDetails() throws Exception 
    {
        Hashtable ht = new Hashtable();
        DataObject categories = DataAccessUtil.getInstance().get("ResourceCategory",(Criteria)null);
        if(categories.containsTable("ResourceCategory")){//NO I18N
             for (Iterator it = categories.getRows("ResourceCategory"); it.hasNext(); ) {//NO I18N
                    Row row = (Row) it.next();
                    Long categoryId = (Long) row.get("RESOURCECATEGORYID");//NO I18N
                    String category = (String) row.get("CATEGORY");//NO I18N
                    ht.put(categoryId, category);
             }
        }
        return ht;
    }
    
   /**
    * Types named "Software" are left out. TYPE must be non-null in every row, or equals throws.
    */
   public Hashtable getResourceTypeDetails() throws Exception 
        {
           Hashtable ht = new Hashtable();
           DataObject categories = DataAccessUtil.getInstance().get("ResourceType",(Criteria)null);
           if(categories.containsTable("ResourceType")){//NO I18N
                for (Iterator it = categories.getRows("ResourceType"); it.hasNext(); ) {//NO I18N
                       Row row = (Row) it.next();
                       Long categoryId = (Long) row.get("RESOURCETYPEID");//NO I18N
                       String category = (String) row.get("TYPE");//NO I18N
                       if(!category.equals("Software"))
                            ht.put(categoryId, category);
                }
           }
           return ht;
        }
    
    /**
     * Copies the asset's current id and state into a new history row that starts now. The row is
     * not persisted here.
     */
    public Row getAssetStateHistoryRow(Row assetRow) throws Exception
    {


				Row assetStateHistoryRow = new Row("ResourceStateHistory");//No I18N
				assetStateHistoryRow.set("RESOURCEID",assetRow.get("RESOURCEID"));//No I18N
				assetStateHistoryRow.set("RESOURCESTATEID",assetRow.get("RESOURCESTATEID"));//No I18N
				assetStateHistoryRow.set("STARTTIME", new Long(System.currentTimeMillis()));//No I18N

				return assetStateHistoryRow;
    }


	public Row getResourceRow() throws Exception
        {
				Row row = new Row("Resources");
				return row;
	   }
	
	/**
	 * The method is synchronized so that two threads on the same instance cannot both miss the
	 * lookup and insert the same type twice. Only rows with ISVISIBLE true are matched. If the
	 * only row with this name is hidden, a new visible type is created alongside it.
	 */
	public synchronized Long getComponentTypeId(String componentType) throws Exception {
       
                Criteria c = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),componentType,0); //NO I18N
				c = c.and(new Criteria(Column.getColumn("ComponentType","ISVISIBLE"),true,0));
				Long componentTypeId =(Long)DBUtilities.getInstance().getResultObject("ComponentType", c, "COMPONENTTYPEID");
				if(componentTypeId==null){
					//create a new type and return that type id
					DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
					Row row = new Row("ComponentType");
					row.set("COMPONENTTYPENAME",componentType);
					// A created type is always filed under the IT category and the Asset resource
					// type.
					row.set("RESOURCECATEGORYID",AssetUtil.getInstance().getCategoryId("IT"));
					row.set("RESOURCETYPEID",AssetUtil.getInstance().getResourceTypeId("Asset"));
					dObject.addRow(row);
					dObject = ResourcesUtil.getInstance().add(dObject);
					// The id is read from the object returned by add, since that object carries
					// the generated COMPONENTTYPEID.
					componentTypeId = (Long)dObject.getFirstRow("ComponentType").get("COMPONENTTYPEID");//No I18N
				}	
				return componentTypeId;
	}
	
	/**
	 * The internalName flag chooses InternalComponentType over ComponentType for the name match.
	 * Returns null when no type has this name.
	 */
	public Long getComponentTypeId(String typeName, boolean internalName) throws Exception 
    {
        DataObject componentTypes = AssetUtil.getAllComponentTypes();
        Long typeId = null;
		
		if (internalName){
			Criteria crit = new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"),typeName,0,false);//NO I18N
		    typeId = (Long)componentTypes.getValue("InternalComponentType","COMPONENTTYPEID",crit);//NO I18N
		}
		else{
			Criteria crit = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"),typeName,0);//NO I18N
		    typeId = (Long)componentTypes.getValue("ComponentType","COMPONENTTYPEID",crit);//NO I18N
		}
		
       
        return typeId;
    }
}
