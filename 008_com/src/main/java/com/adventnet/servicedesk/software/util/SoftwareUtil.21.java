package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CommonUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class SoftwareUtil extends Repository{

	/**
	 * Counts non-suite installations of the software within the site. All three counts are 0 when
	 * no row matches.
	 */
	public HashMap getSoftwareInstallationDetails(Long softwareId, Long siteId) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		Criteria cri= new Criteria(Column.getColumn( "SoftwareInfo", "SOFTWAREID"),softwareId,QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn( "SoftwareInfo", "ISSUITEINSTALLATION"),Boolean.FALSE,QueryConstants.EQUAL);
		Long disposedId=CommonAssetUtil.getInstance().getAssetStateId("Disposed");
		Long expiredId=CommonAssetUtil.getInstance().getAssetStateId("Expired");
		// Installations on disposed or expired assets are left out of every count.
		cri = cri.and(Column.getColumn( "Resources", "RESOURCESTATEID"),new Long[] {expiredId,disposedId},QueryConstants.NOT_IN);
		sql.setCriteria(cri);
		String[] wsId={"WORKSTATIONID"};
		Join sysinfo = new Join("SoftwareInfo","SystemInfo",wsId,wsId,Join.LEFT_JOIN);
		sql.addJoin(sysinfo);
		String[] resId={"RESOURCEID"};
		Join res = new Join("SystemInfo","Resources",wsId,resId,Join.LEFT_JOIN);
		sql.addJoin(res);
		Join resLoc = new Join("Resources","ResourceLocation",resId,resId,Join.LEFT_JOIN);
		sql.addJoin(resLoc);
		sql.addSelectColumn(Column.getColumn( "SoftwareInfo", "SOFTWAREINFOID"));
		sql.addSelectColumn(Column.getColumn( "SoftwareInfo", "LICENSEID"));
		CommonAssetUtil.getInstance().updateSiteCriteria(sql,siteId);

		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		Long totalCount=0L,licensed=0L,unlicensed=0L ;
		if(dObj.containsTable("SoftwareInfo")){
			totalCount=Long.valueOf(dObj.size("SoftwareInfo"));
			Iterator it=dObj.getRows("SoftwareInfo",new Criteria(Column.getColumn( "SoftwareInfo", "LICENSEID"),null,QueryConstants.EQUAL) );
			while(it.hasNext()){
				it.next();
				unlicensed++;
			}
			// The null and non-null filters split the rows, so licensed + unlicensed equals
			// totalCount. For example, 10 installations with 3 lacking a license give 7 licensed.
			it=dObj.getRows("SoftwareInfo",new Criteria(Column.getColumn( "SoftwareInfo", "LICENSEID"),null,QueryConstants.NOT_EQUAL) );
			while(it.hasNext()){
				it.next();
				licensed++;
			}
		}
		// A LinkedHashMap keeps the keys in insertion order for callers.
		HashMap data = new LinkedHashMap();
		data.put("totalInstallations", totalCount);
		data.put("licensed", licensed);
		data.put("unlicensed", unlicensed);
		return data;
	}

	/**
	 * Counts the owners of machines that have the software installed, split into user and
	 * department owners. No resource-state filter is applied here. All counts are 0 when nothing
	 * matches.
	 */
	public HashMap getSoftwareUserDetails(Long softwareId, Long siteId) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		Criteria cri= new Criteria(Column.getColumn( "SoftwareInfo", "SOFTWAREID"),softwareId,QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn( "SoftwareInfo", "ISSUITEINSTALLATION"),Boolean.FALSE,QueryConstants.EQUAL);
		sql.setCriteria(cri);
		String[] wsId={"WORKSTATIONID"};
		Join sysinfo = new Join("SoftwareInfo","SystemInfo",wsId,wsId,Join.LEFT_JOIN);
		sql.addJoin(sysinfo);
		String[] resId={"RESOURCEID"};
		Join res = new Join("SystemInfo","Resources",wsId,resId,Join.LEFT_JOIN);
		sql.addJoin(res);
		Join resLoc = new Join("Resources","ResourceLocation",resId,resId,Join.LEFT_JOIN);
		sql.addJoin(resLoc);
		Join resOwner = new Join("Resources","ResourceOwner",resId,resId,Join.LEFT_JOIN);
		sql.addJoin(resOwner);
		sql.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
		sql.addSelectColumn(Column.getColumn("ResourceOwner", "USERID"));
		sql.addSelectColumn(Column.getColumn("ResourceOwner", "DEPTID"));
		CommonAssetUtil.getInstance().updateSiteCriteria(sql,siteId);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		Long totalCount=0L,userCount=0L,departmentCount=0L;
		if(dObj.containsTable("ResourceOwner")){
			totalCount=Long.valueOf(dObj.size("ResourceOwner"));
			// owners without a user are counted as departments
			Iterator it=dObj.getRows("ResourceOwner",new Criteria(Column.getColumn( "ResourceOwner", "USERID"),null,QueryConstants.EQUAL) );
			while(it.hasNext()){
				it.next();
				departmentCount++;
			}
			// Owners with a user make up the rest, so user + department equals totalUsers.
			it=dObj.getRows("ResourceOwner",new Criteria(Column.getColumn( "ResourceOwner", "USERID"),null,QueryConstants.NOT_EQUAL) );
			while(it.hasNext()){
				it.next();
				userCount++;
			}
		}
		HashMap data = new LinkedHashMap();
		data.put("totalUsers", totalCount);
		data.put("user", userCount);
		data.put("department", departmentCount);
		return data;
	}

	

	public void allocateLicense(Long softwareId, Long licenseId, Long[] wsIds) throws Exception{

		SoftwareLicenseRepository swLicenseRepo=new SoftwareLicenseRepository();
		Long licenseSiteId = swLicenseRepo.getLicenseSite(licenseId);
		Map<Long,Long> wsSites = null;
		boolean isCompanyWideLicense=false;
		// A license site id of -1 marks a company-wide license, and every given workstation then
		// qualifies. Otherwise the site of each workstation must equal the license site.
		if(licenseSiteId == -1) {
			isCompanyWideLicense=true;
		}
		else {
			wsSites=CommonAssetUtil.getInstance().getAssetsSite(wsIds);
		}
		int count=0;
		for(Long workstationId: wsIds){
			// Workstations on a different site are skipped without an error.
			if(isCompanyWideLicense || wsSites.get(workstationId).equals(licenseSiteId)){
				Criteria criteria= new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),softwareId,QueryConstants.EQUAL);
				criteria=criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"),workstationId,QueryConstants.EQUAL));
				DataObject swInfoDO=DataAccessUtil.getInstance().get("SoftwareInfo", criteria);
				// Workstations without this software installed are skipped. Only the first
				// matching SoftwareInfo row is given the license.
				if(swInfoDO.containsTable("SoftwareInfo")){
					Row swInfoRow=swInfoDO.getFirstRow("SoftwareInfo");
					swInfoRow.set("LICENSEID", licenseId);
					swInfoDO.updateRow(swInfoRow);
					ResourcesUtil.getInstance().update(swInfoDO);
					count ++;
				}
			}
		}
	}
	
	public HashMap getSoftwareLicensesDetails(Long softwareId, Long siteId) throws Exception{
		HashMap licenseDetails=new LinkedHashMap();
		HashMap upgradedFromSoftwares=new LinkedHashMap();
		SelectQuery sql=getSelectQueryForLicenseSummary(softwareId,siteId);
		String[] trackById={"TRACKBYID"};
		Join trackBy=new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackById, trackById, Join.LEFT_JOIN);
		sql.addJoin(trackBy);
		Criteria criteria=sql.getCriteria();
		// Only licenses tracked by workstation or by user are summarised.
		criteria=criteria.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"),new String[]{"Workstation","User"},QueryConstants.IN);
		sql.setCriteria(criteria);
		String[] swId={"SOFTWAREID"};
		Join swList=new Join("ComponentDefinitionSoftware", "SoftwareList", swId, swId, Join.LEFT_JOIN);
		sql.addJoin(swList);
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","ISUPGRADELICENSE"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","ISDOWNGRADELICENSE"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","INSTALLATIONSCOUNT"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","ALLOCATED"));
		sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources","COMPONENTID"));
		sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware","*"));
		sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));
		
		DataObject dObj=DataAccessUtil.getInstance().get(sql);
		// If no Workstation- or User-tracked license matches, the returned map stays empty and
		// none of the three keys is present.
		if(dObj.containsTable("SoftwareLicenses")){
			Criteria cri=new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"),Boolean.FALSE,QueryConstants.EQUAL);
			cri=cri.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"),Boolean.FALSE,QueryConstants.EQUAL);
			boolean isUnlimitedInstallations=false;
			Row row=null;
			Long purchasedCount=0L;
			Long baseLicenseId=null;
			Iterator it=dObj.getRows("SoftwareLicenses", cri);
			// Base licenses are those flagged as neither upgrade nor downgrade. A null
			// INSTALLATIONSCOUNT means unlimited, so summing stops at the first one. After the
			// loop baseLicenseId holds the last row read, and that row is used for the name lookup
			// below.
			while(it.hasNext()){ // base licenses
				row=(Row) it.next();
				baseLicenseId=(Long)row.get("RESOURCEID");
				
				Long purchased=(Long) row.get("INSTALLATIONSCOUNT");
				if(purchased==null){
					isUnlimitedInstallations=true;
					break;
				}
				purchasedCount+=purchased;
			}
			// The name is resolved from rows already fetched. If any link in the chain is missing,
			// the name is looked up directly by softwareId instead.
			String swName=getSoftwareName(dObj,baseLicenseId);
			if(swName==null){
				swName=CommonAssetUtil.getInstance().getSoftwareName(softwareId);
			}
			// dots in the name are replaced by bullet characters
			swName=swName.replaceAll("\\.","\u2022");
			HashMap data = new LinkedHashMap();
			if(isUnlimitedInstallations)
				data.put(swName, "Unlimited");
			else
				data.put(swName, purchasedCount);
			
			licenseDetails.put("directLicenseDetails", data);
			
			cri=new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"),Boolean.TRUE,QueryConstants.EQUAL);
			cri=cri.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"),Boolean.FALSE,QueryConstants.EQUAL);
			isUnlimitedInstallations=false;
            HashMap upgradedSWs=new LinkedHashMap();
    		Long upgradedFromSoftwareId=null;
    		Iterator it1=dObj.getRows("SoftwareLicenses", cri);
    		while(it1.hasNext()){
    			// upgrade licenses
   			 row=(Row) it1.next();
   			baseLicenseId=(Long)row.get("RESOURCEID");
   			Long purchased=(Long) row.get("INSTALLATIONSCOUNT");
        	Row upgradedFromRow= getUpgradedFromSoftwareRow(baseLicenseId);
        	upgradedFromSoftwareId=(Long) upgradedFromRow.get("SOFTWAREID");
        	swName=(String) upgradedFromRow.get("SOFTWARENAME");
			swName=swName.replaceAll("\\.","\u2022");
        	// Counts are merged per upgraded-from name. A count is added to the count already
        	// held, and a null count turns the entry into "Unlimited". For example, licenses of 5
        	// and 3 from the same software give 8.
        	if(upgradedSWs.get(swName)!=null && !upgradedSWs.get(swName).toString().equals("Unlimited")){
        		if(purchased==null){
        			upgradedSWs.put(swName, "Unlimited");
        		}
        		else{
        			purchased+=(Long)upgradedSWs.get(swName);
        			upgradedSWs.put(swName, purchased);
        		}
        	}
        	else{
        		if(purchased==null){
        			upgradedSWs.put(swName, "Unlimited");
        		}
        		else{
        			upgradedSWs.put(swName, purchased);
        		}
        	}
        	// A later license with the same name replaces the software id stored here.
        	upgradedFromSoftwares.put(swName,upgradedFromSoftwareId);
    		}
    		licenseDetails.put("upgradeLicenseDetails", upgradedSWs);
    		licenseDetails.put("upgradedFromSoftwares", upgradedFromSoftwares);
    		
    		return licenseDetails;
		}

		return licenseDetails;
	}
	
	/**
	 * Returns the DOWNGRADEDLICENSEID of the first matching row, or null when none matches.
	 */
	public Long getUpgradedFromLicenseId(Long baseLicenseId,Long upgradedFromSoftwareId) throws Exception{
		SelectQuery sql=new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
		Criteria criteria=new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"),baseLicenseId,QueryConstants.EQUAL);
		criteria=criteria.and(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"),upgradedFromSoftwareId,QueryConstants.EQUAL);
		sql.setCriteria(criteria);
		DataObject dObject=DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("DowngradeLicenses")){
			return (Long)dObject.getFirstRow("DowngradeLicenses").get("DOWNGRADEDLICENSEID");
		}
		return null;
	}
	
	/**
	 * Finds the software the given upgrade license was upgraded from. Returns null when the
	 * license has no upgrade row.
	 */
	public Row getUpgradedFromSoftwareRow(Long baseLicenseId) throws Exception{
		SelectQuery sql=new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
		String[] swId={"SOFTWAREID"};
		String[] upgradedSWs={"UPGRADEDFROM"};
		Join swList=new Join("UpgradeLicenses", "SoftwareList", upgradedSWs, swId, Join.LEFT_JOIN);
		sql.addJoin(swList);
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		Criteria cri=new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"),baseLicenseId,QueryConstants.EQUAL);
		sql.setCriteria(cri);
		DataObject dObject=DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("SoftwareList")){
			return dObject.getFirstRow("SoftwareList");
		}
		return null;
	}
	
	/**
	 * Follows Resources to ComponentDefinitionSoftware to SoftwareList within the given DataObject
	 * only. Returns null as soon as a link is missing.
	 */
	private String getSoftwareName(DataObject dObj,Long baseLicenseId)throws Exception{
		Row resRow=dObj.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"),baseLicenseId,QueryConstants.EQUAL));
		if(resRow!=null){
			Long componentId=(Long)resRow.get("COMPONENTID");
			Row compRow=dObj.getRow("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"),componentId,QueryConstants.EQUAL));
			if(compRow!=null){
				Long softwareId=(Long)compRow.get("SOFTWAREID");
				Row swRow=dObj.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"),softwareId,QueryConstants.EQUAL));
				if(swRow!=null){
					return (String)swRow.get("SOFTWARENAME");
				}
			}
		}
		return null;
	}

	/**
	 * Returns an empty map when the software id matches no row.
	 */
	public HashMap getSoftwareDetailsForEdit(Long softwareId) throws Exception{
		HashMap hash = new LinkedHashMap();
		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareList"));
		String [] swId = {"SOFTWAREID"};
		Join compliance = new Join("SoftwareList","SWComplianceDetails",swId,swId,Join.LEFT_JOIN);
		query.addJoin(compliance);
		query.addSelectColumn(Column.getColumn( "SoftwareList", "*"));
		query.addSelectColumn(Column.getColumn( "SWComplianceDetails", "SOFTWAREID"));
		query.addSelectColumn(Column.getColumn( "SWComplianceDetails", "PURCHASED"));
		query.addSelectColumn(Column.getColumn( "SWComplianceDetails", "ALLOCATED"));
		Criteria cri= new Criteria(Column.getColumn( "SoftwareList", "SOFTWAREID"),softwareId,QueryConstants.EQUAL);
		query.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		if(dObj.containsTable("SoftwareList")){
			Row swRow = dObj.getFirstRow("SoftwareList");
			String softwareName=(String)swRow.get("SOFTWARENAME");
			// A name of 80 characters or more is cut to 80 and gets " ..." added. A name of
			// exactly 80 is marked too, and a 100-character name becomes 84 characters.
			if(softwareName.length()>=80){
				softwareName=softwareName.substring(0, 80)+" ...";
			}
			hash.put("SOFTWAREID",(Long)swRow.get("SOFTWAREID"));
			hash.put("SOFTWARENAME",softwareName);
			Long ciTypeId=(Long)swRow.get("CITYPEID");
			if(ciTypeId==null)
				ciTypeId=new Long(-1);
			hash.put("CITYPEID",ciTypeId);
			hash.put("DESCRIPTION",((swRow.get("DESCRIPTION")==null)?"-":(String)swRow.get("DESCRIPTION")));
			hash.put("SWMANUFACTURERID",(Long)swRow.get("SWMANUFACTURERID"));			
			hash.put("SOFTWARECATEGORYID",(Long)swRow.get("SOFTWARECATEGORYID"));			
			hash.put("SOFTWARETYPEID",(Long)swRow.get("SOFTWARETYPEID"));
			// COST and IMAGES are present only when the ServiceCatalog module is enabled.
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
				hash.put("COST", CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double) swRow.get("COST")));
				String images=(String)swRow.get("IMAGES");
				hash.put("IMAGES", ImageUtil.getInstance().getImagesURIFromName(ImageUtil.UploadEntity.SOFTWARE, images,softwareId));
			}

			Row complicenRow = dObj.getRow("SWComplianceDetails",new Criteria( Column.getColumn( "SWComplianceDetails", "SOFTWAREID"),(Long)swRow.get("SOFTWAREID"),QueryConstants.EQUAL));
			Boolean isEdiable = Boolean.TRUE;
			if(complicenRow != null){
				Long purchased=(Long)complicenRow.get("PURCHASED");
				Long allocated = (Long)complicenRow.get("ALLOCATED");
				// The software stops being editable once any licenses are purchased or any are
				// allocated. With no compliance row it stays editable.
				if(purchased != null && purchased != 0L){
					isEdiable = Boolean.FALSE;
				}
				else if(allocated != null && allocated > 0L){
					isEdiable = Boolean.FALSE;
				}
			}
			hash.put("ISEDITABLE",isEdiable);
		}
		return hash; 
	}

	public DataObject getSoftwareCategories() throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SoftwareCategory"));
		sq.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"));
		sq.addSelectColumn((Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY")));
		// Sorted ascending by category name.
		sq.addSortColumn(new SortColumn("SoftwareCategory", "SOFTWARECATEGORY",true));
		return DataAccessUtil.getInstance().get(sq);
	}
	
	/**
	 * Maps each child CI type id of the Software CI type to an HTML display name, in the order the
	 * child ids are returned. Returns an empty map when the Software type id is not found.
	 */
	public HashMap getSoftwareCITypes() throws Exception{
		HashMap hash = new LinkedHashMap();
		Long swInstID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Software"));
		if(swInstID != null){
			CMDBUtil.getInstance();
			Vector childVec = CMDBUtil.getChildCITypeIds(swInstID, null);
			for(int i = 0; i < childVec.size(); i++)
			{
				Long childCITypeID = (Long)childVec.get(i);
				Long sibLevel = (Long)DBUtilities.getInstance().getResultObject("CITypeHierarchy",new Criteria(Column.getColumn("CITypeHierarchy","TYPEID"),childCITypeID,QueryConstants.EQUAL),"CHILDLEVEL");
				String displayName = CMDBUtil.getInstance().getCIType(childCITypeID);
				displayName = XSSEncoder.getInstance().encodeHTML(displayName);
				if(sibLevel != null)
				{
					// indent the name by its level in the CI type hierarchy
					displayName = "-"+displayName;
					for(int j=0; j<sibLevel.intValue(); j++)
					{
						// The name is HTML-encoded before this markup is added, so the &nbsp;
						// entities are not escaped. For example, level 2 gives
						// "&nbsp;&nbsp;&nbsp;&nbsp;-Name".
						displayName = "&nbsp;&nbsp;"+displayName;
					}
				}
				hash.put(childCITypeID, displayName);
			}
		}
		return hash;
	}
}
