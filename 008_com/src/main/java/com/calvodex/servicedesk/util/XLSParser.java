package com.calvodex.servicedesk.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * Reads the sheets of an uploaded Excel (.xls) workbook for the imports: a sheet, its header row (the first) and
 * its rows as the cells' texts.
 */
public class XLSParser {

    /** The number of sheets of the workbook read last (getSheet). */
    public static int xlsSheetCount;

    /** The workbook's first sheet. */
    public Sheet getSheet(InputStream in) throws Exception {
        return getSheet(in, 0);
    }

    /** The workbook's sheet of that index (from 0). */
    public Sheet getSheet(InputStream in, int index) throws Exception {
        Workbook workbook = Workbook.getWorkbook(in);
        xlsSheetCount = workbook.getNumberOfSheets();
        return workbook.getSheet(index);
    }

    /** The texts of the sheet's first row, its column headers. */
    public Vector getHeaders(Sheet sheet) {
        Vector headers = new Vector();
        for (Cell cell : sheet.getRow(0)) {
            headers.add(cell.getContents().trim());
        }
        return headers;
    }

    /** The texts of the cells of the sheet's row, by column. */
    public ArrayList getRowFromSheet(Sheet sheet, int rowIndex) {
        ArrayList row = new ArrayList();
        for (Cell cell : sheet.getRow(rowIndex)) {
            row.add(cell.getContents().trim());
        }
        return row;
    }

    /** A row's texts by the header of their column. */
    public HashMap getRowFromSheet(ArrayList row, ArrayList headers) {
        HashMap data = new HashMap();
        for (int i = 0; i < headers.size(); i++) {
            data.put(headers.get(i), i < row.size() ? row.get(i) : "");
        }
        return data;
    }

    /** The number of the sheet's rows, its header row included. */
    public int getCurrentSheetRowCount(Sheet sheet) {
        return sheet.getRows();
    }

    /**
     * The workbook's sheets as JSON: each {"name", "rows"}, its rows (the header row first) as arrays of the cells'
     * texts.
     */
    public static org.json.JSONArray parseXLSToJSON(java.io.File excelFile) throws Exception {
        org.json.JSONArray sheets = new org.json.JSONArray();
        Workbook workbook = Workbook.getWorkbook(excelFile);
        try {
            for (Sheet sheet : workbook.getSheets()) {
                org.json.JSONArray rows = new org.json.JSONArray();
                for (int i = 0; i < sheet.getRows(); i++) {
                    org.json.JSONArray row = new org.json.JSONArray();
                    for (Cell cell : sheet.getRow(i)) {
                        row.put(cell.getContents().trim());
                    }
                    rows.put(row);
                }
                sheets.put(new org.json.JSONObject().put("name", sheet.getName()).put("rows", rows));
            }
        } finally {
            workbook.close();
        }
        return sheets;
    }
}
