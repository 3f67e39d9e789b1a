package com.adventnet.servicedesk.reports.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.HyperlinkTypeEnum;
import net.sf.jasperreports.engine.type.ResetTypeEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;

import org.json.JSONObject;

/**
 * The layout of an API tabular report (JasperReports): a title with the organization and the date filter, the columns'
 * headers, a row a record, the records grouped by a column with each group's totals, the report's totals, and a message
 * when no record is found. Each column is a field whose description is its column id (the generator's data source reads
 * the value by it); a number column is a Double, any other the record's text. A column's width is the report settings'
 * size of its kind of value.
 */
public class SetupReportPage {

    private final HashMap<String, ColumnData> columns;
    private final JasperDesign design = new JasperDesign();
    private final HashMap<String, String> fieldNames = new HashMap<>();
    private String nullText = "";
    private String createdOn = "Created on";
    private String reportSummary = "Report Summary";
    private String totalRecords = "Total records";
    private final HashMap<String, String> functionLabels = new HashMap<>();
    private int stextSize = 100, textSize = 200, dateSize = 110, timeSize = 80, numberSize = 70;
    private String dateFormat = "dd/MM/yyyy";
    private String groupDateFormat;
    private String serverURL = "";
    private String logo;
    private String dateFilterColumn;
    private boolean linksDisabled;
    private boolean customizedExcel;
    private boolean removeEmptyColumn = true;
    private int width;

    public SetupReportPage(HashMap<String, ColumnData> columns) throws JRException {
        this.columns = columns;
        design.setName("api_tabular_report");
        design.setLeftMargin(20);
        design.setRightMargin(20);
        design.setWhenNoDataType(WhenNoDataTypeEnum.ALL_SECTIONS_NO_DETAIL);
        for (String[] parameter : new String[][]{{"title", "java.lang.String"}, {"TOTAL_ROW_COUNT", "java.lang.Object"}, {"CUSTOM_REPORT_COUNT", "java.lang.Object"},
                {"fromdate", "java.lang.Object"}, {"todate", "java.lang.Object"}, {"graph", "java.lang.Object"}}) {
            JRDesignParameter declared = new JRDesignParameter();
            declared.setName(parameter[0]);
            declared.setValueClassName(parameter[1]);
            design.addParameter(declared);
        }
        for (String[] function : new String[][]{{"count", "Count"}, {"sum", "Sum"}, {"avg", "Avg"}, {"min", "Min"}, {"max", "Max"}}) {
            functionLabels.put(function[0], function[1]);
        }
    }

    public void setCustomizedExcel(boolean customizedExcel) {
        this.customizedExcel = customizedExcel;
    }

    /** The server's address, which a linked column's link begins with. */
    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public void setCreatedOni18nMessage(String message) {
        createdOn = message;
    }

    public void setCounti18nMessage(String message) {
        functionLabels.put("count", message);
    }

    public void setSumi18nMessage(String message) {
        functionLabels.put("sum", message);
    }

    public void setAvgi18nMessage(String message) {
        functionLabels.put("avg", message);
    }

    public void setMini18nMessage(String message) {
        functionLabels.put("min", message);
    }

    public void setMaxi18nMessage(String message) {
        functionLabels.put("max", message);
    }

    public void setReportSummaryi18nMessage(String message) {
        reportSummary = message;
    }

    public void setTotalRecordsi18nMessage(String message) {
        totalRecords = message;
    }

    /** The text of a cell that has no value. */
    public void replaceNullValueAs(String text) {
        nullText = text == null ? "" : text;
    }

    /** The widths of a short text, a long text, a date, a time and a number column. */
    public void setFieldSize(int stext, int text, int date, int time, int number) {
        stextSize = stext;
        textSize = text;
        dateSize = date;
        timeSize = time;
        numberSize = number;
    }

    /** The user's date format, which the date filter's dates in the title are written in. */
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    /** The user's date format for a group's date; a date group shows the record's date as the API writes it. */
    public void setGroupDateFormat(String groupDateFormat) {
        this.groupDateFormat = groupDateFormat;
    }

    /** The logo's image; as in the designer's SQL report, it is not drawn. */
    public void setLogo(String logo) {
        this.logo = logo;
    }

    /** Whether a column with no value is left out; a report that totals columns keeps every column. */
    public void removeEmptyColumn(boolean remove) {
        removeEmptyColumn = remove;
    }

    /** Whether the report settings turn the columns' links off (disableLink). */
    public void displayHyperLink(boolean linksDisabled) {
        this.linksDisabled = linksDisabled;
    }

    public void setDateFilterColumn(String dateFilterColumn) {
        this.dateFilterColumn = dateFilterColumn;
    }

    private boolean isNumber(ColumnData column) {
        return column != null && ("java.lang.Long".equals(column.DATA_TYPE) || "java.lang.Integer".equals(column.DATA_TYPE) || "java.lang.Double".equals(column.DATA_TYPE));
    }

    private int widthOf(String columnId) {
        ColumnData column = columns.get(columnId);
        String type = column == null ? null : column.DATA_TYPE;
        return isNumber(column) ? numberSize : "java.util.Date".equals(type) ? dateSize : "java.sql.Time".equals(type) ? timeSize : "javax.lang.Text".equals(type) ? textSize : stextSize;
    }

    private String displayName(String columnId) {
        ColumnData column = columns.get(columnId);
        return column == null ? columnId : column.DISPLAY_NAME;
    }

    private static String quote(String text) {
        return "\"" + String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The report's fields: the shown columns and the group column. */
    public void addFields(ArrayList columnIds, String groupColumn, String language) throws JRException {
        List<String> all = new ArrayList<>(columnIds);
        if (groupColumn != null && !all.contains(groupColumn)) {
            all.add(groupColumn);
        }
        for (String columnId : all) {
            if (fieldNames.containsKey(columnId)) {
                continue;
            }
            JRDesignField field = new JRDesignField();
            field.setName("F" + fieldNames.size());
            field.setDescription(columnId);
            field.setValueClass(isNumber(columns.get(columnId)) ? Double.class : String.class);
            design.addField(field);
            fieldNames.put(columnId, field.getName());
        }
    }

    private JRDesignTextField textField(String expression, int x, int w, int height) {
        JRDesignTextField text = new JRDesignTextField();
        text.setExpression(new JRDesignExpression(expression));
        text.setX(x);
        text.setWidth(w);
        text.setHeight(height);
        text.setBlankWhenNull(true);
        text.setStretchWithOverflow(true);
        return text;
    }

    private JRDesignStaticText staticText(String value, int x, int w, int height) {
        JRDesignStaticText text = new JRDesignStaticText();
        text.setText(value);
        text.setX(x);
        text.setWidth(w);
        text.setHeight(height);
        return text;
    }

    private String cell(String columnId) {
        String field = "$F{" + fieldNames.get(columnId) + "}";
        return field + " == null ? " + quote(nullText) + " : String.valueOf(" + field + ")";
    }

    /** The title: the report's title, the organization and who made it, when, the date filter's period and, when attached, the chart. */
    public void addOrganization(String organization, String generatedBy, boolean attachGraph, Locale locale, boolean showDate) {
        JRDesignBand title = new JRDesignBand();
        int w = Math.max(width, 555);
        title.addElement(textField("$P{title}", 0, w, 24));
        JRDesignStaticText madeBy = staticText(organization + " - " + generatedBy, 0, w, 16);
        madeBy.setY(24);
        title.addElement(madeBy);
        int y = 40;
        if (showDate) {
            JRDesignTextField created = textField(quote(createdOn + " ") + " + new java.text.SimpleDateFormat(" + quote(dateFormat) + ").format(new java.util.Date())", 0, w, 16);
            created.setY(y);
            title.addElement(created);
            y += 16;
        }
        if (dateFilterColumn != null) {
            String date = "new java.text.SimpleDateFormat(" + quote(dateFormat) + ").format(new java.util.Date(Long.parseLong(String.valueOf($P{%s}))))";
            JRDesignTextField period = textField(quote(displayName(dateFilterColumn) + ": ") + " + ($P{fromdate} == null ? \"\" : " + String.format(date, "fromdate") + ") + \" - \" + ($P{todate} == null ? \"\" : " + String.format(date, "todate") + ")", 0, w, 16);
            period.setY(y);
            title.addElement(period);
            y += 16;
        }
        if (attachGraph) {
            JRDesignImage graph = new JRDesignImage(design);
            graph.setExpression(new JRDesignExpression("$P{graph} instanceof java.awt.Image ? $P{graph} : null"));
            graph.setY(y);
            graph.setWidth(500);
            graph.setHeight(300);
            title.addElement(graph);
            y += 300;
        }
        title.setHeight(y);
        design.setTitle(title);
    }

    /** The columns' headers, on every page or (repeatOnPage false, a grouped report) as the report's column header too. */
    public void addPageHeader(ArrayList columnIds, boolean repeatOnPage) {
        JRDesignBand header = new JRDesignBand();
        header.setHeight(20);
        int x = 0;
        for (Object columnId : columnIds) {
            int w = widthOf((String) columnId);
            header.addElement(staticText(displayName((String) columnId), x, w, 20));
            x += w;
        }
        width = Math.max(width, x);
        design.setPageWidth(Math.max(595, width + 40));
        design.setColumnWidth(Math.max(555, width));
        design.setColumnHeader(header);
    }

    /** A row a record: each column's value, a linked column (its href) a link from the server's address unless links are off. */
    public void addDetails(ArrayList columnIds) {
        JRDesignBand detail = new JRDesignBand();
        detail.setHeight(18);
        int x = 0;
        for (Object id : columnIds) {
            String columnId = (String) id;
            int w = widthOf(columnId);
            JRDesignTextField text = textField(cell(columnId), x, w, 18);
            ColumnData column = columns.get(columnId);
            if (!linksDisabled && column != null && column.href != null && !column.href.isEmpty()) {
                text.setHyperlinkType(HyperlinkTypeEnum.REFERENCE);
                text.setHyperlinkReferenceExpression(new JRDesignExpression(quote(serverURL + column.href)));
            }
            detail.addElement(text);
            x += w;
        }
        ((JRDesignSection) design.getDetailSection()).addBand(detail);
    }

    private JRDesignVariable total(String columnId, String function, ResetTypeEnum reset, JRDesignGroup group) throws JRException {
        JRDesignVariable variable = new JRDesignVariable();
        variable.setName(function + "_" + fieldNames.get(columnId) + (group == null ? "" : "_group"));
        boolean count = "count".equals(function);
        variable.setValueClass(count ? Integer.class : Double.class);
        variable.setCalculation(count ? CalculationEnum.COUNT : "sum".equals(function) ? CalculationEnum.SUM : "avg".equals(function) ? CalculationEnum.AVERAGE
                : "min".equals(function) ? CalculationEnum.LOWEST : CalculationEnum.HIGHEST);
        variable.setResetType(reset);
        if (group != null) {
            variable.setResetGroup(group);
        }
        variable.setExpression(new JRDesignExpression("$F{" + fieldNames.get(columnId) + "}"));
        design.addVariable(variable);
        return variable;
    }

    /** A band of the totals of the columns of each function ("Sum: 12.0" under its column), from the variables or, given, the computed values ("column:function"). */
    private JRDesignBand totals(ArrayList columnIds, ArrayList[] functions, JSONObject computed, ResetTypeEnum reset, JRDesignGroup group, String heading) throws JRException {
        JRDesignBand band = new JRDesignBand();
        band.addElement(staticText(heading, 0, Math.max(width, 200), 16));
        String[] names = {"count", "sum", "avg", "min", "max"};
        int y = 16;
        for (int f = 0; f < names.length; f++) {
            boolean any = false;
            int x = 0;
            for (Object id : columnIds) {
                int w = widthOf((String) id);
                if (functions[f] != null && functions[f].contains(id) && fieldNames.containsKey(id)) {
                    String value = computed != null ? quote(String.valueOf(computed.opt(id + ":" + names[f])))
                            : "String.valueOf($V{" + total((String) id, names[f], reset, group).getName() + "})";
                    JRDesignTextField text = textField(quote(functionLabels.get(names[f]) + ": ") + " + " + value, x, w, 16);
                    text.setY(y);
                    band.addElement(text);
                    any = true;
                }
                x += w;
            }
            y += any ? 16 : 0;
        }
        band.setHeight(y);
        return band;
    }

    /** The records grouped by the group column: a group's header is its value, its footer the group's totals. */
    public void addGroupDetails(ColumnData groupColumn, ArrayList columnIds, ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max, boolean forExport) throws JRException {
        JRDesignGroup group = new JRDesignGroup();
        group.setName("report_group");
        group.setExpression(new JRDesignExpression("$F{" + fieldNames.get(groupColumn.COLUMN_ID) + "}"));
        JRDesignBand header = new JRDesignBand();
        header.setHeight(18);
        header.addElement(textField(quote(groupColumn.DISPLAY_NAME + ": ") + " + (" + cell(groupColumn.COLUMN_ID) + ")", 0, Math.max(width, 300), 18));
        ((JRDesignSection) group.getGroupHeaderSection()).addBand(header);
        design.addGroup(group);
        ((JRDesignSection) group.getGroupFooterSection()).addBand(totals(columnIds, new ArrayList[]{cnt, sum, avg, min, max}, null, ResetTypeEnum.GROUP, group, ""));
    }

    /** The report's totals and its count of records, from the filled rows or the totals computed over every record. */
    public void addReportFooter(ArrayList columnIds, ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max, JSONObject computed) throws JRException {
        JRDesignBand summary = totals(columnIds, new ArrayList[]{cnt, sum, avg, min, max}, computed, ResetTypeEnum.REPORT, null, reportSummary);
        JRDesignTextField count = textField(quote(totalRecords + ": ") + " + ($P{TOTAL_ROW_COUNT} != null ? $P{TOTAL_ROW_COUNT} : $P{CUSTOM_REPORT_COUNT})", 0, Math.max(width, 200), 16);
        count.setY(summary.getHeight());
        summary.addElement(count);
        summary.setHeight(summary.getHeight() + 16);
        design.setSummary(summary);
    }

    /** The message of a report that finds no record. */
    public void addNoDataMessage(String message) {
        JRDesignBand noData = new JRDesignBand();
        noData.setHeight(20);
        noData.addElement(staticText(message, 0, Math.max(width, 300), 20));
        design.setNoData(noData);
    }

    public JasperDesign getDesign() {
        return design;
    }

    /** The report for Excel: the same layout, whose dates are the records' own text either way. */
    public JasperDesign getExcelJasperDesignDesign() {
        return design;
    }
}
