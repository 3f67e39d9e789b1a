package com.adventnet.servicedesk.reports.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.db.api.RelationalAPI;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;

/** The custom reports (CustomReports) that custom functions may be given: those written as a query. */
public class ReportUtil {

    private static final ReportUtil INSTANCE = new ReportUtil();
    private static final Pattern REPORT_ID = Pattern.compile("\\$REPORTID:(\\d+)");

    public static ReportUtil getInstance() {
        return INSTANCE;
    }

    private Row getReport(Long reportId) throws Exception {
        return DBUtilities.getInstance().getTheFirstRow("CustomReports", new Criteria(Column.getColumn("CustomReports", "REPORTID"), reportId, 0));
    }

    public boolean isValidCustomQueryReport(Long reportId) throws Exception {
        Row report = getReport(reportId);
        return report != null && "query".equals(report.get("REPORTTYPE"));
    }

    /** The reports that the executor string names ("$REPORTID:5 $REPORTID:9"), by id with their title and query. */
    public JSONObject getCustomFunctionEntityObj(String executor) throws Exception {
        JSONObject reports = new JSONObject();
        Matcher matcher = REPORT_ID.matcher(executor == null ? "" : executor);
        while (matcher.find()) {
            Row report = getReport(Long.valueOf(matcher.group(1)));
            if (report != null) {
                reports.put(matcher.group(1), new JSONObject().put("title", report.get("TITLE")).put("query", report.get("QUERY")));
            }
        }
        return reports;
    }

    /** The rows of a query report as CSV, a header line of its columns first; an empty stream for another report. */
    public ByteArrayOutputStream exportToCSV(Long reportId) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!isValidCustomQueryReport(reportId)) {
            return out;
        }
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery((String) getReport(reportId).get("QUERY"))) {
            java.io.Writer writer = new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8);
            CSVPrinter csv = new CSVPrinter(writer);
            ResultSetMetaData meta = rs.getMetaData();
            String[] line = new String[meta.getColumnCount()];
            for (int i = 1; i <= line.length; i++) {
                line[i - 1] = meta.getColumnLabel(i);
            }
            csv.println(line);
            while (rs.next()) {
                for (int i = 1; i <= line.length; i++) {
                    line[i - 1] = rs.getString(i) == null ? "" : rs.getString(i);
                }
                csv.println(line);
            }
            writer.flush();
        }
        return out;
    }

    public void writeStreamToFile(ByteArrayOutputStream stream, String filePath) throws Exception {
        try (OutputStream out = new FileOutputStream(filePath)) {
            stream.writeTo(out);
        }
    }

    /** Writes the CSV's rows as a JSON array of objects by column (beside it, .json) and gives that file's path. */
    public String csvToJSONConverter(String csvFilePath, Long reportId) throws Exception {
        JSONArray rows = new JSONArray();
        try (java.io.Reader reader = Files.newBufferedReader(new File(csvFilePath).toPath(), StandardCharsets.UTF_8)) {
            String[][] lines = new CSVParser(reader).getAllValues();
            for (int r = 1; lines != null && r < lines.length; r++) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < lines[0].length && i < lines[r].length; i++) {
                    row.put(lines[0][i], lines[r][i]);
                }
                rows.put(row);
            }
        }
        File json = new File(csvFilePath.replaceAll("\\.csv$", "") + ".json");
        Files.write(json.toPath(), new JSONObject().put("report_id", reportId).put("rows", rows).toString().getBytes(StandardCharsets.UTF_8));
        return json.getAbsolutePath();
    }

    /** The report properties of each user's report being made (AuditReportUtil), until they are cleared. */
    private final java.util.Map<Long, java.util.Properties> userProperties = new java.util.concurrent.ConcurrentHashMap<>();

    void setUserProperties(Long userId, java.util.Properties properties) {
        userProperties.put(userId, properties);
    }

    /** The user's report properties go once his report is made. */
    public void clearUserProperties(Long userId) {
        userProperties.remove(userId);
    }

    /** The reports' modules (Report_Modules) with their base sub-modules (ReportSubModule_Mapping). */
    public DataObject getModuleNames() throws Exception {
        DataObject modules = DBUtilities.getInstance().getRows("Report_Modules", null);
        modules.merge(DBUtilities.getInstance().getRows("ReportSubModule_Mapping", null));
        return modules;
    }

    /** The reports' data types (RDTDefinition). */
    public DataObject getReportDataTypes() throws Exception {
        return DBUtilities.getInstance().getRows("RDTDefinition", null);
    }

    /** The module's sub-module of that id (ReportSubModules); null for none. */
    public Row getSubModule(Long moduleId, Long subModuleId) throws Exception {
        return DBUtilities.getInstance().getTheFirstRow("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, 0).and(new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), subModuleId, 0)));
    }

    /** The titles of the reports that a report schedule task sends (ReportScheduleMapping), comma separated; "" for none. */
    public String getReportNames(Long taskId) throws Exception {
        StringBuilder names = new StringBuilder();
        java.util.Iterator mappings = DBUtilities.getInstance().getRows("ReportScheduleMapping", new Criteria(Column.getColumn("ReportScheduleMapping", "TASKID"), taskId, 0)).getRows("ReportScheduleMapping");
        while (mappings.hasNext()) {
            Row report = getReport(((Row) mappings.next()).getLong("REPORTID"));
            if (report != null) {
                names.append(names.length() > 0 ? ", " : "").append(report.get("TITLE"));
            }
        }
        return names.toString();
    }

    /** Writes a report's or folder's add, change or delete ("ADD", "UPDATE", "DELETE") to the users' audit, for extra's "userID" if given. */
    public void populateUserAuditLog(String operation, String name, String type, javax.servlet.http.HttpServletRequest request, JSONObject extra) throws Exception {
        JSONObject audit = new JSONObject().put("module", type == null ? "report" : type).put("action", operation).put("name", name);
        Long userId = extra != null && extra.has("userID") ? extra.getLong("userID") : com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId();
        com.calvodex.servicedesk.v3api.utils.UserAuditUtil.getInstance().addUserAuditLogs(audit, userId);
    }

    /** A report type's name in English by its id (CustomReport_Details.REPORTTYPE_ID): 1 chart, 2 query, 3 and 4 matrix, else tabular. */
    public String getReportTypeOnEng(Object reportTypeId) {
        switch (reportTypeId.toString()) {
            case "1":
                return "chart";
            case "2":
                return "query";
            case "3":
            case "4":
                return "matrix";
            default:
                return "tabular";
        }
    }

    /** The folder of the compiled reports, `<server home>/custom/reports`. */
    public String getReportDirectory() {
        return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "custom" + File.separator + "reports";
    }

    /** Tells the report's owner (userId) by mail that his report (REPORT_NAME) was deleted; a user without an address is not told. */
    public void sendMailNotification(java.util.HashMap report, boolean isAllUser, Long userId) throws Exception {
        String mail = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserEMailID(userId);
        if (mail == null || mail.isEmpty()) {
            return;
        }
        String name = String.valueOf(report.get("REPORT_NAME"));
        com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().sendMailNotification(mail, "Report deleted: " + name, "The report " + name + (isAllUser ? ", shared with all users," : "") + " has been deleted.");
    }

    /** The report's schedule tasks (ReportScheduleMapping). */
    public DataObject getReportScheduleMappingDO(Long reportId) throws Exception {
        return DBUtilities.getInstance().getRows("ReportScheduleMapping", new Criteria(Column.getColumn("ReportScheduleMapping", "REPORTID"), reportId, 0));
    }

    /** Every report's schedule tasks (ReportScheduleMapping). */
    public DataObject getReportScheduleMapping() throws Exception {
        return DBUtilities.getInstance().getRows("ReportScheduleMapping", null);
    }

    /** The reports' settings (GlobalConfig category `ReportSettings`), by name; `replace_null_as` defaults to the key of "Not Assigned". */
    public java.util.Hashtable<String, Object> getReportSettingVariables() throws Exception {
        java.util.Hashtable<String, Object> settings = new java.util.Hashtable<>();
        settings.put("replace_null_as", "sdp.common.notassigned");
        // a report page's column widths by the kind of value, its date format and its links, unless set
        settings.put("stext_field_size", "100");
        settings.put("text_field_size", "200");
        settings.put("date_field_size", "110");
        settings.put("time_field_size", "80");
        settings.put("number_field_size", "70");
        settings.put("date_format", "dd/MM/yyyy");
        settings.put("disableLink", "false");
        DataObject config = DBUtilities.getInstance().getRows("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ReportSettings", 0));
        for (java.util.Iterator rows = config.getRows("GlobalConfig"); rows.hasNext();) {
            Row row = (Row) rows.next();
            settings.put((String) row.get("PARAMETER"), row.get("PARAMVALUE"));
        }
        return settings;
    }

    /** The report modules of the requests (Report_Modules whose table is WorkOrder). */
    public java.util.List<Long> getRequestReportModuleIds() throws Exception {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        DataObject modules = DBUtilities.getInstance().getRows("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "TABLE_NAME"), "WorkOrder", 0));
        for (java.util.Iterator rows = modules.getRows("Report_Modules"); rows.hasNext();) {
            ids.add(((Row) rows.next()).getLong("MODULE_ID"));
        }
        return ids;
    }

    /** How many single-select additional fields a report may show (setting `max_single_selectable_columns`, default 100). */
    public int getMaxSingleSelectableColumnsCount() throws Exception {
        Object value = getReportSettingVariables().get("max_single_selectable_columns");
        return value == null ? 100 : Integer.parseInt(value.toString());
    }

    /** How many multi-select additional fields a report may show (setting `max_multi_selectable_columns`, default 20). */
    public int getMaxMultiSelectableColumnsCount() throws Exception {
        Object value = getReportSettingVariables().get("max_multi_selectable_columns");
        return value == null ? 20 : Integer.parseInt(value.toString());
    }

    /** The fields (ColumnAliases) that the criteria picks. */
    public DataObject getColumnAliasesDO(Criteria criteria) throws Exception {
        return DBUtilities.getInstance().getRows("ColumnAliases", criteria);
    }

    /** A named period's first and last millisecond ("last_week", …, as DateTime names them); empty for a name it does not know. */
    public java.util.ArrayList getFromToDate(String filterType) {
        java.util.ArrayList<Long> fromTo = new java.util.ArrayList<>();
        Long[] times = com.adventnet.servicedesk.common.DateTime.getFromToTimes(filterType);
        if (times != null) {
            fromTo.add(times[0]);
            fromTo.add(times[1]);
        }
        return fromTo;
    }

    /** The day's first millisecond of a date (in the signed-in user's date format, else yyyy-MM-dd) as text; "" for no date. */
    public String getDateLongValue(String date) throws Exception {
        return getDateLongValue(date, "DayStart");
    }

    /** As above; "DayEnd" gives the day's last millisecond. */
    public String getDateLongValue(String date, String dayPart) throws Exception {
        if (date == null || date.trim().isEmpty()) {
            return "";
        }
        Long userId = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId();
        java.util.TimeZone zone = java.util.TimeZone.getTimeZone(com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getUserTimeZone(userId));
        for (String pattern : new String[]{com.adventnet.servicedesk.utils.ServiceDeskUtil.getDateFormatForUser(userId), "yyyy-MM-dd"}) {
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern);
            format.setTimeZone(zone);
            java.text.ParsePosition position = new java.text.ParsePosition(0);
            java.util.Date parsed = format.parse(date.trim(), position);
            if (parsed != null) {
                java.util.Calendar day = java.util.Calendar.getInstance(zone);
                day.setTime(parsed);
                day.set(java.util.Calendar.HOUR_OF_DAY, 0);
                day.set(java.util.Calendar.MINUTE, 0);
                day.set(java.util.Calendar.SECOND, 0);
                day.set(java.util.Calendar.MILLISECOND, 0);
                long time = day.getTimeInMillis();
                return String.valueOf("DayEnd".equals(dayPart) ? time + 24L * 60 * 60 * 1000 - 1 : time);
            }
        }
        return "";
    }

    /** A new file for the signed-in user's export of that type (csv, pdf, html, xls), `<report folder>/export/<user id>/<time>.<type>`. */
    public String getReportFileName(String fileType) throws Exception {
        File folder = new File(getReportDirectory(), "export" + File.separator + com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId());
        folder.mkdirs();
        String type = fileType == null ? "csv" : fileType.toLowerCase().replaceAll("[^a-z]", "");
        return new File(folder, System.currentTimeMillis() + "." + type).getPath();
    }

    /**
     * A list's export: the SQL's rows as a report of that type (csv, pdf, html, xls: an Excel workbook in its xlsx form) under the title,
     * made by the reports engine (JasperReports), each cell as the customizer's expression for its
     * column's type prints it, the header and cells in its colours, border and padding.
     */
    public ByteArrayOutputStream export(String sql, String fileType, String title, DefaultReportCustomizer customizer) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            customizer.setResultSetMetaData(meta);
            net.sf.jasperreports.engine.design.JasperDesign design = new net.sf.jasperreports.engine.design.JasperDesign();
            design.setName("export");
            int count = meta.getColumnCount();
            int width = 120;
            design.setPageWidth(Math.max(595, count * width + 40));
            design.setColumnWidth(count * width);
            design.setLeftMargin(20);
            design.setRightMargin(20);
            net.sf.jasperreports.engine.design.JRDesignBand titleBand = new net.sf.jasperreports.engine.design.JRDesignBand();
            titleBand.setHeight(30);
            net.sf.jasperreports.engine.design.JRDesignStaticText titleText = new net.sf.jasperreports.engine.design.JRDesignStaticText();
            titleText.setText(title);
            titleText.setWidth(count * width);
            titleText.setHeight(30);
            titleBand.addElement(titleText);
            design.setTitle(titleBand);
            net.sf.jasperreports.engine.design.JRDesignBand header = new net.sf.jasperreports.engine.design.JRDesignBand();
            header.setHeight(24);
            net.sf.jasperreports.engine.design.JRDesignBand detail = new net.sf.jasperreports.engine.design.JRDesignBand();
            detail.setHeight(20);
            for (int i = 1; i <= count; i++) {
                String name = meta.getColumnLabel(i);
                net.sf.jasperreports.engine.design.JRDesignField field = new net.sf.jasperreports.engine.design.JRDesignField();
                field.setName(name);
                field.setValueClassName(meta.getColumnClassName(i));
                design.addField(field);
                net.sf.jasperreports.engine.design.JRDesignStaticText headerText = new net.sf.jasperreports.engine.design.JRDesignStaticText();
                headerText.setText(name);
                layoutCell(headerText, (i - 1) * width, width, 24, customizer.getColumnBackgroundColor(), customizer);
                header.addElement(headerText);
                net.sf.jasperreports.engine.design.JRDesignTextField cell = new net.sf.jasperreports.engine.design.JRDesignTextField();
                cell.setExpression(new net.sf.jasperreports.engine.design.JRDesignExpression(cellExpression(customizer, "$F{" + name + "}", meta.getColumnType(i), i)));
                cell.setBlankWhenNull(true);
                cell.setStretchWithOverflow(true);
                layoutCell(cell, (i - 1) * width, width, 20, customizer.getCellBackgroundColor(), customizer);
                detail.addElement(cell);
            }
            design.setColumnHeader(header);
            ((net.sf.jasperreports.engine.design.JRDesignSection) design.getDetailSection()).addBand(detail);
            net.sf.jasperreports.engine.JasperReport report = net.sf.jasperreports.engine.JasperCompileManager.compileReport(design);
            java.util.Map<String, Object> parameters = new java.util.HashMap<>();
            parameters.put(net.sf.jasperreports.engine.JRParameter.IS_IGNORE_PAGINATION, !"pdf".equalsIgnoreCase(fileType));
            net.sf.jasperreports.engine.JasperPrint print = net.sf.jasperreports.engine.JasperFillManager.fillReport(report, parameters, new net.sf.jasperreports.engine.JRResultSetDataSource(rs));
            return exportPrint(print, fileType);
        }
    }

    /** A filled report written as that type: pdf, html, xls (an xlsx workbook), else csv. */
    public ByteArrayOutputStream exportPrint(net.sf.jasperreports.engine.JasperPrint print, String fileType) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String type = fileType == null ? "csv" : fileType.toLowerCase();
        if (type.contains("pdf")) {
            net.sf.jasperreports.engine.JasperExportManager.exportReportToPdfStream(print, out);
        } else if (type.contains("htm")) {
            net.sf.jasperreports.engine.export.HtmlExporter exporter = new net.sf.jasperreports.engine.export.HtmlExporter();
            exporter.setExporterInput(new net.sf.jasperreports.export.SimpleExporterInput(print));
            exporter.setExporterOutput(new net.sf.jasperreports.export.SimpleHtmlExporterOutput(out));
            exporter.exportReport();
        } else if (type.contains("xls")) {
            net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter exporter = new net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter();
            exporter.setExporterInput(new net.sf.jasperreports.export.SimpleExporterInput(print));
            exporter.setExporterOutput(new net.sf.jasperreports.export.SimpleOutputStreamExporterOutput(out));
            exporter.exportReport();
        } else {
            net.sf.jasperreports.engine.export.JRCsvExporter exporter = new net.sf.jasperreports.engine.export.JRCsvExporter();
            exporter.setExporterInput(new net.sf.jasperreports.export.SimpleExporterInput(print));
            exporter.setExporterOutput(new net.sf.jasperreports.export.SimpleWriterExporterOutput(out, "UTF-8"));
            exporter.exportReport();
        }
        return out;
    }

    private void layoutCell(net.sf.jasperreports.engine.design.JRDesignTextElement element, int x, int width, int height, java.awt.Color background, DefaultReportCustomizer customizer) throws Exception {
        element.setX(x);
        element.setWidth(width);
        element.setHeight(height);
        element.setBackcolor(background);
        element.setMode(net.sf.jasperreports.engine.type.ModeEnum.OPAQUE);
        element.getLineBox().getPen().setLineWidth((float) customizer.getCellBorder());
        element.getLineBox().setTopPadding(customizer.getTopPadding());
        element.getLineBox().setBottomPadding(customizer.getBottomPadding());
    }

    /** The customizer's expression that prints a cell of the column's SQL type. */
    private String cellExpression(DefaultReportCustomizer customizer, String column, int sqlType, int index) throws Exception {
        switch (sqlType) {
            case java.sql.Types.BIGINT:
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return customizer.formatLongCell(column, index);
            case java.sql.Types.BOOLEAN:
            case java.sql.Types.BIT:
                return customizer.formatBooleanCell(column, index);
            case java.sql.Types.CLOB:
            case java.sql.Types.NCLOB:
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.LONGNVARCHAR:
                return customizer.formatTextCell(column, "", index);
            case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.NVARCHAR:
                return customizer.formatStringCell(column, "", index);
            default:
                return column + " == null ? \"\" : String.valueOf(" + column + ")";
        }
    }

    /** A field's display name as reports show it: trimmed; none gives "". */
    public String modifyAdditionalField(String displayName) {
        return displayName == null ? "" : displayName.trim();
    }
    /** "true" when exported files are to be protected (the privacy settings' file protection), else "false". */
    public String isFileProtectionRequired() throws Exception {
        return com.calvodex.servicedesk.compliance.pii.PIIUtil.getInstance().isFileProtectionRequired();
    }

    /** The password that protects the user's exported files: the privacy settings' one file protection password. */
    public String getPasswordForUserId(Long userId) throws Exception {
        return com.calvodex.servicedesk.compliance.pii.PIIUtil.getInstance().getCommonFileProtectPassword();
    }

    /** The report as a zip "report.<type>" entry, encrypted (AES) with the password. */
    public ByteArrayOutputStream zipTheStream(ByteArrayOutputStream report, String password, String fileType) throws Exception {
        String type = fileType == null ? "csv" : fileType.toLowerCase().replaceAll("[^a-z]", "");
        net.lingala.zip4j.model.ZipParameters parameters = new net.lingala.zip4j.model.ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(net.lingala.zip4j.model.enums.EncryptionMethod.AES);
        parameters.setFileNameInZip("report." + type);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (net.lingala.zip4j.io.outputstream.ZipOutputStream zip = new net.lingala.zip4j.io.outputstream.ZipOutputStream(zipped, password.toCharArray())) {
            zip.putNextEntry(parameters);
            report.writeTo(zip);
            zip.closeEntry();
        }
        return zipped;
    }

    /** Whether the organization's own logo is set: custom/customimages/CompanyLogo.gif under the root folder. */
    public boolean isOrgLogoEnabled() throws Exception {
        return new File(com.adventnet.servicedesk.server.utils.SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customimages" + File.separator + "CompanyLogo.gif").isFile();
    }

    /** The requests' fields that the drill-down reports group and filter by, by the names they go by. */
    private static final java.util.Map<String, String> DRILL_DOWN_FIELDS = new java.util.LinkedHashMap<>();
    static {
        DRILL_DOWN_FIELDS.put("Mode", "MODENAME");
        DRILL_DOWN_FIELDS.put("Stat", "STATUSNAME");
        DRILL_DOWN_FIELDS.put("Technician", "TECHNICIAN");
        DRILL_DOWN_FIELDS.put("SLA", "SLANAME");
    }

    /** Every request with its title and the names of its mode, status, technician and SLA (null where it has none). */
    private java.util.List<java.util.LinkedHashMap<String, Object>> getDrillDownRequests() throws Exception {
        String sql = "SELECT wo.WORKORDERID, wo.TITLE, m.MODENAME, s.STATUSNAME, u.FIRST_NAME AS TECHNICIAN, sla.SLANAME FROM WorkOrder wo"
                + " LEFT JOIN WorkOrderStates ws ON ws.WORKORDERID = wo.WORKORDERID LEFT JOIN ModeDefinition m ON m.MODEID = wo.MODEID"
                + " LEFT JOIN StatusDefinition s ON s.STATUSID = ws.STATUSID LEFT JOIN AaaUser u ON u.USER_ID = ws.OWNERID"
                + " LEFT JOIN SLADefinition sla ON sla.SLAID = wo.SLAID ORDER BY wo.WORKORDERID";
        java.util.List<java.util.LinkedHashMap<String, Object>> requests = new java.util.ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                java.util.LinkedHashMap<String, Object> request = new java.util.LinkedHashMap<>();
                for (String column : new String[]{"WORKORDERID", "TITLE", "MODENAME", "STATUSNAME", "TECHNICIAN", "SLANAME"}) {
                    request.put(column, rs.getObject(column));
                }
                requests.add(request);
            }
        }
        return requests;
    }

    /** Whether the request has each name that the criteria give (field as DRILL_DOWN_FIELDS names it, to the name; "None" for none); other fields are not filtered on. */
    private boolean matches(java.util.Map<String, Object> request, java.util.Map<?, ?> criteria) {
        for (java.util.Map.Entry<?, ?> criterion : criteria.entrySet()) {
            String column = DRILL_DOWN_FIELDS.get(String.valueOf(criterion.getKey()));
            Object name = request.get(column);
            if (column != null && !String.valueOf(criterion.getValue()).equals(name == null ? "None" : String.valueOf(name))) {
                return false;
            }
        }
        return true;
    }

    /** The criteria of a drill-down ("Stat@Open-Mode@E-Mail": field@name pairs, '-' apart); a pair without one '@' is left out. */
    private java.util.LinkedHashMap<String, String> parseDrillDownCriteria(String criteria) {
        java.util.LinkedHashMap<String, String> parsed = new java.util.LinkedHashMap<>();
        for (String token : criteria == null ? new String[0] : criteria.split("-")) {
            String[] pair = token.split("@");
            if (pair.length == 2) {
                parsed.put(pair[0], pair[1]);
            }
        }
        return parsed;
    }

    /**
     * The drill-down report of the requests that the criteria keep (field@name pairs, see parseDrillDownCriteria) by the
     * field (Mode, Stat, Technician, SLA): each name with its count of requests, in the order first met ("None" for
     * requests without one).
     */
    public java.util.LinkedHashMap getData4DrillDownRpt(String field, String criteria) throws Exception {
        String column = DRILL_DOWN_FIELDS.get(field);
        if (column == null) {
            throw new IllegalArgumentException("No drill-down by " + field);
        }
        java.util.LinkedHashMap<String, Integer> counts = new java.util.LinkedHashMap<>();
        java.util.Map<String, String> kept = parseDrillDownCriteria(criteria);
        for (java.util.Map<String, Object> request : getDrillDownRequests()) {
            if (matches(request, kept)) {
                String name = request.get(column) == null ? "None" : String.valueOf(request.get(column));
                counts.merge(name, 1, Integer::sum);
            }
        }
        return counts;
    }

    /** The requests that the criteria (field to name: Mode, Stat, Technician, SLA) keep, each with its id, title and those names. */
    public java.util.ArrayList getTicketDetails(java.util.LinkedHashMap criteria) throws Exception {
        java.util.ArrayList tickets = new java.util.ArrayList();
        for (java.util.Map<String, Object> request : getDrillDownRequests()) {
            if (matches(request, criteria)) {
                tickets.add(request);
            }
        }
        return tickets;
    }

    // ---- the report designer's and the API reports' members (GenerateReportWidgetAction, APITabularReportGenerator) ----

    public static ReportUtil getObject() {
        return INSTANCE;
    }

    /** Chart kinds by id (a tabular report's CHART_ID): 1 pie, 2 bar, 3 stacked bar, 4 line, 5 area, 6 time series. */
    public boolean isSingleSeriesChart(long chartId) {
        return chartId == 1;
    }

    public boolean isBarChartFamily(long chartId) {
        return chartId == 2 || chartId == 3;
    }

    public boolean isMultiSeriesChart(long chartId) {
        return chartId == 4;
    }

    public boolean isAreaChart(long chartId) {
        return chartId == 5;
    }

    public boolean isTimeSeriesChart(long chartId) {
        return chartId == 6;
    }

    /** The reports designer of the user (the MSP edition's one per request; this edition's is the user's). */
    public CoreReportDesigner getDesignerObject(long userId, javax.servlet.http.HttpServletRequest request) {
        return DesignerObject.getDesignerObject(userId);
    }

    /** Each user's report settings of the moment (the report he is on, a widget's site), by key; a null value drops the key. */
    private final java.util.Map<String, Object> userReportProperties = new java.util.concurrent.ConcurrentHashMap<>();

    public void setUserReportProperties(String key, Object value) {
        if (value == null) {
            userReportProperties.remove(key);
        } else {
            userReportProperties.put(key, value);
        }
    }

    /** Logs the users' report settings of the moment. */
    public void showUserReportProperties() {
        java.util.logging.Logger.getLogger(ReportUtil.class.getName()).log(java.util.logging.Level.FINE, "User report properties: {0}", userReportProperties);
    }

    /** The request's report properties: its format (report_type, HTML unless given), the report (reportId), the null text and logo if given. */
    public java.util.Properties getProperties(javax.servlet.http.HttpServletRequest request) {
        java.util.Properties prop = new java.util.Properties();
        prop.setProperty("report_type", request.getParameter("report_type") != null ? request.getParameter("report_type") : "HTML");
        for (String[] names : new String[][]{{"report_id", "reportId"}, {"replace_null_as", "replace_null_as"}, {"logo", "logo"}}) {
            if (request.getParameter(names[0]) != null) {
                prop.setProperty(names[1], request.getParameter(names[0]));
            }
        }
        return prop;
    }

    /** The report type's id (CustomReport_Details.REPORTTYPE_ID) of the designer's type: matrix 3, an advanced matrix 4, query 2, else tabular 1. */
    public Long getReportTypeId(String reportType, String matrixReportType) {
        if ("Matrix Reports".equals(reportType)) {
            return "advanced".equals(matrixReportType) ? 4L : 3L;
        }
        return "Query Reports".equals(reportType) ? 2L : 1L;
    }

    /** The report's folder (CustomReport_Details.FOLDER_ID) as text; null for no report. */
    public String getFolderID(String reportId) throws Exception {
        Object folder = com.calvodex.servicedesk.reports.apifw.data.APIReportData.getInstance().getReportInformation(Long.valueOf(reportId)).get("FOLDER_ID");
        return folder == null ? null : folder.toString();
    }

    /** A date filter's period by its id (CustomReport_DateFilter.FILTER_TYPE), as DateTime names the periods in words. */
    private static final String[] DATE_FILTER_NAMES = {"Today", "Yesterday", "This Week", "Last Week", "This Month", "Last Month", "This Year", "Last Year", "Last 24 Hrs", "Tomorrow", "Next Week", "Next Month"};

    public String getDateFilterTypeName(int filterType) {
        return filterType >= 0 && filterType < DATE_FILTER_NAMES.length ? DATE_FILTER_NAMES[filterType] : "";
    }

    public String getCurrentTimeStamp() {
        return new java.sql.Timestamp(System.currentTimeMillis()).toString();
    }

    /** A report's log as the system log keeps it: at most its message column's 4000 characters. */
    public String getTrimmedLogMessage(CharSequence log) {
        String text = log.toString();
        return text.length() > 4000 ? text.substring(0, 4000) : text;
    }

    public String getUserName(Long userId) throws Exception {
        return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserName(userId);
    }

    /** The organization a report is made for, as its header shows it: the organization's name. */
    public String getOrganizationAddress() throws Exception {
        return com.adventnet.servicedesk.common.util.CommonAssetUtil.getInstance().getOrganizationName();
    }

    /** The API report modules' entities of the assets and the CMDB. */
    public java.util.List<String> getAssetCMDBModuleEntityNames() throws Exception {
        java.util.List<String> names = new java.util.ArrayList<>();
        java.util.HashMap<Long, String> modules = com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil.getInstance().getReportEntityNames();
        for (java.util.Map.Entry<Long, String> module : modules.entrySet()) {
            if (com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil.getInstance().is_asset_entity(module.getKey(), modules) || module.getValue().startsWith("ci") || "cmdb".equals(module.getValue())) {
                names.add(module.getValue());
            }
        }
        return names;
    }

    /** A chart's data (label and value pairs, "data") drawn as an image for an exported report: a pie for a pie chart, else bars. */
    public java.awt.image.BufferedImage exportChart(JSONObject chart) {
        org.json.JSONArray data = chart.optJSONArray("data");
        org.jfree.chart.JFreeChart drawn;
        if ("pie".equals(chart.optString("graphType"))) {
            org.jfree.data.general.DefaultPieDataset dataset = new org.jfree.data.general.DefaultPieDataset();
            for (int i = 0; data != null && i < data.length(); i++) {
                dataset.setValue(data.getJSONObject(i).optString("label"), data.getJSONObject(i).optDouble("value", 0));
            }
            drawn = org.jfree.chart.ChartFactory.createPieChart(chart.optString("title"), dataset, true, false, false);
        } else {
            org.jfree.data.category.DefaultCategoryDataset dataset = new org.jfree.data.category.DefaultCategoryDataset();
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject point = data.getJSONObject(i);
                dataset.addValue(point.optDouble("value", 0), point.optString("series", chart.optString("y_label")), point.optString("label"));
            }
            drawn = org.jfree.chart.ChartFactory.createBarChart(chart.optString("title"), chart.optString("x_label"), chart.optString("y_label"), dataset);
        }
        return drawn.createBufferedImage(500, 300);
    }
}
