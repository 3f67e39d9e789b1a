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
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.Iterator;

/**
 * Keeps the report metadata (modules, sub-modules, column details) in step with CMDB CI types and
 * their attributes.
 */
public class CMDBUtil {

    /**
     * After an attribute is renamed, sets DISPLAY_NAME of its report columns to the new ATTRIBUTE
     * value; oldAttrName is used only to locate columns in the non-prefixed paths.
     */
    private static void updateReportEntries(DataObject dObj, String oldAttrName) throws Exception {
        if (dObj.containsTable("Attributes")) {
            Row row = dObj.getFirstRow("Attributes");
            Long attrId = (Long) row.get("ATTRIBUTEID");
            String attrName = (String) row.get("ATTRIBUTE");
            DataObject reports = null;
            if ((row.get("COLUMNNAME") != null) && row.get("COLUMNNAME").toString().indexOf("ATTRIBUTE_") >= 0) {
                // Columns whose name carries the ATTRIBUTE_ prefix are matched by the attribute
                // id, for example ATTRIBUTEID 305 gives COLUMN_NAME "ATTRIBUTE_305".
                Criteria c = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "ATTRIBUTE_" + attrId, 0);
                reports = DataAccessUtil.getInstance().get("ReportColumnDetails", c);
            } else if ((row.get("COLUMNNAME") != null && row.get("COLUMNNAME").toString().indexOf("ATTRIBUTE_") >= 0) || (row.get("SOURCEFIELDID") == null)) {
                // This branch is reached when SOURCEFIELDID is null and the column name is absent
                // or has no ATTRIBUTE_ prefix.
                if (row.get("COLUMNNAME") != null && row.get("COLUMNNAME").toString().indexOf("ATTRIBUTE_") < 0) {
                    SelectQuery sql = new SelectQueryImpl(Table.getTable("CITypeAttribute"));
                    sql.addSelectColumn(Column.getColumn("CIType", "*"));
                    Criteria cri = new Criteria(Column.getColumn("CITypeAttribute", "ATTRIBUTEID"), row.get("ATTRIBUTEID"), 0);
                    sql.setCriteria(cri);
                    String[] typeId = {"TYPEID"};
                    String[] citypeId = {"CITYPEID"};
                    Join join = new Join("CITypeAttribute", "CIType", citypeId, typeId, 1);
                    sql.addJoin(join);
                    DataObject tmpObj = DataAccessUtil.getInstance().get(sql);
                    // The column lives in the table of the CI type that owns the attribute, so
                    // that type's TABLENAME is needed to find report columns.
                    if (tmpObj.containsTable("CIType")) {
                        Row typeRow = tmpObj.getFirstRow("CIType");
                        String columnName = (String) row.get("COLUMNNAME");
                        String tableName = (String) typeRow.get("TABLENAME");
                        Object[] moduleIds = getModuleIds((Long) row.get("ATTRIBUTEID"));
                        if (moduleIds != null) {
                            reports = getReportColumnDetails(moduleIds, tableName, columnName, oldAttrName);
                        }
                    }
                }
            } else {
                // Source attribute
                DataObject tmpObj = DataAccessUtil.getInstance().get("SourceFields", new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), row.get("SOURCEFIELDID"), 0));
                // Source attributes take both table and column from their SourceFields row.
                if (tmpObj.containsTable("SourceFields")) {
                    Row srcRow = tmpObj.getFirstRow("SourceFields");
                    String columnName = (String) srcRow.get("COLUMNNAME");
                    String tableName = (String) srcRow.get("TABLENAME");
                    Object[] moduleIds = getModuleIds((Long) row.get("ATTRIBUTEID"));
                    if (moduleIds != null) {
                        reports = getReportColumnDetails(moduleIds, tableName, columnName, oldAttrName);
                    }
                }
            }
            if (reports != null && reports.containsTable("ReportColumnDetails")) {
                Iterator it = reports.getRows("ReportColumnDetails");
                while (it.hasNext()) {
                    Row rowRCD = (Row) it.next();
                    Long map2submodule = (Long) rowRCD.get("MAP2SUBMODULE");
                    // MAP2SUBMODULE is unboxed here, so every matched row must carry a value; a
                    // positive value means the visible column is in the mapped sub-module.
                    if (map2submodule > 0) {
                        reports = DataAccessUtil.getInstance().get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), map2submodule, 0));
                        if (reports.containsTable("ReportColumnDetails")) {
                            rowRCD = reports.getRow("ReportColumnDetails");
                            // ATTRIBUTE must be non-null, since it is trimmed before being stored
                            // as the display name.
                            rowRCD.set("DISPLAY_NAME", attrName.trim());
                            reports.updateRow(rowRCD);
                        }
                    } else {
                        rowRCD.set("DISPLAY_NAME", attrName.trim());
                        reports.updateRow(rowRCD);
                    }
                }
                ResourcesUtil.getInstance().update(reports);
            }
        }
    }

    /**
     * adding CI report module
     *
     * @param dObj
     * @throws Exception
     */
    private void addReportModuleEntry(DataObject dObj) throws Exception {
        // Adds the module without a fallback resource type and without re-parenting existing
        // modules.
        this.addReportModuleEntry(dObj, null, null);
    }

    /**
     * adding CI report module
     *
     * @param dObj
     * @throws Exception
     */
    private void addReportModuleEntry(DataObject dObj, String resType, Long reportParentId) throws Exception {
        if (dObj.containsTable("CIType")) {
            // Types whose parent is Base Element are not nested under a parent module; they fall
            // through to the component or resource checks below.
            Long baseElementId = this.getCITypeId("Base Element");
            Row row = dObj.getFirstRow("CIType");
            Long componentTypeId = (Long) row.get("MAPTO");
            String componentType = AssetUtil.getInstance().getComponentTypeByName(componentTypeId);
            String resourceType = AssetUtil.getInstance().getResourceTypeForComponentTypeId(componentTypeId);
            // The caller's resType is used only when the component type has no resource type of
            // its own.
            if (resourceType == null) {
                resourceType = resType;
            }
            Row reportModule = new Row("Report_Modules");
            reportModule.set("MODULE_NAME", (String) row.get("TYPENAME"));
            DataObject modules = ReportUtil.getInstance().getModuleNames();
            Long parentId = null;

            DataObject parentDO = this.getParentCITypesDO((Long) row.get("TYPEID"), null);
            if (parentDO.containsTable("CIType")) {
                Row parentRow = parentDO.getRow("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), (Long) row.get("TYPEID"), 1));
                if (parentRow != null) {
                    parentId = (Long) parentDO.getRow("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), (Long) row.get("TYPEID"), 1)).get("TYPEID");
                }
            }
            String subModuleName = null;
            String subModuleAlias = null;
            // From here parentId changes meaning: it starts as a CI type id and ends as a
            // Report_Modules MODULE_ID.
            if (parentId != null && !parentId.equals(baseElementId)) {
                Row parentRow = parentDO.getRow("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), (Long) row.get("TYPEID"), 1));
                Criteria c = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), (String) parentRow.get("TYPENAME"), 0, false);
                Row modRow = modules.getRow("Report_Modules", c);
                // The parent type's report module must already exist, as modRow is dereferenced
                // directly; parent types must be registered before their children.
                parentId = (Long) modRow.get("MODULE_ID");
                Long baseSMId = (Long) modules.getRow("ReportSubModule_Mapping", new Criteria(Column.getColumn("ReportSubModule_Mapping", "MODULE_ID"), parentId, 0)).get("BASE_SMID");
                Row subModuleRow = ReportUtil.getInstance().getSubModule(parentId, baseSMId);
                if (subModuleRow != null) {
                    subModuleName = (String) subModuleRow.get("TABLE_NAME");
                    subModuleAlias = (String) subModuleRow.get("TABLE_ALIAS");
                }
            } else if (componentType != null && componentType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Server"))) {
                Criteria c = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), "Server", 0, false);
                Row modRow = modules.getRow("Report_Modules", c);
                parentId = (Long) modRow.get("MODULE_ID");
                subModuleName = "Server";
                subModuleAlias = "server";
            } else if (componentType != null && componentType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Workstation"))) {
                Criteria c = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), "WorkstationCI", 0, false);
                Row modRow = modules.getRow("Report_Modules", c);
                parentId = (Long) modRow.get("MODULE_ID");
                subModuleName = "WorkstationCI";
                subModuleAlias = "workstation";
            } else if ("Asset".equals(resourceType) || "Component".equals(resourceType) || "1".equals(resourceType) || "2".equals(resourceType)) {
                Criteria c = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), "All Assets", 0, false);
                Row modRow = modules.getRow("Report_Modules", c);
                parentId = (Long) modRow.get("MODULE_ID");
                subModuleName = "Resources";
                subModuleAlias = "cires";
            } else {
                Criteria c = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), "Base Element", 0, false);
                Row modRow = modules.getRow("Report_Modules", c);
                parentId = (Long) modRow.get("MODULE_ID");
                subModuleName = "BaseElement";
                subModuleAlias = "baseci";
            }
            reportModule.set("PARENT_ID", parentId);

            DataObject daob = ResourcesUtil.getInstance().constructDataObject();
            Row reportSubModule = new Row("ReportSubModules");
            // Links use key values read from rows not yet stored, so all these rows must go into
            // the single add call below.
            reportSubModule.set("MODULE_ID", reportModule.get("MODULE_ID"));
            reportSubModule.set("SUBMODULE_NAME", row.get("TYPENAME"));
            reportSubModule.set("TABLE_NAME", row.get("TABLENAME"));
            // The alias is the lowercased table name and is reused in the join criteria at 184.
            reportSubModule.set("TABLE_ALIAS", row.get("TABLENAME").toString().toLowerCase());
            // "NIL" marks a base sub-module; getCISubmoduleId looks sub-modules up by this marker.
            reportSubModule.set("CRITERIA", "NIL");
            reportSubModule.set("JOIN_TYPE", "LEFT");

            Row reportSubModuleMapping = new Row("ReportSubModule_Mapping");
            reportSubModuleMapping.set("MODULE_ID", reportModule.get("MODULE_ID"));
            reportSubModuleMapping.set("BASE_SMID", reportSubModule.get("SUBMODULE_ID"));

            String pkColumnName = "CIID";

            Row cid = new Row("ReportSubModules");
            cid.set("MODULE_ID", reportModule.get("MODULE_ID"));
            cid.set("SUBMODULE_NAME", subModuleName);
            cid.set("TABLE_NAME", subModuleName);
            cid.set("TABLE_ALIAS", subModuleAlias);
            // Joins the new type to its parent sub-module on CIID; for TABLENAME "CI_Printer"
            // under a server this gives "ci_printer.CIID=server.CIID".
            cid.set("CRITERIA", row.get("TABLENAME").toString().toLowerCase() + "." + pkColumnName + "=" + subModuleAlias + ".CIID");
            cid.set("JOIN_TYPE", "LEFT");

            // Hidden CIID column on the new type's table that leads into the joined parent
            // sub-module.
            Row column1 = new Row("ReportColumnDetails");
            column1.set("SUBMODULE_ID", reportSubModule.get("SUBMODULE_ID"));
            column1.set("COLUMN_NAME", pkColumnName);
            column1.set("DISPLAY_NAME", pkColumnName);
            column1.set("DISPLAY_STATUS", Boolean.FALSE);
            column1.set("MAP2SUBMODULE", cid.get("SUBMODULE_ID"));
            column1.set("DATA_TYPE", this.getReportDataTypeId("java.lang.Long"));
            column1.set("ORDERID", 999L);

            Row column2 = new Row("ReportColumnDetails");
            column2.set("SUBMODULE_ID", cid.get("SUBMODULE_ID"));
            column2.set("COLUMN_NAME", "CIID");
            column2.set("DISPLAY_NAME", "CIID");
            column2.set("DISPLAY_STATUS", Boolean.FALSE);
            // Needs a sub-module with this alias and CRITERIA "NIL" under the parent module;
            // otherwise MAP2SUBMODULE is stored as null.
            column2.set("MAP2SUBMODULE", this.getCISubmoduleId(subModuleAlias, parentId));
            column2.set("DATA_TYPE", this.getReportDataTypeId("java.lang.Long"));
            column2.set("ORDERID", 999L);

            Row moduleMap1 = new Row("ReportModuleMapping");
            moduleMap1.set("TYPE_ID", 1L);
            moduleMap1.set("MODULE_ID", reportModule.get("MODULE_ID"));
            daob.addRow(moduleMap1);

            Row moduleMap2 = new Row("ReportModuleMapping");
            moduleMap2.set("TYPE_ID", 2L);
            moduleMap2.set("MODULE_ID", reportModule.get("MODULE_ID"));
            daob.addRow(moduleMap2);

            daob.addRow(reportModule);
            daob.addRow(reportSubModule);
            daob.addRow(reportSubModuleMapping);
            daob.addRow(cid);
            daob.addRow(column1);
            daob.addRow(column2);
            daob = ResourcesUtil.getInstance().add(daob);

            // The generated MODULE_ID is read from the object returned by add, not from the
            // unsaved row.
            Long newparentId = (Long) daob.getFirstRow("Report_Modules").get("MODULE_ID");
            // Every module that had reportParentId as parent is moved under the new module,
            // inserting it one level above them.
            if (reportParentId != null) {
                UpdateQuery uq = new UpdateQueryImpl("Report_Modules");
                uq.setUpdateColumn("PARENT_ID", newparentId);
                Criteria tmpCri = new Criteria(Column.getColumn("Report_Modules", "PARENT_ID"), reportParentId, 0);
                uq.setCriteria(tmpCri);
                ResourcesUtil.getInstance().update(uq);
            }

        }
    }

    /**
     * Returns the first matching base sub-module id, or null when none matches.
     */
    private Long getCISubmoduleId(String tableAlias, Long moduleId) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("ReportSubModules", "TABLE_ALIAS"), tableAlias, 0);
        cri = cri.and(Column.getColumn("ReportSubModules", "CRITERIA"), "NIL", 0);
        cri = cri.and(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, 0);
        DataObject dObj = DataAccessUtil.getInstance().get("ReportSubModules", cri);
        if (dObj.containsTable("ReportSubModules")) {
            Row row = dObj.getFirstRow("ReportSubModules");
            return (Long) row.get("SUBMODULE_ID");
        }
        return null;
    }

    /**
     * deleting the report module informations
     *
     * @param ciTypeName
     * @throws Exception
     */
    public void deleteReportEntries(String ciTypeName) throws Exception {
        // Removes Report_Modules rows whose name matches the CI type name.
        Criteria cr = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), ciTypeName, 0, false);
        ResourcesUtil.getInstance().delete(cr);
    }
}
