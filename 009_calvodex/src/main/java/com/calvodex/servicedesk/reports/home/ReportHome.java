/*
 * Orders the reports' home by the user's saved arrangement, a JSON personalization that lists
 * folders by id and, inside each, reports by id, keyed "0", "1", and so on in order. applyReorder
 * rearranges a map of folder name to views so that the arranged folders and reports come first and
 * the rest follow. getManageFolderJSON uses applyReorder to build the same indexed JSON shape for
 * every stored folder. Both methods read the personalization again on each call through
 * getReorderJSON and look folders up by id in ReportDataUtil's folder map.
 */
package com.calvodex.servicedesk.reports.home;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.RowMap;

/**
 * The reports' home: the folders with their reports in the order the user arranged them (his
 * "report-reorder" personalization, `reorderJSON`: {"0": {folderId, folderName, reportJSON: {"0":
 * {reportId, reportName}, …}}, …}).
 */
public class ReportHome {

    private static final ReportHome INSTANCE = new ReportHome();

    public static ReportHome getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null when the user has saved no arrangement, and callers then keep the stored order.
     */
    private JSONObject getReorderJSON() throws Exception {
        String reorder = PersonalizationUtil.getInstance().getUserPersonalization("report-reorder", "reorderJSON");
        return reorder == null ? null : new JSONObject(reorder);
    }

    /**
     * The folders to manage, each with its reports: those the user arranged first, in his order, then
     * the others as they are stored.
     */
    public JSONObject getManageFolderJSON(Long userId) throws Exception {
        LinkedHashMap<Long, RowMap<String, Object>> folders = ReportDataUtil.getInstance().getReportFolders();
        // details maps folder names to Vectors of ReportHomeView, already in the user's report
        // order inside each folder.
        HashMap details = applyReorder(ReportDataUtil.getInstance().getReportFolderDetails(null, null, userId), true, true);
        List<Long> order = new ArrayList<>();
        JSONObject reorder = getReorderJSON();
        if (reorder != null) {
            // Index keys are read from "0" upward and reading stops at the first missing key, so a
            // gap hides every later entry.
            for (int i = 0; reorder.has(Integer.toString(i)); i++) {
                Long folderId = reorder.getJSONObject(Integer.toString(i)).getLong("folderId");
                // Folders that no longer exist are skipped, and a folder listed twice keeps its
                // first place.
                if (folders.containsKey(folderId) && !order.contains(folderId)) {
                    order.add(folderId);
                }
            }
        }
        // Folders missing from the arrangement follow in the order getReportFolders returns them,
        // so every stored folder appears once.
        for (Long folderId : folders.keySet()) {
            if (!order.contains(folderId)) {
                order.add(folderId);
            }
        }
        JSONObject json = new JSONObject();
        int index = 0;
        for (Long folderId : order) {
            String folderName = folders.get(folderId).getString("FOLDER_NAME");
            JSONObject reports = new JSONObject();
            Vector views = (Vector) details.get(folderName);
            // A folder with no reports for the user still appears, with an empty reportJSON.
            if (views != null) {
                int r = 0;
                for (Object o : views) {
                    ReportHomeView view = (ReportHomeView) o;
                    reports.put(Integer.toString(r++), new JSONObject().put("reportId", view.report_id).put("reportName", view.report_name));
                }
            }
            // For example, with folders 3 and 7 stored and only 7 arranged, folder 7 is written
            // under "0" and folder 3 under "1".
            json.put(Integer.toString(index++), new JSONObject().put("folderId", folderId).put("folderName", folderName).put("reportJSON", reports));
        }
        return json;
    }

    /**
     * The folders (name to their reports) in the user's order, then the others; within a folder the
     * reports he arranged first. Without his order the map is kept as it is.
     */
    public HashMap applyReorder(HashMap hash, boolean allFolders, boolean allViews) throws Exception {
        JSONObject reorder = getReorderJSON();
        if (reorder == null) {
            return hash;
        }
        LinkedHashMap<Long, RowMap<String, Object>> folders = ReportDataUtil.getInstance().getReportFolders();
        LinkedHashMap ordered = new LinkedHashMap();
        for (int i = 0; reorder.has(Integer.toString(i)); i++) {
            JSONObject folder = reorder.getJSONObject(Integer.toString(i));
            RowMap<String, Object> folderRow = folders.get(folder.getLong("folderId"));
            // Folders that are unknown, or that have no entry in the given map, are skipped, so
            // the result never gains a folder the map lacked.
            if (folderRow == null || !hash.containsKey(folderRow.getString("FOLDER_NAME"))) {
                continue;
            }
            String folderName = folderRow.getString("FOLDER_NAME");
            Vector views = (Vector) hash.get(folderName);
            JSONObject reports = folder.optJSONObject("reportJSON");
            if (reports != null) {
                Vector sorted = new Vector();
                // Arranged reports go first in their arranged order, and a report id with no
                // matching view adds nothing.
                for (int r = 0; reports.has(Integer.toString(r)); r++) {
                    long reportId = reports.getJSONObject(Integer.toString(r)).getLong("reportId");
                    for (Object o : views) {
                        // report_id is unboxed for this comparison, so ids compare by value, and
                        // the contains check adds each view only once.
                        if (((ReportHomeView) o).report_id == reportId && !sorted.contains(o)) {
                            sorted.add(o);
                        }
                    }
                }
                // Views the arrangement doesn't mention are appended in their existing order, so
                // no view is lost; for example, views 10, 12, 15 with report 12 arranged become
                // 12, 10, 15.
                for (Object o : views) {
                    if (!sorted.contains(o)) {
                        sorted.add(o);
                    }
                }
                views = sorted;
            }
            // If a folder is listed twice, the LinkedHashMap keeps its first position but this
            // later value replaces the earlier one.
            ordered.put(folderName, views);
        }
        // The remaining folders follow in the given map's iteration order, and the LinkedHashMap
        // returned lets callers iterate in the new order.
        for (Object entry : hash.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            if (!ordered.containsKey(e.getKey())) {
                ordered.put(e.getKey(), e.getValue());
            }
        }
        return ordered;
    }
}
