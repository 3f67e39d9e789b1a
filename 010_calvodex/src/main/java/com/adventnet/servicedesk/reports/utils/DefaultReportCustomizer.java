package com.adventnet.servicedesk.reports.utils;

import java.awt.Color;
import java.sql.ResultSetMetaData;

/**
 * How an export of a list (ReportUtil.export) shows its cells: each formatXCell gives the expression
 * (Java text around the column's reference) that prints a cell of that type; a list view names its
 * own customizer (FlexiViews EXPORTRENDERER), which may change the cells of some columns, found by
 * their header (the result's column name), and the colours, border and padding.
 */
public class DefaultReportCustomizer {

    private ResultSetMetaData resultSetMetaData;

    /** The exported query's columns, set by the export before it asks for the cells. */
    public void setResultSetMetaData(ResultSetMetaData resultSetMetaData) {
        this.resultSetMetaData = resultSetMetaData;
    }

    public ResultSetMetaData getResultSetMetaData() {
        return resultSetMetaData;
    }

    /** A long text's cell (CLOB): its text, defaultNullValue for none. */
    public String formatTextCell(String columnName, String defaultNullValue, int columnIndex) throws Exception {
        return columnName + " == null ? \"" + defaultNullValue + "\" : " + columnName + ".toString()";
    }

    /** A text's cell (VARCHAR): its text, defaultNullValue for none. */
    public String formatStringCell(String columnName, String defaultNullValue, int columnIndex) throws Exception {
        return columnName + " == null ? \"" + defaultNullValue + "\" : " + columnName;
    }

    /** A number's cell: its text, empty for none. */
    public String formatLongCell(String columnName, int columnIndex) throws Exception {
        return columnName + " == null ? \"\" : " + columnName + ".toString()";
    }

    /** A flag's cell: true or false, empty for none. */
    public String formatBooleanCell(String columnName, int columnIndex) throws Exception {
        return columnName + " == null ? \"\" : " + columnName + ".toString()";
    }

    public Color getColumnBackgroundColor() throws Exception {
        return Color.LIGHT_GRAY;
    }

    public Color getCellBackgroundColor() throws Exception {
        return Color.WHITE;
    }

    public byte getCellBorder() throws Exception {
        return 0;
    }

    public int getTopPadding() throws Exception {
        return 2;
    }

    public int getBottomPadding() throws Exception {
        return 2;
    }
}
