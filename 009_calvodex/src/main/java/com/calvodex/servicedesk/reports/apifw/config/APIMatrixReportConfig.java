package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * The configuration of an API report of the matrix kind: records counted in a grid of two (type 3) or more (type 4)
 * groupings. A saved report keeps its row (left) and column (top) groupings in MatrixReportDetails, an advanced one its
 * first row and column groups in AdvMatrixReportDetails.
 */
public class APIMatrixReportConfig extends APIReportConfig {

    APIMatrixReportConfig(long reportType) {
        super(reportType);
    }

    private String rowGroupColumn;
    private String columnGroupColumn;

    /** The column whose values are the matrix's rows. */
    public String getRowGroupColumn() {
        return rowGroupColumn;
    }

    /** The column whose values are the matrix's columns. */
    public String getColumnGroupColumn() {
        return columnGroupColumn;
    }

    @Override
    void fetchAllData() throws Exception {
        super.fetchAllData();
        boolean advanced = getReportTypeId() == 4;
        String table = advanced ? "AdvMatrixReportDetails" : "MatrixReportDetails";
        Row details = DBUtilities.getInstance().getTheFirstRow(table, new Criteria(Column.getColumn(table, "REPORTID"), getReportId(), QueryConstants.EQUAL));
        if (details != null) {
            rowGroupColumn = (String) details.get(advanced ? "ROW_GROUP1_NAME" : "GROUP_LEFT_COLUMNNAME");
            columnGroupColumn = (String) details.get(advanced ? "COLUMN_GROUP1_NAME" : "GROUP_TOP_COLUMNNAME");
        }
    }
}
