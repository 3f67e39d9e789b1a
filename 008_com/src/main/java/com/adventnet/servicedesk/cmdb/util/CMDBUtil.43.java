package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMDBUtil {
    private static Logger logger;

    public SelectQuery getCISearchCriteria(SelectQuery sq, Long citypeId, String searchStr) throws Exception {
        // Wrapping the text in "*" turns the LIKE criteria below into a substring match, e.g.
        // "dell" becomes "*dell*", so it matches "Dell Latitude".
        searchStr = "*"+searchStr+"*";
        // Parent types are collected so that attributes inherited from ancestor types are searched
        // as well as the type's own.
        Vector parentTypeIdVec = getParentCITypeIds(citypeId, null);
        // The deleteRows calls below change this DataObject in place, so anything reading it later
        // sees only String attributes.
        DataObject ciTypeAttributesDo = getCITypeAttrDOFromCache(parentTypeIdVec);
        ArrayList tablesList = (ArrayList) sq.getTableList();
        Criteria returnCriteria = null;
		Integer dataTypeId = getDataTypeId("String");
        if (ciTypeAttributesDo != null) {
            Iterator ciTypeitr = ciTypeAttributesDo.getRows("CIType");
			// Only String attributes are searchable; drop the others and their source fields
			Criteria delAttributeCr = new Criteria(Column.getColumn("Datatype", "DATATYPEID"), dataTypeId , 1);
			Iterator delAttributes = ciTypeAttributesDo.getRows("Attributes", delAttributeCr);
			Vector delSRCFieldIds = new Vector();
			while (delAttributes.hasNext()) {
				Row attributeRow = (Row) delAttributes.next();
				Object srcFileId = attributeRow.get("SOURCEFIELDID");
				if (srcFileId != null) {
					delSRCFieldIds.add((Long)srcFileId);
				}
			}
			ciTypeAttributesDo.deleteRows("Attributes", delAttributeCr);
			if(!delSRCFieldIds.isEmpty()) {
				// Source fields that only non-String attributes used are removed too, so the
				// SourceFields loop near the end does not search those fields.
				delAttributeCr = new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID" ), delSRCFieldIds.toArray(), 8);
				ciTypeAttributesDo.deleteRows("SourceFields", delAttributeCr);
			}

            logger.log(Level.FINE, "the DO=====" + ciTypeAttributesDo);

            while (ciTypeitr.hasNext()) {
                Row row1 = (Row) ciTypeitr.next();
				String tableName = (String) row1.get("TABLENAME");

				String[] ciid = {"CIID"};
				// Every CI type table in the hierarchy is joined to CI on CIID so that its columns
				// can be used in the criteria.
				Join join_1 = new Join("CI", tableName, ciid, ciid, 1);
                sq.addJoin(join_1);
                Long ciTypeId = (Long) row1.get("TYPEID");         

                //Attribute data access only from the ciTypeAttributesDo with criteria ciTypeId
                Criteria commonFieldsCri = new Criteria(Column.getColumn("CITypeAttribute","CITYPEID"), ciTypeId, 0);
                Iterator attributeItr = ciTypeAttributesDo.getRows("CITypeAttribute", commonFieldsCri);
                while(attributeItr.hasNext()) {
                    Row attributeRow = (Row) attributeItr.next();
                    Long attributeId = (Long)attributeRow.get("ATTRIBUTEID");
                    
                    commonFieldsCri = new Criteria(Column.getColumn("Attributes","ATTRIBUTEID"), attributeId, 0);
                    // Attributes that have both a column and a source field store a key into
                    // another table, so the search runs on that table's display column instead.
                    commonFieldsCri = commonFieldsCri.and(new Criteria(Column.getColumn("Attributes","COLUMNNAME"), null, 1));
                    commonFieldsCri = commonFieldsCri.and(new Criteria(Column.getColumn("Attributes","SOURCEFIELDID"), null, 1));
                    Iterator commonFieldsitr = ciTypeAttributesDo.getRows("Attributes", commonFieldsCri);
                    while (commonFieldsitr.hasNext()) {
                        Row attributesRow = (Row) commonFieldsitr.next();
                        String columnName = (String) attributesRow.get("COLUMNNAME");
                        Long srcFieldId = (Long) attributesRow.get("SOURCEFIELDID");
                        Criteria srcFieldCri = new Criteria(Column.getColumn("SourceFields","SOURCEFIELDID"), srcFieldId, 0);
                        String srcTableName = (String) ciTypeAttributesDo.getValue("SourceFields","TABLENAME", srcFieldCri);
                        String srccolName = (String) ciTypeAttributesDo.getValue("SourceFields", "COLUMNNAME", srcFieldCri);
                        
                        String baseColumn[] = new String[]{columnName};
                        String refColumn[] = null;
                        String refTableAlias =null;
                        String searchCol =null;
                        // Only these five source tables are mapped to a key column and a display
                        // column. An attribute pointing anywhere else gets no join and no
                        // criteria.
                        if (srcTableName.equalsIgnoreCase("SDOrganization")) {
                            refColumn = new String[] { "ORG_ID" };
                            // The alias includes the column name, so two attributes that reference
                            // the same table get separate joins. For example, table AaaUser with
                            // column OWNER gives the alias "AaaUser_OWNER".
                            refTableAlias = srcTableName+"_"+columnName;
                            searchCol = "NAME";
                        } else if (srcTableName.equalsIgnoreCase("DepartmentDefinition")) {
                            refColumn = new String[] { "DEPTID" };
                            refTableAlias = srcTableName+"_"+columnName;
                            searchCol = "DEPTNAME";
                        } else if (srcTableName.equalsIgnoreCase("RegionDefinition")) {
                            refColumn = new String[] { "REGIONID" };
                            refTableAlias = srcTableName+"_"+columnName;
                            searchCol = "REGIONNAME";
                        } else if (srcTableName.equalsIgnoreCase("AaaUser")) {
                            refColumn = new String[] { "USER_ID" };
                            refTableAlias = srcTableName+"_"+columnName;
                            searchCol = "FIRST_NAME";
                        } else if (srcTableName.equalsIgnoreCase("ImpactDefinition")) {
                            refColumn = new String[] { "IMPACTID" };
                            refTableAlias = srcTableName+"_"+columnName;
                            searchCol = "NAME";
                        }
                        if (refColumn != null) {
                            // The table list is read again here because joins added earlier in
                            // this loop change it.
                            tablesList = (ArrayList) sq.getTableList();
                            logger.log(Level.FINE, "tablesList" + tablesList);
                            // This check prevents adding the same aliased join twice. The criteria
                            // is still added even when the join already exists.
                            if (!tablesList.contains(Table.getTable(srcTableName,refTableAlias))) {
                                Join join = new Join(tableName, srcTableName, baseColumn, refColumn, tableName, refTableAlias, 1);
                                sq.addJoin(join);
                            }
                            // All matches are combined with OR, so a CI is returned if any
                            // searchable column contains the text. The false argument makes the
                            // LIKE match case-insensitive.
                            if (returnCriteria == null) {
                                returnCriteria = new Criteria(Column.getColumn(refTableAlias,searchCol), searchStr, 2, false);
                            } else {
                                returnCriteria = returnCriteria.or(new Criteria(Column.getColumn(refTableAlias,searchCol), searchStr, 2, false));
                            }
                        }
                    }
                    
                    //Attributes without any source field
                    Criteria userDefinedFieldsCri = new Criteria(Column.getColumn("Attributes","ATTRIBUTEID"), attributeId, 0);
                    // Attributes without a source field hold their value directly in the type
                    // table. Attachment attributes are excluded from the search.
                    userDefinedFieldsCri = userDefinedFieldsCri.and(new Criteria(Column.getColumn("Attributes","SOURCEFIELDID"), null, 0));
					userDefinedFieldsCri = userDefinedFieldsCri.and(new Criteria(Column.getColumn("Attributes","ISATTACHMENT"), false, 0));
                    Iterator userDefinedFieldsitr = ciTypeAttributesDo.getRows("Attributes", userDefinedFieldsCri);
                    while (userDefinedFieldsitr.hasNext()) {
                        Row attributesRow = (Row) userDefinedFieldsitr.next();
                        String columnName = (String) attributesRow.get("COLUMNNAME");
                        
                        if (returnCriteria == null) {
                            returnCriteria = new Criteria(Column.getColumn(tableName,columnName), searchStr, 2, false);
                        } else {
                            returnCriteria = returnCriteria.or(new Criteria(Column.getColumn(tableName,columnName), searchStr, 2, false));
                        }
                    }
                }
            }
            if(ciTypeAttributesDo.containsTable("SourceFields")) {
			// This handles the source fields that come from component or resource tables, meaning
			// rows that have both a table name and a component type.
			Criteria c = new Criteria(Column.getColumn("SourceFields", "TABLENAME"), null, 1);
			c = c.and(new Criteria(Column.getColumn("SourceFields", "COMPONENTTYPEID"), null, 1));
			Iterator itr = ciTypeAttributesDo.getRows("SourceFields", c);
			while (itr.hasNext()) {
				Row r1 = (Row) itr.next();
				ArrayList tableList = (ArrayList) sq.getTableList();
				String tableName = (String) r1.get("TABLENAME");
				String columnName = (String) r1.get("COLUMNNAME");
				logger.log(Level.FINE, "Table Name : {0}", tableName);
				// The table is looked up without an alias. If it is already in the query, only the
				// criteria is added and no second join is made.
				if(!tableList.contains(Table.getTable(tableName))) {
					Long componentTypeId = (Long) r1.get("COMPONENTTYPEID");
					if ( tableName.equalsIgnoreCase("ComponentDefinition") ) {										
						// Joins here start from Resources, so Resources must already be a table of
						// sq.
						Join join = new Join("Resources", tableName, new String [] {"COMPONENTID"}, new String [] {"COMPONENTID"}, 1);
						sq.addJoin(join);
						if( returnCriteria == null ) {
							returnCriteria = new Criteria(Column.getColumn(tableName, columnName), searchStr, 2, false);
						} else {
							returnCriteria = returnCriteria.or(new Criteria(Column.getColumn(tableName, columnName), searchStr, 2, false));
						}
					} else {
						String[] base = new String[] {"RESOURCEID"};
						String[] ref = null;
						String componentType = AssetUtil.getInstance().getComponentTypeByName(componentTypeId);
						// Server and Workstation components, and NetworkInfo, are keyed by
						// WORKSTATIONID. Every other component table is keyed by RESOURCEID.
						if(componentType.equalsIgnoreCase( AssetUtil.getInstance().getEditedProductType( "Server" ) ) ||
						   componentType.equalsIgnoreCase( AssetUtil.getInstance().getEditedProductType( "Workstation" )) ||
						   tableName.equalsIgnoreCase("NetworkInfo")) {
								ref  = new String [] {"WORKSTATIONID"};
						} else {
							ref  = new String [] {"RESOURCEID"};
						}
						Join join = new Join("Resources", tableName, base, ref, 1);
						sq.addJoin(join);
						if( returnCriteria == null ) {
							returnCriteria = new Criteria(Column.getColumn(tableName, columnName), searchStr, 2, false);
						} else {
							returnCriteria = returnCriteria.or(new Criteria(Column.getColumn(tableName, columnName), searchStr, 2, false));
						}
					}
				} else {
					if( returnCriteria == null ) {
						returnCriteria = new Criteria(Column.getColumn(tableName, columnName), searchStr, 2, false);
					} else {
						returnCriteria = returnCriteria.or(new Criteria(Column.getColumn(tableName, columnName), searchStr, 2, false));
					}
				}
			  }
			}
        }
        // When nothing searchable is found, sq keeps whatever criteria it already had and the
        // search text has no effect. Otherwise any existing criteria is replaced, not combined.
        if (returnCriteria != null) {
            sq.setCriteria(returnCriteria);
        }
        logger.log(Level.FINE, "ciInfo Search Querry Final: {0}", sq);
        logger.log(Level.FINE, "ciInfo Search Querry Final: {0}",
                RelationalAPI.getInstance().getSelectSQL(sq));
        return sq;
    }
    
  /**
   * This returns true only when the CI type maps to a component type whose resource type is
   * "Asset" and whose category is "IT". An empty lookup DataObject, or a missing row at any step,
   * gives false.
   */
  public boolean isScannableCIType(Long ciTypeId) throws Exception {
	  DataObject ciTypeDO = this.getAllCITypesWithCompType();
	  if(!ciTypeDO.isEmpty()){
		  Long mapTo = (Long) ciTypeDO.getValue("CIType", "MAPTO", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0));
		  Criteria criteria = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"), mapTo, 0);
		  Row componentTypeRow = ciTypeDO.getRow("ComponentType", criteria);
		  if(componentTypeRow != null) {
			  Long resourceTypeId=(Long)componentTypeRow.get("RESOURCETYPEID");
			  Long resourceCategoryId=(Long)componentTypeRow.get("RESOURCECATEGORYID");

			  criteria = new Criteria(Column.getColumn("ResourceType","RESOURCETYPEID"), resourceTypeId, 0);
			  String resourceType = null;
			  String resourceCategory = null;

			  Row resourceTypeRow = ciTypeDO.getRow("ResourceType", criteria);
			  if(resourceTypeRow != null) {
				  resourceType = (String) resourceTypeRow.get("TYPE");
			  }
			  criteria = new Criteria(Column.getColumn("ResourceCategory","RESOURCECATEGORYID"), resourceCategoryId, 0);
			  Row resourceCategoryRow = ciTypeDO.getRow("ResourceCategory", criteria);
			  if(resourceCategoryRow != null) {
				  resourceCategory = (String) resourceCategoryRow.get("CATEGORY");
			  }

			  if ((resourceType != null) && resourceType.equals("Asset") && (resourceCategory != null) && resourceCategory.equals("IT")) {
				  return true;
			  }
		  }
	  }
	  return false;
  }

  /**
   * This runs only when the parent type has actually changed. The type then takes the new parent's
   * image and icon if it had no image of its own, or if its image matched the old parent's image,
   * which means it was inherited. A custom image is kept.
   */
  private void updateCITypeLogo(Long baseElementId, Long ciTypeId, Long existingParentTypeId, Long currentParentTypeId,Row ciTypeRowToUpdate) throws Exception{
	  if(ciTypeId != null){
		  if(baseElementId == null) {
			  baseElementId = getCITypeId("Base Element");
		  }
		  if(existingParentTypeId != null && currentParentTypeId != null && (existingParentTypeId.compareTo(currentParentTypeId) != 0 )) {
			  DataObject ciTypeDO = getAllCITypes();
			  String existImg = (String)ciTypeDO.getValue("CIType", "IMAGEPATH", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId,0));
			  String existParentImg = (String)ciTypeDO.getValue("CIType", "IMAGEPATH", new Criteria(Column.getColumn("CIType", "TYPEID"), existingParentTypeId,0));
			  String newParentImg = (String)ciTypeDO.getValue("CIType", "IMAGEPATH", new Criteria(Column.getColumn("CIType", "TYPEID"), currentParentTypeId,0));

			  if(((existImg == null && newParentImg != null)) || 
					  (existImg != null && existParentImg != null && newParentImg != null && 
					  existParentImg.equalsIgnoreCase(existImg))) {
				  logger.log(Level.FINE, "Update the CITYPE logo as new parent type logo");
				  ciTypeRowToUpdate.set("IMAGEPATH", newParentImg);
				  String icon = (String)ciTypeDO.getValue("CIType", "ICON", new Criteria(Column.getColumn("CIType", "TYPEID"), currentParentTypeId,0));
				  ciTypeRowToUpdate.set("ICON", icon);
			  }
		  }
	  }
  }
  /**
   * This returns null when the Datatype table is absent or no row has that name.
   */
  public Integer getDataTypeId(String dataType) throws Exception{
	  Integer dataTypeId= null;
	  DataObject dataTypeDO = getDataTypeDO();
	  if (dataTypeDO.containsTable("Datatype")) {
		Criteria cr = new Criteria(Column.getColumn("Datatype","DATATYPE"), dataType , 0);
         Row dataTypeRow = dataTypeDO.getRow("Datatype", cr);
		dataTypeId = dataTypeRow == null ? null : (Integer) dataTypeRow.get("DATATYPEID");
	  }
	  return dataTypeId;
  }

  /**
   * The result is cached under "DATATYPEDO", tied to the Datatype table. A null fetch is not
   * cached, so the next call queries again.
   */
  public DataObject getDataTypeDO() throws Exception {
	List tableNames = new ArrayList();
	tableNames.add("Datatype");
	
	DataObject dataTypeDO = (DataObject) CacheUtil.getFromCache("DATATYPEDO", tableNames, true);
	
	if(dataTypeDO == null){
			dataTypeDO = DataAccessUtil.getInstance().get("Datatype", (Criteria)null);
		if (dataTypeDO != null) {
			CacheUtil.addToCache("DATATYPEDO", dataTypeDO, tableNames);
		}
	 }
	
	return dataTypeDO;
  }
  
  public String getDataType(Integer dataTypeId) throws Exception{
		  String dataType = null;
		  DataObject dataTypeDO = getDataTypeDO();
		  if (dataTypeDO.containsTable("Datatype")) {
			  Criteria cr = new Criteria(Column.getColumn("Datatype", "DATATYPEID"), dataTypeId, 0);
			  Row dataTypeRow = dataTypeDO.getRow("Datatype", cr);
			  dataType = dataTypeRow == null ? null : (String) dataTypeRow.get("DATATYPE");
		  }
		  return dataType;
	 }

  /**
   * This returns null when the report data type name is unknown.
   */
  public Long getReportDataTypeId(String reportDataType) throws Exception{
	  Long dataTypeId= null;
	  DataObject dataTypeDO = ReportUtil.getInstance().getReportDataTypes();
	  if (dataTypeDO.containsTable("RDTDefinition")) {
		Criteria cr = new Criteria(Column.getColumn("RDTDefinition","TYPE_NAME"), reportDataType , 0);
         Row dataTypeRow = dataTypeDO.getRow("RDTDefinition", cr);
		dataTypeId = dataTypeRow == null ? null : (Long) dataTypeRow.get("TYPE_ID");
	  }
	  return dataTypeId;
  }
  
  /**
   * This reads DATATYPE with toString, where getDataType casts it. Otherwise the lookup is the
   * same, and the result is null for an unknown id.
   */
  public String getAttributeDataType(Integer dataTypeId) throws Exception{
	  String dataType = null;
	  DataObject dataTypeDO = getDataTypeDO();
	  if (dataTypeDO.containsTable("Datatype")) {
		Criteria cr = new Criteria(Column.getColumn("Datatype","DATATYPEID"), dataTypeId , 0);
		Row dataTypeRow = dataTypeDO.getRow("Datatype", cr);
		dataType = dataTypeRow == null ? null : dataTypeRow.get("DATATYPE").toString(); 
	 }
	return dataType;
  }

	/**
	 * With a null ciTypeId, all cached software is returned. Otherwise only software whose
	 * CITYPEID is among the ids from getChildCITypeIds is returned. The result is sorted by
	 * getSortedHash.
	 */
	public HashMap getCITypeSW(Long ciTypeId) throws Exception {
		Hashtable swHt = new Hashtable();
		DataObject softwareDO = getCITypeSoftware();
		if (softwareDO.containsTable("SoftwareList")) {
			Iterator swListRows = softwareDO.getRows("SoftwareList");
			if(ciTypeId != null){
				Vector childCIIds = CMDBUtil.getInstance().getChildCITypeIds(ciTypeId, null);
				Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "CITYPEID"), childCIIds.toArray(), 8);
				swListRows = softwareDO.getRows("SoftwareList", criteria);
			}
			while (swListRows.hasNext()) {
				Row swListRow = (Row) swListRows.next();
				Long swId = (Long) swListRow.get("SOFTWAREID");
				String software = (String) swListRow.get("SOFTWARENAME");
				swHt.put(swId, software);
			}
		}

		return ServiceDeskUtil.getInstance().getSortedHash(swHt);
	}

  /**
   * Only software rows linked to a CI type, where CITYPEID is not null, are fetched and cached.
   */
  public DataObject getCITypeSoftware() throws Exception {
	List tableNames = new ArrayList();
	tableNames.add("SoftwareList");
	DataObject ciTypeSWDO = (DataObject) CacheUtil.getFromCache("CITYPESWDO", tableNames, true);
	
	if (ciTypeSWDO == null) {
           Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "CITYPEID"), null, 1);
	       ciTypeSWDO = DataAccessUtil.getInstance().get("SoftwareList", criteria );
		if (ciTypeSWDO != null) {
			CacheUtil.addToCache("CITYPESWDO", ciTypeSWDO, tableNames);
		}
	}

	return ciTypeSWDO;
  }
  /**
     * Returns the components whose resource type is neither Consumable nor Software.
     * @return the Hashtable of components; the key is the component id and the value is the component name
     * @throws Exception 
     */
	public Hashtable getComponentWithoutConsumable() throws Exception {
		return getComponentWithoutConsumable(null);
	}
    /**
     * If the type name is null or not found, typeId stays null and every component is returned
     * instead of none.
     */
    public Hashtable getComponentWithoutConsumable(String type) throws Exception {
		Hashtable ht = new Hashtable();
		DataObject compDO = getComponentWithoutConsumableDO();
		logger.log(Level.FINE, "compDOoooooooo : " + compDO);
		Long typeId = null;
		if (type != null) {
			Criteria componentTypeCr = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), type, 0);
			Object componentTypeId = compDO.getValue("ComponentType", "COMPONENTTYPEID", componentTypeCr);
			if (componentTypeId != null) {
				typeId = (Long) componentTypeId;
			}
		}
		if (compDO.containsTable("ComponentDefinition")) {
			Criteria c = null;
			Iterator rows = compDO.getRows("ComponentDefinition");
			if (typeId != null) {
				Criteria componentTypeCr = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), typeId, 0);
				rows = compDO.getRows("ComponentDefinition", componentTypeCr);
			}
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Long compId = (Long) row.get("COMPONENTID");
				String componentName = (String) row.get("COMPONENTNAME");
				ht.put(compId, componentName);
			}
		}
		logger.log(Level.FINE, "htttttttttt : " + ht);
		return ht;
	}

	/**
	 * The query keeps only component types whose resource type is neither Consumable nor Software.
	 * The result is cached under "ComponentWithoutConsumable", tied to the three joined tables.
	 */
	public DataObject getComponentWithoutConsumableDO() throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("ComponentType");
		tableNames.add("ComponentDefinition");
		tableNames.add("ResourceType");

		DataObject componentDO = (DataObject) CacheUtil.getFromCache("ComponentWithoutConsumable", tableNames, true);
		if (componentDO == null) {
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));
			String[] columns = { "COMPONENTTYPEID" };
			Join join = new Join("ComponentType", "ComponentDefinition", columns, columns, 1);
			sqImpl.addJoin(join);

			String[] resTypeId = { "RESOURCETYPEID" };
			Join resTypejoin = new Join("ComponentType", "ResourceType", resTypeId, resTypeId, 1);
			sqImpl.addJoin(resTypejoin);

			sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
			sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
			sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));

			Criteria cr = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Consumable", 1);
			cr = cr.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Software", 1));
			sqImpl.setCriteria(cr);

			componentDO = DataAccessUtil.getInstance().get(sqImpl);
			if (componentDO != null) {
				CacheUtil.addToCache("ComponentWithoutConsumable", componentDO, tableNames);
			}
		}

		return componentDO;

	}

        /*
        This method checks if the given CI Type is Service or not
        */
       public static boolean checkIfCITypeIsService( Long ciTypeId ) throws Exception {
           boolean retStr = false;
           if( ciTypeId != null ) {
               Criteria c = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0);
               DataObject dObject = CMDBUtil.getAllCITypes();
               Row ciTypeRow = dObject.getRow("CIType", c);
               if( ciTypeRow != null ) {
                   String otherMapto = (String)ciTypeRow.get("OTHERMAPTO");
                   // The match is exact and case-sensitive on OTHERMAPTO. A null id or an unknown
                   // type gives false.
                   if( otherMapto != null && otherMapto.equals("IT Service") ) {
                       retStr = true;
                   }
               }
           }
           return retStr;
   }
	   
 
}
