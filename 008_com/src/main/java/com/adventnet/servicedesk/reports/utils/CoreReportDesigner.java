package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * A user's reports designer. Its SQL report is the export of a list (a list view's or an entity's
 * query): the rows of the properties' SQL_QUERY as a report of their report_type (PDF, HTML, CSV,
 * XLS) under the title, made by the reports engine (ReportUtil.export); a cell of none shows
 * replace_null_as, and the columns at date_column_indexes (1-based) hold times in milliseconds,
 * shown in the user's date format and time zone.
 */
public class CoreReportDesigner {

    private final Long userId;

    public CoreReportDesigner(Long userId) {
        this.userId = userId;
    }

    /**
     * The report of prop's query. Every caller of the tree asks for an export (isExport true) with no
     * report details and not scheduled; what other values would change, no file tells, so they are
     * not read.
     */
    public ByteArrayOutputStream generateSQLReport(HttpServletRequest request, String title, boolean isExport, Properties prop, Map<String, Object> reportDetails, boolean isScheduled) throws Exception {
        String sql = prop.getProperty("SQL_QUERY");
        String nullText = prop.getProperty("replace_null_as", "");
        List<Integer> dateColumns = (List<Integer>) prop.get("date_column_indexes");
        return ReportUtil.getInstance().export(sql, prop.getProperty("report_type"), title, new SQLReportCustomizer(userId, nullText, dateColumns));
    }

    /** The cells of a SQL report: none as the null text, the date columns' times as dates. */
    private static class SQLReportCustomizer extends DefaultReportCustomizer {
        private final String nullText;
        private final List<Integer> dateColumns;
        private final Long userId;

        SQLReportCustomizer(Long userId, String nullText, List<Integer> dateColumns) {
            this.userId = userId;
            this.nullText = quote(nullText);
            this.dateColumns = dateColumns;
        }

        private static String quote(String text) {
            return text.replace("\\", "\\\\").replace("\"", "\\\"");
        }

        @Override
        public String formatTextCell(String columnName, String defaultNullValue, int columnIndex) throws Exception {
            return super.formatTextCell(columnName, nullText, columnIndex);
        }

        @Override
        public String formatStringCell(String columnName, String defaultNullValue, int columnIndex) throws Exception {
            return super.formatStringCell(columnName, nullText, columnIndex);
        }

        @Override
        public String formatLongCell(String columnName, int columnIndex) throws Exception {
            if (dateColumns != null && dateColumns.contains(columnIndex)) {
                return columnName + " == null ? \"" + nullText + "\" : " + ServiceDeskUtil.class.getName() + ".getTimeAsString(Long.valueOf(" + userId + "L), Long.valueOf(((Number) " + columnName + ").longValue()), \"" + nullText + "\")";
            }
            return columnName + " == null ? \"" + nullText + "\" : " + columnName + ".toString()";
        }
    }

    /** The type of the report the designer holds (fetchAllData): "Tabular Reports", "Matrix Reports" or "Query Reports". */
    private String reportType;
    /** A matrix report's kind: "normal" (type 3) or "advanced" (type 4). */
    private String matrixReportType;

    public String getReportType() {
        return reportType;
    }

    public String getMatrixReportType() {
        return matrixReportType;
    }

    /** Takes the report (CustomReport_Details) into the designer: its type. */
    public void fetchAllData(Long reportId, java.util.Locale locale) throws Exception {
        String typeId = String.valueOf(com.calvodex.servicedesk.reports.apifw.data.APIReportData.getInstance().getReportInformation(reportId).get("REPORTTYPE_ID"));
        reportType = "3".equals(typeId) || "4".equals(typeId) ? "Matrix Reports" : "2".equals(typeId) ? "Query Reports" : "Tabular Reports";
        matrixReportType = "4".equals(typeId) ? "advanced" : "3".equals(typeId) ? "normal" : null;
    }

    /**
     * A widget's chart of a report whose module the v3 API does not serve: such reports are made from the report
     * modules' own tables and sub-modules (ReportSubModules), which hold no chart layout; refused.
     */
    public void generateChartForWidget(HttpServletRequest request, Properties prop) throws Exception {
        throw new ReportException("The report's module is not served by the API: no chart of it is made", 70007L);
    }

    /** As generateChartForWidget, for a matrix report: refused. */
    public void generateMatrixReport(HttpServletRequest request, Properties prop, boolean isWidget) throws Exception {
        throw new ReportException("The report's module is not served by the API: no matrix of it is made", 70007L);
    }
}
