package com.adventnet.servicedesk.software.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Builds the queries and lookups for software license and compliance screens. Every filter on a
 * table assumes that table was joined into the same query earlier in the method.
 */
public class SoftwareUtil extends Repository
{
	
	/*
    *____________________________________________________________________________
    * This Method is used for fetching the available CAL license
    * for that software.
    *____________________________________________________________________________
    *
    * @param  The Software id
    * @return The Properties object
    */
	public Properties getCALInformation(Long softwareId,Long selectedSiteId,Long licenseId) throws Exception{
		Properties prop = new Properties();
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));

        String componentId[] = {"COMPONENTID"};
        String resourceId[] = {"COMPONENTID"};
        Join j0 = new Join("ComponentDefinitionSoftware", "Resources", componentId, resourceId, 1);
        sqImpl.addJoin(j0);
        
        String resid[] = {"RESOURCEID"};
        Join j_swLicense = new Join("Resources", "SoftwareLicenses",
        		resid, resid, 1);
        sqImpl.addJoin(j_swLicense);
               
        String licenseTypeId[] = {"LICENSETYPEID"};
        Join swLicenseType = new Join("SoftwareLicenses", "SoftwareLicenseTypes",
        		licenseTypeId, licenseTypeId, 1);
        sqImpl.addJoin(swLicenseType);
        
        String trackId[] = {"TRACKBYID"};
        Join swLicenseTrack = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking",
        		trackId, trackId, 1);
        sqImpl.addJoin(swLicenseTrack);
        
        String licId[] = {"LICENSEID"};
        // ClientAccessLicense is keyed by LICENSEID, which holds the license's RESOURCEID, so the
        // two column names differ here.
        Join cal = new Join("SoftwareLicenses", "ClientAccessLicense",
        		resid, licId, 1);
        sqImpl.addJoin(cal);
        
        String swLicOptions[] = {"LICENSEOPTIONID"};
        Join swlicop = new Join("SoftwareLicenses", "SoftwareLicenseOptions",
        		swLicOptions, swLicOptions, 1);
        sqImpl.addJoin(swlicop);
        
        Join organ = new Join("SoftwareLicenses", "OrganizationLicenses",
        		resid, resid, 1);
        sqImpl.addJoin(organ);
        
        String swIds[] ={"SOFTWAREID"};
        Join slist= new Join("ComponentDefinitionSoftware","SoftwareList",swIds,swIds,1);
        sqImpl.addJoin(slist);
        
        Criteria criteria = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
        // Only licenses whose license type is tracked by "CAL" contribute rows.
        criteria = criteria.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", 0);
        
        if(licenseId != null){
        	criteria = criteria.and(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0);
        }
        
        sqImpl.setCriteria(criteria);
        
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){			          
            ServiceDeskUtil.getInstance().addSiteTables(sqImpl,"RESOURCEID", "Resources");                
	        if(selectedSiteId != null && selectedSiteId > 0){
	           ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl,selectedSiteId);
	        }
	        else if(selectedSiteId != null && selectedSiteId == -2){
	        	// addSiteCriteria and addSiteTables change the query's own criteria, so the local
	        	// variable is read back before anything is added to it.
	        	criteria = sqImpl.getCriteria();
				// This method never joins ResourceLocation itself, so this null-site condition
				// depends on addSiteTables having run just above.
				criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"),null,0);
	            sqImpl.setCriteria(criteria);	            
	        }
	        else{                
	           // Without a selected site, restricted users are limited to their own sites.
	           ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
	        }
        }
        else if(selectedSiteId != null && selectedSiteId > 0){
            ServiceDeskUtil.getInstance().addSiteTables(sqImpl,"RESOURCEID","Resources");
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl,selectedSiteId);        
        }        
        else if(selectedSiteId != null && selectedSiteId == -2){
        	ServiceDeskUtil.getInstance().addSiteTables(sqImpl,"RESOURCEID", "Resources");
        	criteria = sqImpl.getCriteria();
			criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"),null,0);
            sqImpl.setCriteria(criteria);
        }
        
        	// This condition is ORed onto whatever site filtering was applied above. Matching rows
        	// for this software are therefore kept whatever their site. When no licenseId is
        	// given, only rows with an OrganizationLicenses entry get this bypass.
        	criteria = sqImpl.getCriteria();
        	Criteria swcri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
        	if(licenseId != null){
        		swcri = swcri.and(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0);
	        }else{
	        	swcri = swcri.and(Column.getColumn("OrganizationLicenses", "RESOURCEID"), null, 1);
	        }
        	swcri = swcri.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", 0);
        	criteria = criteria.or(swcri);
        	sqImpl.setCriteria(criteria);
        	
        List list = new ArrayList(3);
		list.add(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"));
		// Grouping by license option is skipped for a single license. That license's rows then
		// fold into one group per CAL license.
		if(licenseId == null){
			list.add(Column.getColumn("SoftwareLicenses", "LICENSEOPTIONID"));
		}
		list.add(Column.getColumn("ClientAccessLicense", "LICENSEID"));
		GroupByClause gbc = new GroupByClause(list);
		sqImpl.setGroupByClause(gbc);
		// Each aggregate keeps its original table, column and alias names. The rows read below can
		// then be fetched as "ClientAccessLicense", "SoftwareLicenseOptions" and so on, under
		// their plain column names.
		Column cc=Column.getColumn("SoftwareLicenses", "RESOURCEID");
		cc=cc.maximum();
		cc.setColumnName("RESOURCEID");
		cc.setColumnAlias("RESOURCEID");
		cc.setTableAlias("SoftwareLicenses");
		sqImpl.addSelectColumn(cc);
		
		cc=Column.getColumn("SoftwareLicenseOptions", "LICENSEOPTIONID");
		cc=cc.maximum();
		cc.setColumnName("LICENSEOPTIONID");
		cc.setColumnAlias("LICENSEOPTIONID");
		cc.setTableAlias("SoftwareLicenseOptions");
		sqImpl.addSelectColumn(cc);
		
		Column c=Column.getColumn("ClientAccessLicense", "NOOFCAL");
		c=c.summation();
		c.setColumnName("NOOFCAL");
		c.setColumnAlias("NOOFCAL");
		c.setTableAlias("ClientAccessLicense");
		sqImpl.addSelectColumn(c);
		
		c=Column.getColumn("ClientAccessLicense", "LICENSEID");
		c=c.maximum();
		c.setColumnName("LICENSEID");
		c.setColumnAlias("LICENSEID");
		c.setTableAlias("ClientAccessLicense");
		sqImpl.addSelectColumn(c);
		
		c = (new Column("SoftwareLicenseOptions", "OPTIONNAME")).maximum();
		c.setColumnAlias("OPTIONNAME");
		c.setTableAlias("SoftwareLicenseOptions");
		c.setColumnName("OPTIONNAME");
		sqImpl.addSelectColumn(c);
		
		c = (new Column("ComponentDefinitionSoftware", "COMPONENTID")).maximum();
		c.setColumnAlias("COMPONENTID");
		c.setTableAlias("ComponentDefinitionSoftware");
		c.setColumnName("COMPONENTID");
		sqImpl.addSelectColumn(c);
		
		c = (new Column("SoftwareList", "SOFTWAREID")).maximum();
		c.setColumnName("SOFTWAREID");
		c.setColumnAlias("SOFTWAREID");
		c.setTableAlias("SoftwareList");
		sqImpl.addSelectColumn(c);
		
		c = (new Column("SoftwareList", "SWMANUFACTURERID")).maximum();
		c.setColumnName("SWMANUFACTURERID");
		c.setColumnAlias("SWMANUFACTURERID");
		c.setTableAlias("SoftwareList");
		sqImpl.addSelectColumn(c);
		
		DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
		Row row = null;
		ArrayList licIds = new ArrayList();
		if(dObject.containsTable("ClientAccessLicense")){
			// A row without NOOFCAL counts as one CAL. For example, rows with 5, null and 10 give
			// 16.
			Long purchasedCAL = new Long(0);
			Iterator it = dObject.getRows("ClientAccessLicense");
			while(it.hasNext()){
				row = (Row) it.next();
				// These LICENSEIDs drive the usage count below. If the list stays empty, the count
				// query is skipped and INSTALLEDCAL stays 0.
				licIds.add(row.get("LICENSEID"));
				if(row != null && row.get("NOOFCAL") != null){
					purchasedCAL = purchasedCAL + (Long)row.get("NOOFCAL");
				} else{
					purchasedCAL++;
				}
			}
			prop.put("PURCHASEDCAL", purchasedCAL);
		}
		
		prop.put("ISPERPROCESSOR", Boolean.FALSE);
		if(dObject.containsTable("SoftwareLicenseOptions")){
			// LICENSEOPTIONID and LICENSEOPTION come from the first row only. ISPERPROCESSOR
			// instead checks every option row for "Per Processor".
			row = dObject.getFirstRow("SoftwareLicenseOptions");
			
			if(row != null && row.get("OPTIONNAME") != null){
				prop.put("LICENSEOPTIONID", row.get("LICENSEOPTIONID"));
				prop.put("LICENSEOPTION", row.get("OPTIONNAME"));
				Criteria tempCri = new Criteria(Column.getColumn("SoftwareLicenseOptions", "OPTIONNAME"), "Per Processor", 0);
				if( dObject.getRow("SoftwareLicenseOptions",tempCri) != null){
					prop.put("ISPERPROCESSOR", Boolean.TRUE);
				}	
			}else{
				// "-" marks a missing option name. LICENSEOPTIONID is left unset in that case.
				prop.put("LICENSEOPTION", "-");	
			}
		}
		if(dObject.containsTable("ComponentDefinitionSoftware")){
			row = dObject.getFirstRow("ComponentDefinitionSoftware");
			if(row != null && row.get("COMPONENTID") != null){
				prop.put("COMPONENTID",row.get("COMPONENTID"));
			}else{
				// 0 stands for "no component" when the row or its COMPONENTID is absent.
				prop.put("COMPONENTID",new Long(0));
			}
		}
		if(dObject.containsTable("SoftwareList")){
			row = dObject.getFirstRow("SoftwareList");
			if(row != null){
				prop.put("SWMANUFACTURERID",row.get("SWMANUFACTURERID"));
			}
		}
		
		
		Integer installedCount = new Integer(0);
		if(licIds.size() > 0){
			sqImpl = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
			c = Column.getColumn("CALUsageInfo", "USAGEINFOID");
			// Counts CALUsageInfo rows across all collected licenses. The count comes back under
			// the USAGEINFOID name and is read as an Integer.
			c = c.count();
			c.setColumnName("USAGEINFOID");
			c.setColumnAlias("USAGEINFOID");
			c.setTableAlias("CALUsageInfo");
			sqImpl.addSelectColumn(c);
			
			criteria = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licIds.toArray(), 8);
			sqImpl.setCriteria(criteria);
			dObject = DataAccessUtil.getInstance().get(sqImpl);
						
			if(dObject.containsTable("CALUsageInfo")){
				row = dObject.getFirstRow("CALUsageInfo");
				if(row != null && row.get("USAGEINFOID") != null){
					installedCount = (Integer) row.get("USAGEINFOID");
				}
			}
		}
		
		prop.put("INSTALLEDCAL", installedCount);		
		return prop;
		
	}
	
	/*
	 *____________________________________________________________________________
	 * The list of all software.
	 *____________________________________________________________________________ 
	 * @return The SelectQuery object
	 */	
	public SelectQuery getSoftwareSelectQuery(Long swTypeId,String searchString,Long swComplianceType,Long site,Long swManufacturer) throws Exception {
		  
		  Table tb = Table.getTable("SoftwareList");
		  SelectQuery sqImpl = new SelectQueryImpl(tb);
		  // Only the first page of 25 rows is fetched. Callers that page must replace this range.
		  Range range = new Range(1,25);
		  sqImpl.setRange(range);
	      
		   sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		   sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME","Software"));
		   sqImpl.addSelectColumn(Column.getColumn("SoftwareManufacturer", "NAME","Manufacturer"));
		   sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE","Type"));
		   sqImpl.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY","Category"));
		   sqImpl.addSelectColumn(Column.getColumn("SWComplianceType", "COMPLIANCETYPE","ComplianceType"));
	         
	      String baseTableColumns[] = null;
	      // Per-site figures come from SWComplianceBySite whenever a site is given (other than -1)
	      // or access is restricted. Otherwise the organization-wide SWComplianceDetails is used.
	      // Both branches expose the same column aliases, so the result columns do not change.
	      if(( site!=null && (site ==null || site!=-1)) || ServiceDeskUtil.getInstance().isRestrictedAccess()){ 
			   String[] softwareId = {"SOFTWAREID"};
			   Join j8 = new Join("SoftwareList", "SWComplianceBySite",softwareId, softwareId, 1);
			   sqImpl.addJoin(j8);
			   baseTableColumns = new String[]{"SWCOMPLIANCETYPEID"};
		       Join j6 = new Join("SWComplianceBySite", "SWComplianceType", baseTableColumns, baseTableColumns, 1);
		       sqImpl.addJoin(j6);
		       sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES","Purchased"));
		       sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "INSTALLED", "Installed"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "ALLOCATED", "Allocated"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "AVAILABLE", "Available"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "FREQUENTLYUSED", "FrequentlyUsed"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "OCCASIONALLYUSED", "OccasionallyUsed"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "RARELYUSED", "RarelyUsed"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "ALLOCATEDTODOWNGRADESW", "AllocatedToOtherSW"));				       
		   }
	       else{		  
	    	   String[] softwareId = {"SOFTWAREID"};
			   Join j8 = new Join("SoftwareList", "SWComplianceDetails",softwareId, softwareId, 1);
			   sqImpl.addJoin(j8);
			   baseTableColumns = new String[]{"SWCOMPLIANCETYPEID"};
		       Join j6 = new Join("SWComplianceDetails", "SWComplianceType", baseTableColumns, baseTableColumns, 1);
		       sqImpl.addJoin(j6);
		       sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "PURCHASED", "Purchased"));
		       sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "INSTALLED", "Installed"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "ALLOCATED", "Allocated"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "AVAILABLE", "Available"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "FREQUENTLYUSED", "FrequentlyUsed"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "OCCASIONALLYUSED", "OccasionallyUsed"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "RARELYUSED", "RarelyUsed"));
			   sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "ALLOCATEDTODOWNGRADESW", "AllocatedToOtherSW"));	   
	       }
	      baseTableColumns = new String[]{"SOFTWARETYPEID"};  
	       
	      sqImpl.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME","Software"),true));
	      
          Join j2 = new Join("SoftwareList", "SoftwareType", baseTableColumns, baseTableColumns, 1);
          sqImpl.addJoin(j2);
          
          baseTableColumns = new String[]{"SOFTWARECATEGORYID"};
          Join j4 = new Join("SoftwareList", "SoftwareCategory", baseTableColumns, baseTableColumns, 1);
          sqImpl.addJoin(j4);
          
          String[] mfgId = {"SWMANUFACTURERID"};
          Join j7 = new Join("SoftwareList", "SoftwareManufacturer", mfgId, mfgId, 1);
          sqImpl.addJoin(j7);
          
          Criteria criteria = null;
          
	      if(swTypeId!=null){
	          criteria =  new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), swTypeId, 0);      
	      }
	      if(searchString!=null){
	          // Matches the search text anywhere in the name.
	          criteria  = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), "*"+searchString+"*", 2,false);
	      }
	      
	      if(swManufacturer!=null && swManufacturer>0){
	    	  if(criteria!=null){
	    		  criteria = criteria.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"),swManufacturer,0);
	    	  }else{
	    		  criteria = new Criteria(Column.getColumn("SoftwareList", "SWMANUFACTURERID"),swManufacturer,0);
	    	  }
	      }
	      if(ServiceDeskUtil.getInstance().isRestrictedAccess()){	 
  		   Criteria criTemp = null;
	       // The user's site ids are the keys of this map.
	       Map siteDetails  = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
	       if(siteDetails != null && siteDetails.size()>0 ){
	           ArrayList userSites = new ArrayList(siteDetails.size());
	           for(Iterator it = siteDetails.keySet().iterator();it.hasNext();){
	           	userSites.add(it.next());
	           }
	           criTemp = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), userSites.toArray(), 8);
	           // Users with this role also see rows that have no site.
	           if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
	               criTemp = criTemp.or(Column.getColumn("SWComplianceBySite", "SITEID"),null, 0);
	           }						       
	       }else if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") ){
	       	if(criteria != null){
	       		criteria  = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"),null, 0);
	       	}
	       	else{
	       		criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), null, 0);
	       	}
	       }
	       if(criTemp!=null){
	       	if(criteria!=null)
	       		criteria = criteria.and(criTemp);
	       	else
	       		criteria = criTemp;
	       }
		}
	    // A positive site narrows to that site's row in SWComplianceBySite. The compliance type
	    // filter then applies to that same per-site row.
	    if(site!=null && site >0){
	       	if(criteria != null){
	    		criteria  = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"),site, 0);
	    	}
	       	else{
	       		criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), site, 0);
	       	}
	       	if(swComplianceType!=null)
	       		criteria  = criteria.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"),swComplianceType, 0);
	    }else if(ServiceDeskUtil.getInstance().isRestrictedAccess() && swComplianceType!=null){
	    	if(criteria != null)
	    		criteria  = criteria.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"),swComplianceType, 0);
	    	else
	    		criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"),swComplianceType, 0);
	    }else if(swComplianceType!=null){
	    	if(criteria != null)
	    		criteria  = criteria.and(Column.getColumn("SWComplianceDetails", "SWCOMPLIANCETYPEID"),swComplianceType, 0);
	    	else
	    		criteria = new Criteria(Column.getColumn("SWComplianceDetails", "SWCOMPLIANCETYPEID"),swComplianceType, 0);
	    }
	    sqImpl.setCriteria(criteria);
	    return sqImpl;
	}
        	
	  /*
     *____________________________________________________________________________
     * The list of all the agreements for a particular software.
     *____________________________________________________________________________ 
     * @param  The Software id
     * @return The SelectQuery object
     */	
	public SelectQuery getAllAgreements(Long softwareId, Long expirein,String mfgId) throws Exception{
		SelectQuery agreementQuery = getAllAgreements(softwareId, expirein);
		if(mfgId != null)
		{
			Criteria agreementCriteria = agreementQuery.getCriteria();
			// The base query may carry no criteria, so the filter either starts the criteria or is
			// ANDed on.
			if(agreementCriteria == null)
			{
				agreementCriteria=new Criteria(new Column("LicenseAgreement", "SWMANUFACTURERID"), new Long(mfgId), 0);
			}
			else
			{
				agreementCriteria = agreementCriteria.and(new Criteria(new Column("LicenseAgreement", "SWMANUFACTURERID"), new Long(mfgId), 0));
			}
			agreementQuery.setCriteria(agreementCriteria);
		}
		return agreementQuery;
	}

	/**
	 * Returns software categories sorted by name, as id/name pairs. The list is cached under
	 * "SWCategoryList" against the SoftwareCategory table.
	 */
	public ArrayList getAllSWCategory() throws Exception{
		ArrayList list= new ArrayList();
		List tableNames = new ArrayList();
		tableNames.add("SoftwareCategory");
		list = (ArrayList)CacheManager.getCacheRepository().getFromCache("SWCategoryList",tableNames,true);
		if (list != null) {
			  return list;
		 }
		list= new ArrayList();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareCategory"));
		sql.addSelectColumn(Column.getColumn("SoftwareCategory","*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY"), true));
		DataObject swCategoryDo=DataAccessUtil.getInstance().get(sql);
		if(swCategoryDo.containsTable("SoftwareCategory")){
			Iterator it=swCategoryDo.getRows("SoftwareCategory");
			while(it.hasNext()){
				CommonListForm clf=new CommonListForm();
				Row swCategoryRow=(Row)it.next();
				Long swCategoryId=(Long)swCategoryRow.get("SOFTWARECATEGORYID");
				String swCategory=(String)swCategoryRow.get("SOFTWARECATEGORY");
				clf=new CommonListForm();
				clf.setId(swCategoryId.toString());
				clf.setName(swCategory);
				list.add(clf);
			}
			// The cache is filled only when categories exist. An empty result is queried again on
			// the next call.
			CacheManager.getCacheRepository().addToCache("SWCategoryList",list,tableNames);
		}
		return list;
	}
	
	/**
	 * Same as getAllSWCategory, for software types, cached under "SWTypeList".
	 */
	public ArrayList getAllSWType() throws Exception{
		ArrayList list= new ArrayList();
		List tableNames = new ArrayList();
		tableNames.add("SoftwareType");
		list = (ArrayList)CacheManager.getCacheRepository().getFromCache("SWTypeList",tableNames,true);
		if (list != null) {
			  return list;
		 }
		list= new ArrayList();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareType"));
		sql.addSelectColumn(Column.getColumn("SoftwareType","*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"), true));
		DataObject swTypeDo=DataAccessUtil.getInstance().get(sql);
		if(swTypeDo.containsTable("SoftwareType")){
			Iterator it=swTypeDo.getRows("SoftwareType");
			while(it.hasNext()){
				CommonListForm clf=new CommonListForm();
				Row swTypeRow=(Row)it.next();
				Long swTypeId=(Long)swTypeRow.get("SOFTWARETYPEID");
				String swType=(String)swTypeRow.get("SOFTWARETYPE");
				clf=new CommonListForm();
				clf.setId(swTypeId.toString());
				clf.setName(swType);
				list.add(clf);
			}
			// The cache is filled only when types exist, so an empty table is re-queried each
			// time.
			CacheManager.getCacheRepository().addToCache("SWTypeList",list,tableNames);
		}
		return list;
		
	}
	
	
}
