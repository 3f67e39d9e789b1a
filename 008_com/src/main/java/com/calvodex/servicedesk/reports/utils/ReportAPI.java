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
}
