package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper queries for the asset API: searching resources, looking up product and CI data, and
 * building UDF field names and constraints.
 */
public class AssetApiUtil {
	protected static final Logger LOGGER = Logger.getLogger(AssetApiUtil.class.getName());
	
	private ArrayList<Long> getAssetIDs_OwnerInfo(String searchString) throws Exception {
        ArrayList<Long> resourceIDs = new ArrayList<Long>();
        String tableName = "Resources";
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(new Column(tableName, "RESOURCEID"));
        String rcID[] = {"RESOURCEID"};
        sqImpl.addJoin(new Join("Resources", "ResourceOwner", rcID, rcID, 1));
        sqImpl.addJoin(new Join("ResourceOwner", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, 1));
        sqImpl.addJoin(new Join("ResourceOwner", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, 1));
        sqImpl.addJoin(new Join("Resources", "ComponentDefinition", new String[] {"COMPONENTID"}, new String[] {"COMPONENTID"}, 1));
        // The same asterisk-wrapped pattern is applied to user first name, department name and
        // product name, and any single match includes the resource.
        searchString = "*" + searchString + "*";
        Criteria c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchString, 2, false);

        Criteria c1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), searchString, 2, false);
        c = c.or(c1);

        c1 = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), searchString, 2, false);
        c = c.or(c1);
        //Need to join if MDM is available
        if (ApplicationsUtil.getInstance().isProductIntegrated("Mobile Device Manager Plus")) {
            // MobileDevices is joined only when MDM is integrated, and the IMEI and serial-number
            // criteria on that table are added only in the same branch.
            sqImpl.addJoin(new Join("Resources", "MobileDevices", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, 1));
            c = c.or(new Criteria(Column.getColumn("MobileDevices", "IMEI"), searchString, 2, false));
            c = c.or(new Criteria(Column.getColumn("MobileDevices", "SERIALNUMBER"), searchString, 2, false));
        }
        sqImpl.setCriteria(c);
        // Caps the owner search at 500 rows. The asset-field search below has no such cap.
        sqImpl.setRange(new Range(0, 500));
        // Keep this after setCriteria, since a later setCriteria call would overwrite the site
        // restriction added here.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            sqImpl.addJoin(new Join("Resources", "ResourceLocation", rcID, rcID, 1));
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
        }
        DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dObj.getRows("Resources");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            resourceIDs.add((Long) row.get("RESOURCEID"));
        }
        return resourceIDs;
    }
	
	private ArrayList<Long> getAssetIDs_AssetInfo(String searchString) throws Exception {
        ArrayList<Long> resourceIDs = new ArrayList<Long>();
        String tableName = "Resources";
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(new Column(tableName, "RESOURCEID"));
        String rcID[] = {"RESOURCEID"};
        sqImpl.addJoin(new Join("Resources", "Resource_Fields", rcID, rcID, 1));
        // The pattern is matched against asset tag, serial number and UDF_CHAR1 to UDF_CHAR24,
        // ORed together.
        searchString = "*" + searchString + "*";
        Criteria c = new Criteria(Column.getColumn("Resources", "ASSETTAG"), searchString, 2, false);

        Criteria c1 = new Criteria(Column.getColumn("Resources", "SERIALNO"), searchString, 2, false);
        c = c.or(c1);

        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR1"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR2"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR3"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR4"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR5"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR6"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR7"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR8"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR9"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR10"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR11"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR12"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR13"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR14"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR15"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR16"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR17"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR18"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR19"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR20"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR21"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR22"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR23"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR24"), searchString, 2, false);
        c = c.or(c1);
        sqImpl.setCriteria(c);
        
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            sqImpl.addJoin(new Join("Resources", "ResourceLocation", rcID, rcID, 1));
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
        }
        
        DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dObj.getRows("Resources");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            resourceIDs.add((Long) row.get("RESOURCEID"));
        }
        return resourceIDs;
    }
	
	/**
	 * Returns null when no InternalComponentType row matches.
	 */
	public String getInternalProductTypeName( Long componentTypeID )throws Exception
    {
        Criteria criteria = new Criteria( Column.getColumn("InternalComponentType", "COMPONENTTYPEID"), componentTypeID, 0);
		DataObject dObj = DataAccessUtil.getInstance().get("InternalComponentType", criteria);
		if(dObj != null && dObj.containsTable("InternalComponentType")){
			Row row = dObj.getFirstRow("InternalComponentType");
			return (String)row.get("COMPONENTTYPENAME");
		}
		return null;
    }
	
	/**
	 * Returns filter_by.id, or null when listInfo is null or has no filter_by or id.
	 */
	public Long getFilterByData(JSONObject listInfo){
		if(listInfo != null && listInfo.has("filter_by")){
			if(listInfo.getJSONObject("filter_by").has("id")){
				Long componentTypeID = listInfo.getJSONObject("filter_by").getLong("id");
				return componentTypeID;
			}
		}
		return null;
	}
	
	public String getCIDescription(Long ciId) throws Exception {
		String tableName = "CI";
		DataObject dObj = DataAccessUtil.getInstance().get(tableName,new Criteria(Column.getColumn("CI", "CIID"),ciId,0));
		Row row = dObj.getFirstRow(tableName);
		return row.getString("DESCRIPTION");
	}
	
	/**
	 * Any VMInfo row for this workstation counts as a virtual machine.
	 */
	public boolean isVirtualMachine(Long resourceID) throws Exception {
		DataObject dObj = DataAccessUtil.getInstance().get("VMInfo",new Criteria(Column.getColumn("VMInfo", "WORKSTATIONID"),resourceID,0));
		if(!dObj.isEmpty()){
			return true;
		}
		return false;
	}
	
	public Double getTotalDiskSpace(JSONArray hardDiskInfo) {
        Double diskSpace = new Double(0);
        for(int i = 0; i < hardDiskInfo.length(); i++){
    		JSONObject jObj = hardDiskInfo.getJSONObject(i);
    		// Every capacity must be a numeric string. Without a capacity, optString yields "",
    		// which new Double cannot parse.
    		Double capacity = new Double(jObj.optString("capacity"));
            if(capacity != null)
                diskSpace += capacity;
    	}
        // A total of zero returns null rather than 0.0, so callers can't tell an empty array from
        // all-zero disks.
        if(diskSpace != 0){
			// Converts the summed capacity to gigabytes. 1024*1024*1024 is 1073741824, which still
			// fits in an int; one more factor of 1024 would overflow the int product. For example,
			// 536870912000 gives 500.0.
			return diskSpace/(1024*1024*1024);
        }
        else
        	return null;
    }
	
	public Column getDisposedDerivedColumn() throws Exception {
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Resources"));
        subQuery.addJoin(new Join("Resources", "ResourceState", new String[] {"RESOURCESTATEID"}, new String[] {"RESOURCESTATEID"}, 1));
        subQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        // The derived column holds IDs of resources whose state description matches "Disposed",
        // for comparing against Resources.RESOURCEID.
        Criteria resourceCriteria=new Criteria(Column.getColumn("ResourceState", "STATEDESC"),"Disposed",2);
		subQuery.setCriteria(resourceCriteria);

        Column resState = new DerivedColumn("RESOURCEID", subQuery);

        return resState;
    }
	
	private DataObject getSortedComponentTypes() throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("ComponentType");
		tableNames.add("ResourceType");
		tableNames.add("InternalComponentType");
		tableNames.add("ResourceCategory");
		// The same four table names are passed on both read and write of the cached DataObject, so
		// keep them in step with the tables joined below.
		DataObject productTypesDO = (DataObject) CacheManager.getCacheRepository().getFromCache("LEFTNAVIGATIONPRODUCTTYPESDO", tableNames, true);
		
		
		if (productTypesDO == null) {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ComponentType"));
			String typeId[] = { "COMPONENTTYPEID" };
			Join typeJoin = new Join("ComponentType", "InternalComponentType", typeId, typeId, 1);
			sql.addJoin(typeJoin);
			sql.addSelectColumn(Column.getColumn("ComponentType", "*"));
			sql.addSelectColumn(Column.getColumn("InternalComponentType", "*"));
			String resourceTypeId[] = { "RESOURCETYPEID" };
			Join resourceTypeJoin = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 1);
			sql.addJoin(resourceTypeJoin);
			String resourceCategoryId[] = { "RESOURCECATEGORYID" };
			Join resourceCategoryJoin = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, 1);
			sql.addJoin(resourceCategoryJoin);
			sql.addSelectColumn(Column.getColumn("ResourceCategory", "*"));
			sql.addSelectColumn(Column.getColumn("ResourceType", "*"));
			// Only visible component types are cached, sorted by COMPONENTTYPENAME.
			sql.setCriteria(new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), true, 0));
			sql.addSortColumn(new SortColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), true));
			productTypesDO = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("LEFTNAVIGATIONPRODUCTTYPESDO", productTypesDO, tableNames);
		}

		return productTypesDO;
	}
	
	public void deleteInstalledSoftwares(ArrayList<Long> resourceIds) throws Exception {
		// Every exception is caught and printed here, so callers never see a failure from this
		// method despite its throws clause.
		try{
		LOGGER.log(Level.INFO,"Delete software List, WorkStation id is -----> "+ resourceIds);
		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		query.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREINFOID"));
		query.addSelectColumn(Column.getColumn("SoftwareInfo","CIID"));
		query.addSelectColumn(Column.getColumn("SoftwareInfo","WORKSTATIONID"));
		query.setCriteria(new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"), resourceIds.toArray(),0));
		DataObject dObject = DataAccessUtil.getInstance().get(query);
		if(dObject.containsTable("SoftwareInfo")){
			ArrayList swInfoIds = new ArrayList();
			Row rowObj = null;
			for (Iterator it = dObject.getRows("SoftwareInfo"); it.hasNext();) {
				rowObj = (Row) it.next();
				swInfoIds.add((Long)rowObj.get("SOFTWAREINFOID"));
			}
			if(swInfoIds.size() > 0){
				ArrayList tempSWInfoIds = new ArrayList();
				for(int i=0;i<swInfoIds.size();i++){
					tempSWInfoIds.add((Long)swInfoIds.get(i));
					// Deletes in batches of 100 IDs, and the remainder goes after the loop. For
					// example, 250 IDs go out as 100, 100 and 50.
					if(tempSWInfoIds.size() == 100){
						AssetUtil.getInstance().deleteInstalledCount(tempSWInfoIds);
						tempSWInfoIds.clear();
					}
				}
				if(tempSWInfoIds.size() > 0){
					AssetUtil.getInstance().deleteInstalledCount(tempSWInfoIds);
				}
			}
		}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public boolean isSoftwarePresent(Long wsId) throws Exception {
		DataObject dob = AssetUtil.getInstance().getSoftwareForWS(wsId);
		if(dob.isEmpty()){
			return false;
		}
		return true;
	}
	
	public JSONObject getUDFConstraints(String fieldName, String tableName, String columnName) throws Exception{
		JSONObject constraintObj = new JSONObject();
		if(fieldName.startsWith("udf_sline_") || fieldName.startsWith("udf_long_")){
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
			if(udfDO.containsTable("ColumnAliases")){
				Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0);
				Row udfRow = udfDO.getRow("ColumnAliases", udfCriteria);
				if(udfRow != null){
					int fixed_length = (Integer) udfRow.get("FIXED_LENGTH");
					Boolean onlyNumeric = (Boolean)udfRow.get("ONLY_NUMERIC");
					// A FIXED_LENGTH of -1 means no fixed length. Any other value is written under
					// number_only as a string. Only single-line fields fall back to a max_length
					// of 3500.
					if(fixed_length != -1){
						constraintObj.put("number_only", String.valueOf(fixed_length));
					}
					else if(fieldName.startsWith("udf_sline_")){
						constraintObj.put("max_length", "3500");
					}
					// For a single-line field with ONLY_NUMERIC true, this replaces any fixed
					// length written under number_only above with the Boolean true, so this step
					// must stay after the FIXED_LENGTH check.
					if(fieldName.startsWith("udf_sline_") && onlyNumeric){
						constraintObj.put("number_only", onlyNumeric);
					}
				}
			}
		}
		// Multi-line fields always get max_length 3500 without a ColumnAliases lookup.
		if(fieldName.startsWith("udf_mline_")){
			constraintObj.put("max_length", "3500");
		}
		return constraintObj;
	}
	
	//DYNAMIC FIELD NAMES
	public String getDynamicFieldName(String fieldType, Long columnAliasesId) throws Exception {
		// Field names are "udf_" plus a type prefix and the column alias ID. For example,
		// "Numeric" with ID 42 gives "udf_long_42", and an unmatched type gives "udf_42".
		// getUDFConstraints depends on the sline, long and mline prefixes.
		String fieldName = "udf_"+columnAliasesId;
		if (fieldType.startsWith("Single Line")) {
			fieldName = "udf_sline_"+columnAliasesId;
		}
		else if (fieldType.startsWith("Multi Line")) {
			fieldName = "udf_mline_"+columnAliasesId;
		}
		else if (fieldType.startsWith("Pick List")) {
			fieldName = "udf_pick_"+columnAliasesId;
		}
		else if (fieldType.startsWith("Numeric")) {
			fieldName = "udf_long_"+columnAliasesId;
		}
		else if (fieldType.startsWith("Date/Time")) {
			fieldName = "udf_date_"+columnAliasesId;
		}
		return fieldName;
	}
	
	/**
	 * Returns false for an unknown ID and on any exception.
	 */
	public boolean isVisibleProduct(Long componentTypeID) {
		try {
			DataObject dob = DataAccessUtil.getInstance().get("ComponentType", new Criteria(
					new Column("ComponentType", "COMPONENTTYPEID"), componentTypeID, 0));
			if (dob.isEmpty()) {
				return false;
			}
			return dob.getFirstRow("ComponentType").getBoolean("ISVISIBLE");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * The query has no sort, so "first" is whichever visible row comes back first. Returns null
	 * when none exist or on error.
	 */
	public String getFirstComponentID() {
		try {
			DataObject dob = DataAccessUtil.getInstance().get("ComponentType", new Criteria(
					new Column("ComponentType", "ISVISIBLE"), true, 0));
			if (dob == null || dob.isEmpty()) {
				return null;
			}
			Row row = dob.getFirstRow("ComponentType");
			return row.get("COMPONENTTYPEID").toString();
		} catch (Exception e) {
			return null;
		}
	}
	
	public void getConvertedResultObj(JSONObject obj, String tableName, Long ciTypeId){
		try{
			DataObject attrObj = getCIAttributeObject(ciTypeId, tableName);
			if(attrObj != null && !attrObj.isEmpty()){
				Iterator itr = attrObj.getRows("Attributes");
				while(itr.hasNext()){
					Row row = (Row) itr.next();
					String dataType = CMDBUtil.getInstance().getDataType((Integer) row.get("DATATYPEID"));
					String fieldType = row.get("TYPEOFFIELD").toString();
					String apiKeyName = CMDBApiUtil.getInstance().getAPIKeyName(dataType, fieldType, (Long) row.get("ATTRIBUTEID"), row.get("SOURCEFIELDID"));
					// The value is changed in place in obj. Any exception, including a value that
					// is not a valid long, ends the loop, and keys converted before it keep their
					// new values.
					String value = obj.optString(apiKeyName);
					String attrColumnName = (String) row.get("COLUMNNAME");
					if((attrColumnName.equals("SYSTEMFREEMEMORY") || attrColumnName.equals("JAVAHEAPFREEMEMORY") || attrColumnName.equals("JAVAPOOLFREEMEMORY")) && value != null){
						value = AssetUtil.getInstance().convertByteIntoDisplayString(new Long(value)); 
						obj.put(apiKeyName, value);
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private DataObject getCIAttributeObject(Long ciTypeId, String tableName) throws Exception {
		SelectQuery sql = new SelectQueryImpl(new Table("Attributes"));
		sql.addJoin(new Join("Attributes","CITypeAttribute",new String[]{"ATTRIBUTEID"},new String[]{"ATTRIBUTEID"},1));
		Criteria criteria = new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"), ciTypeId, 0);
		// Only attributes with a null SOURCEFIELDID are returned for this CI type.
		criteria = criteria.and(new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, 0));
		criteria = criteria.and(getCITypeCriteriaColumns(tableName));
		sql.setCriteria(criteria);
		sql.addSelectColumn(Column.getColumn("Attributes", "*"));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		return dob;
	}
	
}
