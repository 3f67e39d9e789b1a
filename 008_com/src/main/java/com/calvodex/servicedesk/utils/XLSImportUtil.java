package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.util.XLSParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The imports from Excel (.xls) sheets: the header row of an uploaded sheet, the fields of an import (XLSImportFields)
 * with the header each was last mapped to, and the sheet of failed rows handed back to the user.
 */
public class XLSImportUtil {

    private static XLSImportUtil instance = null;

    public static synchronized XLSImportUtil getInstance() {
        if (instance == null) {
            instance = new XLSImportUtil();
        }
        return instance;
    }

    /** The headers of the sheet's first row; null without a sheet. */
    public ArrayList getXLSHeaders(Sheet xls) {
        return xls == null ? null : new ArrayList(new XLSParser().getHeaders(xls));
    }

    /** The import's fields, in their order, each with the header it was last mapped to ("" when none). */
    public LinkedHashMap getFieldHeaderMap(String importName) throws Exception {
        DataObject fields = DBUtilities.getInstance().getRows("XLSImportFields", new Criteria(Column.getColumn("XLSImportFields", "IMPORTNAME"), importName, 0), "FIELDORDER", true, -1);
        LinkedHashMap map = new LinkedHashMap();
        Iterator rows = fields.getRows("XLSImportFields");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object header = row.get("HEADER");
            map.put(row.get("FIELDNAME"), header == null ? "" : header);
        }
        return map;
    }

    /** The fields with their headers (kept only where the sheet has that header) and the sheet's headers, as JSON. */
    public String getFieldHeaderMapAsJSON(LinkedHashMap map, ArrayList headers) throws Exception {
        JSONObject fields = new JSONObject();
        for (Object field : map.keySet()) {
            Object header = map.get(field);
            fields.put(field.toString(), headers != null && headers.contains(header) ? header : "");
        }
        return new JSONObject().put("fields", fields).put("headers", new JSONArray(headers == null ? new ArrayList() : headers)).toString();
    }

    /** Keeps the header mapped to each field of the import, for its next run. */
    public void saveHeaders(String importName, HashMap fieldHeaderMap) throws Exception {
        for (Object field : fieldHeaderMap.keySet()) {
            Criteria criteria = new Criteria(Column.getColumn("XLSImportFields", "IMPORTNAME"), importName, 0).and(new Criteria(Column.getColumn("XLSImportFields", "FIELDNAME"), field, 0));
            DBUtilities.getInstance().updateColumnStatus("XLSImportFields", "HEADER", fieldHeaderMap.get(field), criteria);
        }
    }

    /** Starts the sheet of the file anew with one row: the headers. */
    public void writeHeadersToXls(String fileName, ArrayList headers) throws Exception {
        File file = new File(fileName);
        file.getParentFile().mkdirs();
        WritableWorkbook workbook = Workbook.createWorkbook(file);
        WritableSheet sheet = workbook.createSheet("Sheet1", 0);
        for (int i = 0; i < headers.size(); i++) {
            sheet.addCell(new Label(i, 0, String.valueOf(headers.get(i))));
        }
        workbook.write();
        workbook.close();
    }

    /** Adds the rows after the last row of the file's sheet. */
    public void writeRowsToXls(String fileName, List<List> rows) throws Exception {
        File file = new File(fileName);
        Workbook existing = Workbook.getWorkbook(file);
        WritableWorkbook workbook = Workbook.createWorkbook(file, existing);
        WritableSheet sheet = workbook.getSheet(0);
        int next = sheet.getRows();
        for (List row : rows) {
            for (int i = 0; i < row.size(); i++) {
                sheet.addCell(new Label(i, next, String.valueOf(row.get(i))));
            }
            next++;
        }
        workbook.write();
        workbook.close();
        existing.close();
    }
}
