package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CMDBUtil {
	
	private static Logger logger;
	
	/**
	 * Returns a map of user id to first name for technicians who are active portal users. For
	 * users with the "Restrict site access" role, the list is limited to their associated sites.
	 */
	public Map getTechniciansList(Long loggedUserId)throws Exception{
		List tableNames = new ArrayList();
		tableNames.add("AaaUser");
		tableNames.add("UserDepartment");
		tableNames.add("SDUser");
		tableNames.add("PortalTechnicians");	
		// The entry is read from and written to one fixed key, tied to these four tables.
		Map techsForSite=(Map)CacheUtil.getFromCache("SITE_TECHINICANS_MAP",tableNames,true);
		if(techsForSite==null){
			techsForSite= new HashMap();
			SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
			sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			String[] u_Id = { "USER_ID" };
			String[] uId = {"USERID"};
			Join userdept=new Join("AaaUser","UserDepartment",u_Id,uId,1);
			sqImpl.addJoin(userdept);
			Join userdept1=new Join("AaaUser","SDUser",u_Id,uId,1);
			sqImpl.addJoin(userdept1);
			sqImpl.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},2));
	        sqImpl.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},2));
			String[] deptIdj={"DEPTID"};
			Join sitedeptj=new Join("UserDepartment","DepartmentDefinition",deptIdj,deptIdj,1);
			sqImpl.addJoin(sitedeptj);
			Criteria cri=new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
			if(com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")){
				Vector sites = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getAssociatedSites(loggedUserId);
				logger.log(Level.FINE,"sites"+sites);
				// With no associated sites, the status filter from line 60 is kept.
				if(sites.size()>0)
					cri=new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), sites.toArray(), 8);
			}
			sqImpl.setCriteria(cri);
			DataObject techDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqImpl);
			Iterator aaaRows=techDO.getRows("AaaUser");
			while(aaaRows.hasNext()){
				Row aaRow = (Row)aaaRows.next();
				techsForSite.put(aaRow.get("USER_ID"),aaRow.get("FIRST_NAME"));	
			}
			if(techsForSite!=null){
				CacheUtil.addToCache("SITE_TECHINICANS_MAP", techsForSite,tableNames);
			}
		}
		return techsForSite;
	}
	
	/**
	 * Returns true when the CI type maps to a component type whose resource type is "Asset" or
	 * "Component". The joins are inner, so a type with no mapped component type gives false.
	 */
	public boolean isAssetOrComponent(Long ciTypeId) throws Exception 
	{
		SelectQueryImpl sqImpl=new SelectQueryImpl(Table.getTable("CIType"));
		String [] mapToId={"MAPTO"};
		String [] componentTypeId={"COMPONENTTYPEID"};
		Join join=new Join("CIType","ComponentType",mapToId,componentTypeId,2);
		sqImpl.addJoin(join);
		String [] resourceTypeId={"RESOURCETYPEID"};
		Join join_ResourceType=new Join("ComponentType","ResourceType",resourceTypeId,resourceTypeId,2);
		sqImpl.addJoin(join_ResourceType);
		String [] resourceCategoryId={"RESOURCECATEGORYID"};
		Join join_ResourceCategory=new Join("ComponentType","ResourceCategory",resourceCategoryId,resourceCategoryId,2);
		sqImpl.addJoin(join_ResourceCategory);
		Criteria criteria=new Criteria(Column.getColumn("ResourceType","TYPE"),"Asset",0);
		criteria=criteria.or(new Criteria(Column.getColumn("ResourceType","TYPE"),"Component",0));
		// The .or comes first, so this reads as (Asset or Component) and TYPEID.
		criteria=criteria.and(new Criteria(Column.getColumn("CIType","TYPEID"),ciTypeId,0));
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("CIType","*"));
		DataObject componentDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqImpl);
		if(componentDO.containsTable("CIType")) { return true; }
		return false;
	}	
	/**
	 * The pair is ordered, so (a, b) and (b, a) are looked up separately. If several rows match,
	 * the first one is used. No match throws.
	 */
	public Long getRelationshipTypeId(Long ciTypeId1,Long ciTypeId2) throws Exception 
	{
		Criteria cri=new Criteria(Column.getColumn("Relationship","CITYPEID1"),ciTypeId1,0);
		cri=cri.and(Column.getColumn("Relationship","CITYPEID2"),ciTypeId2,0);
		DataObject dObj=com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("Relationship",cri);
		if(dObj.containsTable("Relationship"))
			return (Long)dObj.getFirstRow("Relationship").get("RELATIONSHIPTYPEID");
		else
			throw new Exception("No relationship is defined!");
	}
	
	
	public Long getRelationshipTypeId(String relationship) throws Exception 
	{
		DataObject relationshipDo = getAllRelationshipTypes();
		// The false flag makes the relationship name match ignore case. The result is null when no
		// type has that name.
		Criteria cr=new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIP"), relationship, 0,false);															
		return (Long) relationshipDo.getValue("RelationshipType", "RELATIONSHIPTYPEID",cr);
	}
	
	public String getRelationshipType(Long relationshiptypeid) throws Exception 
	{
		DataObject relationshipDo = getAllRelationshipTypes();
		Criteria cr=new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"), relationshiptypeid, 0);															
		return (String) relationshipDo.getValue("RelationshipType", "RELATIONSHIP",cr);
		
	}
	
	
	public Map getUserSitesWithRegion(Long userid)throws Exception{
		List tableNames = new ArrayList(2);
		tableNames.add("UserSiteMapping");
		tableNames.add("SDOrganization");
		tableNames.add("RegionDefinition");
		tableNames.add("SiteDefinition");
		// The cache key is per user and is tied to the listed tables.
		DataObject userSites = (DataObject)CacheUtil.getFromCache(userid+"_USERSITESWITHREGION",tableNames,true);
		if(userSites == null){
			Vector sites = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSites(userid);
			if(sites.size()>0){
					SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SiteDefinition"));
					String[] siteId={"SITEID"};
					String[] orgId={"ORG_ID"};
					Join sdOrgJoin=new Join("SiteDefinition", "SDOrganization",siteId,orgId,2);
					sq.addJoin(sdOrgJoin);
					String[] regId= {"REGIONID"};
					Join regJoin=new Join("SiteDefinition", "RegionDefinition",regId,regId,1);
					sq.addJoin(regJoin);
					sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
					sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
					sq.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
					sq.addSelectColumn(Column.getColumn("SiteDefinition", "REGIONID"));
					sq.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONID"));
					sq.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONNAME"));
					sq.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
					Criteria c=new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),sites.toArray(),8);
					sq.setCriteria(c);
					userSites =com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
			}
			CacheUtil.addToCache(userid+"_USERSITESWITHREGION", userSites,tableNames);
		}
		// LinkedHashMap keeps the ascending NAME order set by the sort column. When the user has
		// no sites, userSites stays null and an empty map is returned.
		Map data =	new LinkedHashMap();
		if(userSites!=null)
		{
				logger.log(Level.FINE,"user sites with region do:::"+userSites);
				Row row = null;
				Iterator it = userSites.getRows("SDOrganization");
				while (it.hasNext()) {
					row = (Row)it.next();
					Long orgId = (Long)row.get("ORG_ID");
					// The join at line 144 pairs SiteDefinition.SITEID with SDOrganization.ORG_ID,
					// so an organization id also serves as its site id here.
					Criteria cr = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), orgId, 0);
					Long regId =  (Long)userSites.getValue("SiteDefinition","REGIONID",cr);			
					if(regId == null){
						// With no region, only the organization name is shown. Otherwise it
						// becomes "name,region", e.g. "Head Office" in region "East" gives "Head
						// Office,East".
						data.put((Long)row.get("ORG_ID"),(String)row.get("NAME"));
                    }else{        
							cr = new Criteria(Column.getColumn("RegionDefinition", "REGIONID"), regId, 0);
							String regionName =  (String)userSites.getValue("RegionDefinition","REGIONNAME",cr);
							String name = (String)row.get("NAME")+ ","+regionName;
							data.put((Long)row.get("ORG_ID"),name);
					}
				}
		}
		return data;
	}
	
	/**
	 * Returns true only when the CI type's OTHERMAPTO is exactly "Software Installation",
	 * case-sensitive. A null id, an unknown id or a null OTHERMAPTO gives false.
	 */
	public static boolean checkIfCITypeIsSoftware(Long ciTypeId) throws Exception 
	{	
		boolean retStr = false;	
		if(ciTypeId != null)
		{				
			Criteria c = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0);
			DataObject dObject = getAllCITypes();		
			Row ciTypeRow = dObject.getRow("CIType", c);				
			if(ciTypeRow != null)
			{
				String otherMapto = (String)ciTypeRow.get("OTHERMAPTO");
				if(otherMapto != null)
				{
					if(otherMapto.equals("Software Installation"))
					{
						retStr = true;
					}
				}
			}	
		}
		return retStr;	
	}
	
	/**
	 * Returns true only when OTHERMAPTO is exactly "groups", case-sensitive. A null or unknown id
	 * gives false.
	 */
	public static boolean checkIfCITypeIsGroup(Long ciTypeId) throws Exception 
	{	
		boolean retStr = false;	
		if(ciTypeId != null)
		{				
			Criteria c = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0);
			DataObject dObject = getAllCITypes();		
			Row ciTypeRow = dObject.getRow("CIType", c);				
			if(ciTypeRow != null)
			{
				String otherMapto = (String)ciTypeRow.get("OTHERMAPTO");
				if(otherMapto != null)
				{
					if(otherMapto.equals("groups"))
					{
						retStr = true;
					}
				}
			}	
		}
		return retStr;	
	}
	
	/**
	 * Returns true only when OTHERMAPTO is exactly "Department", case-sensitive. A null or unknown
	 * id gives false.
	 */
	public static boolean checkIfCITypeIsDepartment(Long ciTypeId) throws Exception 
	{	
		boolean retStr = false;	
		if(ciTypeId != null)
		{				
			Criteria c = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0);
			DataObject dObject = getAllCITypes();		
			Row ciTypeRow = dObject.getRow("CIType", c);				
			if(ciTypeRow != null)
			{
				String otherMapto = (String)ciTypeRow.get("OTHERMAPTO");
				if(otherMapto != null)
				{
					if(otherMapto.equals("Department"))
					{
						retStr = true;
					}
				}
			}	
		}
		return retStr;	
	}
	
	/**
	 * Returns license details for each licensed resource on the CI, keyed by RESOURCEID. Each
	 * entry holds name, ExpiresOn, swLicenseType and swLicenseOption. It is empty when the CI has
	 * no software rows.
	 */
	public Hashtable getCISWLicenseDetails(Long ciId,HttpServletRequest request) throws Exception
	{
		Hashtable swLicenseMainHash = new Hashtable();
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		String[] licenseId={"LICENSEID"};
		String[] resId= {"RESOURCEID"};
		Join licenseJoin=new Join("SoftwareInfo", "SoftwareLicenses",licenseId,resId,1);
		sq.addJoin(licenseJoin);
		String[] licenseTypeId={"LICENSETYPEID"};
		Join licenseTypeJoin=new Join("SoftwareLicenses", "SoftwareLicenseTypes",licenseTypeId,licenseTypeId,1);
		sq.addJoin(licenseTypeJoin);
		String[] licenseOptionId={"LICENSEOPTIONID"};
		Join licenseOptionJoin=new Join("SoftwareLicenses", "SoftwareLicenseOptions",licenseOptionId,licenseOptionId,1);
		sq.addJoin(licenseOptionJoin);
		Join resJoin=new Join("SoftwareLicenses", "Resources",resId,resId,1);
		sq.addJoin(resJoin); 
		sq.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
		sq.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSETYPEID"));
		sq.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEOPTIONID"));
		sq.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"));
		sq.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPE"));
		sq.addSelectColumn(Column.getColumn("SoftwareLicenseOptions", "LICENSEOPTIONID"));
		sq.addSelectColumn(Column.getColumn("SoftwareLicenseOptions", "OPTIONNAME"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		sq.addSelectColumn(Column.getColumn("Resources", "EXPIRYDATE"));
		Criteria cr		=	new Criteria(Column.getColumn("SoftwareInfo", "CIID"), ciId, 0);		
		sq.setCriteria(cr);
		DataObject swLicenseDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
		Row resRow = null;
		if( !swLicenseDO.isEmpty())
		{
			Iterator itr=swLicenseDO.getRows("Resources");
			while (itr.hasNext())
			{
				Hashtable swLicenseHash = new Hashtable();
				resRow = (Row) itr.next();
				swLicenseHash.put("name",(String)resRow.get("RESOURCENAME"));
				Long expiryDate = (Long)resRow.get("EXPIRYDATE");
				Long resourceIdId=(Long)resRow.get("RESOURCEID");
				// The expiry date is formatted for the user logged in on this request.
				String expiresOn=ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getLoggedInUserID(request), expiryDate, "-");
				swLicenseHash.put("ExpiresOn",expiresOn);
				cr				=	new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), resourceIdId, 0);	
				Row swLicenseRow = swLicenseDO.getRow("SoftwareLicenses", cr);
				Long swLicenseTypeId=(Long)swLicenseRow.get("LICENSETYPEID");
				Long swLicenseOptionId=(Long)swLicenseRow.get("LICENSEOPTIONID");
				cr				=	new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), swLicenseTypeId, 0);	
				String swLicenseType=(String)swLicenseDO.getValue("SoftwareLicenseTypes", "LICENSETYPE", cr);
				swLicenseHash.put("swLicenseType",swLicenseType);
				cr				=	new Criteria(Column.getColumn("SoftwareLicenses", "LICENSEOPTIONID"), swLicenseOptionId, 0);	
				String swLicenseOption=(String)swLicenseDO.getValue("SoftwareLicenseOptions", "OPTIONNAME", cr);
				swLicenseHash.put("swLicenseOption",swLicenseOption);
				swLicenseMainHash.put(resourceIdId, swLicenseHash);
			}
		}
		return swLicenseMainHash;
	}
	
	/**
	 * One update moves both the workstation's own CI and the CIs of the software installed on it
	 * to the given site.
	 */
	public void updateSiteForSoftware(Long site,Long resourcId)throws Exception
	{
		Criteria criteria = new Criteria(new Column("SoftwareInfo", "WORKSTATIONID"), resourcId, 0);
		Vector swCIIdVec=DBUtilities.getInstance().getResultVector("SoftwareInfo", criteria, "CIID");
		criteria = new Criteria(new Column("CI", "CIID"), getConfigurationItemID(resourcId), 0);
		// IN over the software CI ids. The workstation's own CI is still matched when no software
		// is found.
		criteria = criteria.or(new Criteria(new Column("CI", "CIID"), swCIIdVec.toArray(), 8));
		UpdateQuery uquery = new UpdateQueryImpl("CI");
		uquery.setCriteria(criteria);
		uquery.setUpdateColumn("SITEID",site);
		ResourcesUtil.getInstance().update(uquery);
	}
	
	/**
	 * Returns null when no CI has this id.
	 */
	public String getCINameToDisplay(Long ciID) throws Exception
	{
		String ciName = null;								
		ciName = (String) DBUtilities.getInstance().getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), ciID, 0), "CINAME");
		return ciName;

	} 
	
	/**
	 * Renames every CI type mapped to this component type so that it matches the component type's
	 * name. Report modules named after the old name are renamed as well.
	 */
	public void updateCITypeDetails(DataObject productTypeDO) throws Exception
	{
		if (productTypeDO != null && productTypeDO.containsTable("ComponentType"))
		{
			Row ptRow = productTypeDO.getFirstRow("ComponentType");
			String ciTypeName = (String) ptRow.get("COMPONENTTYPENAME");;
			Long mapTo = (Long)ptRow.get("COMPONENTTYPEID");
			// Nothing is changed unless both the name and the id are present.
			if(ciTypeName != null && mapTo != null)
			{
				DataObject ciTypeDO = getAllCITypes();
				// The rows are edited on a copy, not on the object getAllCITypes returned.
				ciTypeDO = (DataObject)ciTypeDO.clone();
				if(!ciTypeDO.isEmpty())
				{
					Iterator itr = ciTypeDO.getRows("CIType",new Criteria(new Column("CIType", "MAPTO"),mapTo,0));
					Row  ciRow = null, ciTypeRow = null;
					while(itr.hasNext())
					{
						ciRow = (Row) itr.next();
						Long typeid = (Long) ciRow.get("TYPEID");
						Criteria cr = new Criteria(new Column("CITypeHierarchy", "CHILDLEVEL"),1,0);
						cr = cr.and(new Criteria(new Column("CITypeHierarchy", "TYPEID"),typeid,0));
						ciTypeRow =ciTypeDO.getRow("CIType", cr);
						if(ciTypeRow != null)
						{
							//CI-Type table Updation
							String oldCITypeName = (String)ciTypeRow.get("TYPENAME");
							ciTypeRow.set("TYPENAME",ciTypeName);
							ciTypeRow.set("MAPTO",mapTo);
							ciTypeDO.updateRow(ciTypeRow);
							// The whole copy is saved on every matching row.
							ResourcesUtil.getInstance().update(ciTypeDO);
							//Updating in Report_Modules table
							DataObject repModuleDO = DataAccessUtil.getInstance().get("Report_Modules",new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"),oldCITypeName, 0));
							if(repModuleDO != null && repModuleDO.containsTable("Report_Modules")){
								Row repModuleRow = repModuleDO.getFirstRow("Report_Modules");
								repModuleRow.set("MODULE_NAME",ciTypeName);
								repModuleDO.updateRow(repModuleRow);
								ResourcesUtil.getInstance().update(repModuleDO);
							}
						}
					}
				}
			}
		}	
	}
	
	
	public boolean isChildOfPeople(Long ciTypeId) throws Exception
	{
		 boolean result = false;
		 DataObject ciTypeDO = getAllCITypes();
		 Criteria cr = new Criteria(Column.getColumn("CIType", "TYPEID"),ciTypeId,0);
		 Row ciTypeRow = ciTypeDO.getRow("CIType", cr);
		 if(ciTypeRow != null)
		 {
			 String ciType = (String)ciTypeRow.get("TYPENAME");
			 String otherMapTO = (String)ciTypeRow.get("OTHERMAPTO");
			 // A type counts as people when its TYPENAME equals the current display name of the
			 // "User" type, or its OTHERMAPTO is "User". Both checks ignore case.
			 if((ciType != null && (CMDBUtil.getInstance().getEditedCIType("User").equalsIgnoreCase(ciType)) || (otherMapTO != null && ("User").equalsIgnoreCase(otherMapTO))))
			 {
				 result = true;
			 }
		 }
		
		return result;
	}
	
	/**
	 * Returns the stored picklist value that matches, or adds the value when it is missing.
	 * Returns null when the value cannot be used.
	 */
	public String validatePickListValue(Long attributeId, String value,String columnName) throws Exception{
		
		DataObject dObject = DataAccessUtil.getInstance().get("PicklistValues",new Criteria(Column.getColumn("PicklistValues", "ATTRIBUTEID"),attributeId, 0));
		boolean isAvailable = false;
		if(dObject.containsTable("PicklistValues"))
		{
			Row row = null;
			Iterator it = dObject.getRows("PicklistValues");
			
			while (it.hasNext()) {
				row = (Row)it.next();				
				String pickValue=(String)row.get("VALUE");
					// The match ignores case, and the stored spelling is returned rather than the
					// caller's.
					if(pickValue.equalsIgnoreCase(value))
					{
						isAvailable=true;
						value=pickValue;
						break;
					}
				}
				if(isAvailable) 
					return value; 
				}
				// A null value, or the literal strings "null" and "(empty)", is never added and
				// gives null.
				if (value != null) 
				{
					if(!("null").equals(value) && !("(empty)".equalsIgnoreCase(value)))
					{
						try {
							Long userId = ServiceDeskUtil.getInstance().getUserId();
							// Only the SDAdmin role may add new picklist values
							if(userId!=null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",userId)){
									return null;
							}
							value = addPickListValue(attributeId, value);
							logger.log(Level.FINE,"Value {0} is added for the column {1}",new Object[]{value,columnName});
						}
						catch(Exception e)
						{
							StringBuffer errorMessage = new StringBuffer();
							errorMessage.append("The value '"+value+"' is not found for the Column."+columnName);
						    errorMessage.append("Value will get added only when importing by SDAdmin User");
							logger.log(Level.INFO,errorMessage.toString());
							value = null;
						}
					}
					else {
						value = null;
					}
				}
				return value;
	}
	
	/**
	 * Inserts a single picklist row and returns the value unchanged.
	 */
	private String addPickListValue(Long attributeId, String value) throws Exception{
		Row pickListRow=new Row("PicklistValues");
		pickListRow.set("ATTRIBUTEID",attributeId);
		pickListRow.set("VALUE",value);
		DataObject attDO= DataAccessUtil.getInstance().constructDataObject();
		attDO.addRow(pickListRow);
		DataAccessUtil.getInstance().add(attDO);
		return value;
	}

}
