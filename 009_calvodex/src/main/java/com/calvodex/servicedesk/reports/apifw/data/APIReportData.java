package com.calvodex.servicedesk.reports.apifw.data;

import java.util.HashMap;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/** The stored data of the reports that the reports' API framework runs. */
public class APIReportData {

    private static final APIReportData INSTANCE = new APIReportData();

    public static APIReportData getInstance() {
        return INSTANCE;
    }

    /**
     * A report's row of CustomReport_Details, its values by column name (REPORT_NAME, REPORTTYPE_ID,
     * MODULE_ID, FOLDER_ID, OWNERID, …); empty when no report has the id.
     */
    public HashMap getReportInformation(Long reportId) throws Exception {
        HashMap<String, Object> info = new HashMap<>();
        DataObject dobj = DataAccessUtil.getInstance().get("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, QueryConstants.EQUAL));
        if (dobj.containsTable("CustomReport_Details")) {
            Row row = dobj.getFirstRow("CustomReport_Details");
            for (Iterator it = row.getColumns().iterator(); it.hasNext();) {
                String column = (String) it.next();
                info.put(column, row.get(column));
            }
        }
        return info;
    }
}
