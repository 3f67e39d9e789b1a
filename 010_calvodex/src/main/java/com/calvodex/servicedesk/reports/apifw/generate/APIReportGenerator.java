package com.calvodex.servicedesk.reports.apifw.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.apifw.utils.CriteriaDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.json.JSONArray;

/**
 * The base of the API reports' generators (tabular, matrix): a report run from the wizard (runReport) or saved
 * (generateReport), its date filter as criteria (getReportData) and a compiled report filled with the API's records.
 */
public abstract class APIReportGenerator {

    protected static APIReportUtil apiReportUtil = APIReportUtil.getInstance();
    protected static APIReportConfig apiReportConfig = APIReportConfig.getInstance();

    /** The report's date filter as two criteria (from, to) of its date column; null for no date filter. */
    protected ArrayList<CriteriaDetails> dateCriteriaList;

    public abstract void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception;

    public abstract void generateReport(APIReportConfig rc, HttpServletRequest req, Properties prop, Long userId) throws Exception;

    /**
     * Takes the report's date filter into dateCriteriaList: on or after its first day (gte) and on or before its last
     * (lte), a named period's or the saved dates' (the last date to its day's end).
     */
    protected void getReportData(APIReportConfig rc) throws Exception {
        dateCriteriaList = null;
        String column = rc.getDateFilterColumn();
        if (!apiReportUtil.isValidColumnId(column)) {
            return;
        }
        ReportUtil reportUtil = ReportUtil.getInstance();
        String[] bounds;
        if ("predefined".equals(rc.getPreDateFilterType())) {
            ArrayList period = reportUtil.getFromToDate(reportUtil.getDateFilterTypeName(rc.getDateFilterType()).toLowerCase().replace(' ', '_'));
            bounds = period.isEmpty() ? new String[]{"", ""} : new String[]{period.get(0).toString(), period.get(1).toString()};
        } else {
            bounds = new String[]{reportUtil.getDateLongValue(rc.getPreFromDate()), reportUtil.getDateLongValue(rc.getPreToDate(), "DayEnd")};
        }
        dateCriteriaList = new ArrayList<>();
        String[][] conditions = {{"gte", "25"}, {"lte", "24"}};
        for (int i = 0; i < 2; i++) {
            if (!bounds[i].isEmpty()) {
                CriteriaDetails bound = new CriteriaDetails();
                bound.columnName = column;
                bound.criteriaName = conditions[i][0];
                bound.criteriaID = Integer.valueOf(conditions[i][1]);
                bound.value = bounds[i];
                bound.matchType = "and";
                dateCriteriaList.add(bound);
            }
        }
    }

    /**
     * The compiled report (jasperFile) filled with the records, its parameters the map's: a JasperPrint when asked
     * (asPrint), else written as the report type (ReportUtil.exportPrint). Each field of the report names in its
     * description the column (its id) whose value it shows, as the records' text (a lookup's name, a date's display
     * value) or, for a number field, its number. Whether it is for a page, scheduled, has more rows or is a widget's
     * does not change the filled report.
     */
    protected Object generateReport(APIReportConfig rc, String jasperFile, String reportType, HashMap map, boolean forPage, boolean isScheduled,
            JSONArray records, Boolean hasMoreRows, boolean isWidget, boolean asPrint) throws Exception {
        JasperReport report = (JasperReport) JRLoader.loadObjectFromFile(jasperFile);
        Map<String, Object> parameters = new HashMap<>(map);
        JasperPrint print = JasperFillManager.fillReport(report, parameters, new RecordsDataSource(records == null ? new JSONArray() : records));
        return asPrint ? print : ReportUtil.getInstance().exportPrint(print, reportType);
    }

    /** The API's records as the report's rows. */
    private static class RecordsDataSource implements JRRewindableDataSource {
        private final JSONArray records;
        private int index = -1;

        RecordsDataSource(JSONArray records) {
            this.records = records;
        }

        @Override
        public boolean next() {
            return ++index < records.length();
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            Object value = apiReportUtil.getValue(records.getJSONObject(index), field.getDescription());
            if (Number.class.isAssignableFrom(field.getValueClass())) {
                Object number = value instanceof org.json.JSONObject ? ((org.json.JSONObject) value).opt("value") : value;
                try {
                    return number == null || number == org.json.JSONObject.NULL ? null : Double.valueOf(number.toString());
                } catch (NumberFormatException notANumber) {
                    return null;
                }
            }
            return apiReportUtil.getDisplayText(value);
        }

        @Override
        public void moveFirst() {
            index = -1;
        }
    }
}
