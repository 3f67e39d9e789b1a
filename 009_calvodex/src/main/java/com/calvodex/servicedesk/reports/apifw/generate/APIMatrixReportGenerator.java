/*
 * Builds a matrix report from the v3 API by grouping the records that the report's filters pick by
 * its row column and its column column, then counting them into a grid of counts with row, column
 * and grand totals. runReport loads the config and hands it to generateReport. generateReport
 * calls getMatrix and stores the resulting JSON on the request under "matrixData" and "report",
 * marking the report empty when the grand total is 0. getMatrix runs getReportData on the config
 * before the grouped query, and that query also passes the inherited dateCriteriaList.
 */
package com.calvodex.servicedesk.reports.apifw.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIMatrixReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The API reports of the matrix kind: the records that the report's filters pick, counted by the values of its row
 * column and its column column. The matrix (request attribute "matrixData", also "report") is
 * {title, row_label, column_label, rows, columns, values (a row of counts a row value), row_totals, column_totals, total}.
 */
public class APIMatrixReportGenerator extends APIReportGenerator {

    private static final APIMatrixReportGenerator INSTANCE = new APIMatrixReportGenerator();

    public static APIMatrixReportGenerator getInstance() {
        return INSTANCE;
    }

    @Override
    public void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
        generateReport(apiReportConfig.getAPIReportConfig(req, crf, 3), req, ReportUtil.getInstance().getProperties(req), userId);
    }

    @Override
    public void generateReport(APIReportConfig rc, HttpServletRequest req, Properties prop, Long userId) throws Exception {
        generateReport(rc, req, prop, userId, false);
    }

    public void generateReport(APIReportConfig rc, HttpServletRequest req, Properties prop, Long userId, boolean isWidget) throws Exception {
        JSONObject matrix = getMatrix((APIMatrixReportConfig) rc, userId);
        req.setAttribute("matrixData", matrix);
        req.setAttribute("report", matrix);
        // Total is the sum of every cell, so a report counts as empty when it has no groups at all
        // or when every cell counted 0.
        req.setAttribute("isEmptyReport", matrix.getInt("total") == 0);
    }

    private JSONObject getMatrix(APIMatrixReportConfig rc, Long userId) throws Exception {
        getReportData(rc);
        String rowColumn = rc.getRowGroupColumn();
        String columnColumn = rc.getColumnGroupColumn();
        // isValidColumnId rejects null, blank, "null" and "-1", so a report that lacks either
        // grouping fails here instead of giving a one-dimensional result.
        if (!apiReportUtil.isValidColumnId(rowColumn) || !apiReportUtil.isValidColumnId(columnColumn)) {
            throw new Exception("The matrix report " + rc.getReportId() + " has no row or column grouping");
        }
        String entity = rc.getEntityName();
        ArrayList<String> groups = new ArrayList<>(Arrays.asList(rowColumn, columnColumn));
        // The cap limits how many records getResultMap reads (in pages of at most 100), not how
        // many groups come back, so records past the cap are left out of the counts.
        int cap = ReportStabilityUtil.getInstance().getRowCountForAPIReport(groups, entity);
        // Because a group list is given, getResultMap summarizes: it returns one row for each
        // distinct pair of row value and column value, keyed by the group column ids, and each row
        // carries "id:count", the number of records in that pair that have an id.
        HashMap result = apiReportUtil.getResultMap(new ArrayList<>(Arrays.asList("id:count")), entity, rc.getCriteriaList(), dateCriteriaList, null, groups, 0, cap, userId);
        JSONArray counts = (JSONArray) result.get(1);
        Map<String, Map<String, Integer>> cells = new LinkedHashMap<>();
        Map<String, Integer> columnTotals = new LinkedHashMap<>();
        for (int i = 0; i < counts.length(); i++) {
            JSONObject count = counts.getJSONObject(i);
            // String.valueOf turns a null display text into "null", so records with no value in a
            // grouping column are counted under a "null" row or column. Raw values that share a
            // display text are summed together by the merges below.
            String row = String.valueOf(apiReportUtil.getDisplayText(count.opt(rowColumn)));
            String column = String.valueOf(apiReportUtil.getDisplayText(count.opt(columnColumn)));
            // Rows and columns keep the order in which they first appear. columnTotals also serves
            // as the list of all columns, so its key order sets the matrix's column order.
            cells.computeIfAbsent(row, r -> new LinkedHashMap<>()).merge(column, count.getInt("id:count"), Integer::sum);
            columnTotals.merge(column, count.getInt("id:count"), Integer::sum);
        }
        JSONArray values = new JSONArray();
        JSONArray rowTotals = new JSONArray();
        int total = 0;
        // Each row is padded to every column, with 0 where it had no records. For example, counts
        // (A,x,2), (B,y,3), (A,y,1) give rows [A,B], columns [x,y], values [[2,1],[0,3]],
        // row_totals [3,3], column_totals [2,4] and total 6.
        for (Map<String, Integer> row : cells.values()) {
            JSONArray line = new JSONArray();
            int rowTotal = 0;
            for (String column : columnTotals.keySet()) {
                int value = row.getOrDefault(column, 0);
                line.put(value);
                rowTotal += value;
            }
            values.put(line);
            rowTotals.put(rowTotal);
            total += rowTotal;
        }
        // rows and row_totals follow the key order of cells, and columns and column_totals follow
        // the key order of columnTotals, so every index lines up with values.
        return new JSONObject().put("title", rc.getReportTitle())
                .put("row_label", rc.getDisplayName(rowColumn, entity)).put("column_label", rc.getDisplayName(columnColumn, entity))
                .put("rows", new JSONArray(cells.keySet())).put("columns", new JSONArray(columnTotals.keySet())).put("values", values)
                .put("row_totals", rowTotals).put("column_totals", new JSONArray(columnTotals.values())).put("total", total);
    }
}
