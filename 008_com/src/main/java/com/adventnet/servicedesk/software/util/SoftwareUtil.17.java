package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.framework.repository.Repository;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class SoftwareUtil extends Repository {

	public void updateSoftwareManufacturer(Long softwareId,Long manufacturerID) throws Exception {

		try{
			
			List<Long> allSoftwareIds = null;
			// For a suite, its component IDs are processed too, with the suite itself inserted
			// first. Any other software is handled alone.
			if(CommonAssetUtil.getInstance().isSuiteSoftware(softwareId)){
				allSoftwareIds = new SoftwareRepository().getSuiteComponentSoftwareIds(softwareId);
				allSoftwareIds.add(0, softwareId);
			}else{
				allSoftwareIds = new ArrayList<Long>(1);
				allSoftwareIds.add(softwareId);
			}

			//if the software is suite component, then we shall not update the software manufacturer and also software license->license type. 
			if(!CommonAssetUtil.getInstance().isSuiteComponentSoftware(softwareId)){
				for(Long tempSoftwareId : allSoftwareIds){
					// License types are moved before the manufacturer column is changed. If this
					// throws, the software keeps its old manufacturer.
					updateSWLicenseType(tempSoftwareId,manufacturerID);
					UpdateQuery uquery = new UpdateQueryImpl("SoftwareList");
					Criteria cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), tempSoftwareId, 0);
					uquery.setCriteria(cri);
					uquery.setUpdateColumn("SWMANUFACTURERID", manufacturerID);
					ResourcesUtil.getInstance().update(uquery);
				}
			}
		}catch(Exception ex){
			// The trace is printed and the same exception is rethrown, so callers still see the
			// failure.
			ex.printStackTrace();
			throw ex;
		}
	}

	private void updateSWLicenseType(Long softwareId,Long manufacturerID) throws Exception {

		SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
		String[] compIds = {"COMPONENTID"};
		Join join1 = new Join("ComponentDefinitionSoftware", "Resources", compIds, compIds, 1);
		sql.addJoin(join1);
		
		String[] resIds = {"RESOURCEID"};
		Join join2 = new Join("Resources", "SoftwareLicenses", resIds, resIds, 1);
		sql.addJoin(join2);
		
		String[] swLicType = {"LICENSETYPEID"};
		Join join3 = new Join("SoftwareLicenses", "SoftwareLicenseTypes", swLicType, swLicType, 1);
		sql.addJoin(join3);
		
		String[] swLicOption = {"LICENSEOPTIONID"};
		Join join4 = new Join("SoftwareLicenses", "SoftwareLicenseOptions", swLicOption, swLicOption, 1);
		sql.addJoin(join4);

		Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
		sql.setCriteria(cri);

		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSETYPEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSEOPTIONID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes","*"));
		
		sql.addSelectColumn(Column.getColumn("SoftwareLicenseOptions","LICENSEOPTIONID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenseOptions","OPTIONNAME"));

		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		
		// The table is present only when some license is tied to this software. With none, nothing
		// is changed.
		if (dObj.containsTable("SoftwareLicenses")) {//Only for associated cases.
			
			// Fetched once per software and reused for every license, so types created in the loop
			// are not in it.
			DataObject mfgLicenseTypes = DataAccessUtil.getInstance().get("SoftwareLicenseTypes", new Criteria(Column.getColumn("SoftwareLicenseTypes","SWMANUFACTURERID"), manufacturerID, 0));
			Row row = null;
			for (Iterator it = dObj.getRows("SoftwareLicenses"); it.hasNext();) {
				row = (Row) it.next();
				Long licenseTypeId = getLicenseTypeId((Long) row.get("LICENSETYPEID"), manufacturerID, mfgLicenseTypes, dObj);
				// A null result leaves that license's type and option untouched.
				if(licenseTypeId != null){
					// The type must be written before the option. updateLicenseOption only updates
					// rows whose LICENSETYPEID already equals the new type.
					updateLicenseType((Long) row.get("RESOURCEID"), licenseTypeId);
					updateLicenseOption((Long) row.get("RESOURCEID"), (Long) row.get("LICENSEOPTIONID"), licenseTypeId,dObj);
				}
			}
		}
	}

	private Long getLicenseTypeId(Long licenseTypeId,Long manufacturerId,DataObject mfgLicenseTypes,DataObject allLicenseDetails) throws Exception {

		Long typeId = null;
		
		Row row = allLicenseDetails.getRow("SoftwareLicenseTypes", new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPEID"), licenseTypeId, 0));
		
		// When the manufacturer already has types, the first one matching LICENSETYPE and all
		// eight attributes is reused, and a copy is made only if none matches. If the source type
		// row is missing, the result is null.
		if(mfgLicenseTypes !=  null && mfgLicenseTypes.containsTable("SoftwareLicenseTypes")){
			
			if(row != null){
				
				Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPE"), (String)row.get("LICENSETYPE"), 0,false);
				cri = cri.and(Column.getColumn("SoftwareLicenseTypes","TRACKBYID"), (Long)row.get("TRACKBYID"), 0);
				cri = cri.and(Column.getColumn("SoftwareLicenseTypes","INSTALLATIONTYPEID"), (Long)row.get("INSTALLATIONTYPEID"), 0);
				cri = cri.and(Column.getColumn("SoftwareLicenseTypes","USERACCESSTYPEID"), (Long)row.get("USERACCESSTYPEID"), 0);
				cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISPERPETUAL"), (Boolean)row.get("ISPERPETUAL"), 0);
				cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISFREELICENSE"), (Boolean)row.get("ISFREELICENSE"), 0);
				cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISFREESUPPORT"), (Boolean)row.get("ISFREESUPPORT"), 0);
				cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISCOMPANYWIDE"), (Boolean)row.get("ISCOMPANYWIDE"), 0);
				cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISNODELOCKED"), (Boolean)row.get("ISNODELOCKED"), 0);
				
				Row liceneTypeRow = mfgLicenseTypes.getRow("SoftwareLicenseTypes", cri);
				
				if(liceneTypeRow != null){
					typeId = (Long) liceneTypeRow.get("LICENSETYPEID");
				}else{
					typeId = addLicenseType(row,manufacturerId); 
				}
			}
			
		}else{
			
			if(row != null){
				
				// When the manufacturer has no types, a type with CREATEDBY set is always copied.
				// Otherwise, an existing type with the same attributes and no manufacturer is
				// reused. If no such type exists, the result is null.
				if(row.get("CREATEDBY") != null){
					typeId = addLicenseType(row,manufacturerId); 
				}else{
					
					Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPE"), (String)row.get("LICENSETYPE"), 0,false);
					cri = cri.and(Column.getColumn("SoftwareLicenseTypes","TRACKBYID"), (Long)row.get("TRACKBYID"), 0);
					cri = cri.and(Column.getColumn("SoftwareLicenseTypes","INSTALLATIONTYPEID"), (Long)row.get("INSTALLATIONTYPEID"), 0);
					cri = cri.and(Column.getColumn("SoftwareLicenseTypes","USERACCESSTYPEID"), (Long)row.get("USERACCESSTYPEID"), 0);
					cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISPERPETUAL"), (Boolean)row.get("ISPERPETUAL"), 0);
					cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISFREELICENSE"), (Boolean)row.get("ISFREELICENSE"), 0);
					cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISFREESUPPORT"), (Boolean)row.get("ISFREESUPPORT"), 0);
					cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISCOMPANYWIDE"), (Boolean)row.get("ISCOMPANYWIDE"), 0);
					cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISNODELOCKED"), (Boolean)row.get("ISNODELOCKED"), 0);
					cri = cri.and(Column.getColumn("SoftwareLicenseTypes","SWMANUFACTURERID"), null, 0);
					
					DataObject tmpObj = DataAccessUtil.getInstance().get("SoftwareLicenseTypes", cri);
					
					if(tmpObj != null && tmpObj.containsTable("SoftwareLicenseTypes")){
						typeId = (Long)tmpObj.getFirstRow("SoftwareLicenseTypes").get("LICENSETYPEID");
					}
				}
			}
		}
		
		return typeId;
	}
	
	/**
	 * Copies the source type's attributes under the given manufacturer and returns the new
	 * LICENSETYPEID. Error code 1001 is turned into a message naming the manufacturer. Other data
	 * errors are rethrown unchanged.
	 */
	private Long addLicenseType(Row row,Long manufacturerId) throws Exception {
		
		try{
			DataObject ltypeObj = ResourcesUtil.getInstance().constructDataObject();
			Row newRow = new Row("SoftwareLicenseTypes");
			newRow.set("LICENSETYPE", row.get("LICENSETYPE"));
			newRow.set("DISPLAYNAME", row.get("DISPLAYNAME"));
			newRow.set("SWMANUFACTURERID", manufacturerId);
			newRow.set("TRACKBYID", row.get("TRACKBYID"));
			newRow.set("INSTALLATIONTYPEID", row.get("INSTALLATIONTYPEID"));
			newRow.set("USERACCESSTYPEID", row.get("USERACCESSTYPEID"));
			newRow.set("CREATEDBY", row.get("CREATEDBY"));
			newRow.set("ISPERPETUAL", row.get("ISPERPETUAL"));
			newRow.set("ISFREELICENSE", row.get("ISFREELICENSE"));
			newRow.set("ISFREESUPPORT", row.get("ISFREESUPPORT"));
			newRow.set("ISCOMPANYWIDE", row.get("ISCOMPANYWIDE"));
			newRow.set("ISNODELOCKED", row.get("ISNODELOCKED"));
			ltypeObj.addRow(newRow);
			ltypeObj = ResourcesUtil.getInstance().add(ltypeObj);
			return (Long) ltypeObj.getFirstRow("SoftwareLicenseTypes").get("LICENSETYPEID");
		}catch(DataAccessException dae){
			if(dae.getErrorCode() == 1001){
				throw new Exception("Same set of conflicted custom license type(s) is exists for the manufacturer '"+getSoftwareManufacturerName(manufacturerId)+"'.\nSo Kindly remove the newly created Custom License Type(s) for the manufacturer '"+getSoftwareManufacturerName(manufacturerId)+"' and then try again.");
			}else{
				throw dae;
			}
		}
	}
	
	private void updateLicenseType(Long resourceId,Long licenseTypeId) throws Exception {
		
		UpdateQuery uquery = new UpdateQueryImpl("SoftwareLicenses");
		Criteria cri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), resourceId, 0);
		uquery.setCriteria(cri);
		uquery.setUpdateColumn("LICENSETYPEID", licenseTypeId);
		ResourcesUtil.getInstance().update(uquery);
	}
	
	private void updateLicenseOption(Long resourceId,Long licenseOptionId,Long licenseTypeId,DataObject allLicenseOptions) throws Exception {
		
		// The option name comes from the rows prefetched in updateSWLicenseType. A license with no
		// option there keeps its option ID.
		Row row = allLicenseOptions.getRow("SoftwareLicenseOptions", new Criteria(Column.getColumn("SoftwareLicenseOptions","LICENSEOPTIONID"), licenseOptionId, 0));
		
		if(row != null){
			
			String optionName = (String) row.get("OPTIONNAME");
			Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseOptions","OPTIONNAME"), optionName, 0,false);
			cri = cri.and(Column.getColumn("SoftwareLicenseOptions","LICENSETYPEID"), licenseTypeId, 0);
			// Reuses the option with the same name under the new type, or creates it. Repeated
			// runs therefore do not add duplicate options.
			DataObject dObj = DataAccessUtil.getInstance().get("SoftwareLicenseOptions", cri);
			
			Long newOptionId = null;
			if (dObj != null && dObj.containsTable("SoftwareLicenseOptions")) {
				newOptionId = (Long) dObj.getFirstRow("SoftwareLicenseOptions").get("LICENSEOPTIONID");
			} else {
				Row myrow = new Row("SoftwareLicenseOptions");
				myrow.set("LICENSETYPEID", licenseTypeId);
				myrow.set("OPTIONNAME", optionName);
				DataObject swLicOption = ResourcesUtil.getInstance().constructDataObject();
				swLicOption.addRow(myrow);
				swLicOption = ResourcesUtil.getInstance().add(swLicOption);
				newOptionId = (Long) swLicOption.getFirstRow("SoftwareLicenseOptions").get("LICENSEOPTIONID");
			}
			
			if(newOptionId != null){
				
				UpdateQuery uquery = new UpdateQueryImpl("SoftwareLicenses");
				cri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), resourceId, 0);
				cri = cri.and(Column.getColumn("SoftwareLicenses", "LICENSETYPEID"), licenseTypeId, 0);
				uquery.setCriteria(cri);
				uquery.setUpdateColumn("LICENSEOPTIONID", newOptionId);
				ResourcesUtil.getInstance().update(uquery);
			}
		}
	}
	
	public Hashtable getSWManufacturerListForCI() throws Exception
	{
		List tableName = new ArrayList(1); 
		tableName.add("SoftwareManufacturer");
		tableName.add("SoftwareList");
		// The table list is passed with the cache key. On a miss, the query result is stored under
		// the same key for later calls.
		DataObject swMfgDO = (DataObject) CacheManager.getCacheRepository().getFromCache("SWMFGLISTFORCI", tableName, true);
		if(swMfgDO == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareManufacturer"));
			String[] swmanf_Id = {"SWMANUFACTURERID"};
			Join join = new Join("SoftwareManufacturer","SoftwareList", swmanf_Id, swmanf_Id, 2);
			sql.addJoin(join);
		    Criteria cr = new Criteria(Column.getColumn("SoftwareList", "CITYPEID"), null, 1);
		    sql.setCriteria(cr);
			sql.addSelectColumn(Column.getColumn("SoftwareManufacturer", "*"));
			sql.addSortColumn(new SortColumn(new Column("SoftwareManufacturer", "NAME"), true));
			swMfgDO = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("SWMFGLISTFORCI",swMfgDO,tableName);
		}
		// A Hashtable keeps no order, so the NAME sort above is lost. A Hashtable also rejects
		// nulls, so a manufacturer with a null NAME would throw NullPointerException here.
		Hashtable swHt = new Hashtable();
		if(swMfgDO.containsTable("SoftwareManufacturer"))
		{
			Iterator swManfRows = swMfgDO.getRows("SoftwareManufacturer");
			while (swManfRows.hasNext())
			{
				Row swManfRow = (Row) swManfRows.next();
				Long swManfId = (Long) swManfRow.get("SWMANUFACTURERID");
				String name = (String) swManfRow.get("NAME");
				swHt.put(swManfId, name);
			}
		}
		return swHt;
	}
	
	/**
	 * Single-suite lookup with no rule: rows are grouped per workstation without a count filter.
	 */
	public SelectQuery getSuiteInstallations(Long suiteSoftwareId,Long siteId) throws Exception {
		
		return getSuiteInstallations(new Long[]{suiteSoftwareId}, siteId, null);
	}
	
	public Long[] getSuiteInstallationIds(Long[] softwareIds,Long siteId,Long suiteRuleId) throws Exception {
		
		SelectQuery sql = getSuiteInstallations(softwareIds, siteId, suiteRuleId);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		// Returns null, not an empty array, when no workstation matches. Callers must check for
		// null.
		Long[] workstationIds = null;
		if(dObj.containsTable("SystemInfo")){
			// Sized from the row count, so each WORKSTATIONID fills exactly one slot.
			workstationIds = new Long[dObj.size("SystemInfo")];
			int index = 0;
			for(Iterator it=dObj.getRows("SystemInfo");it.hasNext();){
				workstationIds[index++] = (Long) ((Row)it.next()).get("WORKSTATIONID");
			}
		}
		return workstationIds;
	}
	
	public SelectQuery getSuiteInstallations(Long[] softwareIds,Long siteId,Long suiteRuleId) throws Exception {
		
		String tableName = "SoftwareList";
		// The mode test here is repeated at 308, 375 and 385. With a rule and several IDs, the
		// query starts from SoftwareList and matches all IDs. Otherwise it starts from
		// SuiteSoftwares and uses only softwareIds[0] as the suite. All four tests must stay in
		// step. softwareIds must be non-null and non-empty.
		if(suiteRuleId == null || softwareIds.length == 1){
			tableName = "SuiteSoftwares";
		}
		
		SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
		
		String[] swId = {"SOFTWAREID"};
		
		if(suiteRuleId == null || softwareIds.length == 1){
			Join join = new Join("SuiteSoftwares", "SoftwareList", swId, swId, 1);
			sql.addJoin(join);
		}
		
		Join join2 = new Join("SoftwareList", "SoftwareInfo", swId, swId, 1);
		sql.addJoin(join2);
		
		String[] wsId = {"WORKSTATIONID"};
		Join join3 = new Join("SoftwareInfo", "SystemInfo", wsId, wsId, 1);
		sql.addJoin(join3);
		
		String[] resId = {"RESOURCEID"};
		Join join4 = new Join("SoftwareInfo","ResourceOwner",wsId,resId,1);
		sql.addJoin(join4);
		
		String[] userId = { "USERID" };
		String[] user_Id = { "USER_ID" };
		Join join5 = new Join("ResourceOwner", "AaaUser", userId, user_Id, 1);
		sql.addJoin(join5);
		
		String[] deptId = { "DEPTID" };
		Join join6 = new Join("ResourceOwner", "DepartmentDefinition", deptId,deptId, 1);
		sql.addJoin(join6);

		Join resLoc = new Join("SystemInfo","ResourceLocation",wsId,resId,1);
		sql.addJoin(resLoc);
		
		String[] site = { "SITEID" };
		String[] org = { "ORG_ID" };
		Join siteJoin = new Join("ResourceLocation", "SDOrganization", site,org, 1);
		sql.addJoin(siteJoin);
		
		sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
		
		// The query groups on WORKSTATIONID alone, so every other selected column is wrapped in an
		// aggregate. The aliases keep the result column names equal to the plain names.
		Column wsName = new Column("SystemInfo", "WORKSTATIONNAME").maximum();
		wsName.setColumnName("WORKSTATIONNAME");
		wsName.setColumnAlias("WORKSTATIONNAME");
		wsName.setTableAlias("SystemInfo");
		sql.addSelectColumn(wsName);

		Column countColumn = new Column("SoftwareInfo", "SOFTWAREINFOID").count();
		countColumn.setColumnAlias("InstalledCount");
		countColumn.setColumnName("SOFTWAREINFOID");
		countColumn.setTableAlias("SoftwareInfo");
		sql.addSelectColumn(countColumn);
		
		Column userColumn = new Column("AaaUser", "FIRST_NAME").maximum();
		userColumn.setColumnAlias("FIRST_NAME");
		userColumn.setColumnName("FIRST_NAME");
		userColumn.setTableAlias("AaaUser");
		sql.addSelectColumn(userColumn);
		
		Column deptColumn = new Column("DepartmentDefinition", "DEPTNAME").maximum();
		deptColumn.setColumnAlias("DEPTNAME");
		deptColumn.setColumnName("DEPTNAME");
		deptColumn.setTableAlias("DepartmentDefinition");
		sql.addSelectColumn(deptColumn);	
		
		Column siteColumn = new Column("SDOrganization", "NAME").maximum();
		siteColumn.setColumnAlias("NAME");
		siteColumn.setColumnName("NAME");
		siteColumn.setTableAlias("SDOrganization");
		sql.addSelectColumn(siteColumn);	
		
		Criteria cri = null;
		
		if(suiteRuleId != null && softwareIds.length != 1){
			cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds, 8);
			
		}else{
			cri = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), softwareIds[0], 0);
		}
		
		// Only installations not flagged as suite installations and with no license attached are
		// counted.
		cri = cri.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), false, 0);
		cri = cri.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 0);
		
		// Suite mode only. In rule mode with several IDs, workstations are not filtered on having
		// any of the listed software.
		if(suiteRuleId == null || softwareIds.length == 1){
			
			// leave out workstations that already have the suite software itself installed
			SelectQuery subquery = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
			subquery.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
			Criteria tmpCri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),softwareIds[0], 0);
			subquery.setCriteria(tmpCri);
			Column queryObj = new DerivedColumn("WORKSTATIONID", subquery);
			cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), queryObj, 9);			
		}
		
		sql.setCriteria(cri);
		
		updateSiteCriteriaForSoftware(sql, siteId,true);
		
		sql.addSortColumn(new SortColumn(countColumn, false));

		List list = new ArrayList(1);
        list.add(Column.getColumn("SystemInfo", "WORKSTATIONID"));
		GroupByClause gbc = null;
		
		if(suiteRuleId == null){
			gbc = new GroupByClause(list);
		}else{
			
			Criteria havingCriteria = null;
			
			// A rule ID of zero or below still groups by workstation but adds no HAVING filter. A
			// positive value is compared against the installed count.
			if(suiteRuleId > 0){
				havingCriteria = new Criteria(countColumn, suiteRuleId, 4);
			}
			
			gbc = new GroupByClause(list,havingCriteria);
		}
		
		sql.setGroupByClause(gbc);	
		sql.setRange(new Range(1, 0));
		
		return sql;
	}
	
}
