package com.adventnet.servicedesk.software.util;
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
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SoftwareUtil extends Repository{

		public SelectQuery getCALUserDetails(Long softwareId,Long selectedSiteId, Long licenseId) throws Exception{
	        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
		    
	        String[] resourceId = {"RESOURCEID"};
	        String[] licId = {"LICENSEID"};
	        // The licence is joined by CALUsageInfo.LICENSEID against Resources.RESOURCEID. This
	        // is why the licenseId filter below is placed on Resources.
	        Join join_resource = new Join("CALUsageInfo","Resources",licId,resourceId,1);
	        sql.addJoin(join_resource);
	        
	        String[] wsId = {"WORKSTATIONID"};
	        Join ws = new Join("CALUsageInfo","SystemInfo",wsId,wsId,1);
	        sql.addJoin(ws);
	        
	        String[] userId1 = {"USERID"};
	        String[] userId2 = {"USER_ID"};
	        Join user = new Join("CALUsageInfo","AaaUser",userId1,userId2,1);
	        sql.addJoin(user);   
	        
	        String[] cswId = {"CLIENTSOFTWAREID"};
	        String[] swId = {"SOFTWAREID"};
	        Join swList = new Join("CALUsageInfo","SoftwareList",cswId,swId,1);
	        sql.addJoin(swList);
	        	        
	        Criteria cri =  new Criteria(Column.getColumn("CALUsageInfo", "SOFTWAREID"),softwareId,0);
	        // Without a licenseId, usage of every licence of the software is listed.
	        if (licenseId != null) {
                cri = cri.and(Column.getColumn("Resources", "RESOURCEID"),licenseId,0);
            }
	        sql.setCriteria(cri);

	        sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME","Workstation"));
	        sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME","User"));
	        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME","Software"));
	        
	        sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
	        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
	        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
	        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
	        sql.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
	        
	        // A positive id filters to that site. Under restricted access with no usable id, the
	        // user's own sites apply. Without restricted access and no positive or -2 id, no site
	        // filter is added.
	        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
                if (selectedSiteId != null && selectedSiteId > 0) {
                    ServiceDeskUtil.getInstance().addSiteCriteria(sql, selectedSiteId); 
                }
                else if (selectedSiteId != null && selectedSiteId == -2) {
                    //for no site
                    Criteria criteria = sql.getCriteria();
                    // Relies on addSiteTables above having joined ResourceLocation, so the tables
                    // must be added before this criteria.
                    criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null,0);
                    sql.setCriteria(criteria);
                }
	            else {//setting the default selectedSiteId as the User's siteId if not set
	                ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
	            }
	        }
            else if (selectedSiteId != null && selectedSiteId > 0) {
                ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
                ServiceDeskUtil.getInstance().addSiteCriteria(sql, selectedSiteId); 
            }
            else if (selectedSiteId != null && selectedSiteId == -2) {
                //for no site
                ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
                Criteria criteria = sql.getCriteria();
                criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null,0);
                sql.setCriteria(criteria);
            }
	        
	        return sql;
		}
		
		public SelectQuery getCALSummaryDetails(Long softwareId,Long selectedSiteId) throws Exception{	        
		    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
		    
			String[] compId = {"COMPONENTID"};		    
		    Join join_comp = new Join("ComponentDefinitionSoftware","Resources",compId,compId,1);
		    sql.addJoin(join_comp);		    
		    
		    String[] resId = {"RESOURCEID"};
		    Join join_res = new Join("Resources","SoftwareLicenses",resId,resId,1);
		    sql.addJoin(join_res);
		    
		    String[] licId = {"LICENSEID"};
		    // Links SoftwareLicenses.RESOURCEID to ClientAccessLicense.LICENSEID.
		    Join join_lic = new Join("SoftwareLicenses","ClientAccessLicense",resId,licId,2);
		    sql.addJoin(join_lic);		    
	        
		    String[] licOpId = {"LICENSEOPTIONID"};
	        Join join_resource = new Join("SoftwareLicenses","SoftwareLicenseOptions",licOpId,licOpId,1);
	        sql.addJoin(join_resource);   
	        
	        Join organ =  new Join("SoftwareLicenses","OrganizationLicenses",resId,resId,1);
            sql.addJoin(organ);
		    
		    String[] lTypeId = {"LICENSETYPEID"};
            Join ws = new Join("SoftwareLicenses","SoftwareLicenseTypes",lTypeId,lTypeId,1);
            sql.addJoin(ws); 
            
	        Criteria cri =  new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"),softwareId,0);
	        // Must match the stored LICENSETYPE text exactly.
	        cri = cri.and(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPE"),"Client Access License",0);
	        sql.setCriteria(cri);

	        sql.addSelectColumn(Column.getColumn("ClientAccessLicense", "LICENSEID"));
	        sql.addSelectColumn(Column.getColumn("ClientAccessLicense", "LICENSEID","CheckBox"));
	        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME","License Name"));
	        sql.addSelectColumn(Column.getColumn("SoftwareLicenseOptions", "OPTIONNAME","Option"));
	        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEKEY","LicenseKey"));
	        // Purchased, Installed and Available CAL all read NOOFCAL, so the query returns the
	        // same value in all three.
	        sql.addSelectColumn(Column.getColumn("ClientAccessLicense", "NOOFCAL","Purchased CAL"));
	        sql.addSelectColumn(Column.getColumn("ClientAccessLicense", "NOOFCAL","Installed CAL"));
	        sql.addSelectColumn(Column.getColumn("ClientAccessLicense", "NOOFCAL","Available CAL"));
	        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEOPTIONID"));
	        sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"));
	        sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPE"));
	        
	        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
                if (selectedSiteId != null && selectedSiteId > 0) {
                    ServiceDeskUtil.getInstance().addSiteCriteria(sql, selectedSiteId); 
                }
                else if (selectedSiteId != null && selectedSiteId == -2) {
                    //for no site
                    Criteria criteria = sql.getCriteria();
                    criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null,0);
                    sql.setCriteria(criteria);
                }
	            else {//setting the default selectedSiteId as the User's siteId if not set
	                ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
	            }
	        }
            else if (selectedSiteId != null && selectedSiteId > 0) {
                ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
                ServiceDeskUtil.getInstance().addSiteCriteria(sql, selectedSiteId); 
            }
            else if (selectedSiteId != null && selectedSiteId == -2) {
                //for no site
                ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
                Criteria criteria = sql.getCriteria();
                criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null,0);
                sql.setCriteria(criteria);
            }
	        
	        // The OR wraps the whole earlier criteria, including the site filter. Rows of this
	        // software that match the OrganizationLicenses condition are returned whatever their
	        // licence type or site. Moving this above the site block would change that.
	        Criteria criteria = sql.getCriteria();
            Criteria swcri  =  new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"),softwareId,0);
            swcri = swcri.and(Column.getColumn("OrganizationLicenses", "RESOURCEID"),null,1);
            criteria = criteria.or(swcri);
            sql.setCriteria(criteria);

	        return sql;
		}
		
		public DataObject getAdditionalFieldPickValues(String tableName) throws Exception{
			DataObject dO = null;
			
			SelectQuery sql = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
			sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
			
			Criteria cri =  new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"),tableName,0);
			// Deleted pick values are left out.
			cri =  cri.and(new Criteria(new Column("UDF_PickListValues","IS_DELETED"),Boolean.valueOf(false),0));
			sql.setCriteria(cri);
			sql.addSortColumn(new SortColumn("UDF_PickListValues", "VALUE_INDEX", true));
			
			dO = DataAccessUtil.getInstance().get(sql);
			return dO;
		}
		
	    public boolean isSiteEnabled() throws Exception{
	        Map sites = ServiceDeskUtil.getInstance().getAllSite();
	        // A single site, or none, counts as not enabled.
	        return sites.size() > 1;
	    }

	    public Hashtable getAdditionalFieldDefaultVaues(String tableName) throws Exception{
	        Hashtable defValues = new Hashtable();
	        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));

	        sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
	        sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
	        sql.addSelectColumn(Column.getColumn("ColumnAliases", "DEFAULT_VALUE"));

	        Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),tableName,0);
	        sql.setCriteria(cri);
	        DataObject dObj = DataAccessUtil.getInstance().get(sql);
	        if(dObj.containsTable("ColumnAliases")){
	        	Row row = null;
	        	Iterator it = dObj.getRows("ColumnAliases");
	        	while(it.hasNext()){
	        		row = (Row)it.next();
	        		// Hashtable rejects null values, so columns without a default are skipped. The
	        		// result is empty when the table has no aliases.
	        		if (row.get("DEFAULT_VALUE") != null) {
                        defValues.put(row.get("COLUMNNAME"),row.get("DEFAULT_VALUE"));
                    }            
	        	}
	        }
	        return defValues;
	    }
	    
	    public Long getLicenseSite(Long licenseId) throws Exception{
	    	Long siteId = CommonAssetUtil.getInstance().getAssetSiteId(licenseId);
	    	// -1 is returned instead of null, so callers always get a Long.
	    	if(siteId == null){
	    		siteId = -1l;
	    	}
	    	return siteId;
	    }
	    
	    /**
	     * Returns the SOFTWAREID of the first matching row, or null when the licence is not found
	     * or has no ComponentDefinitionSoftware row.
	     */
	    public Long getLicenseSoftware(Long licenseId)throws Exception{
	    	SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
	        String[] compId = {"COMPONENTID"};
	        Join cds = new Join("Resources","ComponentDefinitionSoftware",compId,compId,1);
	        sql.addJoin(cds);
	        
	        Criteria cri =  new Criteria(Column.getColumn("Resources", "RESOURCEID"),licenseId,0);
	        sql.setCriteria(cri);

	        sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"));
	        sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"));
	        
	        DataObject dObj = DataAccessUtil.getInstance().get(sql);
	        if(dObj.containsTable("ComponentDefinitionSoftware")){
	        	return (Long)dObj.getFirstRow("ComponentDefinitionSoftware").get("SOFTWAREID");
	        }
	        return null;
	    }
	    
	    public void deleteCAL(String[] selectedCALIds) throws Exception{
	        Criteria cri  = null;
	        // Each id is deleted with its own call, in array order. An empty array deletes
	        // nothing.
	        for(String calLicenseId: selectedCALIds){
	            cri = new Criteria(Column.getColumn("Resources","RESOURCEID"),calLicenseId,0);
	            ResourcesUtil.getInstance().delete(cri);
	        }
	    }
	    
	    public Boolean isCALAllocated(Long resourceId) throws Exception{
	    	Criteria cri  = new Criteria(Column.getColumn("CALUsageInfo","LICENSEID"),resourceId,0);
	    	DataObject dObj =  DataAccessUtil.getInstance().get("CALUsageInfo", cri);
	    	// TRUE as soon as any usage row refers to the licence.
	    	if(dObj.containsTable("CALUsageInfo")){
	    		return Boolean.TRUE;
	    	}
	    	return Boolean.FALSE;
	    }
	    
	    public Boolean createNewAdditionalField(HttpServletRequest request) throws Exception{
	        Boolean isAdded = Boolean.TRUE;
	        String fieldType = request.getParameter("fieldType");
	        String tableName = request.getParameter("tableName");
	        String columnAlias = request.getParameter("fieldName");
	        String columnName = "UDF_CHAR";
	        String desc = request.getParameter("description");
	        String adminLabel = fieldType;
	        // Single Line, Multi Line and Pick List all share the UDF_CHAR columns under the "Text
	        // Field" label. Any other unrecognised type keeps UDF_CHAR and its own name as the
	        // label.
	        if("Single Line".equals(fieldType) || "Multi Line".equals(fieldType) || "Pick List".equals(fieldType)){
	        	adminLabel = "Text Field";
	        }
	        else if("Numeric Field".equals(fieldType)){
	        	columnName = "UDF_LONG";
	        }
	        else if("Date/Time Field".equals(fieldType)){
	        	columnName = "UDF_DATE";
	        }
	        Integer columnIndex = null;
	        try{
	            // A failed lookup is treated like a full column set, and the method returns FALSE.
	            columnIndex = getAvailableAdditionalColumnIndex(tableName,adminLabel);
	        }
	        catch (Exception ex) {
	            ex.printStackTrace();
            }
	        if(columnIndex == null){
	        	isAdded = Boolean.FALSE;
	        }
	        else{
	        	try{
	        		//Row to ColumnAliases table
	        		DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
	        		Row row = new Row("ColumnAliases");
	        		row.set("TABLENAME", tableName);
	        		// Column name and label carry the same index, e.g. "UDF_LONG3" and "Numeric
	        		// Field 3". getFreeColumn and the prefix query depend on this format.
	        		row.set("COLUMNNAME", columnName+columnIndex);
	        		row.set("ALIASNAME", columnAlias);
	        		row.set("ADMINLABEL", adminLabel+" "+columnIndex);
	        		row.set("COLUMNDESC", desc);
	        		row.set("FIELD_TYPE", fieldType);
	        		row.set("DEFAULT_VALUE", request.getParameter("defaultValue"));
	        		dObj.addRow(row);
	        		
	        		// The alias row is stored before the pick values. If the pick list insert
	        		// fails, the alias row stays and FALSE is still returned.
	        		ResourcesUtil.getInstance().add(dObj);
	        		
	        		// Access-control columns are refreshed for every table except
	        		// PurchaseRequest_Fields.
	        		if(!"PurchaseRequest_Fields".equals(tableName)) {
	        			ServiceDeskUtil.getInstance().updateACTableColumns(tableName);
	        		}
	        		
	        		//Rows to UDF_PickListValues table
	        		String[] pickValues = request.getParameterValues("picklist");
	        		
	        		if(pickValues != null && pickValues.length > 0){
	        			dObj = ResourcesUtil.getInstance().constructDataObject();
	        			// VALUE_INDEX follows the order of the request parameters, starting at 1,
	        			// which is the order getAdditionalFieldPickValues sorts by.
	        			int index = 1;
	        			Row opt= null;
	        			for(String optionValue: pickValues){
	        				opt = new Row("UDF_PickListValues");
	        				opt.set("TABLENAME",tableName);
	        				opt.set("COLUMNNAME",columnName+columnIndex);
	        				opt.set("VALUE",optionValue);
	        				opt.set("VALUE_INDEX",Integer.valueOf(index));
	        				dObj.addRow(opt);
	        				index++;
	        			}
	        			ResourcesUtil.getInstance().add(dObj);
	        		}
	        	}
	        	catch(Exception e){
	        		e.printStackTrace();
	        		isAdded = Boolean.FALSE;
	        	}
	        }
	        return isAdded;
	    }

	    private Integer getAvailableAdditionalColumnIndex(String tableName, String adminLabel) throws Exception{
	        Integer columnIndex = null;
	        SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));

	        sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));

	        // The trailing "*" picks up labels that begin with adminLabel, such as "Text Field 3"
	        // written by createNewAdditionalField.
	        Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "ADMINLABEL"),adminLabel+"*",2);
	        cri = cri.and(Column.getColumn("ColumnAliases", "TABLENAME"),tableName,0);
	        sql.setCriteria(cri);
	        DataObject dObj = DataAccessUtil.getInstance().get(sql);
	        if(dObj.containsTable("ColumnAliases")){
	        	if("Text Field".equals(adminLabel)){
	        		// Text fields share 12 columns, while numeric and date fields have 4 each.
	        		// Once the type is full, columnIndex stays null.
	        		if(dObj.size("ColumnAliases") < 12){
	        			columnIndex = getFreeColumn(dObj.getRows("ColumnAliases"),12);
	        		}
	        		
	        	}
	        	else if("Numeric Field".equals(adminLabel)){
	        		if(dObj.size("ColumnAliases") < 4){
	        			columnIndex = getFreeColumn(dObj.getRows("ColumnAliases"),4);
	        		}
	        	}
	        	else if ("Date/Time Field".equals(adminLabel)) {
	        		if(dObj.size("ColumnAliases") < 4){
	        			columnIndex = getFreeColumn(dObj.getRows("ColumnAliases"),4);
	        		}
                }
	        }
	        else {
	            // When no row matches, 1 is returned for any label, including one not handled by
	            // the branches above.
	            columnIndex = new Integer(1);
            }
	        return columnIndex;
	    }

	    private Integer getFreeColumn(Iterator rows,int maxColumnSize) throws Exception{
	    	Integer columnIndex = null;
			Row row = null;
			ArrayList<Integer> indexes = new ArrayList<Integer>();
			String columnName = null;
			while(rows.hasNext()){
				row = (Row)rows.next();
				columnName = row.get("COLUMNNAME").toString();
				// All three column prefixes (UDF_CHAR, UDF_LONG, UDF_DATE) are eight characters
				// long, so "UDF_CHAR7" gives 7. A COLUMNNAME that is shorter or has a non-numeric
				// suffix throws here.
				indexes.add(new Integer(columnName.substring(8,columnName.length())));
			}
			// Picks the lowest unused index from 1 to maxColumnSize. With indexes {1, 2, 4} and a
			// maximum of 4 it returns 3, and it returns null when every index is taken.
			for(int i=1;i<=maxColumnSize;i++){
				if(!indexes.contains(new Integer(i))){
					columnIndex = new Integer(i);
					break;
				}
			}
	        return columnIndex;
	    }

	    private Long addSoftwareProduct(String softwareName, String manufacturerName) throws Exception{
	        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
	        Row componentRow = new Row("SoftwareList");
	        componentRow.set("SOFTWARENAME", softwareName);
	        componentRow.set("SWMANUFACTURERID", getSoftwareManufacturerId(manufacturerName));
	        componentRow.set("SOFTWARETYPEID", new SoftwareRepository().getSoftwareTypeId("Managed"));
	        // A missing "Others" category leaves SOFTWARECATEGORYID null.
	        componentRow.set("SOFTWARECATEGORYID", getSWCategoryId("Others"));
	        // Uses the edited name of the Software CI type, not the literal name.
	        componentRow.set("CITYPEID", CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Software")));
	        dobj.addRow(componentRow);
	        // SOFTWAREID is read from the DataObject returned by add, not from the one built
	        // above.
	        dobj = ResourcesUtil.getInstance().add(dobj);
	        if(dobj.containsTable("SoftwareList")){
	        	return (Long)dobj.getFirstRow("SoftwareList").get("SOFTWAREID");
	        }
	        return null;
	    }
	    
	    public String getSWCategoryName(Long swCategoryId) throws Exception{
	    	 Hashtable swCompTypeHash = getAllSoftwareCategory();
	    	 Object categoryName = null;
	    	 for (Iterator it = swCompTypeHash.keySet().iterator(); it.hasNext();) {
	    		    categoryName = it.next();
	    		    // Values are compared through their string form, so any numeric id type in the
	    		    // cache matches. The first matching name is returned, and null is returned
	    		    // when none matches.
	    		    if((Long.valueOf(swCompTypeHash.get(categoryName).toString())).longValue() == swCategoryId.longValue()){
	    		    	return categoryName.toString();
	    		    }
	    	}
	    	 return null;
	    }
	    
	    public Long getSWCategoryId(String swCategory) throws Exception{
	        Hashtable swCategoryHash = getAllSoftwareCategory();
	        Long swCategoryId = null;
	        // getAllSoftwareCategory returns null when there are no categories.
	        if (swCategoryHash != null) {
                swCategoryId = (Long)swCategoryHash.get(swCategory);
            }
	        return swCategoryId;
	    }

	    public Hashtable getAllSoftwareCategory() throws Exception {
	    	List tableNames = new ArrayList();
	    	tableNames.add("SoftwareCategory");
	    	// The cached map is tied to the SoftwareCategory table through tableNames.
	    	Hashtable swCategoryHash = (Hashtable)CacheManager.getCacheRepository().getFromCache("SWCategory_List", tableNames, true);
	    	if(swCategoryHash == null)
	    	{
		        DataObject swCategoryDo = DataAccessUtil.getInstance().get("SoftwareCategory", ( Criteria ) null);
		        // With no category rows, null is returned and nothing is cached, so the table is
		        // read again on the next call.
		        if (swCategoryDo.containsTable("SoftwareCategory")) {
		            swCategoryHash = new Hashtable();
		            Iterator swCategoryRows = swCategoryDo.getRows("SoftwareCategory");
		            while (swCategoryRows.hasNext()) {
		                Row swCategoryRow = (Row)swCategoryRows.next();
		                Long swCateId = (Long)swCategoryRow.get("SOFTWARECATEGORYID");
		                String swCate = (String)swCategoryRow.get("SOFTWARECATEGORY");
		                swCategoryHash.put(swCate, swCateId);
		            }
			        CacheManager.getCacheRepository().addToCache("SWCategory_List", swCategoryHash, tableNames);
		        }
	    	}
	        return swCategoryHash;
	    }
}
