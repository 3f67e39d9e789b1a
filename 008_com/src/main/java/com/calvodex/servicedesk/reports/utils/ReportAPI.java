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
}
