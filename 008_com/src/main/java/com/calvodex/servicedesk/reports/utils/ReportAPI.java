package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;

/** The reports' modules (Report_Modules) and their sub-modules (ReportSubModules), whose columns a report can show. */
public class ReportAPI {

    private static final ReportAPI INSTANCE = new ReportAPI();

    public static ReportAPI getInstance() {
        return INSTANCE;
    }

    /** The id of the report module's sub-module of the name; null when there is none. */
    public Long getSubModuleID(String moduleName, String subModuleName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ReportSubModules"));
        query.addJoin(new Join("ReportSubModules", "Report_Modules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
        query.addSelectColumn(Column.getColumn("ReportSubModules", "MODULE_ID"));
        query.setCriteria(new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), moduleName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_NAME"), subModuleName, QueryConstants.EQUAL)));
        return (Long) DBUtilities.getInstance().getRows(query).getFirstValue("ReportSubModules", "SUBMODULE_ID");
    }

    /** Deletes the report module (Report_Modules, by its id). */
    public void deleteReportModule(Long moduleId) throws Exception {
        com.adventnet.persistence.DataAccess.delete(new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
    }

    /** Renames the report module (its MODULE_NAME). */
    public void updateReportModuleName(Long moduleId, String name) throws Exception {
        com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("Report_Modules");
        query.setCriteria(new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
        query.setUpdateColumn("MODULE_NAME", name);
        com.adventnet.persistence.DataAccess.update(query);
    }

    /** The id of the report type of the name (CustomReportTypes, e.g. "Tabular Reports"). */
    public Long getReportType(String typeName) throws Exception {
        return (Long) com.adventnet.persistence.DataAccess.get("CustomReportTypes", new Criteria(Column.getColumn("CustomReportTypes", "NAME"), typeName, QueryConstants.EQUAL)).getFirstValue("CustomReportTypes", "TYPE_ID");
    }

    /** The id of the reports' data type (RDTDefinition) of the class name (e.g. "java.lang.Long", "*String"). */
    public Long getDataType(String className) throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("RDTDefinition", new Criteria(Column.getColumn("RDTDefinition", "CLASS_NAME"), className, QueryConstants.EQUAL), "DATATYPE_ID");
    }

    /** The id of the report module's sub-module whose name matches the pattern (`*` any text); null when none does. */
    public Long getSubModuleID(Long moduleId, String subModuleNamePattern) throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_NAME"), subModuleNamePattern, QueryConstants.LIKE)), "SUBMODULE_ID");
    }

    /** Adds a sub-module to the report module: a table (under its alias) joined (INNER, LEFT) by the criteria text; returns its id. */
    public Long addSubModule(Long moduleId, String subModuleName, String tableName, String tableAlias, String joinCriteria, String joinType) throws Exception {
        com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("ReportSubModules");
        row.set("MODULE_ID", moduleId);
        row.set("SUBMODULE_NAME", subModuleName);
        row.set("TABLE_NAME", tableName);
        row.set("TABLE_ALIAS", tableAlias);
        row.set("JOIN_CRITERIA", joinCriteria);
        row.set("JOIN_TYPE", joinType);
        return addRow(row, "SUBMODULE_ID");
    }

    /** Adds a column that the sub-module offers to reports (ReportColumnDetails); returns its id. */
    public Long addReportColumnDetails(Long subModuleId, String columnName, String columnAlias, String displayName, String description, boolean displayStatus, boolean pickStatus,
            long map2SubModule, String dataTypeClass, long orderId, boolean isUDF, Long helpdeskId) throws Exception {
        com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("ReportColumnDetails");
        row.set("SUBMODULE_ID", subModuleId);
        row.set("COLUMN_NAME", columnName);
        row.set("COLUMN_ALIAS", columnAlias);
        row.set("DISPLAY_NAME", displayName);
        row.set("DESCRIPTION", description);
        row.set("DISPLAY_STATUS", displayStatus);
        row.set("PICKSTATUS", pickStatus);
        row.set("MAP2SUBMODULE", map2SubModule);
        row.set("DATA_TYPE", getDataType(dataTypeClass));
        row.set("ORDERID", orderId);
        row.set("IS_UDF", isUDF);
        row.set("HELPDESKID", helpdeskId);
        return addRow(row, "COLUMN_ID");
    }

    private Long addRow(com.adventnet.persistence.Row row, String idColumn) throws Exception {
        com.adventnet.persistence.DataObject dobj = new com.adventnet.persistence.WritableDataObject();
        dobj.addRow(row);
        return (Long) com.adventnet.persistence.DataAccess.add(dobj).getFirstValue(row.getTableName(), idColumn);
    }
}
