package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers for adding CI attributes and keeping their report metadata in step.
 */
public class CMDBUtil {

    private static Logger logger;

    /**
     * Used to add new attributes
     *
     * @return attribute id
     */
    public static Long addCIAttribute(String attName, String attDescription, String dataType, String fieldType, String[] fromList, Long ciTypeID, Long sourceField,String defaultValue) throws Exception {
        boolean addColumn = false;
        String tabName = null;
        String columnName = null;
        String columnDataType = null;
        int maxSize = 0;
        Long attID = null;
        try {
            ResourcesUtil.getInstance().getUserTransaction().begin();
            logger.log(Level.FINE, "addCIAttribute====called");
            DataObject attDO = ResourcesUtil.getInstance().constructDataObject();
            Row attributeRow = new Row("Attributes");
            attributeRow.set("ATTRIBUTE", attName);
            attributeRow.set("SOURCEFIELDID", sourceField);
            attributeRow.set("DESCRIPTION", attDescription);            
            attributeRow.set("DEFAULT_VALUE",defaultValue);
            String otherMapTos = null;
            //For report config
            boolean sortEnabled = false;
            boolean isDateTime = false;
            String colAlias = null;
            // A source field decides the data type and field type from the source column, and
            // dataType and fieldType are then not used for the row. Only CHAR, VARCHAR and BIGINT
            // source columns set them; any other type leaves both unset.
            if (sourceField != null) {
                DataObject daobSF = DBUtilities.getInstance().getRows("SourceFields", new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), sourceField, 0));
                Iterator itr = daobSF.getRows("SourceFields");
                if (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String sourceDataType = CMDBUtil.getDataType((String) row.get("TABLENAME"), (String) row.get("COLUMNNAME"));
                    String sourceFieldName = (String) row.get("TABLENAME");
                    otherMapTos = (String) row.get("OTHERMAPTOS");
                    if ("CHAR".equals(sourceDataType) || "VARCHAR".equals(sourceDataType)) {
                        attributeRow.set("DATATYPEID", CMDBUtil.getInstance().getDataTypeId("String"));
                        // Columns from these tables become pick-lists stored as String and are not
                        // sortable.
                        if ("DepartmentDefinition".equals(sourceFieldName) || "SystemInfo".equals(sourceFieldName) || "ImpactDefinition".equals(sourceFieldName) || "SDOrganization".equals(sourceFieldName) || "RegionDefinition".equals(sourceFieldName) || "AaaUser".equals(sourceFieldName)) {
                            attributeRow.set("TYPEOFFIELD", "pick-list");
                            attributeRow.set("DATATYPEID", CMDBUtil.getInstance().getDataTypeId("String"));
                            sortEnabled = false;
                            isDateTime = false;
                            colAlias = (String) row.get("COLUMNNAME");
                        } else {
                            attributeRow.set("TYPEOFFIELD", "single-line");
                            attributeRow.set("DATATYPEID", CMDBUtil.getInstance().getDataTypeId("String"));
                            sortEnabled = true;
                            isDateTime = false;
                            colAlias = (String) row.get("COLUMNNAME");
                        }
                    } else if ("BIGINT".equals(sourceDataType)) {
                        attributeRow.set("DATATYPEID", CMDBUtil.getInstance().getDataTypeId("Long"));
                        if ("DepartmentDefinition".equals(sourceFieldName) || "SystemInfo".equals(sourceFieldName) || "ImpactDefinition".equals(sourceFieldName) || "SDOrganization".equals(sourceFieldName) || "RegionDefinition".equals(sourceFieldName) || "AaaUser".equals(sourceFieldName)) {
                            attributeRow.set("TYPEOFFIELD", "pick-list");
                            attributeRow.set("DATATYPEID", CMDBUtil.getInstance().getDataTypeId("String"));
                            sortEnabled = false;
                            isDateTime = false;
                            colAlias = (String) row.get("COLUMNNAME");
                        } else if ("SoftwareInfo".equals(sourceFieldName) && "FILECREATEDTIME".equalsIgnoreCase((String) row.get("COLUMNNAME"))) {
                            attributeRow.set("TYPEOFFIELD", "single-line");
                            attributeRow.set("DATATYPEID", CMDBUtil.getInstance().getDataTypeId("DateTime"));
                            sortEnabled = false;
                            isDateTime = false;
                            colAlias = (String) row.get("COLUMNNAME");
                        } else {
                            attributeRow.set("TYPEOFFIELD", "single-line");
                            attributeRow.set("DATATYPEID", CMDBUtil.getInstance().getDataTypeId("Long"));
                            sortEnabled = false;
                            isDateTime = true;
                            colAlias = (String) row.get("COLUMNNAME");
                        }
                    }
                }
            } else if ("String".equals(dataType)) {
                String typeOfField = null;
                attributeRow.set("DATATYPEID", CMDBUtil.getInstance().getDataTypeId("String"));
                if (fieldType != null) {
                    attributeRow.set("TYPEOFFIELD", fieldType);
                }
            } else if ("Long".equals(dataType)) {
                attributeRow.set("DATATYPEID", CMDBUtil.getInstance().getDataTypeId("Long"));
                attributeRow.set("TYPEOFFIELD", "single-line");
            } else if ("DateTime".equals(dataType)) {
                attributeRow.set("DATATYPEID", CMDBUtil.getInstance().getDataTypeId("DateTime"));
                attributeRow.set("TYPEOFFIELD", "single-line");
            }
            attDO.addRow(attributeRow);
            attDO = DataAccessUtil.getInstance().fillGeneratedValues(attDO);
            logger.log(Level.FINE, "The otherMapTos=" + otherMapTos);
            // This is the CI type's table; any generated column is added to it after commit.
            DataObject ciTypesDo = CMDBUtil.getAllCITypes();
            tabName = (String) ciTypesDo.getValue("CIType", "TABLENAME", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeID, 0));
            logger.log(Level.FINE, "sourceField==" + sourceField);
            // This holds the edited Software CI type and its child types. Attributes added to any
            // of them are also passed to updateSWInstallationAtt.
            Vector swCITypeIDs = CMDBUtil.getInstance().getChildCITypeIds(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Software")), null);
            if (sourceField == null) {
                attributeRow = attDO.getFirstRow("Attributes");
                // ATTRIBUTEID exists only after fillGeneratedValues above, so the generated column
                // name (ATTRIBUTE_301 for id 301) can be set no earlier than here.
                attributeRow.set("COLUMNNAME", "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID"));
                attDO.updateRow(attributeRow);
                if ("String".equals(dataType)) {
                    if ("multi-line".equals(fieldType)) {
                        addColumn = true;
                        columnName = "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID");
                        columnDataType = "CHAR";
                        // 4000 characters for multi-line text, 250 for other string fields.
                        maxSize = 4000;
                    } else {
                        addColumn = true;
                        columnName = "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID");
                        columnDataType = "CHAR";
                        maxSize = 250;
                    }
                    // View configuration is made only for CI types that are neither asset nor
                    // component.
                    if (CMDBUtil.getInstance().isAssetOrComponent(ciTypeID) == false) {
                        CMDBUtil.makeViewConfigEntries(ciTypeID, "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID"), attName, true, false);
                    }
                    if (swCITypeIDs.contains(ciTypeID)) {
                        attDO = CMDBUtil.updateSWInstallationAtt(attDO, ciTypeID, (Long) attributeRow.get("ATTRIBUTEID"), attName, true, false);
                    }
                } else if ("Long".equals(dataType)) {
                    addColumn = true;
                    columnName = "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID");
                    columnDataType = "BIGINT";
                    // 19 digits covers the full range of a signed 64-bit BIGINT. DateTime
                    // attributes below use the same column type.
                    maxSize = 19;
                    if (CMDBUtil.getInstance().isAssetOrComponent(ciTypeID) == false) {
                        CMDBUtil.makeViewConfigEntries(ciTypeID, "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID"), attName, true, false);
                    }
                    if (swCITypeIDs.contains(ciTypeID)) {
                        attDO = CMDBUtil.updateSWInstallationAtt(attDO, ciTypeID, (Long) attributeRow.get("ATTRIBUTEID"), attName, true, false);
                    }
                } else if ("DateTime".equals(dataType)) {
                    addColumn = true;
                    columnName = "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID");
                    columnDataType = "BIGINT";
                    maxSize = 19;
                    if (CMDBUtil.getInstance().isAssetOrComponent(ciTypeID) == false) {
                        CMDBUtil.makeViewConfigEntries(ciTypeID, "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID"), attName, true, true);
                    }
                    if (swCITypeIDs.contains(ciTypeID)) {
                        attDO = CMDBUtil.updateSWInstallationAtt(attDO, ciTypeID, (Long) attributeRow.get("ATTRIBUTEID"), attName, false, true);
                    }
                }
            } else if (sourceField != null) {
                attributeRow = attDO.getFirstRow("Attributes");
                logger.log(Level.FINE, "The otherMapTos=" + otherMapTos);
                // A source field whose OTHERMAPTOS is "All" gets its own ATTRIBUTE_<id> column.
                // Other source fields get no COLUMNNAME here, so their values stay in the source
                // table's column.
                if (otherMapTos != null && "All".equals(otherMapTos)) {
                    colAlias = "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID");
                    attributeRow.set("COLUMNNAME", "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID"));
                    attDO.updateRow(attributeRow);
                    // sortEnabled is true only for plain CHAR/VARCHAR source columns, so those get
                    // CHAR(250). Pick-list and BIGINT source fields get a BIGINT column, even when
                    // DATATYPEID was set to String.
                    if (sortEnabled) {
                        addColumn = true;
                        columnName = "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID");
                        columnDataType = "CHAR";
                        maxSize = 250;
                    } else {
                        addColumn = true;
                        columnName = "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID");
                        columnDataType = "BIGINT";
                        maxSize = 19;
                    }
                }
                if (CMDBUtil.getInstance().isAssetOrComponent(ciTypeID) == false) {
                    CMDBUtil.makeViewConfigEntries(ciTypeID, colAlias, attName, sortEnabled, isDateTime);
                }
            }
            // Only String pick-list attributes get PicklistValues rows. Each fromList entry
            // becomes one row, in order, with duplicates kept; a null fromList adds none.
            if ("String".equals(dataType) && fieldType != null && "pick-list".equals(fieldType)) {
                String[] pickListValues = fromList;
                if (pickListValues != null) {
                    for (int i = 0; i < pickListValues.length; i++) {
                        Row pickListRow = new Row("PicklistValues");
                        pickListRow.set("ATTRIBUTEID", attributeRow.get("ATTRIBUTEID"));
                        pickListRow.set("VALUE", pickListValues[i]);
                        attDO.addRow(pickListRow);
                    }
                }
            }
            Row relAttributeRow = new Row("CITypeAttribute");
            relAttributeRow.set("CITYPEID", ciTypeID);
            // The attribute's position within the CI type comes from getIndexCount before this row
            // is saved.
            relAttributeRow.set("ATTRIBUTE_INDEX", CMDBUtil.getIndexCount(ciTypeID));
            relAttributeRow.set("ATTRIBUTEID", attributeRow.get("ATTRIBUTEID"));
            attDO.addRow(relAttributeRow);
            attID = (Long) attributeRow.get("ATTRIBUTEID");
            // add returns a DataObject, and ATTRIBUTEID is read back from it so the returned id is
            // the one that was stored.
            attDO = ResourcesUtil.getInstance().add(attDO);
            if (attDO.containsTable("Attributes")) {
                attID = (Long) attDO.getFirstValue("Attributes", "ATTRIBUTEID");
            }
            CMDBUtil.addReportEntry(attDO);
            //Commit the modifications
            ResourcesUtil.getInstance().getUserTransaction().commit();
        } catch (Exception e) {
            // On any failure before commit, the transaction is rolled back and the exception
            // rethrown, so the column step below is never reached.
            AssetUtil.rollback();
            e.printStackTrace();
            throw e;
        }
        // The column is added only after the metadata commit, so the schema change runs outside
        // the transaction. If it fails, the committed attribute configuration is removed again
        // through revertAddedAttributes and the original exception is rethrown.
        if (addColumn) {
            try {
                addColumn(tabName, columnName, columnDataType, maxSize);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Adding column in tabel " + tabName + " for column " + columnName + " failed.Hence trying to delete the attribute configuration");
                CMDBUtil.revertAddedAttributes(ciTypeID, attID, true, false);
                logger.log(Level.INFO, "Successfully deleted the attribute : " + attName);
                throw e;
            }
        }
        return attID;
    }

    /**
     * Used delete the report related configuration to the added attribute
     *
     * @throws java.lang.Exception
     */
    private static void deleteReportEntries(Long ciTypeId, Long attrId, DataObject attrInfo) throws Exception {
        // Three cases follow, chosen by COLUMNNAME and SOURCEFIELDID of the attribute row.
        Row row = attrInfo.getFirstRow("Attributes");
        String columnName = row.get("COLUMNNAME") == null ? null : row.get("COLUMNNAME").toString();
        Long srcFileId = row.get("SOURCEFIELDID") == null ? null : (Long) row.get("SOURCEFIELDID");
        // The attribute has its own generated column. Its report column rows are removed by that
        // name, and when it came from a source field, so is the submodule aliased as <source
        // table>_<attribute id>.
        if (columnName != null && columnName.startsWith("ATTRIBUTE_")) {
            Criteria cr = null;
            if (srcFileId != null) {
                DataObject ciTypesDo = CMDBUtil.getAllCITypes();
                Row ciTypeRow = ciTypesDo.getRow("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0));
                DataObject dObj = DataAccessUtil.getInstance().get("SourceFields", new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), srcFileId, 0));
                Row srcFieldRow = dObj.getFirstRow("SourceFields");
                String tableName = (String) srcFieldRow.get("TABLENAME");
                // delete SubModules
                cr = new Criteria(Column.getColumn("ReportSubModules", "TABLE_ALIAS"), tableName + "_" + attrId, 0);
                ResourcesUtil.getInstance().delete(cr);
            }
            cr = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), ("ATTRIBUTE_" + attrId), 0);
            ResourcesUtil.getInstance().delete(cr);
        } else if (srcFileId != null && columnName == null) {
            DataObject ciTypesDo = CMDBUtil.getAllCITypes();
            Row ciTypeRow = ciTypesDo.getRow("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0));
            DataObject dObj = DataAccessUtil.getInstance().get("SourceFields", new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), srcFileId, 0));
            Row srcFieldRow = dObj.getFirstRow("SourceFields");
            columnName = (String) srcFieldRow.get("COLUMNNAME");
            String tableName = (String) srcFieldRow.get("TABLENAME");
            String ciTypeName = ciTypeRow.get("TYPENAME").toString();
            DataObject modules = ReportUtil.getInstance().getModuleNames();
            Row moduleRow = modules.getRow("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), ciTypeName, 0));
            Long moduleId = (Long) moduleRow.get("MODULE_ID");
            Criteria cri = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, 0);
            cri = cri.and(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, 0, false);
            Long subModuleId = (Long) DataAccessUtil.getInstance().get("ReportSubModules", cri).getFirstRow("ReportSubModules").get("SUBMODULE_ID");
            UpdateQuery uquery = new UpdateQueryImpl("ReportColumnDetails");
            Criteria cr = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, 0);
            cr = cr.and(new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleId, 0));
            uquery.setCriteria(cr);
            uquery.setUpdateColumn("DISPLAY_STATUS", Boolean.FALSE);
            ResourcesUtil.getInstance().update(uquery);
        } else {
            DataObject ciTypesDo = CMDBUtil.getAllCITypes();
            Row ciTypeRow = ciTypesDo.getRow("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0));
            String tableName = ciTypeRow.get("TABLENAME").toString();
            String ciTypeName = ciTypeRow.get("TYPENAME").toString();
            DataObject modules = ReportUtil.getInstance().getModuleNames();
            Row moduleRow = modules.getRow("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), ciTypeName, 0));
            Long moduleId = (Long) moduleRow.get("MODULE_ID");
            Criteria cri = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, 0);
            cri = cri.and(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, 0, false);
            Long subModuleId = (Long) DataAccessUtil.getInstance().get("ReportSubModules", cri).getFirstRow("ReportSubModules").get("SUBMODULE_ID");
            cri = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleId, 0);
            cri = cri.and(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), row.get("COLUMNNAME"), 0, false);
            DataObject tmpObj = DataAccessUtil.getInstance().get("ReportColumnDetails", cri);
            if (tmpObj.containsTable("ReportColumnDetails")) {
                Row crow = tmpObj.getFirstRow("ReportColumnDetails");
                if (crow.get("MAP2SUBMODULE") != null) {
                    Criteria tcri = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), crow.get("MAP2SUBMODULE"), 0);
                    ResourcesUtil.getInstance().delete(tcri);
                }
            }
            ResourcesUtil.getInstance().delete(cri);
        }
    }

    /**
     * Gets the ReportColumnDetails
     *
     * @return DataObject ReportColumnsDetails
     */
    private static DataObject getReportColumnDetails(Object[] moduleIds, String tableName, String columnName, String displayName) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
        sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
        String[] moduleId = {"MODULE_ID"};
        Join join1 = new Join("Report_Modules", "ReportSubModules", moduleId, moduleId, 1);
        sql.addJoin(join1);
        String[] subModuleId = {"SUBMODULE_ID"};
        Join join2 = new Join("ReportSubModules", "ReportColumnDetails", subModuleId, subModuleId, 1);
        sql.addJoin(join2);
        // Restricts the joined rows to the given module ids and to the exact table, column and
        // display name.
        Criteria cri = new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleIds, 8);
        cri = cri.and(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, 0, false);
        cri = cri.and(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, 0, false);
        cri = cri.and(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), displayName, 0, false);
        sql.setCriteria(cri);
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Method to get all the ids of Report Modules in which this Report column Exists
     *
     * @return The Id's of Report Modules, or null if none are found
     */
    private static Object[] getModuleIds(Long attributeId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CITypeAttribute"));
        String[] typeId = {"TYPEID"};
        String[] citypeId = {"CITYPEID"};
        Join join = new Join("CITypeAttribute", "CIType", citypeId, typeId, 1);
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
        sql.addSelectColumn(Column.getColumn("CIType", "TYPENAME"));
        Criteria cri = new Criteria(Column.getColumn("CITypeAttribute", "ATTRIBUTEID"), attributeId, 0);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        // The module name is the TYPENAME of the first CI type linked to the attribute. With no
        // link, null is returned.
        String moduleName = null;
        if (dObject.containsTable("CIType")) {
            Row row = dObject.getFirstRow("CIType");
            moduleName = (String) row.get("TYPENAME");
        }
        if (moduleName != null) {
            ArrayList list = new ArrayList();
            // The report module is looked up by the CI type name. Its id comes first, followed by
            // each ancestor's id up the PARENT_ID chain.
            dObject = DataAccessUtil.getInstance().get("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), moduleName, 0, false));
            if (dObject.containsTable("Report_Modules")) {
                Row row = dObject.getFirstRow("Report_Modules");
                list.add(row.get("MODULE_ID"));
                Long moduleId = (Long) row.get("PARENT_ID");
                // PARENT_ID is added before the null check, so the array ends with null once the
                // top module is reached. If a parent id has no row, the loop stops with that id as
                // the last element.
                list.add(moduleId);
                while (moduleId != null) {
                    dObject = DataAccessUtil.getInstance().get("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, 0));
                    if (dObject.containsTable("Report_Modules")) {
                        row = dObject.getFirstRow("Report_Modules");
                        moduleId = (Long) row.get("PARENT_ID");
                        list.add(moduleId);
                    } else {
                        break;
                    }
                }
                return list.toArray();
            }
        }
        return null;
    }


}
