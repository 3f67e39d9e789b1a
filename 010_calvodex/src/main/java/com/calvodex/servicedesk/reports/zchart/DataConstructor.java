package com.calvodex.servicedesk.reports.zchart;

import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A tabular report's chart as the page draws it, from the grouped rows of its chart data (APITabularReportGenerator:
 * 1 the rows, 3 the aggregate's label, 4 the entity, 5 the date format): {graphType (pie, bar, stacked_bar, line, area,
 * time_series), title, x_label, y_label, entity, date_format, drill_down (whether a point opens the entity's list),
 * search_criteria, data: [{label, value[, series]}]}, a label the first grouping's value, a series the second's.
 */
public class DataConstructor {

    private static final DataConstructor INSTANCE = new DataConstructor();

    public static DataConstructor getInstance() {
        return INSTANCE;
    }

    /** Each chart kind's settings that name its grouping (x) and its second grouping (series). */
    private static final String[][] GROUPINGS = {{"group_column", null}, {"barXGroup1", "barXGroup2"}, {"lineXDate", "lineXGroup"}, {"areaXDate", "areaXGroup"}, {"timeXDate", "timeXGroup"}};

    public JSONObject constructChartData(APITabularReportConfig trc, HashMap<String, ColumnData> columns, boolean tooltip, Locale locale, HashMap chartData, boolean isWidget, boolean listViewSupported) throws Exception {
        if (chartData == null || !(chartData.get(1) instanceof JSONArray)) {
            return null;
        }
        HashMap<String, Object> properties = trc.getChartProperties();
        long chartId = Long.parseLong(properties.get("chartType").toString());
        ReportUtil kinds = ReportUtil.getInstance();
        String graphType = kinds.isSingleSeriesChart(chartId) ? "pie" : kinds.isBarChartFamily(chartId) ? (chartId == 3 ? "stacked_bar" : "bar")
                : kinds.isMultiSeriesChart(chartId) ? "line" : kinds.isAreaChart(chartId) ? "area" : "time_series";
        String[] grouping = GROUPINGS[kinds.isSingleSeriesChart(chartId) ? 0 : kinds.isBarChartFamily(chartId) ? 1 : kinds.isMultiSeriesChart(chartId) ? 2 : kinds.isAreaChart(chartId) ? 3 : 4];
        String x = String.valueOf(properties.get(grouping[0]));
        String series = grouping[1] == null || properties.get(grouping[1]) == null ? null : properties.get(grouping[1]).toString();
        if (series != null && (series.equals(x) || !APIReportUtil.getInstance().isValidColumnId(series))) {
            series = null;
        }
        JSONArray data = new JSONArray();
        JSONArray rows = (JSONArray) chartData.get(1);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONObject point = new JSONObject().put("label", text(row, x)).put("value", value(row));
            if (series != null) {
                point.put("series", text(row, series));
            }
            data.put(point);
        }
        return new JSONObject().put("graphType", graphType).put("title", trc.getReportTitle())
                .put("x_label", label(columns, x)).put("y_label", chartData.get(3)).put("entity", chartData.get(4)).put("date_format", chartData.get(5))
                .put("drill_down", listViewSupported && !tooltip).put("search_criteria", chartData.get("search_criteria") == null ? new JSONArray() : chartData.get("search_criteria"))
                .put("data", data);
    }

    /** The row's value of a grouping column: the key the column was grouped under (`column`, `column:format`, a lookup's `column` of `column.attribute`). */
    private String text(JSONObject row, String column) {
        for (String key : row.keySet()) {
            if (key.equals(column) || key.startsWith(column + ":") || column.startsWith(key + ".")) {
                String text = APIReportUtil.getInstance().getDisplayText(row.get(key));
                return text == null ? "-" : text;
            }
        }
        return "-";
    }

    /** The row's aggregate (its `id:…` key). */
    private Object value(JSONObject row) {
        for (String key : row.keySet()) {
            if (key.startsWith("id:")) {
                return row.get(key);
            }
        }
        return 0;
    }

    private String label(HashMap<String, ColumnData> columns, String column) {
        ColumnData data = columns == null ? null : columns.get(column);
        return data == null ? column : data.DISPLAY_NAME;
    }
}
