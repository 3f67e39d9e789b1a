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
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

// Query and lookup methods for assets, components, users, software and resource data.
public class AssetUtil {

	/**
	 * Returns every resource whose ResourceType is "Asset", with its association rows, sorted by
	 * RESOURCENAME.
	 */
	public DataObject getAllAssets(Long componentId, Long workstationId, boolean showOnlyInStore)
			throws Exception {
		Criteria cri = null;
		// A null, zero or negative componentId leaves the query unfiltered by component.
		if (componentId != null && componentId > 0L) {
			cri = new Criteria(Column.getColumn("Resources", "COMPONENTID"), componentId,
					0);
		}
		// Either only "In Store" resources are kept, or the "Expired" and "Disposed" states are
		// filtered by the comparator given here.
		if (showOnlyInStore) {
			Criteria cri1 = new Criteria(Column.getColumn("ResourceState", "STATEDESC"),
					"In Store", 0);
			if (cri != null) {
				cri = cri.and(cri1);
			} else {
				cri = cri1;
			}
		} else {
			Criteria cri1 = new Criteria(Column.getColumn("ResourceState", "STATEDESC"),
					new String[] { "Expired","Disposed" }, 9);
			if (cri != null) {
				cri = cri.and(cri1);
			} else {
				cri = cri1;
			}
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		String[] resourceSt = { "RESOURCESTATEID" };
		Join j1 = new Join("Resources", "ResourceState", resourceSt, resourceSt, 1);
		sq.addJoin(j1);
		String[] resource = { "RESOURCEID" };
		String[] derived = { "ASSTTORESOURCEID" };
		Join j2 = new Join("Resources", "ResourceAssociation", resource, derived, 1);
		sq.addJoin(j2);
		String[] componentDefId = { "COMPONENTID" };
		Join join_CompDef = new Join("Resources", "ComponentDefinition", componentDefId,
				componentDefId, 1);
		sq.addJoin(join_CompDef);
		String[] componentTypeId = { "COMPONENTTYPEID" };
		Join join_componentType = new Join("ComponentDefinition", "ComponentType", componentTypeId,
				componentTypeId, 1);
		sq.addJoin(join_componentType);
		String[] resourceTypeId = { "RESOURCETYPEID" };
		Join join_resourceType = new Join("ComponentType", "ResourceType", resourceTypeId,
				resourceTypeId, 1);
		sq.addJoin(join_resourceType);

		// The type condition is always added, so cri is never null by the time it is set on the
		// query.
		if (cri != null) {
			cri = cri.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset",
					0));
		} else {
			cri = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset",
					0);
		}
		sq.setCriteria(cri);
		// Under restricted access the result is cut down to the sites of the current user.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteTables(sq, "RESOURCEID", "Resources");
			ServiceDeskUtil.getInstance().addSiteCriteria(sq, null,
					ServiceDeskUtil.getInstance().getUserId());
		}
		sq.addSelectColumn(Column.getColumn("Resources", "*"));
		sq.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
		return DataAccessUtil.getInstance().get(sq);
	}

	/**
	 * Same query as getAllAssets, except the ResourceType must be "Component".
	 */
	public DataObject getAllComponents(Long componentId, Long workstationId, boolean showOnlyInStore)
			throws Exception {
		Criteria cri = null;
		if (componentId != null && componentId > 0L) {
			cri = new Criteria(Column.getColumn("Resources", "COMPONENTID"), componentId,
					0);
		}

		if (showOnlyInStore) {
			Criteria cri1 = new Criteria(Column.getColumn("ResourceState", "STATEDESC"),
					"In Store", 0);
			if (cri != null) {
				cri = cri.and(cri1);
			} else {
				cri = cri1;
			}
		} else {
			// This list matches the one in getAllAssets in a different order, so the filtered
			// states are the same.
			Criteria cri1 = new Criteria(Column.getColumn("ResourceState", "STATEDESC"),
					new String[] { "Disposed", "Expired" }, 9);
			if (cri != null) {
				cri = cri.and(cri1);
			} else {
				cri = cri1;
			}
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		String[] resourceSt = { "RESOURCESTATEID" };
		Join j1 = new Join("Resources", "ResourceState", resourceSt, resourceSt, 1);
		sq.addJoin(j1);
		String[] resource = { "RESOURCEID" };
		String[] derived = { "ASSTTORESOURCEID" };
		Join j2 = new Join("Resources", "ResourceAssociation", resource, derived, 1);
		sq.addJoin(j2);
		String[] componentDefId = { "COMPONENTID" };
		Join join_CompDef = new Join("Resources", "ComponentDefinition", componentDefId,
				componentDefId, 1);
		sq.addJoin(join_CompDef);
		String[] componentTypeId = { "COMPONENTTYPEID" };
		Join join_componentType = new Join("ComponentDefinition", "ComponentType", componentTypeId,
				componentTypeId, 1);
		sq.addJoin(join_componentType);
		String[] resourceTypeId = { "RESOURCETYPEID" };
		Join join_resourceType = new Join("ComponentType", "ResourceType", resourceTypeId,
				resourceTypeId, 1);
		sq.addJoin(join_resourceType);

		if (cri != null) {
			cri = cri.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Component",
					0));
		} else {
			cri = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Component",
					0);
		}
		sq.setCriteria(cri);
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteTables(sq, "RESOURCEID", "Resources");
			ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId());
		}
		sq.addSelectColumn(Column.getColumn("Resources", "*"));
		sq.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
		return DataAccessUtil.getInstance().get(sq);
	}

	/**
	 * Active users, sorted by first name, limited by the MDHSettings user criteria and optionally
	 * by department and by the logged user's sites.
	 */
	public DataObject getUsersList(Long loggedUserId, Long siteId, Long deptId)
			throws Exception {
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		ServiceDeskUtil.getInstance();
		// SDUser is always joined because STATUS is filtered on it. Its USERID and ISVIPUSER
		// columns are only selected under an MSP license.
		if (ServiceDeskUtil.isMSPLicense()) {
			sqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
			sqImpl.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER"));
		}
		String[] u_Id = { "USER_ID" };
		String[] uId = { "USERID" };
		Join userdept = new Join("AaaUser", "UserDepartment", u_Id, uId,
				1);
		sqImpl.addJoin(userdept);
		Join userdept1 = new Join("AaaUser", "SDUser", u_Id, uId,
				1);
		sqImpl.addJoin(userdept1);
		String[] deptIdj = { "DEPTID" };
		Join sitedeptj = new Join("UserDepartment", "DepartmentDefinition",
				deptIdj, deptIdj, 1);
		sqImpl.addJoin(sitedeptj);
		Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS"),
				"ACTIVE", 0);
		cri = cri.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("AaaUser",
				"FIRST_NAME"), true));
		// A null, zero or negative deptId means no department filter.
		if(deptId!=null && deptId>0L){
			cri = cri.and(Column.getColumn("DepartmentDefinition",
					"DEPTID"), deptId, 0);
		}
		// Sites only narrow the list when the role is present and at least one site is associated.
		// An empty site list adds no site criterion, so all departments stay visible.
		if (ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")) {
			Vector sites = ServiceDeskUtil.getInstance().getAssociatedSites(loggedUserId);
			if (sites.size() > 0) {
				cri = cri.and(Column.getColumn("DepartmentDefinition",
						"SITEID"), sites.toArray(), 8);
			}
		}
		sqImpl.setCriteria(cri);
		return DataAccessUtil.getInstance().get(sqImpl);
	}
	
	/**
	 * Maps SOFTWAREID to SOFTWARENAME for every software whose type is "Managed".
	 */
	public HashMap getAllManagedSWExceptSWProduct() throws Exception {
		// A LinkedHashMap keeps entries in the SOFTWARENAME sort order of the query. A repeated
		// SOFTWAREID would replace the earlier name.
		HashMap swHt= new LinkedHashMap();
		SelectQueryImpl sqImpl = 	new SelectQueryImpl(Table.getTable("SoftwareList"));
		String[] softId = {"SOFTWAREID"};
		String[] swTypeId = {"SOFTWARETYPEID"};
		Join join = new Join("SoftwareList","SoftwareType",swTypeId,swTypeId,2);
		sqImpl.addJoin(join);
		Join cds  = new Join("SoftwareList","ComponentDefinitionSoftware",softId,softId,1);
		sqImpl.addJoin(cds);
		Criteria criteria = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"),"Managed",0);
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "*"));
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"), true));
		DataObject softwareDO = DataAccessUtil.getInstance().get(sqImpl);			
		// With no matching rows the table is absent, and an empty map is returned.
		if(softwareDO.containsTable("SoftwareList")){
			Iterator swListRows =  softwareDO.getRows("SoftwareList");
			while (swListRows.hasNext()) {
				Row swListRow = (Row) swListRows.next();
				Long swId = (Long) swListRow.get("SOFTWAREID");
				String software = (String) swListRow.get("SOFTWARENAME");
				swHt.put(swId,software);
			}
		}
		
		return swHt;
	}
	
	public String getResourceTypeForComponentTypeId(Long componentTypeID) throws Exception {
		String returnValue = null;
		getInstance();
		DataObject componentTypeDob = getAllComponentTypes();
		Criteria c = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeID, 0);
		// Returns null when no ResourceType row matches the given component type id.
		Row typeRow = componentTypeDob.getRow("ResourceType",c);
		if(typeRow!=null){
			returnValue = (String) typeRow.get("TYPE");
		}
		return returnValue;
	}
	
	public String getResourceCategoryForComponentTypeId(Long componentTypeID)
			throws Exception {
		String returnValue = null;
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));
		String[] resourceCategoryId = {"RESOURCECATEGORYID"};
		Join join_ResourceCategory = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, 2);
		sqImpl.addJoin(join_ResourceCategory);
		Criteria criteria1 = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeID, 0);
		sqImpl.setCriteria(criteria1);
		sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceCategory", "*"));
		DataObject resourcetypeDO = DataAccessUtil.getInstance().get(sqImpl);
		// Returns null when the component type has no category row. Only the first row is read.
		if (resourcetypeDO.containsTable("ResourceCategory")) {
			Row resourceTypeRow = resourcetypeDO.getFirstRow("ResourceCategory");
			returnValue = (String) resourceTypeRow.get("CATEGORY");
		}
		return returnValue;
		}
	
	 /**
	  * Loads one resource together with its lease, location, cost, owner, contract, attachment and
	  * other detail tables, with each table joined from Resources.
	  */
	 public DataObject getResourcesData(long resourceID, String assetType) throws Exception {
			String[] tab = { "ResourceLease", "ResourceLocation",
					"ResourceCost", "ResourceOwner", "ResourceAssociation",
					"ResourceContract", "Resource_Fields","SystemInfo","AssetRI",
					"ContractDetails","StaticGroup","SystemInfoNetwork",
					"ResourceAttachment"};
			ArrayList tableArr = new ArrayList();
			for (int i = 0; i < tab.length; i++) {
				tableArr.add(tab[i]);
			}
			Object[] tables = tableArr.toArray();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
			DataObject dObj = null;
			String baseTable = "Resources";
			String[] basecolumn = { "RESOURCEID" };
			for (int i = 0; i < tables.length; i++) {
				String colName = "RESOURCEID";
				String tableName = (String) tables[i];
				// SystemInfo and SystemInfoNetwork are keyed by WORKSTATIONID and AssetRI by
				// ASSETID, so a RESOURCEID join would match nothing. Every other table links to
				// Resources through RESOURCEID.
				if(tableName.equals("SystemInfo") || tableName.equals("NetworkInfo") || tableName.equals("SystemInfoNetwork")){
					colName = "WORKSTATIONID";
				}else if(tableName.equals("AssetRI")){
					colName = "ASSETID";
				}
				String[] childcolumn = { colName };
				sq.addJoin(new Join(baseTable, tableName, basecolumn, childcolumn,
						1));
				sq.addSelectColumn(Column.getColumn(tableName, "*"));
			}
			// The query is restricted to the given resource id.
			Criteria criteria = new Criteria(
					Column.getColumn("Resources", "RESOURCEID"), new Long(
							resourceID), 0);
			sq.setCriteria(criteria);
			sq.addSelectColumn(Column.getColumn("Resources", "*"));
			dObj = DataAccessUtil.getInstance().get(sq);
			// assetType must not be null. Only "Workstation" adds the hardware, software and audit
			// tables; any other value returns just the resource tables joined above.
			if (assetType.equals("Workstation")) {
				String[] tableArray_1 = { "SystemInfoDomain", "Desktop",
						"Laptop", "Workstation_Fields", "WorkStationRI","VMHosts"};
				DataObject dObj1 = getHWInfo(tableArray_1, new Long(
						resourceID));
				// Each merge adds one batch of getHWInfo tables to the same DataObject, so the
				// caller reads every table from the one returned object.
				dObj.merge(dObj1);
				String[] tableArray_2 = { "SystemUserInfo", "MemoryInfo",
						"OsInfo", "OsHotFixInfo"};
				DataObject dObj2 = getHWInfo(tableArray_2,
						new Long(resourceID));
				dObj.merge(dObj2);
				String[] tableArray_3 = { "ProcessorInfo", "DriveInfo",
						"HardDiskInfo", "KeyboardInfo" };
				DataObject dObj3 = getHWInfo(tableArray_3, new Long(
						resourceID));
				dObj.merge(dObj3);
				String[] tableArray_4 = { "MonitorInfo","MouseInfo","MultiMediaInfo","SoundCardInfo"};
				DataObject dObj4 = getHWInfo(tableArray_4, new Long(
						resourceID));
				dObj.merge(dObj4);
				String[] tableArray_5 = { "AuditHistory","SoftwareInfo","UnInsSoftwareInfo"};
				DataObject dObj5 = getHWInfo(tableArray_5, new Long(
						resourceID));
				dObj.merge(dObj5);
				String[] tableArray_6 = { "SWMeterHistory","SWMeter","LastAuditInfo","SystemHotFixInfo"};
				DataObject dObj6 = getHWInfo(tableArray_6, new Long(
						resourceID));
				dObj.merge(dObj6);
			}
			return dObj;

		}
}
